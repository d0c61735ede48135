/*
 * Runs the player character, either the hero or the companion. It turns key codes into numbered
 * action states, plays each state's animation, and on the last frame starts the state's follow-up
 * action. It also moves the actor against tiles, slopes, walkers, platforms and plates, collects
 * pickups, applies damage and steps through scripted command lists and cutscene chains.
 * handleAction and script commands change state through setAction, which also sets the velocities
 * and loads the animation. Each tick, update calls advanceFrame, and draw advances frameCounter,
 * which advanceFrame reads on the next tick. In gameState 5, advanceFrame builds a proposed
 * position in nextX and nextY, adjusts it through the collision passes and then writes it to posX
 * and posY. Much of the state is shared through Sprite.game, the GameEngine tables,
 * GameState.achievements and this class's static counters.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Actor2 {

    /**
     * Counts gem pickups (pickup state 1) for the whole run, since it is static and no constructor
     * resets it. unlockBonus compares it with 20, and draw shows the award text only while it
     * equals exactly 20.
     */
    static int gemCount;

    /**
     * Number of consecutive handleAction calls that passed the same key code. Any different key
     * resets it to 0, so the first repeat gives 1 and the second gives 2.
     */
    private byte keyRepeatCount = 0;
    /**
     * Zero means the actor can be hurt. setAction(11) sets it to 1, and update then increments it
     * once per tick until the blink window ends.
     */
    byte hurtTimer;
    /**
     * Starts at 1. achievements[6] adds one extra life, once. The end of the death animation takes
     * one away, and reaching 0 or less ends the game through scene 1.
     */
    byte lives = 1;

    /**
     * The constructors use += on this field, and it has no initializer here, so a freshly built
     * actor normally ends up with 100 + hpBonus. achievements[3] adds another 100, once.
     */
    short maxHp;
    /**
     * Secondary bar that drains with hp and refills slowly. takeDamage clamps it down to hp. The
     * regen pulse in update can push it up to 4 past hp for one pulse before the next pulse clamps
     * it back. The skill script command costs 20 of it.
     */
    private short skillEnergy;
    private short skillEnergyStep;

    /**
     * Static pickup total that every constructor resets to 0. It only rises while it is below
     * collectLimit, so a new Actor restarts the cap but not gemCount.
     */
    static int collected;
    private byte healCounter;
    private short collectLimit;
    /**
     * Key code from the previous handleAction call. Together with a nonzero current key, it
     * decides whether the press counts as repeated.
     */
    private int lastKey;

    /**
     * Shared by all actors. Every handleAction call ORs in bits 0 to 2, and nothing shown clears
     * them. Bit 0 allows the second jump in setAction, and bit 2 allows the push action against
     * walkers.
     */
    private static int inputFlags;

    /**
     * Set to true when nextScriptStep runs past the last command of the current script group, and
     * cleared on every step.
     */
    boolean scriptDone;
    /**
     * Jumps since the last idle or landing action, which reset it to 0 in setAction. Jump actions
     * 4 and 5 share this count, so a first jump of one kind followed by the other still counts as
     * the double jump.
     */
    private byte jumpCount;
    boolean hitLanded = false;
    /**
     * The walker this actor is standing on. It is set when the actor lands on a walker or keeps
     * walking on one, and cleared once the feet bounds stop overlapping it. While it is set,
     * resolveCollision does not start a fall.
     */
    Walker groundBlock;
    /**
     * The plate this actor is standing on, handled like groundBlock. While it is set, the plate
     * side-collision loop is skipped.
     */
    Monster groundPlate;
    /**
     * The ride platform this actor is standing on. isOnPlatform tests it, and it is cleared when
     * the body bounds stop overlapping the platform rectangle.
     */
    private Platform attachedTo = null;
    /**
     * Static counter started at 1 when the actor drops through a type 5 tile. handleAction
     * advances it on each call and clears it once it passes 3.
     */
    static int dropThroughTimer = 0;

    short hpBarWidth = 0;
    /**
     * Added to maxHp once, in the constructor. Changing it later does not change maxHp.
     */
    short hpBonus;
    /**
     * Base attack value. rollDamage doubles it, and doubles it again on a critical roll.
     */
    short attack;
    /**
     * The current script command row, taken from GameEngine.scripts. Element 0 is the command id
     * and element 1, when present, is its argument, such as a target x, a wait length or a facing
     * flag.
     */
    short[] scriptCmd;
    /**
     * Index into GameEngine.mapSlopes of the slope the actor last stood on, or -1 when it is on
     * none. It lets the edge snap act only on the slope the actor just left.
     */
    byte slopeIndex = -1;
    private int skillTimer;
    boolean paused;

    /**
     * The default constructor picks attack from this table by subType, so subType must be 0 to 4
     * at that point. subType 0 gives 6, and subType 4 gives 14.
     */
    byte[] attackBySubType = new byte[]{6, 5, 5, 5, 14};

    static int damageBonus;

    /**
     * Row of frameTable used for actors whose kind is not 0 while the player is not the companion.
     * It is read only for state 0, and every other state of such an actor loads animation 0.
     */
    int formIndex = 0;
    private boolean lifeBonusGiven;
    private boolean maxHpBonusGiven;
    /**
     * True from the end of the death animation until update brings the actor back. While it is
     * true, advanceFrame skips all movement and collision.
     */
    private boolean respawning = false;
    boolean attacking = false;
    /**
     * Guards the hero's mount onto the companion so that one continuous contact mounts only once.
     * It is cleared whenever the rectangles separate or the hero is not falling.
     */
    private boolean touchingHost = false;
    boolean enabled = true;
    /**
     * Lets the skill command fire only once until it is rearmed. Actions 0, 12 and 11 set it to
     * true, and so does the shot fired at frame 35 of state 13.
     */
    private boolean canTrigger = true;
    /**
     * Small step counter for the idle state. Once it is nonzero, advanceFrame counts it up to
     * delayMax and then wraps it to 0. Starting at 1, it goes 2, 3, 4 and then 0.
     */
    private int delayCount;
    private int delayMax = 4;
    byte[] formRows = new byte[]{5, 6, 7, 8};
    byte[] formSubTypes = new byte[]{9, 10, 11, 12};

    /**
     * Row is the subType (or formIndex) and column is the action state. The value is the animation
     * index in GameEngine.actorAnimations[kind]. Rows 5 to 8 hold a single entry, so only state 0
     * can be read from them, which is what the formIndex path does. Rows 9 to 12 have 19 columns,
     * one for each state 0 to 18.
     */
    private static byte[][] frameTable = new byte[][]{
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16},
            {17, 18, 19, 20, 21, 21, 17, 22, 23, 17, 17, 24, 17, 23, 25, 20, 26},
            {27, 28, 29, 30, 31, 31, 27, 32, 33, 27, 27, 34, 27, 33, 35, 30, 36},
            {37, 38, 39, 40, 41, 41, 37, 42, 43, 37, 37, 44, 37, 43, 45, 40, 46},
            {47, 48, 49, 50, 51, 51, 47, 52, 53, 47, 47, 54, 47, 53, 55, 50, 56},
            new byte[]{11}, new byte[]{12}, new byte[]{13}, new byte[]{14},
            {0, 1, 2, 0, 0, 5, 2, 7, 8, 9, 10, 0, 12, 13, 14, 15, 16, 16, 24},
            {3, 4, 2, 3, 3, 5, 6, 7, 5, 9, 10, 3, 12, 13, 14, 15, 16, 15, 23},
            {6, 7, 2, 6, 6, 5, 6, 7, 8, 8, 10, 6, 12, 13, 14, 15, 16, 17, 25},
            {9, 10, 2, 9, 9, 5, 6, 7, 8, 9, 10, 9, 12, 13, 14, 15, 16, 18, 26}};

    /**
     * draw paints the frame only while this is true. The hurt blink toggles it every tick, and
     * death and script events switch it off.
     */
    boolean drawVisible = false;
    /**
     * Height in pixels above the companion's position where the hero reappears when action 18
     * ends. It is indexed by subType % 9, so subTypes 9 to 12 map to entries 0 to 3. For example,
     * subType 12 gives index 3 and 10 pixels.
     */
    private byte[] offsets = new byte[]{30, 30, 30, 10};

    /**
     * Number of objects damaged by the current swing. It is zeroed when an attack starts, and each
     * hit check below requires it to still be 0.
     */
    private int swingHits;

    /**
     * Rise tables for slopes whose height is fixed by the stage. Row 0 serves stages 0 and 1 with
     * height 32, and row 1 serves stages 17 and 19 with height 34. Each entry is the rise at that
     * horizontal offset into the slope.
     */
    private static byte[][] slopeCurves = new byte[][]{
    		{0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 
    		10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 
    		18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 25}, 
    		{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6, 7, 7, 8, 8, 9, 9, 10, 11, 
    		11, 12, 12, 13, 13, 14, 15, 15, 16, 16, 17, 17, 18, 19, 19, 
    		20, 20, 21, 21, 22, 23, 23, 24, 24, 25, 25, 26, 27, 27, 28, 
    		28, 29, 29, 30, 31, 31, 32, 32, 33, 33, 34, 35, 35, 36, 37}};
    /**
     * posX captured before this tick's movement. isStepDone compares it with the new posX to tell
     * when a scripted walk has crossed its target.
     */
    int prevX;
    /**
     * Follow-up script id for each goal index in the script table. It is indexed by
     * GameEngine.missionIndex.
     */
    private static byte[] goalScripts = new byte[]{19, 20, 21, 20, 20, 23, 20, 20, 1, 20, 20};

    /**
     * Static guard so unlockBonus awards only once per run even if gemCount keeps rising past 20.
     */
    static boolean awardDone;
    /**
     * Static score counter. Each gem adds 1 and the 20-gem award adds 10.
     */
    static int bonusPoints;
    /**
     * While this is 1, hazard zones do not damage the actor. The hero sets it on mounting the
     * companion, and the companion sets it on every tick in stages that have companion spawns.
     */
    int touched = 0;

    /**
     * Tick counter for the secondary bar's refill. It wraps to 0 each time the refill runs.
     */
    private int regenTimer;

    /**
     * Static switch for the award text in draw. It turns off for good once awardTextTimer runs
     * below zero.
     */
    static boolean showPickupText = true;
    /**
     * Set by picking up item state 2. takeDamage returns at once while it is true, so no damage
     * and no hit reaction happen.
     */
    boolean shielded;
    /**
     * Static tick counter for hp regeneration. Because it is static, every Actor that runs update
     * advances the same counter.
     */
    private static int regenPulses;

    /**
     * Builds the main actor. setAction(0) runs before the hp fields are set and before subType is
     * forced to 0, so the idle animation is loaded with the subType in effect at construction.
     */
    public Actor() {
        this.variant = 0;
        setAction((byte) 0);
        setFlags((byte) 0, (byte) 1);
        collected = 0;
        healCounter     = 0;
        collectLimit      = 999;
        // attack is taken from attackBySubType using the subType in effect at this point, before
        // subType is set to 0 below.
        attack    = attackBySubType[this.subType];
        skillEnergyStep  = 4;
        // For a new object maxHp is 0 before this line, so with hpBonus 0 the actor starts with
        // maxHp, hp and skillEnergy all at 100.
        this.maxHp += 100 + this.hpBonus;
        this.hp = this.maxHp;
        this.skillEnergy = this.maxHp;
        // A fresh game (not continued) starts with a 59-pixel hp bar.
        if(!Sprite.game.continuing){
        	this.hpBarWidth = 59;
        }
        this.subType = 0;
        this.active = true;
    }
    /**
     * Builds a kind 3 actor with a fixed attack of 10 and a 59-pixel hp bar, whether or not the
     * game is continuing. Unlike the default constructor, it leaves subType as it is.
     */
    public Actor(int type) {
        this.variant = 0;
        setAction((byte) 0);
        setFlags((byte) 0, (byte) 1);
        collected = 0;
        healCounter     = 0;
        collectLimit      = 999;
        attack    = 10;
        skillEnergyStep  = 4;
        this.maxHp += 100 + this.hpBonus;
        this.hp = this.maxHp;
        this.skillEnergy = this.maxHp;
        this.hpBarWidth = 59;
        this.kind = 3;
        this.active = true;
    }

    /**
     * Per-tick entry point. The whole body is skipped while the game phase is 3. Otherwise it
     * applies one-time bonuses, the blink, both regenerations and the respawn, and calls
     * advanceFrame for animation, attacks and movement.
     */
    final void update() {
        if (Sprite.game.phase != 3) {

            // Each bonus has its own given flag, so the achievement takes effect only once per
            // Actor, even though the achievement value stays 1.
            if ( !this.lifeBonusGiven && GameState.achievements[6] == 1) {
                ++this.lives;
                this.lifeBonusGiven = true;
            }

            if (!this.maxHpBonusGiven && GameState.achievements[3] == 1) {
                // Raising hp by the same 100 keeps the missing amount unchanged. For example, 60
                // of 100 becomes 160 of 200.
                this.maxHp = (short) (this.maxHp + 100);
                this.hp = (short) (this.hp + 100);
                this.maxHpBonusGiven = true;
            }
            advanceFrame();
            // A nonzero hurtTimer is the post-hit blink and invulnerability window. Even ticks
            // show the sprite and odd ticks hide it. The window lasts 30 ticks, or 40 while
            // GameState.achievements[1] is set. The damage checks further down run only while hurtTimer
            // is 0.
            if (this.hurtTimer != 0) {
            	++this.hurtTimer;
                if( this.hurtTimer % 2 == 0){
                	this.drawVisible = true;
                }else{
                	this.drawVisible = false;
                }
                if ( GameState.achievements[1] != 1) {
                    if (( this.hurtTimer) >= 30) {
                    	this.hurtTimer = 0;
                    	this.drawVisible = true;
                    }
                } else if (( this.hurtTimer) >= 40) {
                	this.hurtTimer = 0;
                	this.drawVisible = true;
                }
            }

            // refill the secondary bar up to the current hp
            if (this.regenTimer++ >= 20) {
                // regenTimer is post-incremented, so this block runs once every 21 ticks. Each
                // time, the secondary bar rises by skillEnergyStep (4) until it reaches hp.
                this.skillEnergy = (short) (this.skillEnergy >= this.hp ? this.hp : this.skillEnergy + this.skillEnergyStep);
                this.regenTimer = 0;
            }
            // GameState.healInterval is read fresh each tick, so changing it takes effect at once.
            // The pulse count is shared, so the heal timing is too.
            int hpStep = GameState.healInterval;
            // hpStep is both a minimum count and a period, so regeneration fires on every
            // hpStep-th tick of regenPulses, and only while the phase is 0. A zero step disables
            // it and also avoids a modulo by zero.
            if (hpStep != 0 && GameState.framePhase() == 0 && ++regenPulses >= hpStep && regenPulses % hpStep == 0) {
                if (this.hp < this.maxHp) {
                    // Heals 5 percent of maxHp with integer division. maxHp 100 gives +5, and
                    // maxHp 230 gives 1150 / 100 = 11. The next check clamps any overshoot to
                    // maxHp.
                    this.hp = (short) (this.maxHp * 5 / 100 + this.hp);
                }
                if (this.hp >= this.maxHp) {
                    this.hp = this.maxHp;
                }
            }
            // After the death animation, the actor stays hidden until respawnTimer passes 30 ticks.
            // Then it comes back at full hp if any lives are left. respawnTimer belongs to the engine
            // and is shared.
            if (this.respawning && this.lives > 0 && Sprite.game.respawnTimer++ > 30) {
            	Sprite.game.respawnTimer = 0;
                this.hp = this.maxHp;
                this.respawning = false;
                this.visible = true;
                setAction((byte) 0);
            }
            if(Sprite.game.phase == 4){
            	this.tick();
            }
        }
    }

    /**
     * Setting scriptStep to -1 makes the increment in nextScriptStep land on 0, so the script
     * starts from its first command. The id is stored as a byte, so it must fit in one.
     */
    final void startScript(int scriptId) {
        this.scriptStep = -1;
        this.scriptGroup = (byte) scriptId;
        nextScriptStep();
    }

    /**
     * Maps one key code to an action, depending on the current state. Key 0 and unknown keys stop
     * walking. Keys 1, 9 and 10 jump, key 2 crouches or drops, key 7 attacks, and keys -4 and -3
     * face and move in either direction. At the end it updates the repeat tracking.
     */
    final void handleAction(int keyCode) {
        // dropThroughTimer counts up from 1 once a combo starts and falls back to 0 on the fourth call
        // after that.
        if (dropThroughTimer != 0 && dropThroughTimer++ >= 3) {
            dropThroughTimer = 0;
        }
        // Sets bits 0 to 2 of inputFlags on every call, so after the first key both the second
        // jump in setAction and the push action against walkers are allowed.
        inputFlags |= 7;
        // A press counts as repeated only when it is the same nonzero key as last time, so key 0
        // never counts as a repeat.
        boolean repeated = this.lastKey == keyCode && keyCode != 0;
        switch (keyCode) {
            // Key 0 and any key not listed below end movement. Walking states 1 and 6 return to
            // idle, state 3 loses its horizontal speed and state 7 goes back to state 2.
            case 0:
            default:
                switch (state) {
                    case 1:
                    case 6:
                        setAction((byte) 0);
                        break;
                    case 2:
                    default:
                        break;
                    case 3:
                        velocityX = 0;
                        break;
                    case 7:
                        setAction((byte) 2);
                }
        break;
            // When this actor is the companion and is not moving vertically, key 1 starts action
            // 18. When that animation ends, advanceFrame hands control back to the hero.
            case 1:
                if (this.equals(Sprite.game.companion) && Sprite.game.companion.velocityY == 0) {
                    setAction((byte) 18);
                }
                // Returning here skips the repeat bookkeeping at the end, so lastKey and
                // keyRepeatCount keep their old values while the hero is hidden. The same happens
                // for keys 2, 9, 10 and the refused key 7.
                if (!Sprite.game.hero.visible) {
                    return;
                }
                switch (state) {
                    case 0:
                    // From idle, a fresh press starts the straight jump, action 5. A held key does
                    // nothing.
                    case 12: {
                        int[] point = this.getEdgePoint(4);
                        if (!repeated) {
                            // If touchesOpenDoor reports a hit for the feet bounds, the engine switches
                            // to mode 10 instead of jumping. A jump is also refused when the edge
                            // tile is 2 or -2.
                            if (!Sprite.game.touchesOpenDoor(getBounds(true))) {
                                if (Sprite.game.tileAt(point[0], point[1]) == 2 || Sprite.game.tileAt(point[0], point[1]) == -2) {
                                    break;
                                }
                                setAction((byte) 5);
                            } else {
                                Sprite.game.setScene((byte) 10);
                            }
                        }
                        break;
                    }
                    // Pressing key 1 while walking gives the forward jump, action 4, which also
                    // sets a horizontal speed.
                    case 1:
                        setAction((byte) 4);
                        break;
                    case 2: {
                    	int[] point = this.getEdgePoint(4);
                        int[] edge = this.getEdgePoint(4);
                        // point and edge sample the same edge point 4. Tile 1 or 5 there sends the
                        // actor back to idle.
                        if (Sprite.game.tileAt(edge[0], edge[1]) == 1 || Sprite.game.tileAt(point[0], point[1]) == 5) {
                            setAction((byte) 0);
                        }
                        switch (keyCode) {
                            case -4:
                                setAction((byte) 7);
                                break;
                            case -3:
                                setAction((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // In the air, a fresh press requests action 4 again. setAction increments
                    // jumpCount, so this becomes the double jump and is refused after the second
                    // jump.
                    case 4:
                        if (!repeated) {
                            setAction((byte) 4);
                        }
                        break;
                    case 5:
                        if (!repeated) {
                            setAction((byte) 5);
                        }
                }
                break;
            case 2:
                if (!Sprite.game.hero.visible) {
                    return;
                }
                switch (state) {
                    // Key 2 from idle enters state 2. While already in state 2, the checks below
                    // can drop the actor through a platform or tile.
                    case 0:
                    case 12:
                        setAction((byte) 2);
                        break;
                    case 2: {
                        // Action 3 is triggered either by standing on an owner platform or by tile
                        // 5 below. Only the tile case starts dropThroughTimer.
                        if (this.hasOwner() && (!repeated || this.keyRepeatCount > 1)) {
                            setAction((byte) 3);
                        }
                        int[] point = this.getEdgePoint(5);
                        if (Sprite.game.tileAt(point[0], point[1]) == 5 && (!repeated || this.keyRepeatCount > 1)) {
                            setAction((byte) 3);
                            dropThroughTimer = 1;
                        }
                        break;
                    }
                }
                break;
            // The attack is refused with an early return unless the hero is shown or the companion
            // has subType 10 or 11.
            case 7:
                if (Sprite.game.hero.visible || Sprite.game.companion.subType == 10 || Sprite.game.companion.subType == 11) {
                    switch (state) {
                        case 0:
                        case 12:
                            // Starting a swing clears swingHits so the new swing can land one hit,
                            // and the repeat check stops a held key from restarting the swing.
                            if (!repeated) {
                                setAction((byte) 8);
                                this.attacking = true;
                                this.swingHits = 0;
                            }
                            break;
                        // From state 2 the attack is action 16. It has no break of its own and
                        // falls through to the shared break below.
                        case 2:
                            setAction((byte) 16);
                            this.attacking = true;
                            this.swingHits = 0;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        default:
                            break;
                        case 9:
                            if (!repeated && this.hitLanded) {
                            }
                    }
                } else {
                    return;
                }
                break;
            // Key 8 is passed on to the game as a key release of code 0.
            case 8:
                Sprite.game.keyReleased(0);
                break;
            // Key 9 clears facing bit 0 and then jumps with action 4, unless the tile at edge
            // point 4 is 2 or -2. Key 10 below does the same with bit 0 set, so the two keys are
            // jumps in opposite directions.
            case 9:
                if (this.equals(Sprite.game.companion) && Sprite.game.companion.velocityY == 0) {
                    this.setAction((byte) 18);
                }
                if (!Sprite.game.hero.visible) {
                    return;
                }
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                    case 12: {
                        int[] point = this.getEdgePoint(4);
                        if (!repeated) {
                            // setFlags is called only when the facing bit actually has to change.
                            if ((this.flags & 1) == 1) {
                                this.setFlags((byte) 0, (byte) 0);
                            }
                            if (Sprite.game.tileAt(point[0], point[1]) != 2 && Sprite.game.tileAt(point[0], point[1]) != -2) {
                                this.setAction((byte) 4);
                            }
                        }
                        break;
                    }
                    case 4:
                    case 5:
                        if (!repeated) {
                            this.setAction((byte) 4);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                if (this.equals(Sprite.game.companion) && Sprite.game.companion.velocityY == 0) {
                    this.setAction((byte) 18);
                }
                if (!Sprite.game.hero.visible) {
                    return;
                }
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                    case 12: {
                        int[] point = this.getEdgePoint(4);
                        if (!repeated) {
                            if ((this.flags & 1) == 0) {
                                this.setFlags((byte) 0, (byte) 1);
                            }
                            if (Sprite.game.tileAt(point[0], point[1]) != 2 && Sprite.game.tileAt(point[0], point[1]) != -2) {
                                this.setAction((byte) 4);
                            }
                        }
                        break;
                    }
                    case 4:
                    case 5:
                        if (!repeated) {
                            this.setAction((byte) 4);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Key -4 sets facing bit 0. From idle it turns if needed and then walks.
            case -4:
                switch (state) {
                    case 0:
                    case 12:
                        if ((this.flags & 1) == 0) {
                            this.setFlags((byte) 0, (byte) 1);
                        }
                        this.setAction((byte) 1);
                        break;
                    // In state 2 the first press only turns the actor. A press while already
                    // facing this way starts action 7.
                    case 2:
                        if ((this.flags & 1) == 0) {
                            this.setFlags((byte) 0, (byte) 1);
                        } else {
                            this.setAction((byte) 7);
                        }
                        break;
                    // While falling (state 3), the first press turns the actor and later presses
                    // set a fixed air speed of 6.
                    case 3:
                        if ((this.flags & 1) == 0) {
                            this.setFlags((byte) 0, (byte) 1);
                        } else {
                            this.velocityX = 6;
                        }
                }
                break;
            // Mirror of key -4. It clears facing bit 0, and the falling air speed is -6.
            case -3:
                switch (state) {
                    case 0:
                    case 12:
                        if ((this.flags & 1) == 1) {
                            this.setFlags((byte) 0, (byte) 0);
                        }
                        this.setAction((byte) 1);
                        break;
                    case 2:
                        if ((this.flags & 1) == 1) {
                            this.setFlags((byte) 0, (byte) 0);
                        } else {
                            this.setAction((byte) 7);
                        }
                        break;
                    case 3:
                        if ((this.flags & 1) == 1) {
                            this.setFlags((byte) 0, (byte) 0);
                        } else {
                            this.velocityX = -6;
                        }
                }
        }

        // keyRepeatCount counts consecutive calls with the same key. Key 2 uses it to let a held key
        // trigger again after two repeats.
        if (this.lastKey == keyCode) {
            ++this.keyRepeatCount;
        } else {
            this.keyRepeatCount = 0;
        }
        this.lastKey = keyCode;
    }

    /**
     * Sets the per-action velocity first, then stores the state and loads the animation for it.
     * The speed, the frame set and frameIndex must all follow the new state together.
     */
    final void setAction(byte newAction) {
        switch (newAction) {
            // Idle and landing reset jumpCount so the next jump counts as the first, and they
            // rearm the skill trigger.
            case 0:
            case 12:
                velocityY = 0;
                velocityX = 0;
                jumpCount = 0;
                canTrigger = true;
                break;
            // Picks the walk speed before facing is applied. With no bonus achievements, kind 0 or
            // subType 11 gets 8 and other kinds get 3. achievements[5] raises this to 11 or 8, and
            // achievements[7] overrides both with 16 or 13.
            case 1:
                if (GameState.achievements[5] != 1) {
                    if ( this.subType == 11) {
                        this.velocityX = this.applyFacing(8);
                    } else {
                        this.velocityX = this.kind == 0 ? this.applyFacing(8) : this.applyFacing(3);
                    }
                    velocityY = 0;
                    if (GameState.achievements[7] == 1) {
                        if (this.subType == 11) {
                            this.velocityX = this.applyFacing(16);
                        } else {
                            this.velocityX = this.kind == 0 ? this.applyFacing(16) : this.applyFacing(13);
                        }
                        velocityY = 0;
                    }
                } else if (GameState.achievements[7] == 1) {
                    this.velocityX = this.subType == 11 ? this.applyFacing(16) : (this.kind == 0 ? this.applyFacing(16) : this.applyFacing(13));
                    velocityY = 0;
                } else {
                    this.velocityX = this.subType == 11 ? this.applyFacing(11) : (this.kind == 0 ? this.applyFacing(11) : this.applyFacing(8));
                    velocityY = 0;
                }
                // speedBonus is divided by 100 in integer arithmetic first, so it only adds speed
                // in whole multiples. Below 100 it adds nothing. At 100 it doubles velocityX, for
                // example 8 becomes 16.
                velocityX += velocityX * (GameState.speedBonus / 100);
                break;
            // A fall starts with a small downward speed of 1 so moveVertical treats the actor as
            // falling. In cutscene state 13 it starts at 71 instead.
            case 3:
                if(Sprite.game.gameState == 13){
                	this.velocityX = 0;
                    velocityY = 71;
                }else{
	                this.velocityX = 0;
	                velocityY = 1;
                }
                break;
            case 4:
                // retries counts jumps since the last landing (actions 0 and 12 reset it). The
                // first jump is stronger (-20). A second jump is allowed only if inputFlags bit 0
                // is set, and any further attempts are refused with the state left unchanged.
                if (++jumpCount > 2) {
                    return;
                }
                if (jumpCount == 2 && (inputFlags & 1) == 0) {
                    return;
                }
                if (jumpCount == 1) {
                    velocityY = -20;
                    velocityX = applyFacing(7);
                } else {
                    velocityY = -17;
                    velocityX = applyFacing(8);
                }
                velocityY += 0 / 100;
                break;
            // The straight jump follows the same two-jump rule as action 4 but leaves velocityX as
            // it is. The second jump is slightly weaker, -18 against -20.
            case 5:
                if (++jumpCount > 2) {
                    return;
                }
                if (jumpCount == 2 && (inputFlags & 1) == 0) {
                    return;
                }
                if (jumpCount == 1) {
                    velocityY = -20;
                } else {
                    velocityY = -18;
                }
                velocityY += 0 / 100;
                break;
            // Action 6 moves at speed 3 and action 7 at speed 5, both through applyFacing with no
            // vertical motion.
            case 6:
                velocityX = this.applyFacing(3);
                velocityY = 0;
                break;
            case 7:
                velocityX = this.applyFacing(5);
                velocityY = 0;
                break;
            // Speed 1 while at least 20 pixels from Boss.sharedX horizontally, and 0 once within
            // that range.
            case 9:
                velocityX = Math.abs(posX - Boss.sharedX) >= 20 ? this.applyFacing(1) : this.applyFacing(0);
                break;
            case 11:
            	// Starting the hit reaction sets hurtTimer to 1, which starts the blink and
            	// invulnerability window counted in update.
            	this.hurtTimer = 1;
                // In the air the actor stops horizontally and any upward speed is turned downward,
                // so a hit during a rise makes the actor fall.
                if (velocityY != 0) {
                    velocityX = 0;
                    velocityY = Math.abs(velocityY);
                } else {
                    int[] edge = getEdgePoint(5);
                    int tileX = edge[0];
                    int left = edge[0] - 3;
                    int right = edge[0] + 3;
                    int tileY = edge[1];
                    boolean isTerrain = false;
                    if ((this.flags & 1) == 1) {
                        for (int i = left; i <= tileX; ++i) {
                            isTerrain = Actor2.canStandOn(Sprite.game.tileAt(left, tileY), velocityY);
                        }
                    } else {
                        for (int i = right; i >= tileX; --i) {
                            isTerrain = Actor2.canStandOn(Sprite.game.tileAt(right, tileY), velocityY);
                        }
                    }
                    // On the ground, the knockback is 6 in the direction opposite to applyFacing's
                    // when canStandOn reports true for the sampled foot tile. Otherwise the actor
                    // does not move sideways.
                    if (isTerrain) {
                        velocityX = -applyFacing(6);
                    } else {
                        velocityX = 0;
                    }
                }
                canTrigger = true;
                break;
            case 14:
                velocityX = 0;
                velocityY = 0;
                break;
            
            case 15:
        	    velocityY = 1;
        	    break;
            // Every action without its own case, including 2, 8, 10, 13, 16, 17 and 18, stops all
            // motion.
            default:
                velocityY = 0;
                velocityX = 0;
        }
        // Chooses the animation. If the player is the companion, or this actor has kind 0, the row
        // is subType. Other kinds use the formIndex row in state 0 and animation 0 in every other
        // state. With no player set, animation 0 is used.
        state = newAction;
        byte frameKey;
        if ( Sprite.game.player != null){
            if( Sprite.game.player.equals(Sprite.game.companion)){
                frameKey = frameTable[this.subType][state];
            }else{
            	if(this.kind == 0){
            		frameKey = frameTable[this.subType][state];
            	}else{
            		if(state == 0){
        				frameKey = frameTable[this.formIndex][state];
        			}else{
        				frameKey = 0;
        			}
            	}
            }
        }else{
        	frameKey = 0;
        }
        frameKey = (frameKey == -1 ? state : frameKey);
        
        // The animation row comes from GameEngine.actorAnimations by kind and the chosen key.
        // Resetting frameCounter restarts it from its first frame.
        frameData = GameEngine.actorAnimations[kind][frameKey];
        frameCounter = 0;
        // frameIndex holds the frame id of the current step, not a countdown. advanceFrame
        // compares it with fixed ids to time shots and triggers.
        frameIndex = frameData[frameCounter];
    }

    /**
     * Runs once per tick from update. It handles the end of the animation, timed shots and shakes,
     * the melee hit box, and, for the hero or companion, the proposed move with every collision
     * pass. In gameState 5 it also applies gravity and commits the position.
     */
    final void advanceFrame() {
        // Any exception thrown below is swallowed, so the rest of that tick's work is skipped,
        // including the final write of nextX and nextY into posX and posY.
        try{
        	// frameCounter is advanced by draw(). When it runs past the animation's end, the state's
        	// follow-up action starts here: a jump turns into a fall, death costs a life, and so
        	// on.
        	if (this.frameCounter >= this.frameData.length) {
                this.frameCounter = 0;
                // The follow-up for each finished animation: jump 4 becomes fall 15, jump 5
                // becomes fall 3, attack 16 returns to state 2, and most other one-shot actions
                // return to idle.
                switch (state) {
                    case 4:
                        this.setAction((byte) 15);
                        break;
                    case 5:
                        this.setAction((byte) 3);
                        break;
                    case 8:
                        // In cutscene state 13 this returns from advanceFrame entirely, so that
                        // tick also skips the hit checks and movement.
                        if(Sprite.game.gameState == 13){
                        	return;
                        }
                        this.setAction((byte) 0);
                        break;
                    case 9:
                        this.setAction((byte) 0);
                        this.hitLanded = false;
                        break;
                    case 10:
                    case 11:
                    case 13:
                        this.setAction((byte) 0);
                        break;
                    case 14:
                        // When the death animation ends, the actor is hidden and marked as
                        // respawning, and one life is used. update brings it back later if lives
                        // remain, and with none left the game moves to scene 1.
                        this.setAction((byte) 0);
                        this.visible = false;
                    	this.drawVisible = false;
                    	this.respawning = true;
                        --this.lives;
                        if (this.lives <= 0) {
                            Sprite.game.setScene((byte) 1);
                        }
                        break;
                    case 16:
                        this.setAction((byte) 2);
                        break;
                    case 17:
                    	this.setAction((byte) 0);
                    	break;
                    // When the dismount ends, control goes back to the hero, placed at the
                    // companion's position raised by offsets[subType % 9] with the companion's
                    // facing, and it starts in jump action 4. For example, subType 9 places the
                    // hero 30 pixels above.
                    case 18:
        				this.setAction((byte) 0);
        				Sprite.game.player = Sprite.game.hero;
        				Sprite.game.hero.visible = true;
        				Sprite.game.hero.drawVisible = true;
        				Sprite.game.companion.setAction((byte) 0);
        				Sprite.game.player.posX = Sprite.game.player.nextX = Sprite.game.companion.posX;
        				Sprite.game.player.posY = Sprite.game.player.nextY = Sprite.game.companion.posY - this.offsets[this.subType % 9];
        				Sprite.game.player.flags = Sprite.game.companion.flags;
        				Sprite.game.player.setAction((byte) 4);
        				break;
                    default:
                        break;
                }
        	}
        	// This reads again after any wrap above. setAction has already reset frameCounter to 0,
        	// so the read stays in range for the new animation.
        	this.frameIndex = this.frameData[this.frameCounter];
        	// Effects are timed on both the frame id and the step. In state 9, frame 47 at step 8
        	// shakes the screen. In state 13, frame 35 at step 11 fires one bullet and rearms the
        	// player's skill trigger.
        	if(this.state == 9){
        		if(this.frameIndex == 47 && this.frameCounter ==8){
        			Sprite.game.setShake(5, 5, 2, 2);
        		}
        	}else if(this.state == 13 && this.frameIndex == 35 && this.frameCounter ==11){
        		Bullet.launch(0, this.applyFacing(14), 5, this.posX + this.applyFacing(40), this.posY - 13, 1, 5, Sprite.game.playerBullets);
        		Sprite.game.player.canTrigger = true;
        	}
        	// Outside the attack states 8, 16 and 9, only the idle delay counter runs, so the
        	// shots and the hit box below apply only while attacking.
        	if(this.state != 8 && this.state != 16 && this.state != 9){
        		if (this.state == 0 && this.delayCount != 0) {
        			int next;
        			if (this.delayCount >= this.delayMax) {
        				next = 0;
        			} else {
        				this.delayCount = next = this.delayCount + 1;
        			}
        			this.delayCount = next;
        		}
        	}else if( this.subType == 10){
        		if(this.frameIndex >= 6){
        			// Facing chooses both the bullet type and a small muzzle correction: -1 when
        			// bit 0 is set and -4 when it is clear.
        			int bulletType = (this.flags & 1) == 1 ? 39 : 1;
        			int muzzleAdjust = (this.flags & 1) == 1 ? -1 : -4;
        			if(this.frameIndex ==6 && this.frameCounter ==3){
        				Bullet.launch(bulletType, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + muzzleAdjust, this.posY - 41, 3, 1, Sprite.game.playerBullets);	
        			}else if(this.frameIndex ==6 && this.frameCounter ==5){
        				Bullet.launch(bulletType, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + muzzleAdjust, this.posY - 41, 3, 1, Sprite.game.playerBullets);	
        			}else if(this.frameIndex ==6 && this.frameCounter ==7){
        				Bullet.launch(bulletType, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + muzzleAdjust, this.posY - 41, 3, 1, Sprite.game.playerBullets);	
        			}else if(this.frameIndex ==8 && this.frameCounter ==9){
        				Bullet.launch(bulletType, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + muzzleAdjust, this.posY - 41, 3, 1, Sprite.game.playerBullets);	
        			}else if(this.frameIndex ==8 && this.frameCounter ==11){
        				Bullet.launch(bulletType, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + muzzleAdjust, this.posY - 41, 3, 1, Sprite.game.playerBullets);	
        			}else if(this.frameIndex ==8 && this.frameCounter ==13){
        				Bullet.launch(bulletType, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + muzzleAdjust, this.posY - 41, 3, 1, Sprite.game.playerBullets);	
        			}
        		}
        	}else{
        		// subType 2 shakes the screen at frame 90, subType 3 fires one angled shot at
        		// frame 126, and subType 4 fires angled shots at frames 155, 156 and 157. Each
        		// event is also tied to a specific step.
        		if(this.subType == 2){
        			if(this.frameIndex == 90 && this.frameCounter ==2){
        				Sprite.game.setShake(0, 6, 0, 1);
        			}
        		}else if(this.subType == 3){
        			if(this.frameIndex == 126 && this.frameCounter ==9){
        				Bullet.launchAngled(0, this.applyFacing(14), 5, this.posX + this.applyFacing(42), this.posY - 17, 1, 5, Sprite.game.playerBullets, this.flags);
        			}
        		}else if(this.subType == 4){
		    		int muzzleAdjust = (this.flags & 1) == 1 ? 12 : -4;
        			if(this.frameIndex == 155 && this.frameCounter ==7){
        				Bullet.launchAngled(0, this.applyFacing(14), 5, this.posX + this.applyFacing(20) + muzzleAdjust, this.posY - 20, 1, 8, Sprite.game.playerBullets, this.flags);
        			}
        			if(this.frameIndex == 156 && this.frameCounter ==9){
        				Bullet.launchAngled(0, this.applyFacing(14), 5, this.posX + this.applyFacing(20) + muzzleAdjust, this.posY - 20, 1, 8, Sprite.game.playerBullets, this.flags);
        			}
        			if(this.frameIndex == 157 && this.frameCounter ==11){
        				Bullet.launchAngled(0, this.applyFacing(14), 5, this.posX + this.applyFacing(20) + muzzleAdjust, this.posY - 20, 1, 8, Sprite.game.playerBullets, this.flags);
        			}
        		}
                // attack box of the current frame
                int groupIdx = this.kind;
                switch (this.subType) {
                    case 0:
                        groupIdx = 0;
                        break;
                    case 1:
                        groupIdx = 11;
                        break;
                    case 2:
                        groupIdx = 12;
                        break;
                    case 3:
                        groupIdx = 13;
                        break;
                    case 4:
                        groupIdx = 14;
                        break;
                    default:
                        break;
                }
                byte typeId;
                int[] hitBox;
                if(GameEngine.hitBoxSetIds != null){
                	// A -1 in hitBoxSetIds or hitBoxSets means this frame has no attack box. The box
                	// is then null and none of the hit checks below can match.
                	if ((typeId = GameEngine.hitBoxSetIds[this.kind][this.state]) != -1 && GameEngine.hitBoxSets[groupIdx][typeId][this.frameCounter] != -1) {
                        byte partId = GameEngine.hitBoxSets[groupIdx][typeId][this.frameCounter];
                        // The box is x and y offset from the actor's position, with width and
                        // height taken from the part.
                        hitBox = new int[]{this.posX + GameEngine.hitBoxes[groupIdx][partId][0], this.posY + GameEngine.hitBoxes[groupIdx][partId][1], GameEngine.hitBoxes[groupIdx][partId][2], GameEngine.hitBoxes[groupIdx][partId][3]};
                        // When facing bit 0 is clear, the box is mirrored to the other side. For
                        // posX 100, part x offset 10 and width 20, the box covers x 110 to 130
                        // when bit 0 is set and x 70 to 90 when it is clear.
                        if ((this.flags & 1) == 0) {
                            hitBox[0] = this.posX - GameEngine.hitBoxes[groupIdx][partId][0] - hitBox[2];
                        }
                    } else {
                        hitBox = null;
                    }
                }else{
                	hitBox = null;
                }
                Sprite.game.hitEnemies(hitBox);
                Monster target;
                // swingHits is zeroed when an attack starts (key 7) and set to 1 on the first
                // hit. A single swing therefore damages only one target across monsters, coins and
                // walkers.
                if (Sprite.game.switches != null && (target = (Monster)GameState.findHit(hitBox, Sprite.game.switches)) != null && this.swingHits == 0) {
                    // Flips the switch's linked item through the game before toggling the switch
                    // itself.
                    Sprite.game.toggleItem(target.toggleType, target.toggleIndex);
                    target.toggle();
                    ++this.swingHits;
                }
                Monster breakable;
                if (Sprite.game.targets != null && (breakable = (Monster)GameState.findHit(hitBox, Sprite.game.targets)) != null && this.swingHits == 0) {
                    // A breakable target loses 4 and starts its flash, whatever the attack value
                    // is.
                    breakable.hpLeft -= 4;
                    breakable.flashTimer = 1;
                    ++this.swingHits;
                }
                if (Sprite.game.walkers != null) {
                    Walker walker = (Walker)GameState.findHit(hitBox, Sprite.game.walkers);
                    // Only kind 3 damages walkers, and only walkers in state 1. Walkers in state 1
                    // are also the ones the landing check below never lets the actor stand on.
                    if (this.kind == 3 && walker != null && walker.state == 1 && this.swingHits == 0) {
                        walker.hpLeft -= 4;
                        walker.blinkCounter = 1;
                        ++this.swingHits;
                    }
                }
        	}
            // Movement and collision below run only for the player or the companion, and never
            // while dying or waiting to respawn. nextX and nextY hold the proposed position for
            // this tick and are written to posX and posY at the end.
            if (this.state != 14 && !this.respawning && (this.equals(Sprite.game.companion) || this.equals(Sprite.game.hero))) {
                // The proposed position starts as the current position plus velocity. Every
                // collision pass below only adjusts nextX and nextY.
                this.nextX = this.posX + this.velocityX;
                this.nextY = this.posY + this.velocityY;
                this.prevX = this.posX;
                StaticSprite trigger;
                // During phase 2, entering an active goal marks its mission as done (value 1),
                // except while jumping or falling in states 3, 4 or 15.
                if (Sprite.game.phase == 2 && Sprite.game.goals != null && this.state != 4 && this.state != 3 && this.state != 15
                        && (trigger = Sprite.game.findEnteredGoal(this.getBounds(true), this.getBounds(false))) != null && trigger.active) {
                    GameEngine.missionProgress[trigger.goalIndex] = 1;
                }

                // Each blockedList row holds a stage number and then x, y, width and height.
                // Overlapping such a zone for the current stage sets triggered, which is never
                // cleared here.
                for (int i = 0; i < GameEngine.blockedList.length; ++i) {
                    if (GameEngine.blockedList[i][0] == Sprite.game.stage) {
                        int[] zone = new int[]{GameEngine.blockedList[i][1], GameEngine.blockedList[i][2], GameEngine.blockedList[i][3], GameEngine.blockedList[i][4]};
                        if (Sprite.rectsOverlap(this.getBounds(true), zone)) {
                            Sprite.game.triggered = true;
                        }
                    }
                }

                // Each script index has its own goal. Most goals are a single flag, but scripts 1,
                // 3, 6 and 9 need a count (7, 4, 4 and 8). When the goal is met, the script listed
                // in goalScripts for this index starts.
                if (Sprite.game.phase == 2 && GameEngine.missionStarted[GameEngine.missionIndex] != -1) {
                    boolean done;
                    switch (GameEngine.missionIndex) {
                        case 0:
                            done = GameEngine.missionProgress[0] == 1;
                            break;
                        case 1:
                            done = GameEngine.missionProgress[1] >= 7;
                            break;
                        case 2:
                            done = GameEngine.missionProgress[2] == 1;
                            break;
                        case 3:
                            done = GameEngine.missionProgress[3] >= 4;
                            break;
                        case 4:
                            done = GameEngine.missionProgress[4] == 1;
                            break;
                        case 5:
                            done = GameEngine.missionProgress[5] == 1;
                            break;
                        case 6:
                            done = GameEngine.missionProgress[6] >= 4;
                            break;
                        case 7:
                            done = GameEngine.missionProgress[7] == 1;
                            break;
                        case 8:
                            done = GameEngine.missionProgress[8] == 1;
                            break;
                        case 9:
                            done = GameEngine.missionProgress[9] >= 8;
                            break;
                        case 10:
                            done = GameEngine.missionProgress[10] == 1;
                            break;
                        default:
                            done = false;
                    }

                    if (done) {
                        System.out.println("22222222222222222222222222222222222222222222222222222222222222222");
                        Sprite.game.pendingScript = goalScripts[GameEngine.missionIndex];
                        this.startScript(Sprite.game.pendingScript);
                    }
                }
                // Stages with a companion spawn entry use the mount logic. The companion, which
                // takes the else branch, is always marked as touched there.
                if (GameEngine.companionSpawns[Sprite.game.stage] != null) {
                    if (this.equals(Sprite.game.hero)) {
                        // The touch test runs only for the companion while it is falling (states
                        // 3, 11 or 15 with nonzero velocityY). Any other situation clears touchingHost
                        // so the next drop can count.
                        if (this.state != 3 && this.state != 15 && this.state != 11 || this.velocityY == 0) {
                            this.touchingHost = false;
                        } else {
                            int[] bounds = this.getBounds(true);
                            Actor host = Sprite.game.companion;
                            int hostX = host.nextX;
                            int hostY = host.nextY;
                            int top = 0;
                            // The host rectangle's left edge depends on facing. With bit 0 set it
                            // begins at the state's x offset. Otherwise it ends at minus that
                            // offset, so it begins at -(size + offset). Sizes and offsets are
                            // stored as pairs indexed by state << 1, with the height at the odd
                            // index.
                            int left = (host.flags & 1) == 1 ? GameEngine.boundsOffsets[host.kind][host.state << 1]
                                    : -(GameEngine.boundsSizes[host.kind][host.state << 1] + GameEngine.boundsOffsets[host.kind][host.state << 1]);
                            switch (host.subType) {
                                // subType 12 trims 20 pixels off the top of the host rectangle, so
                                // the hero must come lower before it mounts.
                                case 12:
                                    top = 20;
                                    break;
                                default:
                                    break;
                            }
                            int[] hostRect = new int[]{hostX + left, hostY - GameEngine.boundsSizes[host.kind][(host.state << 1) + 1] + top,
                                    GameEngine.boundsSizes[host.kind][host.state << 1], GameEngine.boundsSizes[host.kind][(host.state << 1) + 1] - top};
                            if (Sprite.rectsOverlap(bounds, hostRect)) {
                                // touchingHost makes the remount happen once per contact. It is cleared
                                // only when the rectangles separate.
                                if (!this.touchingHost) {
                                    // Mounting hides the hero, ends its blink, and makes the
                                    // companion the player in action 17.
                                    this.touched = 1;
                                    this.hurtTimer = 0;
                                    this.visible = false;
                                    Sprite.game.player = Sprite.game.companion;
                                    Sprite.game.player.setAction((byte) 17);
                                    this.touchingHost = true;
                                }
                            } else {
                                this.touched = 0;
                                this.touchingHost = false;
                            }
                        }
                    } else {
                        this.touched = 1;
                    }
                }
                Monster item;
                // Pickups already in their run or hit mode are skipped, so each item can be taken
                // only once.
                if (Sprite.game.pickups != null && (item = (Monster)GameState.findHit(this.getBounds(true), Sprite.game.pickups)) != null
                        && item.mode != item.modeRun && item.mode != item.modeHit) {
                    switch (item.state) {
                        case 0:
                            // Item state 0 activates every inactive hudSprites entry at the item's
                            // position with delay 0, then retires the item.
                            for (int i = 0; i < Sprite.game.hudSprites.length; ++i) {
                                if (!Sprite.game.hudSprites[i].active) {
                                    Sprite.game.hudSprites[i].active = true;
                                    Sprite.game.hudSprites[i].posX = item.posX;
                                    Sprite.game.hudSprites[i].posY = item.posY;
                                    Sprite.game.hudSprites[i].delay = 0;
                                }
                            }
                            item.active = false;
                            item.mode = item.modeHit;
                            Effect.spawnEffect(item.posX + item.width, item.posY + 10 + item.height, 1, 12, 0);
                            break;
                        case 1:
                            // Gems raise credits, collected, bonusPoints and gemCount only while
                            // collected is under collectLimit. unlockBonus is still checked on
                            // every gem.
                            if (collected < this.collectLimit) {
                                ++Sprite.game.credits;
                                ++collected;
                                ++bonusPoints;
                                ++gemCount;
                                GameState.hasScore = true;
                            }
                            unlockBonus(gemCount);
                            item.mode = item.modeRun;
                            Effect.spawnEffect(item.posX + item.width, item.posY + 10 + item.height, 1, 12, 0);
                            break;
                        case 2:
                            // Item state 2 grants the shield and spawns its effect at the actor's
                            // position.
                            this.shielded = true;
                            item.active = false;
                            Effect.spawnFlagged(this.posX, this.posY, 12, 4, 46, true, false);
                            Effect.spawnEffect(item.posX, item.posY, 1, 12, 0);
                            break;
                        case 3:
                            Effect.spawnEffect(item.posX + item.width, item.posY + 10 + item.height, 1, 12, 0);
                            item.active = false;
                            // Item state 3 counts toward missionProgress[6], which the goal check
                            // treats as done at 4.
                            ++GameEngine.missionProgress[6];
                            break;
                        default:
                            break;
                    }
                }
                Debris debris;
                if (Sprite.game.particles != null && (debris = (Debris)GameState.findHit(this.getBounds(false), Sprite.game.particles)) != null) {
                    // healCounter is 1 after the increment whenever it starts at 0, so each debris
                    // touch heals 20, capped at maxHp, and the debris is removed.
                    ++this.healCounter;
                    if (this.healCounter > 0) {
                        if (this.hp != this.maxHp) {
                            this.hp += 20;
                            if (this.hp >= this.maxHp) {
                                this.hp = this.maxHp;
                            }
                        }
                        this.healCounter = 0;
                    }
                    debris.active = false;
                }
                Door door;
                // A gate blocks the actor's feet. When moving right or standing still, nextX is
                // set so the actor's bounds end at the door's left edge. For door.posX 200 and
                // size plus offset 12 that gives 188. When moving left, the actor goes to the
                // right of the door. Walking stops, and state 7 falls back to state 2.
                if (Sprite.game.gates != null && (door = (Door)GameState.findHit(this.getBounds(true), Sprite.game.gates)) != null) {
                    if (this.velocityX >= 0) {
                        this.nextX = (door.posX - (GameEngine.boundsSizes[this.kind][this.state << 1] + GameEngine.boundsOffsets[this.kind][this.state << 1]));
                    } else if (this.velocityX < 0) {
                        this.nextX = (door.posX + door.width + (GameEngine.boundsSizes[this.kind][this.state << 1] + GameEngine.boundsOffsets[this.kind][this.state << 1]));
                    }
                    if (this.state == 1) {
                        this.setAction((byte) 0);
                    }
                    if (this.state == 7) {
                        this.setAction((byte) 2);
                    }
                }
                if (Sprite.game.platforms != null) {
                    if (!this.hasOwner()) {
                        Platform ghost;
                        // Ghost platforms in state 2 or 7 cannot be stood on. The damage checks
                        // below treat them as harmful instead.
                        if ((ghost = Sprite.game.findPlatform(this.getBounds(true))) != null && ghost.state != 2 && ghost.state != 7) {
                            boolean falling = this.velocityY >= 0;
                            boolean notInside = !Sprite.hitsRect(ghost.getRect()[0], ghost.getRect()[1] + 5, ghost.getRect()[2], ghost.getRect()[3], this.getBounds(false));
                            boolean above = this.posY <= ghost.getRect()[1] + 5;
                            // Landing needs all three: not moving up, body bounds not inside the
                            // top strip that starts 5 pixels below the top, and posY no more than
                            // 5 pixels below the top.
                            if (falling && notInside && above) {
                                if (ghost.platformType == 11) {
                                    ghost.steppedOn = true;
                                }
                                this.owner = ghost;
                                ghost.rider = this;
                                byte landAction;
                                switch (this.variant) {
                                    case 0:
                                        landAction = 0;
                                        break;
                                    case 1:
                                        landAction = 0;
                                        break;
                                    default:
                                        landAction = -1;
                                }

                                this.setAction(landAction);
                                // nextY is set to one pixel below the platform top, within the
                                // 5-pixel tolerance that keeps the ride in the release check
                                // below.
                                this.nextY = (ghost.getRect()[1] + 1);
                            }
                        }
                    } else if (!Sprite.rectsOverlap(this.getBounds(false), this.owner.getRect()) || this.posY > this.owner.getRect()[1] + 5) {
                        this.owner.rider = null;
                        this.owner = null;
                    }
                }
                // slopes
                if (GameEngine.mapSlopes != null) {
                    int found = -1;
                    int groundY = 0;
                    int table = 0;

                    for (int i = 0; i < GameEngine.mapSlopes.length; ++i) {
                        // Each slope is one packed int: x in bits 21 to 31, y in bits 10 to 20,
                        // width in bits 1 to 9 and the descending flag in bit 0. For example, (100
                        // << 21) | (200 << 10) | (32 << 1) | 1 unpacks to x 100, y 200, width 32,
                        // descending.
                        int slopeX = GameEngine.mapSlopes[i] >> 21 & 2047;
                        int slopeY = GameEngine.mapSlopes[i] >> 10 & 2047;
                        int slopeW = GameEngine.mapSlopes[i] >> 1 & 511;
                        int slopeH;
                        // Stages 0, 1, 17 and 19 have a fixed slope height and use a lookup curve
                        // from slopeCurves. Every other stage uses a 45-degree slope, where the
                        // height equals the width.
                        switch (Sprite.game.stage) {
                            case 0:
                            case 1:
                                table = 0;
                                slopeH = 32;
                                break;
                            case 17:
                            case 19:
                                table = 1;
                                slopeH = 34;
                                break;
                            default:
                                slopeH = slopeW;
                                break;
                        }

                        int descending = GameEngine.mapSlopes[i] & 1;
                        // When the proposed point lies outside this slope's box while the actor
                        // still stands on it and is not rising, nextY is snapped to the height of
                        // the end it left. For an ascending slope that is the top at the right end
                        // and the bottom at the left end.
                        if (this.nextX < slopeX || this.nextX > slopeX + slopeW || this.nextY < slopeY || this.nextY > slopeY + slopeH) {
                            if (this.velocityY >= 0 && this.onSlopeTile && this.slopeIndex == i) {
                                if (this.nextX > slopeX + slopeW) {
                                    if (descending != 1) {
                                        this.nextY = slopeY;
                                    } else {
                                        this.nextY = slopeY + slopeH;
                                    }
                                } else if (this.nextX < slopeX) {
                                    if (descending == 1) {
                                        this.nextY = slopeY;
                                    } else {
                                        this.nextY = slopeY + slopeH;
                                    }
                                }
                            }
                            // Only the first slope box that contains the proposed point is tested.
                            // The break below ends the loop whether or not the actor lands.
                            continue;
                        }

                        int rise;
                        // On a 45-degree slope the rise equals the horizontal offset. Otherwise
                        // slopeCurves gives the rise for each offset. Row 0 has 49 entries (offsets
                        // 0 to 48) and row 1 has 65 (offsets 0 to 64). An offset past the end of
                        // the row throws, and the catch at the end of advanceFrame swallows it.
                        if (slopeW == slopeH) {
                            rise = this.nextX - slopeX;
                        } else {
                            rise = slopeCurves[table][this.nextX - slopeX];
                        }

                        // Worked example for a 45-degree slope at x 100, y 200, width 32 with
                        // nextX 110: rise 10 gives groundY 200 + 32 - 10 = 222 when ascending, and
                        // 200 + 10 = 210 when descending.
                        groundY = descending == 0 ? slopeY + slopeH - rise : slopeY + rise;
                        boolean onSlope = false;
                        // Effectively the actor catches the slope within 9 pixels above it while
                        // falling, within 14 pixels while moving sideways, and within 5 pixels
                        // when still.
                        if (this.velocityY > 0) {
                            if (this.nextY >= groundY - 5) {
                                onSlope = true;
                            }
                            if (this.nextY >= groundY - 7) {
                                onSlope = true;
                            }
                            if (this.nextY >= groundY - 9) {
                                onSlope = true;
                            }
                        } else if (this.velocityX != 0) {
                            if (this.nextY >= groundY - 13) {
                                onSlope = true;
                            }
                            if (this.nextY >= groundY - 14) {
                                onSlope = true;
                            }
                        } else if (this.nextY >= groundY - 5) {
                            onSlope = true;
                        }

                        if (onSlope) {
                            found = i;
                            this.slopeIndex = (byte)i;
                            this.onSlopeTile = true;
                        }
                        break;
                    }

                    // Touching a slope ends any fall or jump that is not moving up. The ground
                    // snap is skipped in jump action 4 and while rising, so a jump can leave the
                    // slope.
                    if (found != -1) {
                        if ((this.state == 3 || this.state == 15 || this.state == 4 || this.state == 5) && this.velocityY >= 0) {
                            this.setAction((byte)0);
                        }

                        if (this.state != 4 && this.velocityY >= 0) {
                            this.nextY = groundY;
                        }
                    } else {
                        // Clearing slopeIndex and onSlopeTile here turns off the edge snap above once
                        // the actor is off every slope.
                        this.slopeIndex = -1;
                        this.onSlopeTile = false;
                    }
                }

                if (Sprite.game.walkers != null) {
                    Walker[] walkers = Sprite.game.walkers;
                    Walker landed = null;
                    int hits = 0;

                    for (int i = 0; i < walkers.length; ++i) {
                        // Landing on a walker requires falling, feet bounds overlapping it but
                        // body bounds not, posY at or above its top, and the walker not in state
                        // 1. When several match, the last one in the array wins.
                        if (walkers[i].active && this.velocityY > 0 && !Sprite.rectsOverlap(walkers[i].getBounds(), this.getBounds(false)) && Sprite.rectsOverlap(walkers[i].getBounds(), this.getBounds(true))
                                && this.posY <= walkers[i].posY - walkers[i].height && walkers[i].state != 1) {
                            landed = walkers[i];
                            ++hits;
                        }
                    }

                    if (hits != 0) {
                        this.setAction((byte)0);
                        this.groundBlock = landed;
                        // Standing height is one pixel below the walker's top. The next loop
                        // matches exactly this posY to keep the actor on the walker while it
                        // moves.
                        this.nextY = (landed.posY - landed.height + 1);
                        this.velocityX = 0;
                        hits = 0;
                    }

                    if (this.groundBlock != null && !Sprite.rectsOverlap(this.getBounds(true), this.groundBlock.getBounds())) {
                        this.groundBlock = null;
                    }

                    for (int i = 0; i < walkers.length; ++i) {
                        // States 1, 6 and 7 keep standing on a walker whose top lines up exactly,
                        // so walking along a block does not trigger a fall.
                        if (walkers[i].active && Sprite.rectsOverlap(walkers[i].getBounds(), this.getBounds(true)) && this.posY == walkers[i].posY - walkers[i].height + 1
                                && (this.state == 7 || this.state == 1 || this.state == 6)) {
                            landed = walkers[i];
                            ++hits;
                        }
                    }

                    if (hits != 0) {
                        this.groundBlock = landed;
                        this.nextY = (landed.posY - landed.height + 1);
                    }

                    for (int i = 0; i < walkers.length; ++i) {
                        // Side collision uses the kind-specific box and skips the walker being
                        // stood on. The actor is pushed out by half the walker's width plus a
                        // forward offset of 10 for kind 0 or 35 for kind 3.
                        if (walkers[i].active && Sprite.rectsOverlap(walkers[i].getBounds(), this.getBoundsFor(this.kind)) && !walkers[i].equals(this.groundBlock)) {
                            if (this.state != 6) {
                                if (this.posX < walkers[i].posX) {
                                    this.nextX = (walkers[i].posX - walkers[i].width / 2 - getForwardOffset(this.kind));
                                } else if (this.posX > walkers[i].posX) {
                                    this.nextX = (walkers[i].posX + walkers[i].width / 2 + getForwardOffset(this.kind));
                                }

                                if (this.state == 1 && walkers[i].hitsBox(this.getBoundsFor(this.kind))) {
                                    // Walking into a walker becomes push action 6 only for kind 3
                                    // with subType 9 after input bit 2 is set. Otherwise the actor
                                    // stops.
                                    if ((inputFlags & 4) != 0 && this.kind == 3 && this.subType == 9) {
                                        this.setAction((byte)6);
                                    } else {
                                        this.setAction((byte)0);
                                    }
                                }
                            } else if (this.state == 6 && walkers[i].hitsBox(this.getBoundsFor(this.kind))) {
                                // In the push state the actor sits behind the block using its own
                                // half width, 3 pixels of overlap and the back offset: 0 for kind
                                // 0 and 17 for kind 3.
                                int halfWidth = GameEngine.boundsSizes[this.kind][this.state << 1] + GameEngine.boundsOffsets[this.kind][this.state << 1];
                                if ((this.flags & 1) == 1 && this.posX < walkers[i].posX) {
                                    this.nextX = (walkers[i].posX - walkers[i].width / 2 - halfWidth + 3 - getBackOffset(this.kind));
                                } else if ((this.flags & 1) == 0 && this.posX > walkers[i].posX) {
                                    this.nextX = (walkers[i].posX + walkers[i].width / 2 + halfWidth - 3 + getBackOffset(this.kind));
                                }

                                // push the block in the facing direction
                                if (this.posX < walkers[i].posX && (this.flags & 1) == 1 || this.posX > walkers[i].posX && (this.flags & 1) == 0) {
                                    Walker block = walkers[i];
                                    int dx = this.velocityX;
                                    // A block is pushed only while it is not falling. It moves by
                                    // the pusher's velocityX and stops flush against the first
                                    // solid tile in the column ahead. Tiles are 16 pixels wide.
                                    if (block.velocityY <= 0) {
                                        int newX = block.posX + dx;
                                        block.velocityX = dx;
                                        // The wall test covers only the rows strictly inside the
                                        // block's height, one row in from the top and from the
                                        // bottom.
                                        int top = GameState.toTileY(block.posY - block.height) + 1;
                                        int bottom = GameState.toTileY(block.posY) - 1;
                                        int edge = dx > 0 ? GameState.toTile(newX + block.width / 2) : GameState.toTile(newX - block.width / 2);
                                        boolean hitWall = false;
                                        for (int row = top; row <= bottom; ++row) {
                                            if (Actor2.isSolid(Sprite.game.tileAt(edge, row))) {
                                                if (dx > 0) {
                                                    // Snaps the block flush with the wall: edge << 4 is
                                                    // the wall's left pixel. For edge 10 and block width
                                                    // 24, moving right gives newX 160 - 12 = 148, and
                                                    // moving left gives 176 + 12 - 1 = 187.
                                                    newX = (edge << 4) - block.width / 2;
                                                } else if (dx < 0) {
                                                    newX = (edge + 1 << 4) + block.width / 2 - 1;
                                                }
                                                hitWall = true;
                                                break;
                                            }
                                        }
                                        if (!hitWall && dx != 0) {
                                            int max = Math.max(block.posX, newX);
                                            // Every x along the move is tested for a supporting
                                            // tile (2, 4 or -2) under the block's inner width, 2
                                            // pixels in from each side. The first unsupported x
                                            // starts the block falling, adding 4 per push up to
                                            // 16, and ends the scan.
                                            for (int x = Math.min(block.posX, newX); x <= max; ++x) {
                                                int from = GameState.toTile(x - block.width / 2 + 2);
                                                int to = GameState.toTile(x + block.width / 2 - 2);
                                                int ground = GameState.toTileY(block.posY);
                                                boolean supported = false;
                                                for (int column = from; column <= to; ++column) {
                                                    int tile;
                                                    if ((tile = Sprite.game.tileAt(column, ground)) == 2 || tile == 4 || tile == -2) {
                                                        supported = true;
                                                        break;
                                                    }
                                                }
                                                if (!supported) {
                                                    block.velocityY += 4;
                                                    if (block.velocityY >= 16) {
                                                        block.velocityY = 16;
                                                    }
                                                    break;
                                                }
                                                // A supported block is aligned to ground << 4, the
                                                // top pixel of its ground row, and its vertical
                                                // speed is cleared.
                                                block.posY = ground << 4;
                                                block.velocityY = 0;
                                            }
                                        }
                                        block.posX = newX;
                                    }
                                }
                            }
                        }
                    }
                }

                if (Sprite.game.ridePlatforms != null) {
                    if (!this.isOnPlatform()) {
                        Platform platform;
                        // A ride platform is boarded when the feet overlap it and posY is not
                        // below the platform's posY. Jump and fall states end in idle, but unlike
                        // the other platforms nextY is not snapped here.
                        if ((platform = (Platform)GameState.findHit(this.getBounds(true), Sprite.game.ridePlatforms)) != null && this.posY <= platform.posY) {
                            this.attachedTo = platform;
                            platform.rider = this;
                            if (this.state == 3 || this.state == 15 || this.state == 4 || this.state == 5) {
                                this.setAction((byte)0);
                            }
                        }
                    } else if (!Sprite.rectsOverlap(this.getBounds(false), this.attachedTo.getRect())) {
                        this.attachedTo.rider = null;
                        this.attachedTo = null;
                    }
                }

                if (Sprite.game.plates != null) {
                    for (int i = 0; i < Sprite.game.plates.length; ++i) {
                        // Landing on a plate works like landing on a walker. The standing height
                        // is 12 pixels below the plate top, and the plate is told which actor
                        // rides it.
                        if (this.velocityY > 0 && !Sprite.rectsOverlap(Sprite.game.plates[i].getBounds(), this.getBounds(false)) && Sprite.rectsOverlap(Sprite.game.plates[i].getBounds(), this.getBounds(true))
                                && this.posY <= Sprite.game.plates[i].posY - Sprite.game.plates[i].height) {
                            this.groundPlate = Sprite.game.plates[i];
                            this.setAction((byte)0);
                            this.nextY = (Sprite.game.plates[i].posY - Sprite.game.plates[i].height + 12);
                            Sprite.game.plates[i].attachTo(this);
                        }
                    }

                    if (this.groundPlate != null && !Sprite.rectsOverlap(this.getBounds(true), this.groundPlate.getBounds())) {
                        this.groundPlate = null;
                    }

                    for (int i = 0; i < Sprite.game.plates.length; ++i) {
                        // Side collision with plates runs only while the actor stands on none. It
                        // keeps a 10-pixel margin from half the plate's width and stops walking.
                        if (this.groundPlate == null && Sprite.rectsOverlap(Sprite.game.plates[i].getBounds(), this.getBounds(true)) && !Sprite.game.plates[i].equals(Sprite.game.plates)) {
                            if (this.posX < Sprite.game.plates[i].posX) {
                                this.nextX = (Sprite.game.plates[i].posX - Sprite.game.plates[i].width / 2 - 10);
                            } else if (this.posX > Sprite.game.plates[i].posX) {
                                this.nextX = (Sprite.game.plates[i].posX + Sprite.game.plates[i].width / 2 + 10);
                            }

                            if (this.state == 1) {
                                this.setAction((byte)0);
                            }
                        }
                    }
                }

                // Damage sources are checked only outside the blink window and never while dying.
                // A bullet costs 8, and hazards, harmful ghost platforms and traps cost 10, or 5
                // with achievements[2].
                if (this.hurtTimer == 0 && this.state != 14) {
                    int[] bounds = this.getBounds(true);
                    Bullet bullet;
                    if ((bullet = (Bullet)GameState.findHit(bounds, Sprite.game.bullets)) != null) {
                        Effect.spawnFlagged(bullet.posX, bullet.posY, 13, 4, 1, false, true);
                        // Only bullets of kind 1 in state 4 are removed on impact. Other bullets
                        // stay active after hitting.
                        if (bullet.kind == 1 && bullet.state == 4) {
                            bullet.active = false;
                        }
                        this.takeDamage(8);
                    }

                    if (Sprite.game.hazards != null && GameState.findHit(this.getBounds(false), Sprite.game.hazards) != null && this.subType != 12) {
                        // GameState.achievements[2] halves contact damage from 10 to 5. Hazard zones do
                        // not hurt subType 12 or an actor marked as touched.
                        if (GameState.achievements[2] != 1) {
                            if (this.touched == 0) {
                                this.takeDamage(10);
                            }
                        } else if (this.touched == 0) {
                            this.takeDamage(5);
                        }
                    }

                    Platform ghost;
                    if (Sprite.game.platforms != null && (ghost = (Platform)GameState.findHit(this.getBounds(false), Sprite.game.platforms)) != null) {
                        if (GameState.achievements[2] != 1) {
                            if (ghost.state == 2 || ghost.state == 7) {
                                this.takeDamage(10);
                            }
                        } else if (ghost.state == 2 || ghost.state == 7) {
                            this.takeDamage(5);
                        }
                    }

                    if (Sprite.game.traps != null) {
                        Door gate = (Door)GameState.findHit(bounds, Sprite.game.traps);
                        if (GameState.achievements[2] != 1) {
                            if (gate != null) {
                                this.takeDamage(10);
                            }
                        } else if (gate != null) {
                            this.takeDamage(5);
                        }
                    }
                }

                Sprite.game.touchesOpenDoor(this.getBounds(true));
                // Entering a label zone requests the label for any actor except the companion. The
                // flag is never cleared in this method.
                if (!this.equals(Sprite.game.companion)) {
                    if (Sprite.game.matchesLabelZone(this.getBounds(true))) {
                        Sprite.game.labelRequested = true;
                    }
                } else {
                    // The companion's hint is asked for only inside the view rectangle. Leaving the
                    // view always clears it.
                    if (GameState.rectsOverlap(this.getBounds(true), Sprite.game.getViewBounds())) {
                        if (Sprite.game.matchesAltLabelZone(this.getBounds(true))) {
                            Sprite.game.altLabelRequested = true;
                        }
                    } else {
                        Sprite.game.altLabelRequested = false;
                    }
                }

                // Exits are checked only in phase 2 while the game is active, using the feet
                // bounds.
                if (Sprite.game.phase == 2 && Sprite.game.active && Sprite.game.phase != 10) {
                    Sprite.game.checkExits(this.getBounds(true));
                }
            }

            // Gravity and movement apply only in gameState 5. Falling speed grows by 5 per tick
            // for kind 0 and by 7 for other kinds, and is capped at 28. From 0 it goes 5, 10, 15,
            // 20, 25, 28.
            if (Sprite.game.gameState == 5) {
                switch (this.state) {
                    case 3:
                        if (this.kind == 0) {
                            this.velocityY = this.velocityY >= 28 ? 28 : this.velocityY + 5;
                        } else {
                            this.velocityY = this.velocityY >= 28 ? 28 : this.velocityY + 7;
                        }
                        break;
                    // The forward jump slows by 4 per tick, so -20 goes -16, -12, -8, -4, 0. At
                    // the top it gets a horizontal speed of 2 in the facing direction, then speeds
                    // up by 2 per tick to 8 while falling.
                    case 4:
                        if (this.velocityY < 0) {
                            this.velocityY += 4;
                            if (this.velocityY >= 0) {
                                this.velocityY = 0;
                                this.velocityX = this.applyFacing(2);
                            }
                        } else {
                            if ((this.flags & 1) == 0) {
                                this.velocityX = this.velocityX <= -8 ? -8 : this.velocityX - 2;
                            } else {
                                this.velocityX = this.velocityX >= 8 ? 8 : this.velocityX + 2;
                            }
                            this.velocityY = this.velocityY >= 28 ? 28 : this.velocityY + 5;
                        }
                        break;
                    case 5:
                        if (this.velocityY < 0) {
                        	this.velocityY += 4;
                            if (this.velocityY >= 0) {
                            	// At the top of a straight jump the speed becomes 1 instead of 0,
                            	// so moveVertical still runs the landing check on the way down.
                            	this.velocityY = 1;
                            }
                        } else {
                        	this.velocityY = this.velocityY >= 28 ? 28 : this.velocityY + 5;
                        }
                        break;
                    // During attacks, upward motion slows by 5 per tick and falling grows by 5 per
                    // tick, capped at 18 instead of 28.
                    case 8:
                    case 9:
                    case 10:
                        if (this.velocityY < 0) {
                        	this.velocityY += 5;
                        } else if (this.velocityY > 0) {
                        	this.velocityY = this.velocityY > 18 ? 18 : this.velocityY + 5;
                        }
                        break;
                    case 14:
                        this.velocityX = this.applyFacing(3);
                        this.velocityY = 0;
                        break;
                    case 15:
                        if ((this.flags & 1) == 0) {
                            this.velocityX = this.velocityX <= -8 ? -8 : this.velocityX - 2;
                        } else {
                            this.velocityX = this.velocityX >= 8 ? 8 : this.velocityX + 2;
                        }
                        this.velocityY = this.velocityY >= 28 ? 28 : this.velocityY + 5;
                        break;
                    default:
                        break;
                }
                // Airborne states move on the vertical axis first. Jump action 4 does so only when
                // the tile at edge point 6 can be stood on, and every other state moves
                // horizontally first.
                switch (this.state) {
                    case 2:
                    case 3:
                    case 5:
                    case 11:
                    case 15:
                    	this.moveVertical();
                    	this.moveHorizontal();
                        break;
                    case 4: {
                        int[] edge = this.getEdgePoint(6);
                        if (Actor2.canStandOn(Sprite.game.tileAt(edge[0], edge[1]), this.velocityY)) {
                            this.moveVertical();
                            this.moveHorizontal();
                        } else {
                        	this.moveHorizontal();
                        	this.moveVertical();
                        }
                        break;
                    }
                    default:
                    	this.moveHorizontal();
                    	this.moveVertical();
                }
                // The proposed position is committed only here, after every pass has adjusted it.
                this.posX = this.nextX;
                this.posY = this.nextY;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When moving sideways, a wall hit stops walking (state 7 falls back to state 2) and the
     * vertical pass is run again. When standing still horizontally, resolveCollision pushes the
     * actor out of any solid column.
     */
    private void moveHorizontal() {
        if (this.velocityX != 0) {
            boolean hit;
            // hitsTile(0) reports a wall in the way. Walking or running stops, and the vertical
            // move runs again so the fall or landing still resolves this tick.
            if (hit = this.hitsTile(0)) {
                switch (this.state) {
                    case 1:
                        this.setAction((byte)0);
                        break;
                    case 6:
                    default:
                        break;
                    case 7:
                        this.setAction((byte)2);
                        break;
                }
            }

            if (hit) {
                this.moveVertical();
            }
        } else {
            this.resolveCollision(0);
        }

    }

    private void moveVertical() {
        // Hitting a ceiling during either jump sets the vertical speed to 1, so the actor starts
        // falling on the next tick.
        if (this.velocityY < 0) {
            if (this.hitsTile(1)) {
                switch (this.state) {
                    case 4:
                    case 5:
                    	this.velocityY = 1;
                        break;
                    default:
                        break;
                }
            }
        } else if (this.velocityY > 0) {
            // Landing on tiles sends fall and jump states (3, 4, 5, 15) to idle and state 7 back
            // to state 2. States 1, 2 and 6 keep their action.
            if (this.hitsTile(1)) {
                switch (this.state) {
                    case 1:
                    case 2:
                    case 6:
                    default:
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 15:
                        this.setAction((byte)0);
                        break;
                    case 7:
                        this.setAction((byte)2);
                }
            }
        } else {
            this.resolveCollision(1);
        }

    }

    /**
     * Axis 0 tests the column of edge points 2 and 3 as a wall on the positive x side, placing the
     * actor at column << 4 - halfWidth, and the column of points 0 and 1 as a wall on the other
     * side. For column 12 and halfWidth 10 the first gives 182. Axis 1 decides whether a standing
     * actor should start falling.
     */
    private void resolveCollision(int axis) {
        if (axis == 0) {
            int halfWidth = GameEngine.boundsSizes[this.kind][this.state << 1] + GameEngine.boundsOffsets[this.kind][this.state << 1];
            int top = this.getEdgePoint(2)[1];
            int bottom = this.getEdgePoint(3)[1];
            int column = this.getEdgePoint(2)[0];

            for (int row = top; row <= bottom; ++row) {
                if (Actor2.isSolid(Sprite.game.tileAt(column, row))) {
                	this.nextX = (column << 4) - halfWidth;
                }
            }

            top = this.getEdgePoint(0)[1];
            bottom = this.getEdgePoint(1)[1];
            column = this.getEdgePoint(0)[0];

            for (int row = top; row <= bottom; ++row) {
                if (Actor2.isSolid(Sprite.game.tileAt(column, row))) {
                	this.nextX = (column + 1 << 4) + halfWidth;
                }
            }
        } else if (axis == 1) {
            switch (this.state) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 12: {
                    int[] point = this.getEdgePoint(5);
                    // A standing state starts to fall only when nothing holds it up: no tile hit,
                    // no ghost platform, slope, walker, ride platform or plate, and the tile at
                    // edge point 5 is not 5 or -5.
                    if (!this.hitsTile(1) && !this.hasOwner() && !this.onSlopeTile && this.groundBlock == null && !isOnPlatform() && this.groundPlate == null && Sprite.game.tileAt(point[0], point[1]) != 5 && Sprite.game.tileAt(point[0], point[1]) != -5) {
                        this.setAction((byte) 3);
                    }
                    break;
                }
                default:
            }

            switch (this.state) {
                case 0:
                case 2:
                case 12: {
                    int[] point = this.getEdgePoint(6);
                    int tile;
                    // An actor on a ghost platform whose foot tile can be stood on and is not 5 or
                    // -5 is also switched to falling.
                    if ((tile = Sprite.game.tileAt(point[0], point[1])) != 5 && tile != -5 && Actor2.canStandOn(tile, this.velocityY) && this.hasOwner()) {
                        this.setAction((byte) 3);
                    }
                    break;
                }
                default:
            }
        }

    }

    /**
     * Moves to the next command of the current script. Past the end, it marks the script done,
     * chains cutscene scripts in gameState 13, and then picks the next script or scene by stage.
     * Otherwise it carries out the new command.
     */
    final void nextScriptStep() {
        this.scriptStep++;
        this.scriptDone = false;

        if (this.scriptStep >= GameEngine.scripts[this.scriptGroup].length) {
            this.scriptDone = true;
            
            if(Sprite.game.gameState == 13){
	            // Cutscene scripts 27 to 30 each start the next one, and script 31 releases
	            // resources and switches to game state 1. The stage switch below still runs
	            // afterwards.
	            switch(this.scriptGroup){
	            	case 27:
	            		Sprite.game.startCutsceneScript(2, 28, 1, 145, -7);
	            		break;
	            	case 28:
	            		Sprite.game.startCutsceneScript(4, 29, 0, 320, 272);
	            		break;
	            	case 29:
	            		Sprite.game.startCutsceneScript(3, 30, 1, 54, -7);
	            		break;
	            	case 30:
	            		Sprite.game.startCutsceneScript(1, 31, 1, 145, -7);
	            		break;
	            	case 31:
	            		Sprite.game.releaseResources();
	            		Sprite.game.setGameState((byte)1, 0);
	            		break;
	            	default:
	            		break;
	            }
            }
            // Each stage lists which finished scripts lead on. For example, on stage 0 script 19
            // starts 26 and 26 moves to scene 12. Any other finished script stops running and
            // returns to phase 2.
            switch (Sprite.game.stage) {
                case 0:
                    switch (this.scriptGroup) {
                        case 19:
                            this.startScript(26);
                            return;
                        case 26:
                            System.out.println("2222222222222222222222222222222222222222222222");
                            Sprite.game.setScene((byte) 12);
                            return;
                        default:
                            Sprite.game.running = false;
                            Sprite.game.phase = 2;
                            return;
                    }
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                case 12:
                case 13:
                case 15:
                case 25:
                case 26:
                    switch (this.scriptGroup) {
                        case 1:
                        case 20:
                            this.startScript(26);
                            return;
                        case 26:
                            Sprite.game.setScene((byte) 12);
                            return;
                        default:
                            Sprite.game.running = false;
                            Sprite.game.phase = 2;
                            return;
                    }
                case 7:
                    switch (this.scriptGroup) {
                        case 21:
                            Sprite.game.setScene((byte) 12);
                            return;
                        default:
                            Sprite.game.running = false;
                            Sprite.game.phase = 2;
                            return;
                    }
                case 11:
                    switch (this.scriptGroup) {
                        case 23:
                            Sprite.game.setScene((byte) 12);
                            return;
                        default:
                            Sprite.game.running = false;
                            Sprite.game.phase = 2;
                            return;
                    }
                case 19:
                    switch (this.scriptGroup) {
                        case 1:
                        case 20:
                            Sprite.game.setScene((byte) 12);
                            return;
                        default:
                            Sprite.game.running = false;
                            Sprite.game.phase = 2;
                            return;
                    }
                case 23:
                    switch (this.scriptGroup) {
                        case 20:
                            Sprite.game.setScene((byte) 0);
                            return;
                        default:
                            Sprite.game.running = false;
                            Sprite.game.phase = 2;
                            return;
                    }
                default:
                    Sprite.game.phase = 2;
                    return;
            }
        }
        this.scriptCmd = GameEngine.scripts[this.scriptGroup][this.scriptStep];
        switch (this.scriptCmd[0]) {
            // Command 4 is the forward jump. An argument turns it into a timed command that
            // isStepDone ends once commandTimer passes it.
            case 4:
                this.setAction((byte) this.scriptCmd[0]);
                if (this.scriptCmd.length > 1) {
                    this.commandTimer = 1;
                    this.commandLimit = this.scriptCmd[1];
                    return;
                }
                break;
            case 13:
                switch (this.scriptCmd[1]) {
                    case 11:
                        // The skill command (13 with argument 11) costs 20 of the secondary bar
                        // and fires only while canTrigger is true. If energy is short, the command
                        // does nothing.
                        if (this.skillEnergy >= 20 && this.canTrigger) {
                            this.canTrigger = false;
                            this.skillTimer = 0;
                            this.setAction((byte) 13);
                            this.skillEnergy -= 20;
                        }
                        break;
                    default:
                        this.setAction((byte) (this.scriptCmd[0]));
                        break;
                }
                return;
            // Command 61 never completes, because isStepDone always returns false for it.
            case 61:
                return;
            // Command 100 is a plain wait for scriptCmd[1] ticks. Command 101 sets the facing flag
            // to its argument.
            case 100:
                this.commandTimer = 1;
                this.commandLimit = this.scriptCmd[1];
                return;
            case 101:
                this.setFlags((byte) 0, (byte) this.scriptCmd[1]);
                return;
            default:
                if (this.scriptCmd[0] >= 0) {
                    this.setAction((byte) this.scriptCmd[0]);
                    return;
                }
                if(Sprite.game.gameState == 13){
                	return;
                }
                Sprite.game.scriptDialogLine = Math.abs(this.scriptCmd[0]) - 1;
                Sprite.game.setScene((byte) 5);
                Sprite.game.dialogBoxMode = this.scriptCmd[1];
                Sprite.game.startDialog(Sprite.game.scriptDialogLine);
                break;
        }
    }

    /**
     * Kind 0 uses its normal feet bounds. Kind 3 uses a 10 by 10 box in front of it, but only
     * while the companion is the player. Every other case returns null.
     */
    private int[] getBoundsFor(int kind) {
        switch (kind) {
            case 0:
                return getBounds(true);
            case 3:
                if (Sprite.game.player != null && Sprite.game.player.equals(Sprite.game.companion)) {
                    return new int[]{this.posX + ((this.flags & 1) == 1 ? 35 : -42),
                    		this.posY - 29, 10, 10};
                }
                break;
        }

        return null;
    }

    private static int getForwardOffset(int kind) {
        switch (kind) {
            case 0:
                return 10;
            case 3:
                return 35;
        }
        return 0;
    }

    private static int getBackOffset(int kind) {
        switch (kind) {
            case 0:
                return 0;
            case 3:
                return 17;
        }

        return 0;
    }

    static void unlockBonus(int count) {
        // The award is given once per run. The threshold is 20 total gems, and it also requires
        // GameState.achievements[0] to be clear. It sets that flag, which draw() uses to show the pickup
        // text.
        if (count >= 20 && GameState.achievements[0] != 1 && !awardDone) {
            GameState.achievements[0] = 1;
            GameState.startCelebration(2);
            GameState.awardTextTimer = 10;
            bonusPoints += 10;
            awardDone = true;
            Sprite.game.saveRecords();
        }

    }

    /**
     * Damage for one hit, built from attack with an optional critical doubling.
     */
    final int rollDamage() {
        // Base damage is twice attack, and a critical roll doubles it again. attack 10 gives 20,
        // or 40 on a crit. randomPercent(0, 100) is compared with <=, so critChance is an inclusive
        // upper bound.
        return GameState.randomPercent(0, 100) <= GameState.critChance ? 2 * (this.attack + this.attack) : this.attack + this.attack;
    }

    /**
     * Polled for the current command. A true result means the script can advance.
     */
    final boolean isStepDone() {
        if (this.scriptCmd != null) {
            switch (this.scriptCmd[0]) {
                case 1:
                case 7: {
                	// A scripted walk goes to x = scriptCmd[1]. It faces the target, starts
                	// walking from idle, and ends when posX equals the target or has just passed
                	// it.
                	short target = this.scriptCmd[1];
                    if (this.posX == target) {
                        this.setAction((byte)0);
                        return true;
                    }
                    if (this.prevX < target && (this.flags & 1) != 1) {
                    	this.setFlags((byte) 0, (byte) 1);
                    } else if(this.prevX > target && (this.flags & 1) != 0){
                    	this.setFlags((byte) 0, (byte) 0);
                    }
                    this.velocityX = this.applyFacing(this.velocityX);
                    if (this.state == 0) {
                        this.setAction((byte)1);
                    }
                    // A negative product means prevX and posX lie on opposite sides of the target.
                    // For prevX 96, posX 104 and target 100, (-4) * 4 = -16, so posX is snapped to
                    // 100.
                    if ((this.prevX - target) * (this.posX - target) < 0) {
                        this.posX = this.scriptCmd[1];
                        this.setAction((byte)0);
                        return true;
                    }
                    break;
                }
                case 3:
                	// In the cutscene, command 3 is a fall that ends at the y in scriptCmd[1]. In
                	// play, it ends on landing in idle, or when its optional timer runs out.
                	if(Sprite.game.gameState == 13){
                		short target = this.scriptCmd[1];
	                    if (this.posY >= target) {
	                        this.posY = this.scriptCmd[1];
	                        this.setAction((byte)0);
	                        return true;
	                    }
	                	break;
                	}
                    if (this.state == 0) {
                        return true;
                    } else if (this.scriptCmd.length > 1 && this.commandTimer > this.commandLimit) {
                        return true;
                    }
                    break;
                case 4:
                    if (this.commandTimer > this.commandLimit) {
                        return true;
                    }
                    break;
                case 5:
                case 15:
                	if(Sprite.game.gameState == 13){
                		// In the cutscene, commands 5 and 15 add 4 to the vertical speed on each
                		// poll until posY reaches 272, then stop there.
                		if (this.posY >= 272) {
                			this.posY = 272;                
                			this.velocityY = 0;
                			this.velocityX = 0;
                			return true;
	                    }
                		this.velocityY += 4;
    				}
                	
                    if (this.state == 0) {
                        return true;
                    } else if (this.scriptCmd.length > 1 && this.commandTimer > this.commandLimit) {
                        return true;
                    }
                    break;
                case 61:
                    return false;
                case 100:
                    if (this.commandTimer > this.commandLimit) {
                        return true;
                    }
                    break;
                default:
                    // Dialog commands complete at once. Other actions complete on the last frame
                    // of their animation.
                    if (this.scriptCmd[0] < 0) {
                        return true;
                    } else if (this.frameCounter >= this.frameData.length - 1) {
                        return true;
                    }
            }
        }

        return false;
    }
    
    private boolean isOnPlatform(){
    	return attachedTo != null;
    }

	/**
	 * Handles timed script events. Only event type 1 in script groups 9 and 26 does anything.
	 */
	final void onTick(int eventType) {
		switch(this.scriptGroup){
		case 9:
			switch(eventType){
			case 1:
				// commandTimer counts ticks within a wait command. Script 9 spawns an effect 320
				// pixels above the player at tick 6 and shows this actor at tick 21. Script 26
				// hides it at tick 10.
				if(this.commandTimer == 6){
					Effect.spawnEffect(Sprite.game.player.posX, Sprite.game.player.posY - 320, 4, 12, 6);
				}
				if( this.commandTimer == 21){
					this.drawVisible = true;
					this.setAction((byte) 2);
				}
				break;
			}
			break;
		case 26:
			switch(eventType){
			case 1:
				if(this.commandTimer == 10){
					this.drawVisible = false;
					Effect.spawnEffect(Sprite.game.player.posX, Sprite.game.player.posY, 1, 12, 8);
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Applies damage and the hit reaction. A negative value always costs exactly 1 hp. For hp 30
	 * and value 40, hp is clamped to 0 and the death action starts.
	 */
	final void takeDamage(int value) {
		// A shielded actor ignores further hits. Any hit starts the hit reaction, which also starts
		// the invulnerability blink.
		if(this.shielded){
			return;
		}
		this.setAction((byte) 11);
		if (value >= 0) {
			this.hp -= value;
			if (this.skillEnergy >= this.hp) {
				this.skillEnergy = this.hp;
			}
		}else{
			--this.hp;
		}
		// Death clamps both bars to 0. hurtTimer is cleared so the death animation is not blinked.
		if (this.hp <= 0) {
			this.hp = 0;
			this.skillEnergy = 0;
			this.setAction((byte) 14);
			this.hurtTimer = 0;
		}
	}
	
	/**
	 * Paints the current frame and, in phases 2 and 4 or in the cutscene, moves frameCounter on.
	 * The animation therefore advances only when draw is called.
	 */
	final void draw(Graphics g) {
		if(this.drawVisible){
			super.paintFrame(g);
		}
		
		if(Sprite.game.phase == 2 || Sprite.game.phase == 4 || Sprite.game.gameState == 13){
			this.frameCounter++;
		}

		// After the award, the text is drawn only while showPickupText is still on and gemCount is
		// exactly 20. The clip is reset to a 240 by 320 area at the origin first.
		if (GameState.achievements[0] == 1) {
			if (showPickupText) {
				if (gemCount == 20) {
					g.setClip(0, 0, 240, 320);
					g.setColor(0xE512CF);
					g.drawString("\u83b7\u5f9710\u4e2a\u6c34\u6676\u77f3", 120, 163, 17);// 10 crystals obtained
				}
			}
			// awardTextTimer doubles as the display time of the award text: it shows for about 10
			// draws after the award, then stays off for good.
			if(--GameState.awardTextTimer < 0){
				GameState.awardTextTimer = 0;
				showPickupText = false;
			}
		}
	}

}
