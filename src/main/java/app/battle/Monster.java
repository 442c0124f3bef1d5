/*
 * Builds monsters from text records and runs their behaviour each tick. Both constructors parse
 * stats with readStats and reuse the sprites of an actor with the same sprite id from GameState,
 * loading sprites only when none exists. onStatus is a state machine on animState. From idle (0)
 * the monster watches the party leader, closes in through findStep and moveTo, and attacks (7)
 * when it is beside the leader. Other states play timed animations, hits and death before
 * returning to 0. loadData must run before getRecordFields.
 */
package app.battle;

import app.sprite.Game2;
import app.sprite.Sprite;
import app.util.StringTable;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Monster extends BattleUnit
{

    /**
     * Frames are chosen by the absolute sprite id, so a negative spriteSet shares frames with its
     * positive twin; an id of 13 or -13 sets isBoss.
     */
    public Monster(int side, int template, int tier, byte spawnX, byte spawnY, byte spawnDir, 
            String name, String fields[])
    {
        super(side, template, (byte)2, name);
        frameDelay = 150L;
        readStats(fields);
        int spriteId = spriteSet;
        if (spriteId < 0) {
        	spriteId = -spriteId;
        }
        if(spriteId == 13)
            isBoss = true;
        BattleUnit o;
        if((o = GameState.findActorByType(spriteId)) != null)
        {
            spriteMap = o.spriteMap;
            flipX = o.flipX;
            // Ids 11, 13 and 14 give flipX 3, ids 12 and 15 give 4, ids 32 and 52 give 1, and all
            // others give 2. The branch without a twin uses the same table.
            switch(spriteId)
            {
            case 11:
            case 13:
            case 14:
                flipX = 3;
                break;

            case 12:
            case 15:
                flipX = 4;
                break;

            case 32:
            case 52:
                flipX = 1;
                break;

            default:
                flipX = 2;
                break;
            }
            // The entries go into a new array, so replacing them below leaves the twin's array as
            // it was.
            frames = new Sprite[o.frames.length];
            System.arraycopy(o.frames, 0, frames, 0, o.frames.length);
            if(spriteSet == -13)
            {
                // the boss variant shares the frames but swaps in its own third image
                Image bossImages[] = new Image[frames[0].images.length];
                // Copies the first frame's image list, so setting slot 2 does not touch the list
                // the twin's frames use.
                for(int i1 = 0; i1 < bossImages.length; i1++)
                    bossImages[i1] = frames[0].images[i1];

                bossImages[2] = Game2.loadImage("/sprite/boss2_.frg");
                // Each frame is replaced by its Sprite.copy, and each non-null copy gets the new
                // list; null entries stay null.
                for(int i1 = 0; i1 < frames.length; i1++)
                {
                    frames[i1] = Sprite.copy(frames[i1]);
                    if(frames[i1] != null)
                        frames[i1].images = bossImages;
                }

            }
        } else
        {
            // Without a twin, flipX starts at 2 and the switch overrides it for the same ids as
            // above.
            flipX = 2;
            switch(spriteId)
            {
            case 11:
            case 13:
            case 14:
                flipX = 3;
                break;

            case 12:
            case 15:
                flipX = 4;
                break;

            case 32:
            case 52:
                flipX = 1;
                break;
            }
            // Only these sprite ids get frames loaded here; any other id without a loaded twin
            // leaves frames unset, and setFacing below would then fail.
            if(spriteId == 61 || spriteId == 35 || spriteId == 81 || spriteId == 64 || spriteId == 74 || spriteId == 62 || spriteId == 72 || spriteId == 63 || spriteId == 82)
            {
                // Sixteen frames, four directions in each set of four; slots 2 and 6 are derived
                // from 3 and 7 through getOrCreate instead of being read, which is why 3 and 7
                // load first.
                frames = new Sprite[16];
                // Loads the set for the id; each frame is then fetched by the name r<id>_<index>,
                // for example r61_4 for frame 4 of id 61.
                Sprite.load((new StringBuffer("r")).append(spriteId).toString(), null, true);
                frames[0] = Sprite.getSprite((new StringBuffer("r")).append(spriteId).append("_").append(0).toString(), true);
                frames[1] = Sprite.getSprite((new StringBuffer("r")).append(spriteId).append("_").append(1).toString(), true);
                frames[3] = Sprite.getSprite((new StringBuffer("r")).append(spriteId).append("_").append(3).toString(), true);
                frames[2] = Sprite.getOrCreate((new StringBuffer("r")).append(spriteId).append("_").append(2).toString(), frames[3], 2, true);
                frames[4] = Sprite.getSprite((new StringBuffer("r")).append(spriteId).append("_").append(4).toString(), true);
                frames[5] = Sprite.getSprite((new StringBuffer("r")).append(spriteId).append("_").append(5).toString(), true);
                frames[7] = Sprite.getSprite((new StringBuffer("r")).append(spriteId).append("_").append(7).toString(), true);
                frames[6] = Sprite.getOrCreate((new StringBuffer("r")).append(spriteId).append("_").append(6).toString(), frames[7], 2, true);
                // hurt (8 + facing) and knocked-down (12 + facing) poses, which takeHit shows
                for(int f = 8; f < 16; f++)
                    frames[f] = Sprite.getSprite((new StringBuffer("r")).append(spriteId).append("_").append(f).toString(), true);
            }
        }
        // Position and facing are set last, after the frames exist, because setFacing indexes
        // frames.
        this.tier = tier;
        setFacing(spawnDir);
        onTileChange(spawnX, spawnY);
        prevTileX = spawnX;
        prevTileY = spawnY;
    }

    public Monster(int side, byte spawnX, byte spawnY, byte spawnDir, String fields[])
    {
        // fields[0] is the name and fields[1] the sprite id, which readStats parses again into
        // spriteSet.
        super(side, Byte.parseByte(fields[1]), (byte)2, fields[0]);
        frameDelay = 150L;
        readStats(fields);
        BattleUnit m;
        if((m = GameState.findActorByType(spriteSet)) != null)
        {
            spriteMap = m.spriteMap;
            // With a twin, the frames array itself is shared rather than copied.
            frames = m.frames;
        } else
        {
            // Id 41 takes suffixes 1 to 4 with the flag false. The other ids take suffixes 3, 8, 9
            // and 10, and the listed ones load the _war set instead of the plain one.
            if(spriteSet == 41)
            {
                Sprite.load((new StringBuffer("r")).append(spriteSet).toString(), null, true);
                frames = new Sprite[4];
                frames[0] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(1).toString(), false);
                frames[1] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(2).toString(), false);
                frames[2] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(3).toString(), false);
                frames[3] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(4).toString(), false);
            } else
            {
                if(spriteSet == 35 || spriteSet == 81 || spriteSet == 61 || spriteSet == 64 || spriteSet == 74 || spriteSet == 62 || spriteSet == 63 || spriteSet == 75 || spriteSet == 76 || spriteSet == 83)
                    Sprite.load((new StringBuffer("r")).append(spriteSet).append("_war").toString(), null, true);
                else
                    Sprite.load((new StringBuffer("r")).append(spriteSet).toString(), null, true);
                frames = new Sprite[4];
                frames[0] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(3).toString(), true);
                frames[1] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(8).toString(), true);
                frames[2] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(9).toString(), true);
                frames[3] = Sprite.getSprite((new StringBuffer("r")).append(spriteSet).append("_").append(10).toString(), true);
            }
        }
        // Facing 3 indexes the four-entry array directly unless the unit is mirrored.
        setFacing(3);
        onTileChange(spawnX, spawnY);
        prevTileX = spawnX;
        prevTileY = spawnY;
    }

    private void readStats(String fields[])
    {
        // Field order is fixed. Indexes 1 to 24 must all be present and numeric, so a record needs
        // at least 25 entries; a shorter one throws ArrayIndexOutOfBoundsException and bad text
        // throws NumberFormatException.
        spriteSet = Byte.parseByte(fields[1]);
        unitType = Byte.parseByte(fields[2]);
        hp = Short.parseShort(fields[3]);
        mp = Short.parseShort(fields[4]);
        baseAttack = Short.parseShort(fields[5]);
        baseDefense = Short.parseShort(fields[6]);
        magicBase = Short.parseShort(fields[7]);
        baseSpeed = Short.parseShort(fields[8]);
        agilityBase = Short.parseShort(fields[9]);
        expPoints = Short.parseShort(fields[10]);
        moneyReward = Short.parseShort(fields[11]);
        // The two arrays are parallel: dropRates[k] belongs to dropItems[k].
        dropItems = new short[3];
        dropRates = new byte[3];
        dropItems[0] = Short.parseShort(fields[12]);
        dropRates[0] = Byte.parseByte(fields[13]);
        dropItems[1] = Short.parseShort(fields[14]);
        dropRates[1] = Byte.parseByte(fields[15]);
        dropItems[2] = Short.parseShort(fields[16]);
        dropRates[2] = Byte.parseByte(fields[17]);
        // There are four skill slots but only three fields, so skills[3] stays 0.
        skills = new short[4];
        skills[0] = Short.parseShort(fields[18]);
        skills[1] = Short.parseShort(fields[19]);
        skills[2] = Short.parseShort(fields[20]);
        sightRange = Byte.parseByte(fields[21]);
        setStepSize(Byte.parseByte(fields[22]));
        chaseRange = Byte.parseByte(fields[23]);
        morale = Short.parseShort(fields[24]);
        stepDelay = 30L;
        // The parsed hp and mp also become the maxima, so every monster starts at full.
        maxHpBase = hp;
        maxMpBase = mp;
    }

    /**
     * Picks the frame for direction i, mapped through GameState.mirrorDirection when mirrored. It
     * restarts at frame 1 and clears inBattle, which lets the idle moves in case 0 of onStatus run
     * again.
     */
    public final void setFacing(int i)
    {
        facingDir = i;
        if(mirrored)
            frame = frames[GameState.mirrorDirection(i)];
        else
            frame = frames[i];
        frameIndex = 1;
        inBattle = false;
    }

    public final void onTileChange(int i, int j)
    {
        tileX = i;
        tileY = j;
        // Tile-to-pixel conversion: x uses tileWidth plus halfTileWidth, y uses tileHeight. For
        // example tile (3, 2) with tileWidth 16, halfTileWidth 8 and tileHeight 16 gives (56, 32).
        pixelX = i * GameState.tileWidth + GameState.halfTileWidth;
        pixelY = j * GameState.tileHeight;
    }

    // picks the free neighbour tile of the target that lies closest to this monster
    private byte[] findStep(byte goalX, byte goalY)
    {
        // Candidates are the tiles above, right of, below and left of the goal, in that order.
        // Byte arithmetic gives -1 at the map edge, which the bounds check rejects.
        byte steps[][] = {
            {
                goalX, (byte)(goalY - 1)
            }, {
                (byte)(goalX + 1), goalY
            }, {
                goalX, (byte)(goalY + 1)
            }, {
                (byte)(goalX - 1), goalY
            }
        };
        int best = -1;
        int bestDistance = 10000;
        for(int k = 0; k < 4; k++)
        {
            byte stepX = steps[k][0];
            byte stepY = steps[k][1];
            // A tile is skipped when it is off the map, impassable or held by another actor; this
            // monster's own tile still counts as free.
            if(stepX < 0 || stepX >= GameState.mapCols || stepY < 0 || stepY >= GameState.mapRows || !GameState.isPassable(stepX, stepY) || GameState.actorGrid[stepY][stepX] != null && GameState.actorGrid[stepY][stepX] != this)
                continue;
            // This is the squared distance to the monster, and the strict comparison keeps the
            // earlier candidate on a tie. From (5, 5) toward goal (5, 7) the distances are 1, 5, 9
            // and 5, so (5, 6) wins.
            int distance = (stepX - tileX) * (stepX - tileX) + (stepY - tileY) * (stepY - tileY);
            if(bestDistance > distance)
            {
                best = k;
                bestDistance = distance;
            }
        }

        // With no free neighbour the result is {-1, -1}, which onStatus checks before calling
        // moveTo.
        if(best == -1) {
            return (new byte[] {
                -1, -1
            });
        }
        else {
            return steps[best];
        }
    }

    private boolean moveTo(int goalX, int goalY)
    {
        // Standing on the goal returns false, which onStatus reads as arrival.
        if(tileX == goalX && tileY == goalY)
            return false;
        // Plans only when the queue is empty. Steps still pending are left to run and count as
        // moving.
        if(actionQueue.isEmpty())
        {
            Vector path = GameState.findPath(tileX, tileY, goalX, goalY, true, true);
            int pathLength = path.size();
            if(pathLength > 0)
            {
                int fromX = tileX;
                int fromY = tileY;
                // Element 0 is skipped and at most elements 1 and 2 are queued, so a long route is
                // planned again every two steps. From (2, 2) with the path (2, 2), (3, 2), (3, 3),
                // (3, 4), only the moves to (3, 2) and (3, 3) are queued.
                for(int n = 1; n < pathLength && n <= 2; n++)
                {
                    byte step[] = (byte[])path.elementAt(n);
                    byte dir = GameState.directionBetween(fromX, fromY, step[0], step[1]);
                    BattleUnit.encodeCheck(speed, dir, false, false, actionQueue);
                    fromX = step[0];
                    fromY = step[1];
                }

            } else
            {
                // An empty path queues a guard of 40 and reports false.
                queueGuard((byte)40);
                return false;
            }
            return true;
        } else
        {
            return true;
        }
    }

    public final void onStatus(int i)
    {
        // An effect ends once effectDuration milliseconds have passed since effectStartTime.
        if(selectedEffectId != 0 && System.currentTimeMillis() - effectStartTime >= effectDuration)
        {
            System.out.println((new StringBuffer(String.valueOf(displayName))).append(">>>>>>>>>>>spec>>>>>statend").toString());
            clearEffect();
        }
        // A slide advances on every tick, alongside whatever the state below does.
        if(sliding)
            advanceMove();
        // While staggered the state switch is skipped; the animation plays to its end and
        // endAction closes it.
        if(staggered)
        {
            tickAnim();
            if(frameIndex == frame.frameCount)
            {
                frameIndex = 0;
                endAction();
            }
            return;
        }
        // A walk that was cut short resumes as state 1 on the walking frame facingDir + 4, unless
        // animState is 64 or 12.
        if(walkInterrupted && animState != 64 && animState != 12)
        {
            facingDir = interruptedDir;
            animState = 1;
            frame = frames[facingDir + 4];
            walkInterrupted = false;
            frameIndex = 1;
            inBattle = false;
        }
        switch(animState)
        {
        default:
            break;

        case 0:
            BattleUnit p = GameState.party[0];
            boolean inRange;
            if(!MapScript.isRunning())
            {
                // Range is a square box. With chaseRange 3 at (10, 10), the leader at (13, 8)
                // keeps aggro and the leader at (14, 10) ends it. sightRange starts aggro the same
                // way, and nothing is in range while a MapScript runs.
                if(aggro)
                {
                    if(p.tileX >= tileX - chaseRange && p.tileX <= tileX + chaseRange && p.tileY >= tileY - chaseRange && p.tileY <= tileY + chaseRange)
                        inRange = true;
                    else
                    {
                        aggro = false;
                        inRange = false;
                    }
                }
                else if(p.tileX >= tileX - sightRange && p.tileX <= tileX + sightRange && p.tileY >= tileY - sightRange && p.tileY <= tileY + sightRange)
                {
                    aggro = true;
                    inRange = true;
                }
                else
                    inRange = false;
            } else
            {
                inRange = false;
            }
            byte step[];
            // When the free tile beside the player is already reached, moveTo returns false and
            // the monster turns to face the player and attacks.
            if(inRange && !GameState.warPending && (step = findStep((byte)GameState.party[0].tileX, (byte)GameState.party[0].tileY))[0] != -1 && !moveTo(step[0], step[1]))
            {
                setFacing(GameState.compareDirection(this, GameState.party[0]));
                // beside the leader: attack (state 7), from the first frame
                animState = 7;
                frameIndex = 0;
                return;
            }
            // While GameState.warPending is set, the monster neither chases nor drains its queues;
            // it only plays its slow animation.
            if(GameState.warPending)
            {
                tickSlowAnim();
                return;
            }
            // Steps that moveTo just queued run here in the same tick. resultQueue runs only when
            // actionQueue is empty.
            if(!actionQueue.isEmpty())
            {
                processAction(actionQueue);
                return;
            }
            if(!resultQueue.isEmpty())
            {
                processAction(resultQueue);
                return;
            }
            // An event registered under "role" plus the side is released here and uses up the
            // tick.
            if(EventBus.isRegistered((new StringBuffer("role")).append(side).toString()))
            {
                EventBus.release((new StringBuffer("role")).append(side).toString());
                return;
            }
            // inBattle is set by state 80 and cleared by setFacing; while it is set, none of the
            // idle moves below run.
            if(!inBattle)
            {
                // After canMove has been cleared, the first idle tick only restores it and
                // refreshes the frame.
                if(!canMove)
                {
                    canMove = true;
                    setFacing(facingDir);
                    return;
                }
                // A monster that does not wander, or has no speed, falls through to idle.
                if(speed != 0 && wanders)
                {
                    // stays near its anchor; once it strayed too far, the anchor moves along
                    if(Math.abs(prevTileX - tileX) <= leashRange && Math.abs(prevTileY - tileY) <= leashRange)
                    {
                        GameState.aiActorMove(this);
                        return;
                    }
                    prevTileX = tileX;
                    prevTileY = tileY;
                    return;
                }
                if(canMove)
                {
                    tickSlowAnim();
                    return;
                }
            }
            break;

        // Plays one pass of the animation, then returns to idle facing the same way.
        case 16:
            tickAnim();
            if(frameIndex == frame.frameCount)
            {
                animState = 0;
                setFacing(facingDir);
                return;
            }
            break;

        // State 6 only drains the queues and events; it never chases or wanders.
        case 6:
            if(!actionQueue.isEmpty())
            {
                processAction(actionQueue);
                return;
            }
            if(!resultQueue.isEmpty())
            {
                processAction(resultQueue);
                return;
            }
            if(EventBus.isRegistered((new StringBuffer("role")).append(side).toString()))
            {
                EventBus.release((new StringBuffer("role")).append(side).toString());
                return;
            }
            tickSlowAnim();
            return;

        // Ends one frame early, at frameCount - 1, and enters idle with inBattle set.
        case 80:
            tickAnim();
            if(frameIndex == frame.frameCount - 1)
            {
                animState = 0;
                inBattle = true;
                return;
            }
            break;

        case 50:
            tickAnim();
            // This test reads the sprite's own frame counter rather than frameIndex. For role 0
            // the effect shows when that counter reaches frameCount - 5.
            if(frame.frame == frame.frameCount - 5 && inCombo && role == 0)
            {
                effectLostVisible = true;
                effectLostOffset = 0;
                inCombo = false;
            }
            if(frameIndex == frame.frameCount)
            {
                if(inCombo)
                {
                    effectLostVisible = true;
                    effectLostOffset = 0;
                    inCombo = false;
                }
                // At the end hp decides. At 0 or below the monster holds in state 5 on frames[7]
                // for role 0 or frames[3] otherwise; above 0 it returns to idle on frames[0].
                if(hp <= 0)
                {
                    rage = 0;
                    animState = 5;
                    if(role == 0)
                        frame = frames[7];
                    else
                        frame = frames[3];
                    frameIndex = 0;
                } else
                {
                    frame = frames[0];
                    frameIndex = 0;
                    animState = 0;
                }
                // The pending skill's effect is applied only when the monster did not enter state
                // 5.
                if(pendingSkill != null && pendingSkill.rank != 0 && animState != 5)
                    setEffectId(pendingSkill.rank);
            }
            break;

        case 64:
            // The 500 ms wait counts from lastAnimTime, which state 12 stamps when it finishes.
            if(System.currentTimeMillis() - lastAnimTime >= 500L)
            {
                // Non-zero hp calls startDefend. At hp 0 the actor is removed 2000 ms after
                // lastAnimTime; deathMode 0 queues it again, and any other mode writes a record
                // for the map and tile.
                if(hp == 0)
                {
                    if(System.currentTimeMillis() - lastAnimTime >= 2000L)
                    {
                        GameState.removeActor(this);
                        if(deathMode == 0)
                        {
                            GameState.queueActor(this);
                            return;
                        }
                        GameState.setRecord((byte)GameState.currentMapId, (byte)tileX, (byte)tileY, (byte)3, (byte)side);
                        return;
                    }
                    // blinks while dying
                    blinkCounter++;
                    // Counts ticks: 1 to 8 visible, 9 to 15 hidden, and at 16 shown again and
                    // reset, so the blinking repeats until the 2000 ms pass.
                    if(blinkCounter > 8){
                        visible = false;
                        if(blinkCounter >= 16){
                            visible = true;
                            blinkCounter = 0;
                            return;
                        }
                    }
                } else
                {
                    startDefend();
                }
                return;
            }
            break;

        // Advances until frameCount - 1 and then holds there, since state 45 has no exit of its
        // own.
        case 45:
            if(frameIndex != frame.frameCount - 1)
            {
                tickAnim();
                return;
            }
            break;

        case 83:
            tickSlowAnim();
            guardCounter++;
            // Idle resumes on the tick the counter passes guardValue, so guardValue 3 lasts four
            // ticks.
            if(guardCounter > guardValue)
            {
                guardCounter = 0;
                animState = 0;
                return;
            }
            break;

        case 7:
            // While warPending is set, the attack plays to frameCount - 1 and ends in setIdlePose
            // without hitting.
            if(GameState.warPending)
            {
                tickAnim();
                if(frameIndex == frame.frameCount - 1)
                    setIdlePose();
                return;
            }
            if(frameIndex == 1 && isBoss && attackPhase == 2)
            	startMove(facingDir, 2, 8, false, true);
            boolean advanced;
            // Frames advance by hand, one each time frameDelay milliseconds have passed since
            // lastFrameTime. Ticks in between return without doing anything.
            long now = System.currentTimeMillis();
            if(now - lastFrameTime >= frameDelay)
            {
                lastFrameTime = now;
                frameIndex++;
                advanced = true;
            } else
            {
                advanced = false;
            }
            if(!advanced)
                return;
            if(frameIndex == frame.frameCount)
            {
                frameIndex = 0;
                setFacing(facingDir);
                animState = 0;
                return;
            }
            // The leader is hit on every frame step during which it overlaps, with the direction
            // taken from the leader toward this monster.
            if(overlaps(GameState.party[0]))
                GameState.party[0].takeHit(this, GameState.compareDirection(GameState.party[0], this), null, false);
            return;

        // State 5 does nothing and holds the frame chosen in state 50.
        case 5:
            return;

        case 1:
            advanceStep();
            return;

        case 12:
            // Plays to frameCount - 1, then stamps lastAnimTime and enters state 64.
            tickAnim();
            if(frameIndex == frame.frameCount - 1)
            {
                animState = 64;
                lastAnimTime = System.currentTimeMillis();
                return;
            }
            break;

        case 20:
            tickSlowAnim();
            // Waits idleTimer milliseconds after lastAttackTime, then returns to idle and clears
            // the timer.
            if(System.currentTimeMillis() - lastAttackTime >= idleTimer)
            {
                animState = 0;
                idleTimer = 0;
                return;
            }
            break;
        }
    }

    static void loadData()
    {
        try
        {
            // Loads the table only once. If loading fails, monsterData stays null and the next
            // call tries again.
            if(monsterData == null)
            {
                monsterData = new StringTable("/monster.dat");
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    static String[] getRecordFields(int i)
    {
        // Keys are the id written in decimal, so id 7 looks up "7".
        return monsterData.getStrings((new StringBuffer("")).append(i).toString());
    }

    public final void reset()
    {
        // Acts only while warPending is set, putting the monster back on frames[0] in idle and
        // able to move.
        if(GameState.warPending)
        {
            frame = frames[0];
            frameIndex = 0;
            canMove = true;
            animState = 0;
        }
    }

    /**
     * Up to three item ids per monster, each paired by index with dropRates.
     */
    short dropItems[];
    /**
     * Milliseconds between attack frames in state 7; both constructors set it to 150.
     */
    private long frameDelay;
    private long stepDelay;
    byte dropRates[];
    private boolean aggro;
    private int attackPhase;
    private byte blinkCounter;
    /**
     * Shared by all monsters and filled once by loadData.
     */
    static StringTable monsterData;
    private boolean isBoss;
}
