#!/usr/bin/env python3
"""Writes act_02's placeholder resources into src/main/resources/res: blank indexed PNGs of the
sizes the game draws, a short MIDI tune, and the data files in the layouts GameEngine's loaders
read (big-endian; counts are unsigned bytes)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(name, w, h, rgb=(96, 96, 96)):
    """A blank 8-bit palette image of one colour with a darker border."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    dark = tuple(c // 2 for c in rgb)
    rows = b''.join(b'\0' + bytes(0 if x in (0, w - 1) or y in (0, h - 1) else 1 for x in range(w)) for y in range(h))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
          + chunk(b'PLTE', bytes(dark + rgb)) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# Encoders for the loaders' layouts.
def u8(n): return struct.pack('>B', n)
def s16(v): return struct.pack('>h', v)
def i32(v): return struct.pack('>i', v)
def short2d(rows): return u8(len(rows)) + b''.join(u8(len(r)) + b''.join(s16(v) for v in r) for r in rows)
def byte2d(rows): return u8(len(rows)) + b''.join(u8(len(r)) + bytes(v & 255 for v in r) for r in rows)
def short3d(t): return u8(len(t)) + b''.join(short2d(r) for r in t)
def byte3d(t): return u8(len(t)) + b''.join(byte2d(r) for r in t)
def short4d(t): return u8(len(t)) + b''.join(short3d(r) for r in t)
def ints(vs): return u8(len(vs)) + b''.join(i32(v) for v in vs)


def container(tables):
    """Int offsets (absolute file positions) followed by the tables."""
    pos, body, offsets = 4 * len(tables), b'', []
    for t in tables:
        offsets.append(pos + len(body))
        body += t
    return b''.join(i32(o) for o in offsets) + body


LEVELS = 28


def per_level(tables):
    """A section header over every level id: a flag byte and an offset each, then the data;
    levels without a table have flag 0."""
    flags, offsets, body = [], [], b''
    for level in range(LEVELS):
        t = tables.get(level)
        flags.append(0 if t is None else 1)
        offsets.append(len(body))
        body += t or b''
    return u8(LEVELS) + bytes(flags) + b''.join(i32(o) for o in offsets) + body


# ---------------------------------------------------------------- art
def art():
    png('logo1.png', 240, 320, (40, 60, 120))
    png('logo2.png', 240, 320, (120, 60, 40))
    png('xingxing.png', 124, 164, (200, 180, 40))
    for i, (w, h) in enumerate([(240, 320), (120, 160), (200, 60), (96, 289), (72, 18), (100, 30), (64, 16), (100, 30)]):
        png('menu/BG%d.png' % i, w, h, (50, 70, 110))
    png('tell/tell0.png', 240, 160, (70, 70, 70))
    for i in [0, 1, 2, 3] + list(range(7, 18)) + list(range(22, 27)):
        png('act/%d.png' % i, 256, 200, (150, 110, 70))
    png('act/27.png', 240, 320, (60, 40, 90))
    for i, (w, h) in enumerate([(240, 320), (240, 320), (240, 100), (200, 20), (200, 40), (90, 17), (12, 12),
                                (120, 160), (32, 32), (32, 32), (32, 32), (32, 32)]):
        png('sRole/%d.png' % i, w, h, (90, 120, 150))
    png('gm/GM0.png', 200, 26, (80, 80, 140))
    png('gm/GM1.png', 60, 60, (80, 80, 140))
    png('dialog0.png', 240, 100, (30, 30, 80))
    png('win.png', 240, 160, (180, 160, 60))
    png('5.png', 40, 40, (220, 220, 120))
    for i, (w, h) in enumerate([(240, 320), (240, 320), (240, 320), (100, 100), (100, 30), (120, 160), (100, 30),
                                (41, 90), (120, 24), (27, 27), (111, 70), (48, 81), (100, 30)]):
        png('add/bg%d.png' % i, w, h, (60, 90, 60))
    for i, (w, h) in enumerate([(240, 60), (240, 26), (50, 12), (230, 15), (64, 16), (240, 4), (100, 12)]):
        png('oth%d.png' % i, w, h, (110, 110, 110))
    png('wudi.png', 50, 12, (200, 40, 40))
    for i in range(23):
        png('t%d.png' % i, 80, 64, (170, 170, 200))
    for i, (w, h) in enumerate([(144, 40), (144, 40), (200, 60), (200, 60), (64, 6), (70, 10)]):
        png('project/%d.png' % i, w, h, (140, 60, 60))
    for i, (w, h) in enumerate([(240, 35), (16, 16), (16, 16), (128, 6), (16, 16), (70, 13), (50, 10)]):
        png('s%d.png' % i, w, h, (60, 140, 60))
    png('tip.png', 32, 16, (240, 240, 0))
    for i, rgb in enumerate([(90, 70, 50), (70, 90, 50), (50, 70, 90), (90, 50, 70)]):
        png('%d.png' % i, 64, 16, rgb)


