/*
 * Runs a scripted enemy actor in one of three variants, chosen by the constructor: variant 1 reads
 * its row from GameEngine.personSpawns, variant 2 from mapEnemies or stageScripts, and variant 3
 * from mapHeights. Each update plays the animation, reacts when a sequence ends, runs the current
 * script command held in frameData, checks player bullets against the body and, in game state 5,
 * applies velocity through stepHorizontal and stepVertical. Those two helpers clamp nextX and
 * nextY against tiles before posX and posY take them. nextScriptStep loads commands from
 * GameEngine.scripts or patternScripts, setAction turns a command or event into velocity, state
 * and a frame sequence, and isStepDone reports when a command has finished. Damage goes through
 * applyDamage, which starts the dying action and raises shared counters.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Boss
  extends Actor2
{
  /**
   * Set when script group 2 wraps around. While it is set, group 2 hands back to group 3 once the
   * player leaves the search box. Group 3 clears it when the player enters the box.
   */
  private boolean searching = false;
  /**
   * Sub-type within variant 2, read from row[3] or row[8]. It picks jump velocities, timed
   * attacks, the contact-damage rectangle, the movement rules and the animation remap.
   */
  private byte bossType;
  private short hpBonus;
  /**
   * Copy of kind for variant 1. Kinds 2 and 10 are exempt from the fall check in resolveCollision.
   */
  private byte personKind;
  /**
   * Row of searchBoxes used by getSearchBox.
   */
  private byte searchBoxIndex;
  /**
   * First index into GameEngine.patternScripts for every script group except 3.
   */
  private byte pattern = 0;
  /**
   * Row of personActionAnims and index into personSpawns. Index 0 also gets the animTable remap
   * and the image swap in paintFrame.
   */
  private byte personIndex;
  /**
   * Added to power at commandTimer 10 of command 8 after being set to 6 at tick 5. Command 63 sets
   * it to 7.
   */
  private short speed;
  /**
   * Loaded together with jumpSpeedY by script command 7 and consumed once by action 7, which
   * zeroes both afterwards.
   */
  private short jumpSpeedX;
  private short jumpSpeedY;
  /**
   * Gravity added to velY each frame while a person is in jump state 7. Script command 7 loads it.
   */
  private short fallRate = 3;
  /**
   * A value of 1 makes the jump fire a shot every frame once velY has risen to -24 or more.
   */
  private short shootsInJump;
  /**
   * posX as it was just before the movement step. isStepDone compares it with the new posX to
   * detect that a target x was crossed.
   */
  private int prevX;
  /**
   * posX at the moment walk action 2 began. Command 2 ends once the distance walked reaches the
   * distance to the player.
   */
  private int startX;
  /**
   * Speed multiplier for trigTable moves. velocity = power * trigTable[angle] >> 6, so power is in
   * sixty-fourths of a table unit.
   */
  private int power;
  /**
   * trigTable index toward the player, captured by command 63 and used by state 15 each frame.
   */
  private int angle;
  /**
   * Per-frame displacement, added to posX into nextX before the tile checks clamp it.
   */
  private int velX;
  private int velY;
  /**
   * Bullets spawned by command 58, kept so their speed can be raised to 20 at tick 15.
   */
  private Vector children = new Vector();
  /**
   * Per-instance script used when scriptGroup is 3 in variant 2.
   */
  private short[][] script = null;
  /**
   * Eight x,y pairs read by command 57 at an even offset. The pairs at offsets 10 and 12 are never
   * read, because those offsets place the boss beside the player instead.
   */
  private static short[] waypoints = { 32, 128, 176, 128, 48, 160, 144, 160, 32, 80, -1, -1, -1, -1, 112, 96 };
  /**
   * Marks a hit on a variant 1 or 3 body. A later update spawns the hit effect and clears it.
   */
  boolean pendingHit;
  /**
   * One {commandTimer tick, bullet speed} pair per emitter for command 53. Its length must match
   * offsets.
   */
  private byte[][] triggers;
  /**
   * x,y offsets of the five emitters relative to posX, posY.
   */
  private byte[][] offsets;
  /**
   * Each box is {x offset, y offset, width, height, ...}. getSearchBox reads the first four and
   * mirrors the x offset when the facing bit is 0.
   */
  private static short[][] searchBoxes = { { 15, -40, 30, 54, 20 }, { 15, -43, 65, 54, 30 }, { 15, -43, 100, 32, 30 }, null, { 0, -100, 150, 150, 50 }, { 15, -76, 80, 140, 50 }, { -30, -20, 60, 150, 50 } };
  /**
   * Indexed like personSpawns. When a finished group matches either entry of row i, the person
   * starts group followUps[i][1].
   */
  private static byte[][] followUps = { { 1, 2 }, { 1, 0 }, { 1, 3 } };
  /**
   * Scripts for the rows constructor, one per index 0 and 1. Each step is {command, argument}: 3
   * walks to x = argument and 100 waits that many ticks.
   */
  private static short[][][] stageScripts = { { { 3, 944 }, { 100, 10 }, { 3, 1056 }, { 100, 20 } }, { { 3, 1072 }, { 100, 10 }, { 3, 928 }, { 100, 20 } } };
  /**
   * Set by applyDamage when hp runs out. Stops script commands, bullet checks and physics in
   * update.
   */
  boolean dead;
  int timer;
  /**
   * Remaps state to animation row. Row 0 serves variant 2 bossType 2 and covers states 0 to 13.
   * Row 1 serves person index 0 and covers states 0 to 15.
   */
  private byte[][] animTable;
  /**
   * Two x,y pairs used as teleport targets by sub-commands 1 and 3 of command 201.
   */
  private static short[] fixedPoints = { 48, 272, 80, 272 };
  /**
   * Four x,y teleport targets, one picked at random by sub-command 2 of command 201.
   */
  private static short[][] spawnPoints = { { 80, 176 }, { 224, 176 }, { 96, 272 }, { 224, 272 } };
  /**
   * First emitter of command 53 that has not yet fired. It is reset to 0 when the command ends.
   */
  private int nextTrigger;
  private int triggerSpeed;
  /**
   * Static, so every Boss writes the same slot. It holds posX of whichever instance updated last.
   */
  static int sharedX = 0;
  /**
   * Set by a charged hit. Action 13 then skips its knockback and the state 10/13 hit effect is
   * suppressed; action 10 and the grounded branch of 13 clear it.
   */
  private boolean heavyHit;
  /**
   * Player position captured by several commands as a delayed target for aiming or teleporting.
   */
  private int savedX;
  private int savedY;
  /**
   * Argument of script command 4. In action 4, value 0 sinks at velY 1, value 1 holds still and
   * other values keep velY.
   */
  private int direction;
  
  /**
   * Builds a variant 2 boss from a stage row laid out as x, y, hp, bossType, kind, pattern, timer.
   * It runs script group 3 from stageScripts[index], so index must be 0 or 1. inPlay is left
   * false, so update returns at once until something else puts the boss in play.
   */
  public Boss(short[][] rows, int index)
  {
    pendingHit = false;
    triggers = new byte[][] { { 20, 10 }, { 30, 10 }, { 40, 10 }, { 50, 10 }, { 60, 10 } };
    offsets = new byte[][] { { -29, -45 }, { -17, -59 }, { 2, -70 }, { 25, -59 }, { 35, -45 } };
    dead = false;
    animTable = new byte[][] { { 0, 3, 2, 1, 4, 3, 3, 2, 2, 9, 10, 11, 12, 0 }, { 17, 18, 18, 20, 20, 22, 26, 21, 28, 23, 17, 23, 27, 28, 24, 33 } };
    nextTrigger = 0;
    heavyHit = false;
    short[] row = rows[index];
    posX = row[0];
    posY = row[1];
    hp = ((byte)row[2]);
    bossType = ((byte)row[3]);
    kind = row[4];
    active = true;
    variant = 2;
    pattern = ((byte)row[5]);
    timer = row[6];
    // Group 3 reads this array, so the first nextScriptStep below loads stageScripts[index] rather
    // than a patternScripts row.
    script = stageScripts[index];
    setAction((byte)0);
    scriptGroup = 3;
    setAction((byte)0);
    nextScriptStep();
    inPlay = false;
    visible = true;
    active = true;
  }
  
  /**
   * Builds the actor from a table row chosen by type: 1 reads personSpawns, 2 reads mapEnemies and
   * 3 reads mapHeights. Any exception is printed and swallowed, so a bad index yields a partly
   * set-up actor instead of a failure.
   */
  public Boss(int type, int index)
  {
    pendingHit = false;
    triggers = new byte[][] { { 20, 10 }, { 30, 10 }, { 40, 10 }, { 50, 10 }, { 60, 10 } };
    offsets = new byte[][] { { -29, -45 }, { -17, -59 }, { 2, -70 }, { 25, -59 }, { 35, -45 } };
    dead = false;
    animTable = new byte[][] { { 0, 3, 2, 1, 4, 3, 3, 2, 2, 9, 10, 11, 12, 0 }, { 17, 18, 18, 20, 20, 22, 26, 21, 28, 23, 17, 23, 27, 28, 24, 33 } };
    nextTrigger = 0;
    heavyHit = false;
    try
    {
      // For a type outside 1 to 3, row stays null and row[0] below throws NullPointerException,
      // which the outer catch prints.
      short[] row = null;
      switch (type)
      {
      case 1: 
        variant = 1;
        row = GameEngine.personSpawns[index];
        scriptGroup = row[2];
        hp = row[3];
        // Starts with the facing bit opposite the player's: 1 when the player's flags are 0,
        // otherwise 0.
        flags = (Sprite.game.player.flags == 0 ? (byte)1 : (byte)0);
        kind = ((byte)row[8]);
        personKind = ((byte)kind);
        personIndex = ((byte)index);
        break;
      case 2: 
        try
        {
          variant = 2;
          // This inner catch lets construction continue to the position lines even if a table
          // lookup fails here.
          row = GameEngine.mapEnemies[index];
          bossType = ((byte)row[8]);
          hp = row[2];
          hpBonus = row[3];
          searchBoxIndex = ((byte)row[4]);
          pattern = ((byte)row[5]);
          kind = row[7];
          script = GameEngine.mapEnemyScripts[index];
          setAction((byte)0);
          scriptGroup = 3;
          dead = false;
        }
        catch (Exception e)
        {
          System.out.println("boss error =  " + e);
        }
        break;
      case 3: 
        variant = 3;
        row = GameEngine.mapHeights[index];
        hp = row[2];
        hpBonus = row[3];
        kind = row[7];
        // Same opposite-facing rule as variant 1.
        flags = (Sprite.game.player.flags == 0 ? (byte)1 : (byte)0);
        scriptGroup = 0;
        // Variant 3 has no branch in nextScriptStep, so these calls leave frameData as it was.
        scriptStep = -1;
        setAction((byte)0);
        nextScriptStep();
        active = true;
        visible = true;
        break;
      }
      posX = row[0];
      posY = row[1];
      // Step -1 makes nextScriptStep load step 0 of the current group.
      scriptStep = -1;
      nextScriptStep();
      active = true;
    }
    catch (Exception e)
    {
      System.out.println("boss init error = " + e + " type = " + type);
    }
  }
  
  /**
   * Switches to an action: sets velX and velY for the variant (applyFacing signs speeds by
   * facing), stores it in state, chooses an animation row and restarts the frame sequence at frame
   * 0. Update, the script commands and the hit handling all call it.
   */
  final void setAction(byte action)
  {
    int animRow = 0;
    switch (variant)
    {
    case 1: 
      // A -1 entry in personActionAnims means this person has no animation for the action. The action is
      // then ignored, leaving state and velocity unchanged.
      if (GameEngine.personActionAnims[personIndex][action] == -1) {
        return;
      }
      switch (action)
      {
      case 1: 
      case 13: 
        velX = applyFacing(9);
        velY = 0;
        break;
      case 2: 
        velX = applyFacing(10);
        velY = 0;
        break;
      case 3: 
        velY = -4;
        break;
      case 4: 
        velX = 0;
        // Sinking downward with velX zeroed. The speed comes from direction, which script command
        // 4 loaded.
        switch (direction)
        {
        case 0: 
          velY = 1;
          break;
        case 1: 
          velY = 0;
          break;
        }
        break;
      case 5: 
      case 16: 
        velX = 0;
        velY = 0;
        break;
      case 7: 
        // The stored jump speeds are used once and cleared, so a later action 7 without a new
        // command 7 starts with zero velocity.
        velX = applyFacing(jumpSpeedX);
        velY = jumpSpeedY;
        jumpSpeedY = 0;
        jumpSpeedX = 0;
        break;
      case 12: 
        visible = true;
        break;
      case 17: 
        flashTimer = 1;
        break;
      default: 
        velY = 0;
        velX = 0;
      }
      animRow = GameEngine.personActionAnims[personIndex][action];
      break;
    case 2: 
      // Variant 2 uses the action number itself as the animation row, unless bossType 2 remaps it
      // below.
      switch (action)
      {
      case 0: 
        velX = 0;
        break;
      case 2: 
        velX = applyFacing(3);
        velY = 0;
        startX = posX;
        break;
      case 3: 
        // Stages 3 and 25 walk at speed 1, every other stage at 2.
        if ((Sprite.game.stage == 3) || (Sprite.game.stage == 25))
        {
          velX = applyFacing(1);
          velY = 0;
        }
        else
        {
          velX = applyFacing(2);
          velY = 0;
        }
        break;
      case 4: 
        velX = 0;
        velY = 1;
        break;
      case 5: 
        // Action 5 is the jump. bossType 4 rises straight at -10, other types leap forward at 8
        // and up at 20. In game state 5, update's state 5 branch adds 3 per frame on the way up.
        switch (bossType)
        {
        case 4: 
          velY = -10;
          break;
        default: 
          velX = applyFacing(8);
          velY = -20;
        }
        state = 5;
        break;
      case 6: 
        velX = 0;
        velY = 0;
        break;
      case 7: 
        velX = applyFacing(5);
        velY = 0;
        break;
      case 8: 
      case 12: 
        break;
      case 10: 
        // Kind 8 takes no knockback from action 10. It only flashes.
        if (kind != 8)
        {
          if (velY != 0)
          {
            velX = 0;
            velY = Math.abs(velY);
          }
          else
          {
            // directionalSpeed(0) returns 0, so a grounded hit only turns the boss toward the
            // player and clears heavyHit.
            velX = directionalSpeed(0);
            heavyHit = false;
          }
        }
        else
        {
          velX = 0;
          flashTimer = 1;
        }
        break;
      case 11: 
        // Death effect. A player with subType 3 gets the flagged effect variant.
        if (Sprite.game.player.subType == 3) {
          Effect.spawnFlagged(posX, posY - 10, 13, 5, 1, false, false);
        } else {
          Effect.spawnSimple(posX, posY, 1, 13, 3, -1);
        }
        break;
      case 13: 
        if (kind != 8)
        {
          if (velY != 0)
          {
            velX = 0;
            velY = Math.abs(velY);
          }
          else
          {
            // After a charged hit heavyHit is true, so the knockback of 3 away from the player is
            // skipped. The flag is then cleared for the next hit.
            if (!heavyHit) {
              velX = directionalSpeed(3);
            }
            heavyHit = false;
          }
          flashTimer = 1;
        }
        else
        {
          velX = 0;
          velY = 0;
        }
        // When the boss and the player share a facing bit, the boss takes the opposite bit.
        if (Sprite.game.player.flags == flags) {
          if (Sprite.game.player.flags == 1) {
            resetFlags((byte)0, (byte)0);
          } else {
            resetFlags((byte)0, (byte)1);
          }
        }
        break;
      default: 
        velY = 0;
        velX = 0;
      }
      animRow = action;
      break;
    case 3: 
      // Variant 3 action 2 hops backwards at speed 1 and upward at -4. Other actions keep their
      // velocity.
      switch (action)
      {
      case 0: 
        velX = 0;
        break;
      case 2: 
        velX = (-applyFacing(1));
        velY = -4;
        state = 2;
        break;
      }
      animRow = action;
      break;
    }
    // Action 17 is treated as state 0 when looking up the frame. The assignment below then stores the real
    // action number, so the state checks still see 17.
    if (action == 17) {
      state = 0;
    } else {
      state = action;
    }
    // The remap reads state while it still holds 0 for action 17, so action 17 looks up the row
    // for state 0.
    if ((variant == 2) && (bossType == 2)) {
      animRow = lookupAnimRow(state, variant);
    }
    if ((variant == 1) && (personIndex == 0)) {
      animRow = lookupAnimRow(state, variant);
    }
    state = action;
    // actorAnimations is indexed by kind and by the chosen animation row, so the row must exist for this
    // kind.
    frameSequence = GameEngine.actorAnimations[kind][animRow];
    // Restarting at frame 0 makes every setAction call replay the sequence from its start, even
    // when the action is unchanged.
    frameCounter = 0;
    frameIndex = frameSequence[frameCounter];
  }
  
  /**
   * Returns the remapped row for a state. Variant 1 uses animTable row 1 and variant 2 uses row 0;
   * other variants get row 0. Example: variant 2, state 5 gives animTable[0][5] = 3.
   */
  private byte lookupAnimRow(int stateId, int variantId)
  {
    switch (variantId)
    {
    case 1: 
      return animTable[1][stateId];
    case 2: 
      return animTable[0][stateId];
    }
    return 0;
  }
  
  /**
   * Turns the facing bit toward the player (1 when posX is less than the player's x, else 0) and
   * returns a speed pointing away from the player. Example: amount 3, boss at x 100, player at
   * 150: facing becomes 1 and -3 is returned.
   */
  private int directionalSpeed(int amount)
  {
    int i = Math.abs(amount);
    if ((flags & 0x1) == 0)
    {
      if (posX < Sprite.game.player.posX)
      {
        resetFlags((byte)0, (byte)1);
        return -i;
      }
      return i;
    }
    if (posX < Sprite.game.player.posX) {
      return -i;
    }
    resetFlags((byte)0, (byte)0);
    return i;
  }
  
  /**
   * Per-frame logic. It returns at once while not in play. Otherwise it handles the end of an
   * animation, timed attacks tied to frames and contact damage. While alive it also runs tick, the
   * current script command and player-bullet hits. Movement is committed only in game state 5.
   */
  final void update()
  {
    if (inPlay == false) {
      return;
    }
    int lastFrame = frameSequence.length - 1;
    switch (variant)
    {
    case 1: 
      // frameCounter past the last index means the sequence finished. The counter is wrapped to 0
      // before the state decides what comes next.
      if (frameCounter > lastFrame)
      {
        frameCounter = 0;
        switch (state)
        {
        case 6: 
        case 8: 
        case 9: 
          setAction((byte)0);
          break;
        case 11: 
          visible = false;
          break;
        case 12: 
          setAction((byte)0);
          break;
        // End of the death animation: the boss leaves play, spawns an effect aimed at itself and
        // reports the defeat to the game.
        case 14: 
          inPlay = false;
          Effect.spawnTargeted(posX, posY, 1, 12, 5, this);
          Sprite.game.onBossDefeated();
          break;
        case 15: 
          power = 6;
        }
      }
      // Shows the deferred hit effect once and starts the blink.
      if (pendingHit)
      {
        flashTimer = 1;
        Effect.spawnSimple(posX, posY, 1, 13, 3, -1);
        pendingHit = false;
      }
      // Blink: flashTimer counts up each frame, even values show the sprite and odd values hide
      // it. At 20 it stops and the sprite is left visible, so one hit blinks for 19 frames.
      if (flashTimer != 0)
      {
        flashTimer += 1;
        if (flashTimer % 2 == 0) {
          visible = true;
        } else {
          visible = false;
        }
        if (flashTimer >= 20)
        {
          flashTimer = 0;
          visible = true;
        }
      }
      frameIndex = frameSequence[frameCounter];
      // Flies along angle. The index wraps at 40, so angle + 10 is a quarter turn and supplies the
      // second axis. power starts at 6 from command 63, giving 8 on the first frame. Because it is
      // reset to 7 each frame, later frames use 9.
      if (state == 15)
      {
        power += 2;
        velX = (power * GameEngine.trigTable[angle] >> 6);
        velY = (power * GameEngine.trigTable[((angle + 10) % 40)] >> 6);
        posX += velX;
        posY += velY;
        power = 7;
      }
      // The screen shake fires while frame 6 of attack state 9 is shown.
      if (state == 9)
      {
        if (frameIndex == 6) {
          Sprite.game.setShake(0, 2, 0, 30);
        }
      }
      else if (state == 8) {
        switch (Sprite.game.stage)
        {
        case 3: 
          byte b = flags;
          // Stage 3 throws a returning bullet on the frame where frameIndex is 20 and frameCounter
          // is 7, which happens once per pass of the sequence.
          if ((frameIndex == 20) && (frameCounter == 7)) {
            Bullet.launchReturning(0, applyFacing(10), 5, posX, posY - 13, 3, 0, Sprite.game.bullets, b, posX);
          }
          break;
        }
      }
      break;
    case 2: 
      // End-of-animation transitions for variant 2: hit reactions 10 and 13 go back to idle, death
      // 11 leaves play, jump 5 turns into fall 4 and action 1 returns to idle.
      if (frameCounter > lastFrame)
      {
        frameCounter = 0;
        switch (state)
        {
        case 13: 
        case 10: 
          // A hit from behind turns the boss around and switches it to script group 2 before it
          // returns to idle.
          if (Sprite.game.player.flags == flags)
          {
            if (flags == 1) {
              resetFlags((byte)0, (byte)0);
            } else {
              resetFlags((byte)0, (byte)1);
            }
            startScript(2);
          }
          setAction((byte)0);
          break;
        case 11: 
          inPlay = false;
          Effect.spawnTargeted(posX, posY, 1, 12, 5, this);
          break;
        case 5: 
          setAction((byte)4);
          break;
        case 1: 
          setAction((byte)0);
        }
      }
      frameIndex = frameSequence[frameCounter];
      switch (bossType)
      {
      case 1: 
        switch (state)
        {
        case 6: 
          GameEngine.getAngleIndex(Sprite.game.player.posX - posX, Sprite.game.player.posY - posY);
          // The shot leaves on one exact frame of the attack: frameIndex 12 and frameCounter 10.
          if ((frameIndex == 12) && (frameCounter == 10)) {
            Bullet.launch(0, applyFacing(12), 1, posX + applyFacing(16), posY - 25, 1, 4, Sprite.game.bullets);
          }
          break;
        }
        break;
      case 2: 
        switch (state)
        {
        case 6: 
          switch (state)
          {
          case 6: 
            if ((frameIndex == 20) && (frameCounter == 7))
            {
              byte b = flags;
              // After the shot the script advances, so the attack step ends when the projectile
              // leaves.
              Bullet.launchReturning(0, applyFacing(12), 1, posX + applyFacing(16), posY - 20 + 5, 3, 0, Sprite.game.bullets, b, posX);
              nextScriptStep();
            }
            break;
          }
          break;
        }
        break;
      }
      updateCollider();
    }
    updateCollider();
    if ((inPlay == true) && (dead == false))
    {
      tick();
      switch (variant)
      {
      // Variant 3 turns toward the player every frame.
      case 3: 
        if (Sprite.game.player.posX > posX) {
          setFlags((byte)0, (byte)1);
        } else {
          setFlags((byte)0, (byte)0);
        }
        break;
      case 2: 
        switch (frameData[0])
        {
        // Command 200 faces the player, then advances straight away.
        case 200: 
          if (Sprite.game.player.posX > posX) {
            setFlags((byte)0, (byte)1);
          } else {
            setFlags((byte)0, (byte)0);
          }
          nextScriptStep();
          break;
        }
        switch (scriptGroup)
        {
        case 2: 
          switch (frameData[0])
          {
          // Command 12 subtracts 7 from velY once, at tick 5, and ends after commandLimit ticks.
          case 12: 
            switch (commandTimer)
            {
            case 5: 
              velY -= 7;
            }
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          case 8: 
            // Command 8 is a lunge at a delayed target. At tick 5 it captures the player and sets
            // power 7 and speed 6. At tick 10 it launches with power 13 toward the captured point.
            // At tick 14 it adds 3 forward and 4 upward.
            switch (commandTimer)
            {
            case 5: 
              savedX = Sprite.game.player.posX;
              savedY = Sprite.game.player.posY;
              power = 7;
              speed = 6;
              break;
            case 10: 
              power += speed;
              // Aims at the player position captured at commandTimer 5, not the live one. The
              // player can therefore dodge between capture and launch.
              int angleIndex = GameEngine.getAngleIndex(savedX - posX, savedY - posY);
              velX = (power * GameEngine.trigTable[angleIndex] >> 6);
              velY = (power * GameEngine.trigTable[((angleIndex + 10) % 40)] >> 6);
              power = 7;
              break;
            case 14: 
              velX += applyFacing(3);
              velY -= 4;
            }
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          }
          // In chase group 2, once searching is set by a wrap of the group, leaving the search box
          // returns the boss to group 3.
          if ((getSearchBox() != null) && (Sprite.game.player.visible) && (searching) && (!Sprite.rectsOverlap(getSearchBox(), Sprite.game.player.getBounds(true)))) {
            startScript(3);
          }
          break;
        case 3: 
          // In group 3 the player stepping into the search box starts the chase group 2.
          if ((getSearchBox() != null) && (Sprite.game.player.visible) && (Sprite.rectsOverlap(getSearchBox(), Sprite.game.player.getBounds(true))))
          {
            searching = false;
            startScript(2);
          }
          break;
        }
        break;
      case 1: 
        try
        {
          switch (frameData[0])
          {
          case 53: 
          {
            // The angle to the player is computed once per frame and shared by every emitter that
            // fires on this frame.
            int angleIndex = GameEngine.getAngleIndex(Sprite.game.player.posX - posX, Sprite.game.player.posY - posY);
            // Each of the five emitters fires once, when commandTimer reaches its trigger tick (20,
            // 30, 40, 50, 60). nextTrigger skips emitters already fired. Emitters whose tick has
            // not come re-launch an idle shot at their offset every frame.
            for (int emitter = nextTrigger; emitter < offsets.length; emitter++) {
              if (commandTimer == triggers[emitter][0])
              {
                nextTrigger = (emitter + 1);
                triggerSpeed = triggers[emitter][1];
                // The emitter index is used as a direct slot in the shared bullet array, so
                // slots 0..4 are tied to this pattern while it runs.
                Sprite.game.bullets[emitter].active = false;
                Bullet.launch(angleIndex, triggerSpeed, 2, posX + offsets[emitter][0], posY + offsets[emitter][1] + 30, 1, 3, Sprite.game.bullets);
              }
              else
              {
                Sprite.game.bullets[emitter].active = false;
                // Unfired emitters relaunch at angle 30 and speed 0 at their plain offset, while a
                // firing emitter adds 30 to y.
                Bullet.launch(30, 0, 2, posX + offsets[emitter][0], posY + offsets[emitter][1], 1, 3, Sprite.game.bullets);
              }
            }
            if (commandTimer > commandLimit)
            {
              nextTrigger = 0;
              nextScriptStep();
            }
            break;
          }
          case 54: 
            label54:
            {
              // Command 54 is a 150-tick teleport routine. Cases that use break (70 and 144) fall
              // through to setAction(12), the reappear action. Cases that break out of label54
              // skip it. Ticks 10 and 104 vanish, 84 attacks and 94 ends the step early on stage
              // 7.
              switch (commandTimer)
              {
              case 84: 
                switch (Sprite.game.stage)
                {
                case 3: 
                case 11: 
                case 23: 
                  setAction((byte)9);
                  break;
                case 7: 
                  setAction((byte)8);
                  break;
                }
                break label54;
              case 70: 
                switch (Sprite.game.stage)
                {
                case 3: 
                case 11: 
                case 23: 
                  // On stages 3, 11 and 23 the boss copies the player's facing bit. On stage 7 it
                  // takes the opposite bit.
                  if ((Sprite.game.player.flags & 0x1) != 1)
                  {
                    posX = Sprite.game.player.posX;
                    setFlags((byte)0, (byte)0);
                  }
                  else
                  {
                    posX = Sprite.game.player.posX;
                    setFlags((byte)0, (byte)1);
                  }
                  break;
                case 7: 
                  if ((Sprite.game.player.flags & 0x1) == 1)
                  {
                    posX = Sprite.game.player.posX;
                    setFlags((byte)0, (byte)0);
                  }
                  else
                  {
                    posX = Sprite.game.player.posX;
                    setFlags((byte)0, (byte)1);
                  }
                  break;
                }
                // Lands on the player's exact position, then reappears through setAction(12)
                // below.
                posY = Sprite.game.player.posY;
                break;
              case 10: 
              case 104: 
                setAction((byte)11);
                break label54;
              case 94: 
                if (Sprite.game.stage == 7) {
                  nextScriptStep();
                }
                break label54;
              case 140: 
                switch (Sprite.game.stage)
                {
                case 3: 
                  savedX = Sprite.game.player.posX;
                  savedY = Sprite.game.player.posY;
                }
                break label54;
              case 144: 
                switch (Sprite.game.stage)
                {
                case 3: 
                  posX = savedX;
                  posY = savedY;
                  setAction((byte)9);
                  break;
                default: 
                  posX = 160;
                  posY = 192;
                }
                break;
              default: 
                break label54;
              }
              // Reached by ticks 70 and 144 only.
              setAction((byte)12);
            }
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          case 55: 
          {
            int angleIndex = GameEngine.getAngleIndex(Sprite.game.player.posX - posX, Sprite.game.player.posY - posY);
            // Fires at the player on every frame of the command, for frameData[1] ticks.
            Bullet.launch(angleIndex, 10, 2, posX + applyFacing(13), posY - 35, 1, 2, Sprite.game.bullets);
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          }
          case 201: 
            // frameData[2] selects the sub-pattern and frameData[1] is the duration.
            switch (frameData[2])
            {
            case 3: 
              switch (commandTimer)
              {
              // Sub-patterns 1 and 3 vanish at tick 10 and reappear at a fixed point at tick 20.
              case 10: 
                setAction((byte)11);
                break;
              case 20: 
                posX = fixedPoints[2];
                posY = fixedPoints[3];
                setAction((byte)12);
              }
              break;
            case 2: 
              switch (commandTimer)
              {
              // Sub-pattern 2 vanishes at ticks 5, 31, 57 and 83 and reappears 13 ticks later at a
              // random spawn point. It captures the player at 120, reappears there at 125 and
              // attacks at 138.
              case 138: 
                setAction((byte)9);
                break;
              case 5: 
              case 31: 
              case 57: 
              case 83: 
                setAction((byte)11);
                break;
              case 18: 
              case 44: 
              case 70: 
              case 96: 
              {
                int spawnIndex = GameEngine.randomBelow(4);
                posX = spawnPoints[spawnIndex][0];
                posY = spawnPoints[spawnIndex][1];
                setAction((byte)12);
                break;
              }
              case 120: 
                savedX = Sprite.game.player.posX;
                savedY = Sprite.game.player.posY;
                break;
              case 125: 
                posX = savedX;
                posY = savedY;
                setAction((byte)12);
              }
              break;
            case 1: 
              switch (commandTimer)
              {
              case 10: 
                setAction((byte)11);
                break;
              case 20: 
                posX = fixedPoints[0];
                posY = fixedPoints[1];
                setAction((byte)12);
              }
              break;
            }
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          case 62: 
            // Command 62 jumps straight to script group 13. Its limit of 10 is never used because
            // the group changes at once.
            startScript(13);
            break;
          case 60: 
            switch (commandTimer)
            {
            case 8: 
              // Checked at tick 8, after the player x was saved at tick 5: within 30 px it attacks
              // with action 6, otherwise it dashes with action 13 at speed 9.
              if (Math.abs(posX - savedX) <= 30) {
                setAction((byte)6);
              } else {
                setAction((byte)13);
              }
              break;
            case 5: 
              savedX = Sprite.game.player.posX;
              if (posX < savedX) {
                setFlags((byte)0, (byte)1);
              } else {
                setFlags((byte)0, (byte)0);
              }
              break;
            }
            // stop once the saved player position has been reached or passed
            if (((flags & 0x1) == 1) && (posX >= savedX))
            {
              posX = savedX;
              setAction((byte)0);
            }
            else if (((flags & 0x1) == 0) && (posX <= savedX))
            {
              posX = savedX;
              setAction((byte)0);
            }
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          case 59: 
            // At tick 3, persons 1, 3 and 4 switch to script groups 3, 11 and 9. Other indexes
            // wait until isStepDone or something else ends the step.
            switch (personIndex)
            {
            case 3: 
              if (commandTimer == 3) {
                startScript(11);
              }
              break;
            case 4: 
              if (commandTimer == 3) {
                startScript(9);
              }
              break;
            case 1: 
              if (commandTimer == 3) {
                startScript(3);
              }
              break;
            }
            break;
          case 58: 
            switch (commandTimer)
            {
            // At tick 15 every bullet kept from tick 2 speeds up to 20.
            case 15: 
              for (int k = 0; k < children.size(); k++) {
                ((Bullet)children.elementAt(k)).speed = 20;
              }
              break;
            case 2: 
              // Tick 2 forgets bullets from a previous run before spawning the new volley. A null
              // launch result is not kept.
              children.removeAllElements();
              for (int k = 0; k < 6; k++)
              {
                // Six bullets are spread across the visible area: a random x within 176 px of
                // cameraX, plus 30 px per index. Even indices start at y 208 and odd indices at y
                // 0.
                int baseX = GameEngine.randomBelow(176) + Sprite.game.cameraX;
                Bullet bullet;
                if (k % 2 == 0) {
                  bullet = Bullet.launch(10, 0, 1, baseX + k * 30, 208, 1, 0, Sprite.game.bullets);
                } else {
                  bullet = Bullet.launch(30, 0, 2, baseX + k * 30, 0, 1, 0, Sprite.game.bullets);
                }
                if (bullet != null) {
                  children.addElement(bullet);
                }
              }
              break;
            }
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          case 57: 
            // Command 57 vanishes at tick 2 and picks a place to reappear when the timer passes
            // its limit of 15.
            switch (commandTimer)
            {
            case 2: 
              setAction((byte)11);
              break;
            }
            if (commandTimer > commandLimit)
            {
              setAction((byte)12);
              // offset is the random value doubled, so it always points at the x of a pair.
              // Example: a draw of 3 gives offset 6 and position 144,160.
              int offset = GameEngine.randomBelow(8) << 1;
              if ((offset == 10) || (offset == 12))
              {
                posX = (Sprite.game.player.posX + 30);
                posY = Sprite.game.player.posY;
                startScript(13);
              }
              else
              {
                // Offsets 0 and 8 stand still and start group 5. The remaining offsets just
                // continue the script.
                posX = waypoints[offset];
                posY = waypoints[(offset + 1)];
                if ((offset == 0) || (offset == 8))
                {
                  setAction((byte)0);
                  startScript(5);
                }
                else
                {
                  nextScriptStep();
                }
              }
            }
            break;
          case 56: 
            switch (commandTimer)
            {
            case 10: 
              setAction((byte)11);
              break;
            case 20: 
              // Teleports to the x,y held in frameData[1] and frameData[2].
              posX = frameData[1];
              posY = frameData[2];
              setAction((byte)12);
            }
            if (commandTimer > commandLimit) {
              nextScriptStep();
            }
            break;
          case 50: 
            // Stages 3, 11, 16 and 20 pick shot types 1, 2, 4 and 3 at speed frameData[1]. Other
            // stages fire nothing, and the step ends immediately either way.
            switch (Sprite.game.stage)
            {
            case 3: 
              fireBullet(1, frameData[1]);
              break;
            case 11: 
              fireBullet(2, frameData[1]);
              break;
            case 16: 
              fireBullet(4, frameData[1]);
              break;
            case 20: 
              fireBullet(3, frameData[1]);
            }
            nextScriptStep();
            break;
          case 51: 
            // Command 51 faces the player and ends at once.
            if (Sprite.game.player.posX > posX) {
              setFlags((byte)0, (byte)1);
            } else {
              setFlags((byte)0, (byte)0);
            }
            nextScriptStep();
          }
        }
        catch (Exception e)
        {
          System.out.println("boss1 error ex = " + e + " demoInfo[0] = " + frameData[0]);
        }
        break;
      }
      // Tentative next position. The step helpers may clamp it against tiles before it is
      // committed below.
      nextX = (posX + velX);
      nextY = (posY + velY);
      prevX = posX;
      sharedX = posX;
      Sprite shot;
      // A charged shot (kind 1 in state 5) deals 40 and is always consumed. Other shots deal 10,
      // with different reactions per variant.
      if ((shot = GameState.findHit(getBounds(true), Sprite.game.playerBullets)) != null)
      {
        if ((shot.kind == 1) && (shot.state == 5))
        {
          heavyHit = true;
          applyDamage(40);
          shot.active = false;
          if (dead == false)
          {
            Effect.spawnFlagged(posX, posY - 10, 13, 5, 1, false, false);
            // Variant 2 takes hit action 13. Variants 1 and 3 only blink and queue the hit effect.
            if ((variant != 1) && (variant != 3))
            {
              setAction((byte)13);
            }
            else
            {
              flashTimer = 1;
              pendingHit = true;
            }
          }
        }
        else if (variant == 2)
        {
          applyDamage(10);
          if (dead == false)
          {
            // Setting player.attacking lets the state 10 physics branch spawn one hit effect and
            // clear it.
            Sprite.game.player.attacking = true;
            setAction((byte)10);
            shot.active = false;
          }
        }
        else if ((variant == 1) || (variant == 3))
        {
          applyDamage(10);
          // Damage still lands during a blink, but the shot is consumed and a new blink started
          // only when flashTimer is 0.
          if ((dead == false) && (flashTimer == 0))
          {
            flashTimer = 1;
            pendingHit = true;
            shot.active = false;
          }
        }
      }
      // Physics and motion are applied only in game state 5 (a level). In other states the script
      // logic still runs but position stays put.
      if (Sprite.game.gameState == 5)
      {
        // Velocity changes and the tile-clamped move run only in game state 5.
        switch (variant)
        {
        case 1: 
          switch (state)
          {
          case 4: 
            // Falling person: shots at ticks 4, 10 and 16. From tick 45 on, or when the timer is
            // 0, velY grows by 4 per frame up to 16.
            if (commandTimer == 4)
            {
              fireBullet(2, 6);
            }
            else if (commandTimer == 10)
            {
              fireBullet(2, 6);
            }
            else if (commandTimer == 16)
            {
              fireBullet(2, 6);
            }
            else if ((commandTimer >= 45) || (commandTimer == 0))
            {
              velY += 4;
              if (velY >= 16) {
                velY = 16;
              }
            }
            break;
          case 7: 
            // Example: jumpSpeedY -36 and fallRate 3 give -33, -30 and so on. With shootsInJump 1
            // a shot leaves every frame once velY reaches -24, and the fall is capped at 16.
            velY += fallRate;
            if ((shootsInJump == 1) && (velY >= -24)) {
              fireBullet(2, 6);
            }
            if (velY >= 16) {
              velY = 16;
            }
            break;
          case 17: 
            if (pendingHit)
            {
              Effect.spawnSimple(posX, posY, 1, 13, 3, -1);
              pendingHit = false;
            }
            break;
          }
          break;
        case 2: 
          switch (state)
          {
          case 10: 
          case 13: 
            // One hit effect per player attack on an unarmoured hit; the attacking flag is cleared
            // so it does not repeat.
            if ((heavyHit != true) && 
              (Sprite.game.player.attacking))
            {
              Effect.spawnSimple(posX, posY, 1, 13, 3, -1);
              Sprite.game.player.attacking = false;
            }
            break;
          case 5: 
            // Jump arc: -20 rises as -17, -14 and so on to -2. The next +3 reaches 1, which is not
            // negative, so velY is forced to 1 and the else branch then adds 6 per frame: 7, 13,
            // 19, 25, 28.
            if (velY < 0)
            {
              velY += 3;
              if (velY >= 0) {
                velY = 1;
              }
            }
            else
            {
              // Falling velocity grows by 6 each frame and is capped at 28 px, matching the widest
              // landing probe in hitsTile.
              velY = velY + 6 >= 28 ? 28 : velY + 6;
            }
            break;
          // Plain fall: 6 per frame, capped at 28.
          case 4: 
            if ((velY += 6) >= 28) {
              velY = 28;
            }
            break;
          }
        }
        switch (variant)
        {
        case 3: 
          stepHorizontal();
          stepVertical();
          break;
        case 2: 
          switch (bossType)
          {
          case 0: 
          case 5: 
            stepHorizontal();
            break;
          // bossType 3 skips both step helpers, so nextX and nextY keep posX + velX and posY +
          // velY with no tile checks.
          case 3: 
            break;
          default: 
            switch (state)
            {
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 10: 
            case 13: 
              stepHorizontal();
              stepVertical();
              break;
            default: 
              stepHorizontal();
              stepVertical();
            }
          }
          break;
        case 1: 
          switch (state)
          {
          // States 4, 12 and 15 resolve the vertical axis first, so landing is settled before the
          // wall check uses the feet row.
          case 4: 
          case 12: 
          case 15: 
            stepVertical();
            stepHorizontal();
            break;
          default: 
            stepHorizontal();
            stepVertical();
          }
          break;
        }
        // nextX and nextY hold the tentative next position. The step helpers clamp them against
        // tiles before they are committed here.
        posX = nextX;
        posY = nextY;
      }
    }
  }
  
  /**
   * Moving on x sweeps for walls with hitsTile. Standing still on x pushes the body out of a wall
   * with resolveCollision. Variant 3 has no branch here and moves unclamped on x.
   */
  private void stepHorizontal()
  {
    switch (variant)
    {
    case 1: 
      if (velX != 0) {
        hitsTile(0);
      } else {
        resolveCollision(0);
      }
      break;
    case 2: 
      if (velX != 0) {
        hitsTile(0);
      } else {
        resolveCollision(0);
      }
      break;
    }
  }
  
  /**
   * Tile probe on one axis (0 = x, 1 = y) using 16 px tiles. On a hit it sets nextX or nextY so
   * the body touches the tile and returns true. It returns false when nothing blocks, or on a
   * slope for axis 0.
   */
  final boolean hitsTile(int axis)
  {
    if (axis == 0)
    {
      if (onSlopeTile) {
        return false;
      }
      int reach = GameEngine.boundsSizes[kind][(state << 1)] + GameEngine.boundsOffsets[kind][(state << 1)];
      // reach is the half-width of the bounds for the current state. Speeds below 8 check only the
      // destination column. Faster moves sweep every column from posX to the leading edge so a
      // thin wall cannot be skipped.
      if (velX > 0)
      {
        int top = getEdgePoint(2)[1];
        int bottom = getEdgePoint(3)[1];
        int endCol = GameState.toTile(nextX + reach);
        int startCol = GameState.toTile(posX);
        if (velX < 8) {
          startCol = endCol;
        }
        for (int col = startCol; col <= endCol; col++) {
          for (int row = top; row <= bottom; row++)
          {
            int tile = Sprite.game.tileAt(col, row);
            if ((Actor2.isSolid(tile)) || (tile == -5))
            {
              // Places the leading edge on the wall's left side. Example: column 7 and reach 10
              // give nextX = 112 - 10 = 102. Moving this way, tile -5 also blocks.
              nextX = ((col << 4) - reach);
              return true;
            }
          }
        }
      }
      else if (velX < 0)
      {
        int top = getEdgePoint(0)[1];
        int bottom = getEdgePoint(1)[1];
        int endCol = GameState.toTile(nextX - reach);
        int startCol = GameState.toTile(posX);
        if (velX > -8) {
          startCol = endCol;
        }
        for (int col = startCol; col >= endCol; col--) {
          for (int row = top; row <= bottom; row++) {
            if (Actor2.isSolid(Sprite.game.tileAt(col, row)))
            {
              // Mirror of the rightward case. Example: column 7 and reach 10 give nextX = 128 + 10
              // = 138.
              nextX = (col + 1 << 4) + reach;
              return true;
            }
          }
        }
      }
    }
    else if (axis == 1)
    {
      if (velY >= 0)
      {
        int[] edge = getEdgePoint(5);
        int lastRow = edge[1];
        int firstRow = lastRow;
        // Downward probe under the feet, velY 0 included. At 16 or more the row above is also
        // checked, and at 22 or more the row below, so a 28 px fall covers three rows.
        if (velY >= 16) {
          firstRow = edge[1] - 1;
        }
        if (velY >= 22) {
          lastRow = edge[1] + 1;
        }
        int col = edge[0];
        for (int row = firstRow; row <= lastRow; row++) {
          if (Actor2.canStandOn(Sprite.game.tileAt(col, row), velY))
          {
            // Feet snap to the top of the tile that can be stood on.
            nextY = (row << 4);
            return true;
          }
        }
      }
      else
      {
        int[] edge = getEdgePoint(6);
        int firstRow = edge[1];
        int lastRow = edge[1] + 1;
        if (velY <= 16) {
          lastRow = edge[1];
        }
        int col = edge[0];
        // The upward probe scans from lastRow + 1 down to firstRow, so at least two rows are checked before the
        // head is clamped under the ceiling.
        for (int row = lastRow + 1; row >= firstRow; row--) {
          if (Actor2.canStandOn(Sprite.game.tileAt(col, row), velY))
          {
            // Head snaps below the ceiling row, offset by the bounds height for this state.
            nextY = (row + 1 << 4) + GameEngine.boundsSizes[kind][((state << 1) + 1)];
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Vertical movement per variant. Landing ends a fall or jump, and zero vertical speed runs the
   * ground-support check in resolveCollision. Variant 3 has no branch and moves unclamped on y.
   */
  private void stepVertical()
  {
    switch (variant)
    {
    case 1: 
      if (velY < 0) {
        hitsTile(1);
      } else if (velY > 0)
      {
        // Landing returns a person to idle. After a jump (state 7) it also advances the script,
        // since the jump step ends on landing.
        if (hitsTile(1)) {
          switch (state)
          {
          case 7: 
            setAction((byte)0);
            nextScriptStep();
            break;
          default: 
            setAction((byte)0);
          }
        }
      }
      else {
        resolveCollision(1);
      }
      break;
    case 2: 
      if (velY > 0)
      {
        if (hitsTile(1)) {
          switch (state)
          {
          case 4: 
            setAction((byte)0);
            velY = 0;
          }
        }
      }
      else {
        // Rising or zero velY in variant 2 checks for support. resolveCollision only acts in the
        // ground states it lists.
        resolveCollision(1);
      }
      break;
    }
  }
  
  /**
   * Used when the body is not moving on an axis. On x it nudges nextX off a wall touching the
   * front column. On y it starts a fall (action 4) when the ground states find nothing to stand
   * on. hitsTile also snaps nextY when it does find ground.
   */
  private void resolveCollision(int axis)
  {
    switch (variant)
    {
    case 1: 
      if (axis == 0)
      {
        int halfWidth = GameEngine.boundsSizes[kind][(state << 1)] + GameEngine.boundsOffsets[kind][(state << 1)];
        int[] frontTop;
        int[] frontBottom;
        // Facing bit 1 probes the edge points 2 and 3, facing bit 0 the points 0 and 1.
        if ((flags & 0x1) == 1)
        {
          frontTop = getEdgePoint(2);
          frontBottom = getEdgePoint(3);
        }
        else
        {
          frontTop = getEdgePoint(0);
          frontBottom = getEdgePoint(1);
        }
        // Starts one row below the front-top edge point. Any solid tile found nudges x back off
        // the wall; later rows overwrite earlier adjustments.
        for (int row = frontTop[1] + 1; row <= frontBottom[1]; row++) {
          if (Actor2.isSolid(Sprite.game.tileAt(frontTop[0], row)))
          {
            if ((flags & 0x1) == 1) {
              // Example: front column 10 and halfWidth 12 give 160 - 12 + 1 = 149 when the facing
              // bit is 1, and 160 + 16 + 12 - 2 = 186 otherwise.
              nextX = ((frontTop[0] << 4) - halfWidth + 1);
            } else {
              nextX = ((frontTop[0] << 4) + 16 + halfWidth - 2);
            }
          }
        }
        return;
      }
      else if (axis == 1)
      {
        switch (state)
        {
        case 0: 
          // Standing with nothing below and no owner switches to falling. Person kinds 2 and 10 are
          // excluded, so those persons never drop.
          if ((!hitsTile(1)) && (!onSlopeTile) && (!hasOwner()) && 
            (personKind != 2) && (personKind != 10))
          {
            setAction((byte)4);
            return;
          }
          break;
        }
        return;
      }
      break;
    case 2: 
      if (axis == 0)
      {
        int halfWidth = GameEngine.boundsSizes[kind][(state << 1)] + GameEngine.boundsOffsets[kind][(state << 1)];
        int[] frontTop;
        int[] frontBottom;
        if ((flags & 0x1) == 1)
        {
          frontTop = getEdgePoint(2);
          frontBottom = getEdgePoint(3);
        }
        else
        {
          frontTop = getEdgePoint(0);
          frontBottom = getEdgePoint(1);
        }
        for (int row = frontTop[1] + 1; row <= frontBottom[1]; row++) {
          if (Actor2.isSolid(Sprite.game.tileAt(frontTop[0], row)))
          {
            if ((flags & 0x1) == 1) {
              nextX = ((frontTop[0] << 4) - halfWidth + 1);
            } else {
              nextX = ((frontTop[0] << 4) + 16 + halfWidth - 2);
            }
          }
        }
        return;
      }
      else if (axis == 1)
      {
        // Variant 2 can start falling from idle, both walks, action 1 and both hit reactions.
        switch (state)
        {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 10: 
        case 13: 
          if ((!hitsTile(1)) && (!onSlopeTile) && (!hasOwner()))
          {
            setAction((byte)4);
            return;
          }
          break;
        }
      }
      break;
    }
  }
  
  /**
   * While in hit state 10 the sprite shakes by one pixel, moving with the parity of frameCounter.
   * paintFrame calls this after drawX is set for each part.
   */
  final void onDraw()
  {
    if (state == 10) {
      if (frameCounter % 2 == 0) {
        drawX += 1;
      } else {
        drawX -= 1;
      }
    }
  }
  
  /**
   * Advances to the next script step and starts it. Variant 1 reads
   * GameEngine.scripts[scriptGroup]. Variant 2 reads the per-instance script for group 3 and
   * patternScripts[pattern] for other groups. When a group runs out it either repeats or hands
   * over to another group. Variant 3 has no branch, so the call does nothing for it.
   */
  final void nextScriptStep()
  {
    switch (variant)
    {
    case 1: 
      scriptStep += 1;
      if (scriptStep >= GameEngine.scripts[scriptGroup].length)
      {
        // The group is reloaded from step 0 first, so a follow-up found below replaces that
        // restart.
        scriptStep = -1;
        nextScriptStep();
        for (int i = 0; i < GameEngine.personSpawns.length; i++) {
          if (Sprite.game.stage == GameEngine.personSpawns[i][6]) {
            for (int j = 0; j < followUps[i].length; j++) {
              if (scriptGroup == followUps[i][j]) {
                // Whichever entry of row i matched, the target is followUps[i][1]. Example: row
                // {1, 2} sends a person finishing group 1 or group 2 into group 2.
                startScript(followUps[i][1]);
              }
            }
          }
        }
        return;
      }
      frameData = GameEngine.scripts[scriptGroup][scriptStep];
      // A negative command is loaded into frameData but starts nothing.
      if (frameData[0] >= 0)
      {
        switch (frameData[0])
        {
        // Timed commands set commandTimer to 1 and a fixed or argument-given limit, then return
        // without changing the action. update or isStepDone ends them.
        case 15: 
          commandTimer = 1;
          commandLimit = 30;
          return;
        case 50: 
        case 51: 
          return;
        case 53: 
          commandTimer = 1;
          commandLimit = 70;
          setAction((byte)0);
          return;
        case 54: 
          commandTimer = 1;
          commandLimit = 150;
          return;
        case 55: 
          commandTimer = 1;
          commandLimit = frameData[1];
          return;
        case 56: 
          commandTimer = 1;
          commandLimit = 30;
          return;
        case 57: 
          commandTimer = 1;
          commandLimit = 15;
          return;
        case 58: 
          commandTimer = 1;
          commandLimit = 50;
          return;
        case 59: 
          commandTimer = 1;
          commandLimit = 10;
          return;
        case 60: 
          commandTimer = 1;
          commandLimit = 20;
          return;
        case 62: 
          commandTimer = 1;
          commandLimit = 10;
          return;
        case 63: 
          savedX = Sprite.game.player.posX;
          savedY = Sprite.game.player.posY;
          angle = GameEngine.getAngleIndex(savedX - posX, savedY - posY);
          power = 6;
          speed = 7;
          // Command 63 only aims, so it chains straight into the next step in the same call.
          nextScriptStep();
          return;
        case 100: 
          commandTimer = 1;
          commandLimit = frameData[1];
          return;
        case 101: 
          setFlags((byte)0, (byte)frameData[1]);
          return;
        case 201: 
          commandTimer = 1;
          commandLimit = frameData[1];
          return;
        default: 
          // Other commands start the action with the same number, after loading their arguments: 1
          // faces toward x = frameData[1], 4 stores the sink direction, 5 and 10 set a timer and 7
          // stores the jump.
          switch (frameData[0])
          {
          case 1: 
            if (posX < frameData[1]) {
              setFlags((byte)0, (byte)1);
            } else {
              setFlags((byte)0, (byte)0);
            }
            break;
          case 4: 
            commandTimer = 1;
            direction = frameData[1];
            break;
          case 5: 
          case 10: 
            commandTimer = 1;
            commandLimit = frameData[1];
            break;
          case 7: 
            jumpSpeedX = frameData[1];
            jumpSpeedY = frameData[2];
            fallRate = frameData[3];
            shootsInJump = frameData[4];
            break;
          }
          setAction((byte)frameData[0]);
          return;
        }
      }
      break;
    case 2: 
      scriptStep += 1;
      // Group 3 runs the per-instance script array, and every other group uses the shared
      // patternScripts table for this pattern.
      if (((scriptGroup != 3) && (scriptStep >= GameEngine.patternScripts[pattern][scriptGroup].length)) || 
        ((scriptGroup == 3) && (scriptStep >= script.length)))
      {
        // End of a variant 2 group: 0 goes to 3, 1 makes the boss visible and goes to 0, 3 goes to
        // 1, 2 repeats with searching set and any other group repeats.
        switch (scriptGroup)
        {
        case 0: 
          startScript(3);
          return;
        case 1: 
          visible = true;
          startScript(0);
          return;
        case 2: 
          searching = true;
          scriptStep = -1;
          nextScriptStep();
          return;
        case 3: 
          startScript(1);
          return;
        default: 
          scriptStep = -1;
          nextScriptStep();
          return;
        }
      }
      frameData = (scriptGroup == 3 ? script[scriptStep] : GameEngine.patternScripts[pattern][scriptGroup][scriptStep]);
      switch (frameData[0])
      {
      // Command 1 starts action 1 unless a hit reaction (10) is playing, and checks contact damage
      // at once.
      case 1: 
        if (state != 10) {
          setAction((byte)1);
        }
        updateCollider();
        return;
      // Commands 8 and 12 set their timer and then, unlike 100, also start the action of the same
      // number.
      case 8: 
      case 12: 
        commandTimer = 1;
        commandLimit = frameData[1];
        break;
      case 100: 
        commandTimer = 1;
        commandLimit = frameData[1];
        return;
      case 101: 
        setFlags((byte)0, (byte)frameData[1]);
        return;
      // Command 200 idles. update then faces the player and advances.
      case 200: 
        setAction((byte)0);
        return;
      }
      setAction((byte)frameData[0]);
      break;
    }
  }
  
  /**
   * Applies contact damage to the player from the boss's current attack area, 8 for variant 1 and
   * 5 for variant 2. Players already hurt or in state 14 are skipped, and variant 3 has no branch.
   */
  private void updateCollider()
  {
    if ((Sprite.game.player.hurtTimer == 0) && (Sprite.game.player.state != 14)) {
      switch (variant)
      {
      // Persons use the collision rect while attacking and the full bounds while walking, falling
      // or jumping. Other states do no contact damage.
      case 1: 
        switch (state)
        {
        case 2: 
        case 6: 
        case 8: 
        case 9: 
        case 13: 
          Sprite.game.hurtPlayer(getCollisionRect(), 8);
          break;
        case 1: 
        case 4: 
        case 7: 
        case 15: 
          Sprite.game.hurtPlayer(getBounds(false), 8);
        }
        break;
      case 2: 
        switch (bossType)
        {
        // bossType 2 hurts only in states 1 and 7, through per-frame hit boxes. State 1 reads box
        // state 9 and state 7 reads box state 1.
        case 2: 
          switch (state)
          {
          case 1: 
          case 7: 
            int[] rect;
            if (GameEngine.hitBoxSetIds != null)
            {
              byte boxState;
              switch (state)
              {
              case 1: 
                boxState = 9;
                break;
              case 7: 
                boxState = 1;
                break;
              default: 
                boxState = state;
              }
              byte boxSet;
              // A box set of -1, or a -1 entry for the current frame, means no active box on this
              // frame.
              if (((boxSet = GameEngine.hitBoxSetIds[kind][boxState]) != -1) && (GameEngine.hitBoxSets[kind][boxSet][frameCounter] != -1))
              {
                int[] box = new int[4];
                box[0] = (posX + GameEngine.hitBoxes[kind][boxSet][0]);
                box[1] = (posY + GameEngine.hitBoxes[kind][boxSet][1]);
                box[2] = GameEngine.hitBoxes[kind][boxSet][2];
                box[3] = GameEngine.hitBoxes[kind][boxSet][3];
                // Facing bit 0 mirrors the box around posX, as getSearchBox does.
                if ((flags & 0x1) == 0) {
                  box[0] = (posX - GameEngine.hitBoxes[kind][boxSet][0] - box[2]);
                }
                rect = box;
              }
              else
              {
                rect = null;
              }
            }
            else
            {
              rect = null;
            }
            Sprite.game.hurtPlayer(rect, 5);
          }
          break;
        case 1: 
          switch (state)
          {
          case 1: 
          case 2: 
          case 5: 
            Sprite.game.hurtPlayer(getCollisionRect(), 5);
          }
          break;
        // Other variant 2 types hurt with their full bounds in every state.
        default: 
          Sprite.game.hurtPlayer(getBounds(true), 5);
        }
        break;
      }
    }
  }
  
  /**
   * Returns a new {x, y, width, height} rectangle in world coordinates, or null for a row without
   * a box. Example: row 0, posX 100, posY 200 gives [115, 160, 30, 54] with facing bit 1 and [55,
   * 160, 30, 54] with facing bit 0.
   */
  private int[] getSearchBox()
  {
    int[] box = new int[4];
    // searchBoxIndex selects a fixed search box. Index 3 has no box, so getSearchBox returns null and the
    // proximity checks are skipped.
    if (searchBoxes[searchBoxIndex] != null)
    {
      box[0] = (posX + searchBoxes[searchBoxIndex][0]);
      box[1] = (posY + searchBoxes[searchBoxIndex][1]);
      box[2] = searchBoxes[searchBoxIndex][2];
      box[3] = searchBoxes[searchBoxIndex][3];
      if ((flags & 0x1) == 0) {
        box[0] = (posX - searchBoxes[searchBoxIndex][0] - box[2]);
      }
      return box;
    }
    return null;
  }
  
  /**
   * Draws the current frame part by part. Each part is four shorts: a signed image index, a signed
   * one-based clip-rect index, an x offset and a y offset. Positions are in world coordinates
   * minus the camera.
   */
  final void paintFrame(Graphics g)
  {
    short[] parts = GameEngine.actorFrames[kind][frameIndex];
    short[] clip = new short[4];
    int camX = Sprite.game.cameraX;
    int camY = Sprite.game.cameraY;
    for (int k = 0; k < parts.length / 4; k++)
    {
      int base = k << 2;
      // Each part entry is four shorts. The second short is a one-based image-rect index whose
      // sign carries the draw orientation, so abs(v) - 1 times 4 gives the start of that rect in
      // actorClips. For example, v = -3 reads actorClips[kind][8..11].
      int clipStart = Math.abs(parts[(base + 1)]) - 1 << 2;
      for (int n = 0; n < 4; n++) {
        clip[n] = GameEngine.actorClips[kind][(clipStart + n)];
      }
      // Facing bit 1 draws the part at posX plus its offset. Facing bit 0 mirrors the part: the
      // offset is subtracted and the part width (clip[2]) is taken off, so the part's far
      // edge lands where its near edge would be.
      drawX = ((flags & 0x1) == 1 ? posX + parts[(base + 2)] - camX : posX - parts[(base + 2)] - clip[2] - camX);
      
      drawY = (posY + parts[(base + 3)] - camY);
      
      // The draw orientation comes from the signs of the image and rect indexes through
      // Sprite.quadrant.
      byte flip = Sprite.quadrant(parts[base], parts[(base + 1)]);
      
      image = Sprite.game.actorImages[Math.abs(parts[base])];
      switch (variant)
      {
      case 1: 
        // Person index 0 draws image 5 in place of image 0.
        if (personIndex == 0)
        {
          if (Math.abs(parts[base]) == 0) {
            image = Sprite.game.actorImages[5];
          } else {
            image = Sprite.game.actorImages[Math.abs(parts[base])];
          }
        }
        break;
      }
      // onDraw runs per part, so the state 10 shake applies to each part's drawX.
      onDraw();
      if ((flags & 0x1) == 1) {
        GameEngine.drawSprite(g, clip, drawX, drawY, flip, image);
      } else {
        GameEngine.drawSpriteMirrored(g, clip, drawX, drawY, flip, image);
      }
    }
  }
  
  /**
   * Reports whether the current script step has finished. Command numbers map to rules per
   * variant: positional commands check posX or posY, timed commands compare commandTimer to
   * commandLimit, and other actions finish on their last frame. Commands that update advances
   * itself return false.
   */
  final boolean isStepDone()
  {
    switch (variant)
    {
    case 1: 
      switch (frameData[0])
      {
      // Walk commands finish once x = frameData[1] is reached or passed in the facing direction.
      // posX is then snapped to it.
      case 1: 
      case 2: 
        if ((((flags & 0x1) == 1) && (posX >= frameData[1])) || (((flags & 0x1) == 0) && (posX <= frameData[1])))
        {
          posX = frameData[1];
          setAction((byte)0);
          return true;
        }
        break;
      // Command 3 finishes when the boss has risen to y = frameData[1] or higher, then hovers in
      // action 5.
      case 3: 
        if (posY <= frameData[1])
        {
          setAction((byte)5);
          return true;
        }
        break;
      // Command 4 finishes on ground, on a slope or when the boss has an owner. It checks the foot
      // row and the row above.
      case 4: 
        if (velY >= 0)
        {
          int[] edge = getEdgePoint(5);
          int firstRow = edge[1] - 1;
          int lastRow = edge[1];
          int col = edge[0];
          for (int row = firstRow; row <= lastRow; row++) {
            if ((Actor2.canStandOn(Sprite.game.tileAt(col, row), velY)) || (onSlopeTile) || (hasOwner())) {
              return true;
            }
          }
        }
        break;
      case 5: 
      case 10: 
      case 15: 
      case 100: 
        if (commandTimer > commandLimit) {
          return true;
        }
        break;
      // These commands are advanced by update calling nextScriptStep itself.
      case 50: 
      case 51: 
      case 53: 
      case 54: 
      case 55: 
      case 56: 
      case 57: 
      case 58: 
      case 59: 
      case 60: 
      case 62: 
      case 64: 
      case 201: 
        return false;
      default: 
        if (frameCounter >= frameSequence.length - 1) {
          return true;
        }
        break;
      }
      // When the boss has dropped back to idle while a command is still running, the command's own
      // action is restarted. Wait (100) and face (101) are excluded since they are not actions.
      if ((state == 0) && (state != frameData[0]) && (frameData[0] != 100) && (frameData[0] != 101)) {
        setAction((byte)frameData[0]);
      }
      break;
    case 2: 
      switch (frameData[0])
      {
      // Ends once the distance walked from startX reaches the distance left to the player.
      // Example: startX 100, posX 130, player at 150 gives 30 >= 20, so the step ends.
      case 2: 
        if (Math.abs(posX - startX) >= Math.abs(posX - Sprite.game.player.posX)) {
          return true;
        }
        break;
      case 3: 
      {
        short target = frameData[1];
        if (posX == target)
        {
          setAction((byte)0);
          return true;
        }
        // Turns to face the target from the previous x before continuing.
        if ((prevX < target) && ((flags & 0x1) != 1)) {
          setFlags((byte)0, (byte)1);
        } else if ((prevX > target) && ((flags & 0x1) != 0)) {
          setFlags((byte)0, (byte)0);
        }
        velX = applyFacing(velX);
        if (state == 0) {
          setAction((byte)3);
        }
        // Opposite signs mean the target lies between prevX and posX. Example: prevX 98, posX 102
        // and target 100 give (-2)(2) < 0, so posX snaps to 100.
        if ((prevX - target) * (posX - target) < 0)
        {
          posX = frameData[1];
          setAction((byte)0);
          return true;
        }
        break;
      }
      case 5: 
        switch (bossType)
        {
        case 1: 
        case 4: 
          if (frameCounter >= frameSequence.length - 1) {
            return true;
          }
          break;
        }
        break;
      case 7: 
      {
        short target = frameData[1];
        if (posX == target)
        {
          setAction((byte)0);
          return true;
        }
        if ((prevX < target) && ((flags & 0x1) != 1)) {
          resetFlags((byte)0, (byte)1);
        } else if ((prevX > target) && ((flags & 0x1) != 0)) {
          resetFlags((byte)0, (byte)0);
        }
        velX = applyFacing(velX);
        if (state == 0) {
          setAction((byte)7);
        }
        if ((prevX - target) * (posX - target) < 0)
        {
          posX = frameData[1];
          setAction((byte)0);
          return true;
        }
        break;
      }
      // Commands 8 and 12 are ended by update once their timer passes the limit.
      case 8: 
      case 12: 
        return false;
      case 100: 
        if (commandTimer > commandLimit) {
          return true;
        }
        break;
      case 200: 
        return false;
      default: 
        if (frameCounter >= frameSequence.length - 1) {
          return true;
        }
        break;
      }
      break;
    // Variant 3 ends timed commands 2 and 100 on the timer. Command 3 never finishes here, and
    // other actions finish on their last frame.
    case 3: 
      switch (frameData[0])
      {
      case 2: 
      case 100: 
        if (commandTimer > commandLimit) {
          return true;
        }
        break;
      case 3: 
        return false;
      default: 
        if (frameCounter >= frameSequence.length - 1) {
          return true;
        }
        break;
      }
      break;
    }
    return false;
  }
  
  /**
   * Fires at the player's current position from an offset point in front of the boss. shotType
   * picks the pattern and shotSpeed the speed. Any exception is printed and the shot is dropped.
   */
  private void fireBullet(int shotType, int shotSpeed)
  {
    try
    {
      int playerX = Sprite.game.player.posX;
      int playerY = Sprite.game.player.posY;
      int angleIndex;
      // An angle index of 40 cancels the shot.
      if ((angleIndex = GameEngine.getAngleIndex(playerX - posX, playerY - posY)) == 40) {
        return;
      }
      switch (shotType)
      {
      // Three-way spread two indexes apart. The +2 shot is skipped at 38 and 39 and the -2 shot at
      // 0 and 1, so no index leaves 0..39.
      case 4: 
        Bullet.launch(angleIndex, shotSpeed, 1, posX + applyFacing(13), posY - 10, 1, 1, Sprite.game.bullets);
        if ((angleIndex != 38) && (angleIndex != 39)) {
          Bullet.launch(angleIndex + 2, shotSpeed, 1, posX + applyFacing(13), posY - 10, 1, 1, Sprite.game.bullets);
        }
        if ((angleIndex != 1) && (angleIndex != 0)) {
          Bullet.launch(angleIndex - 2, shotSpeed, 1, posX + applyFacing(13), posY - 10, 1, 1, Sprite.game.bullets);
        }
        break;
      case 3: 
        // Type 3 ignores shotSpeed and always flies at 7.
        Bullet.launch(angleIndex, 7, 1, posX + applyFacing(13), posY - 18, 1, 0, Sprite.game.bullets);
        break;
      case 2: 
        Bullet.launch(angleIndex, shotSpeed, 1, posX + applyFacing(13), posY - 10, 1, 7, Sprite.game.bullets);
        break;
      case 1: 
        Bullet.launch(angleIndex, shotSpeed, 1, posX + applyFacing(13), posY - 10, 1, 1, Sprite.game.bullets);
      }
    }
    catch (Exception e)
    {
      System.out.println("bullet ex = " + e);
    }
  }
  
  /**
   * Switches to step 0 of another script group. Variant 2 first goes idle, which zeroes velX, then
   * loads the step.
   */
  private void startScript(int group)
  {
    switch (variant)
    {
    case 1: 
    case 3: 
      scriptStep = -1;
      scriptGroup = ((short)group);
      nextScriptStep();
      break;
    case 2: 
      scriptStep = -1;
      scriptGroup = ((short)group);
      setAction((byte)0);
      nextScriptStep();
    }
  }
  
  /**
   * Damage entry point for other game code. It uses the same rules as a bullet hit.
   */
  final void takeDamage(int damage)
  {
    applyDamage(damage);
  }
  
  private void applyDamage(int damage)
  {
    // Every non-negative hit also adds Actor.damageBonus to the damage. A
    // negative amount always costs exactly 1 hp.
    hp -= (damage >= 0 ? damage + Actor.damageBonus : 1);
    // The death switch runs only while inPlay is true, so a hidden or already removed boss is
    // never counted twice.
    if ((hp <= 0) && (inPlay == true))
    {
      dead = true;
      // Variant 1 plays death action 14, and update ends play at its last frame. Variant 2 plays
      // action 11. Variant 3 is marked dead with no action and no counters.
      switch (variant)
      {
      case 1: 
        setAction((byte)14);
        Sprite.game.deathCount += 1;
        break;
      case 2: 
        setAction((byte)11);
        GameState.enemyKillCount += 1;
        GameState.hasScore = true;
        // missionProgress[1] counts every variant 2 kill; bossType 2 kills also count in
        // missionProgress[9].
        GameEngine.missionProgress[1] += 1;
        if (bossType == 2) {
          GameEngine.missionProgress[9] += 1;
        }
        break;
      }
    }
  }
  
  final void onTick(int eventType) {}
}