def music():
    """Format 0, one track: a short rising phrase on piano."""
    notes = [60, 64, 67, 72, 67, 64]
    events = b'\x00\xc0\x00'
    for n in notes:
        events += b'\x00\x90' + bytes([n, 90]) + b'\x60\x80' + bytes([n, 0])
    events += b'\x00\xff\x2f\x00'
    write('music.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


def strings():
    def utf_list(lines):
        out = s16(len(lines))
        for line in lines:
            b = line.encode('utf-8')
            out += struct.pack('>H', len(b)) + b
        return out
    help_lines = ['游戏帮助', '方向键左右或4、6键行走', '方向键上或2键跳跃，1、3键向两侧跳',
                  '连按跳跃键可以二级跳', '方向键下或8键下蹲，在薄地板上下蹲可落下',
                  '5键或确定键攻击', '左软键打开暂停菜单', '右软键打开机能图，用星星提升能力',
                  '收集水晶可以提高生命上限', '完成每个任务的目标进入下一任务']
    about_lines = ['关于', '银河战警', '行星守护者的动作冒险', '本版本使用占位美术与数据']
    first = utf_list(help_lines)
    assert len(first) <= 924
    write('StringData', first + b'\0' * (924 - len(first)) + utf_list(about_lines))
    write('string', utf_list(['请稍等']))


# ---------------------------------------------------------------- draw tables
KINDS, STATES, ACTIONS, FRAMES = 16, 31, 57, 4
# First clip of each row of the code's actorClips table, the part every actor frame draws.
STAGE_CLIP = [(35, 27), (39, 38), (32, 56), (36, 14), (23, 27), (32, 22), (40, 30), (26, 14), (83, 25), (28, 36), (88, 57)]
# Collision box of each kind: x and y offset from the anchor, width, height.
BOX = {0: (-10, -32, 20, 32), 1: (-4, -4, 8, 8), 2: (-16, -33, 32, 33), 3: (-20, -32, 40, 32), 4: (-24, -48, 48, 48),
       5: (-12, -32, 24, 32), 6: (-16, -27, 33, 27), 7: (-20, -48, 40, 48), 8: (-20, -40, 40, 40),
       9: (-16, -32, 32, 32), 10: (-16, -32, 32, 32), 11: (-7, -15, 15, 15), 12: (-8, -16, 16, 16),
       13: (-8, -16, 16, 16), 14: (0, 0, 32, 32), 15: (0, 0, 48, 16)}
# Frame sequences whose frame ids the code times things on (frame id at a step): the guardians'
# attacks (standing 8 and crouching 16; subType 2 shakes at id 90, 3 shoots at id 126, 4 shoots
# at ids 155-157), the shooting enemy's state 6 (id 12) and the death effect's drop (id 22, read
# at step 4 while the effect still runs).
ACTOR_SEQ = {(0, 33): [0, 1, 90, 3], (0, 36): [0, 1, 90, 3],
             (0, 43): [0, 1, 2, 3, 0, 1, 2, 3, 0, 126], (0, 46): [0, 1, 2, 3, 0, 1, 2, 3, 0, 126],
             (0, 53): [0, 1, 2, 3, 0, 1, 2, 155, 3, 156, 0, 157], (0, 56): [0, 1, 2, 3, 0, 1, 2, 155, 3, 156, 0, 157],
             (5, 6): [0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 12]}
# The jumps (hero states 4 and 5) last eight frames, long enough to press jump again in the air.
ACTOR_SEQ.update({(0, key): [0, 1, 2, 3, 0, 1, 2, 3] for key in (4, 5, 21, 31, 41, 51)})
# The shooting companion (subType 10) fires on ids 6 and 8 at steps 3 to 13 of its attack.
ACTOR_SEQ[(3, 5)] = [0, 1, 2, 6, 6, 6, 6, 6, 6, 8, 8, 8, 8, 8]
SPRITE_MASKS = {(12, 5): [0, 1, 2, 22, 3]}


def draw_data():
    frames, offsets, clips, masks, sizes, offs, types, orders, groups, sequences = [], [], [], [], [], [], [], [], [], []
    for k in range(KINDS):
        dx, dy, w, h = BOX[k]
        cw, ch = STAGE_CLIP[k] if k < len(STAGE_CLIP) else (16, 16)
        # actor family: image act/3, clip 1 of actorClips[k], centred over the feet
        seqs = [ACTOR_SEQ.get((k, a), list(range(FRAMES))) for a in range(ACTIONS)]
        frames.append([[3, 1, -(cw // 2), -ch]] * (max(max(q) for q in seqs) + 1))
        # sprite family: image t1, clip 1 of spriteClips[k]
        states = [SPRITE_MASKS.get((k, st), list(range(FRAMES))) for st in range(STATES)]
        offsets.append([[1, 1, dx, dy]] * (max(max(q) for q in states) + 1))
        clips.append([[0, 0, min(w, 64), min(h, 64)]])
        masks.append(states)
        sizes.append([w, h] * STATES)
        offs.append([dx, dy] * STATES)
        sequences.append(seqs)
        # attack boxes: the player's and the actors' attack states use box type 0
        types.append([0 if s in (2, 6, 8, 9, 13, 16) else -1 for s in range(STATES)])
        orders.append([[0] * 20])
        groups.append([[8, -28, 28, 24]])
    tables = [short3d(frames), short2d([]), short3d(offsets), short3d(clips), byte3d(masks), short2d(sizes),
              byte2d(offs), byte2d([]), byte3d(orders), byte3d(groups), byte2d([]), byte2d(types), short3d(sequences)]
    write('DrawData', container(tables))


def person_data():
    # Script rows, shared by the player's scripts and the person bosses' groups. A command is a
    # list: 100 waits, 101 faces, 1 walks to x, a negative value shows a dialog line.
    wait = [[100, 25]]
    scripts = [wait] * 32
    scripts[0] = [[100, 20]]                      # boss group 0 / intro of level 23
    scripts[1] = [[1, 560], [100, 10]]            # boss group 1 / the mission-8 end
    scripts[2] = [[1, 720], [100, 10], [8], [100, 10]]  # boss group 2
    scripts[3] = [[100, 15]]
    scripts[9] = [[100, 25], [-1, 0], [100, 5]]   # level intro: the player appears, a line is said
    scripts[22] = [[100, 10]]
    scripts[26] = [[100, 15]]
    scripts[27] = [[5], [1, 120], [100, 10]]      # title parade
    scripts[28] = [[5], [100, 10]]
    scripts[29] = [[7, 120], [100, 10]]
    scripts[30] = [[5], [100, 10]]
    scripts[31] = [[5], [100, 10]]
    stats = [[[0]] * len(scripts[i]) if i < len(scripts) else [[0]] for i in range(ACTIONS)]
    # Enemy patterns: groups 0 to 2 (group 3 is the enemy's own script in SpData).
    grid = [[[[2], [100, 20], [101, 0], [2], [100, 20], [101, 1]], [[100, 10]], [[100, 20]]]] * 2
    # Person bosses {x, y, group, hp, -, -, level, -, kind}: level 0 and the three mission bosses.
    bosses = [[720, 288, 1, 40, 0, 0, 0, 0, 6], [640, 288, 1, 60, 0, 0, 3, 0, 6],
              [640, 288, 1, 60, 0, 0, 15, 0, 6], [640, 288, 1, 80, 0, 0, 23, 0, 6]]
    flags = [list(range(18))] * len(bosses)
    tables = [short3d(stats), b'', short3d(scripts), short4d(grid), b'', b'', short2d(bosses), byte2d(flags), b'', b'', b'']
    write('PersonData', container(tables))


def other_data():
    # Camera pans {link id, dx, dy (-1: across only), start frame, end frame}.
    write('OtherData', container([byte2d([[1, 16, -1, 5, 40], [2, -4, -1, 5, 40], [3, 4, -1, 5, 40]]), b'', b'', b'']))


# ---------------------------------------------------------------- levels
# Wide enough for the companions the code's table places (level 0's at x 1120).
COLS, ROWS = 100, 20
# Where each level's exit leads {level: (next level, entry)}; a mission's start level leads to
# the level that holds its goal (mission 1's kills span levels 8 and 9). The goal levels have no
# exit, so nothing leads away from a mission's goal.
EXITS = {8: 9, 6: 7, 13: 12, 2: 3, 10: 11, 14: 15, 16: 19, 21: 23, 1: 2, 4: 5, 17: 18, 18: 19, 20: 21,
         22: 23, 24: 25, 26: 27, 27: 0}
# Feet height of a level's ground: level 12 is taller, so its low target stands on the ground.
GROUND = {12: 352}


def level_map():
    # Cells name a pair {graphic, collision}: 1 air, 2 solid ground, 3 thin floor (5).
    cells = bytearray([1] * (COLS * ROWS))
    for c in range(COLS):
        cells[18 * COLS + c] = cells[19 * COLS + c] = 2
    for c in range(20, 26):
        cells[14 * COLS + c] = 3
    pairs = bytes([0, 1, 2, 256 - 2, 3, 5])
    lookup = bytes([0, 1, 2, 3])
    return (u8(COLS) + u8(ROWS) + i32(len(cells)) + bytes(cells) + i32(3) + bytes([0, 1, 1])
            + i32(len(lookup)) + lookup + i32(len(pairs)) + pairs)


def target_map():
    """Level 12 (mission 3): 24 rows with the ground at rows 22-23, and thin floors climbing at
    the left to a ledge at row 8 (feet at y 128) under the three high targets."""
    rows = 24
    cells = bytearray([1] * (COLS * rows))
    for c in range(COLS):
        cells[22 * COLS + c] = cells[23 * COLS + c] = 2
    for row, first, last in [(19, 4, 10), (16, 10, 16), (13, 4, 10), (10, 10, 16), (8, 16, 57)]:
        for c in range(first, last):
            cells[row * COLS + c] = 3
    return u8(COLS) + u8(rows) + i32(len(cells)) + bytes(cells) + level_map()[6 + COLS * ROWS:]


def sp_data():
    t = {name: {} for name in ['exits', 'entries', 'enemies', 'scripts', 'switches', 'plates', 'zones', 'pickups',
                               'blocks', 'doors', 'walls', 'platforms', 'rides', 'walkers', 'slopes']}
    for level in range(LEVELS):
        ground = GROUND.get(level, 288)
        if level == 0 or level in EXITS:
            t['exits'][level] = short2d([[896, ground - 64, 48, 64, EXITS.get(level, 0), 0]])
        t['entries'][level] = ints([(48 << 21) | (ground << 10) | 1])
        # Enemies {x, y, hp, hpBonus, search box, pattern, -, kind, type}; mission 1 and 9 levels
        # hold enough of them for their goals.
        count = {8: 4, 9: 4, 25: 9}.get(level, 1)
        enemies = [[300 + 60 * i, ground, 6, 0, 0, 0, 0, 5, 2 if level == 25 else 0] for i in range(count)]
        t['enemies'][level] = short2d(enemies)
        t['scripts'][level] = short3d([[[2], [100, 30], [101, 0], [2], [100, 30], [101, 1]]] * count)
        # Crystals {x, y, type}: a crystal box, a crystal, and in level 5 the four balls of mission 6.
        pickups = [[200, ground - 8, 0], [240, ground - 18, 1], [260, ground - 18, 1]]
        if level == 5:
            pickups += [[330 + 40 * i, 270, 3] for i in range(4)]
        t['pickups'][level] = short2d(pickups)
        # No walker where it would stand in the way of a goal: the low target of level 12 and the
        # walk of mission 8's end script in level 19.
        if level not in (12, 19):
            t['walkers'][level] = short2d([[420, 288, 0]])
    # Level 0 holds one of every object the level tables create, left to right: crystals, switch
    # A (opens the door, pan 1), an enemy, the thin floor (x 320-415) with a crystal on it, a
    # moving platform, switch B (stops and starts it, pan 2), a shield pickup (type 2), a
    # shooting enemy, the person boss (x 560-720), a lift, the door, a hazard zone, a slope, a
    # block, the companion (x 1120, from the code's table), a pushable walker and a plate (pan 3)
    # it can be pushed onto, a wall and the exit, which in stage 0 ends mission 0.
    t['exits'][0] = short2d([[1480, 224, 48, 64, 0, 0]])
    t['pickups'][0] = short2d([[112, 280, 0], [150, 280, 1], [170, 280, 1], [368, 216, 1], [590, 280, 2]])
    t['switches'][0] = short2d([[220, 288, 0, 0, 1], [520, 288, 1, 0, 2]])  # {x, y, group, item, pan link}
    t['enemies'][0] = short2d([[300, 288, 20, 0, 0, 0, 0, 5, 0], [620, 288, 20, 0, 3, 0, 0, 5, 1]])
    t['scripts'][0] = short3d([[[2], [100, 30], [101, 0], [2], [100, 30], [101, 1]], [[101, 0], [6], [100, 30]]])
    t['platforms'][0] = short2d([[460, 240, 0, 15, 48, 16, 1, 0, 40, 0, 0]])  # ..., dx, dy, range, type, id
    t['rides'][0] = short2d([[780, 256, 1, 15, 48, 16, 0, -1, 48, 0, 0]])
    t['doors'][0] = short2d([[860, 224, 0, 14, 32, 64]])       # {x, y, state, kind, w, h}
    t['zones'][0] = short2d([[890, 280, 40, 8]])               # {x, y, w, h}
    t['slopes'][0] = ints([(960 << 21) | (256 << 10) | (48 << 1) | 0])
    t['blocks'][0] = short2d([[1040, 288, 0]])                 # {x, y, state}
    t['walkers'][0] = short2d([[1200, 288, 0]])
    t['plates'][0] = short2d([[1300, 288, 2, 0, 3]])
    t['walls'][0] = short2d([[1400, 256, 0, 14, 16, 32]])
    blank = u8(LEVELS) + bytes(LEVELS)
    order = ['exits', 'entries', 'enemies', 'scripts', 'switches', 'plates', 'zones', 'pickups', None, 'blocks',
             'doors', None, 'walls', 'platforms', 'rides', None, 'walkers', 'slopes', None]
    tables = [blank if n is None else per_level(t[n]) for n in order] + [u8(0)]
    write('SpData', container(tables))
    for level in range(LEVELS):
        write('data/newbig%d.bin' % level, target_map() if level == 12 else level_map())


if __name__ == '__main__':
    art()
    music()
    strings()
    draw_data()
    person_data()
    other_data()
    sp_data()
