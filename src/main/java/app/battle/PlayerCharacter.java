/*
 * The player-controlled BattleUnit: its constructors take stats and a starting skill from role
 * growth rows or from a saved stream. onStatus drives it once per tick as a state machine keyed on
 * animState. On the field, direction keys turn or step, and the action key picks up an item,
 * starts a map script, opens a chest or begins a field attack. State 7 then plays that attack and
 * hits overlapping units in view. addExperience levels the unit through the same growth rows, and
 * may offer an SMS unlock of the level cap. save and readState must keep one field order.
 */
package app.battle;

import app.sprite.Game2;
import app.sprite.Log;
import app.sprite.Sprite;
import app.core.game.AppCore;
import app.sms.SmsSendScreen;
import app.ui.Dialogs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class PlayerCharacter extends BattleUnit
{
    private byte equipSlot;
    /**
     * Stage of the current field attack: 0 on the opening strike, otherwise the slot a chained
     * stage set. It picks the lunge at frame 3 (stage 0), key steering (stage 2), screen shake
     * (stages 1 and 3) and knockback (stage 3).
     */
    private int comboStage;
    /**
     * Chained stages still pending; above 0 when an attack animation wraps, the next stage starts,
     * and reaching 3 resets it to 0.
     */
    private byte comboCount;
    /**
     * Experience gathered toward the level-cap prompt. It starts at 200, so the first
     * addExperience call at level 10 or above asks at once; after each prompt 200 more is needed.
     */
    private int levelProgress = 200;
    Skill comboSkill;
    /**
     * Milliseconds between frames in checkFrameTimer; combo stages change it to 60 or 120.
     */
    private long frameDelayMillis = 150L;
    /**
     * Ticks counted in the knocked-out blink of state 64.
     */
    private byte blinkCount;
    /**
     * Set once a unit has been auto-targeted, so later hits in the same tick leave the target
     * alone.
     */
    private boolean autoTargeted;
    byte activeType;

    /**
     * Builds a fresh leader on side 0 at tile (0, 0) facing down (1), with rage at 800.
     */
    public PlayerCharacter(int role, int spriteSet, String unitName) {
        super(0, spriteSet, (byte) 0, unitName);
        this.initAnimations();
        this.setFacing(1);
        this.onTileChange(0, 0);
        this.setStepSize(GameState.saveHeader[2]);
        this.skills = new short[10];
        // Row for side 0, level 1; its last entry is passed to learnSkill before the row's stats
        // are applied.
        short[] growthRates = GameState.loadRoleStats(0, 1);
        this.learnSkill(growthRates[growthRates.length - 1]);
        this.applyGrowth(growthRates);
        this.rage = 800;
    }

    /**
     * readState must come first: initAnimations loads sprites by the spriteSet it reads.
     */
    public PlayerCharacter(DataInputStream stream) throws IOException {
        this.readState(stream);
        this.setStepSize(GameState.saveHeader[2]);
        this.initAnimations();
    }

    public PlayerCharacter(DataInputStream stream, boolean loadSprites) throws IOException {
        super(stream, (byte) 0, loadSprites);
        // Movement speed grows with saveHeader[2]; a value of 1 gives 4 + 2 = 6.
        this.speed = 4 + 2 * GameState.saveHeader[2];
    }

    public PlayerCharacter(byte side, String unitName, byte growthIndex, short[] growthRates, boolean isAlly) {
        super(side, unitName, growthIndex, (byte) 0, (byte) 0, (byte) 0, (byte) 0, false);
        this.level = 1;
        // growthRates[0] holds the unit type, and the last entry is the skill learned below.
        this.unitType = (byte) growthRates[0];
        this.skills = new short[10];
        this.learnSkill(growthRates[growthRates.length - 1]);
        this.applyGrowth(growthRates);
        this.speed = 4 + 2 * GameState.saveHeader[2];
    }

    /**
     * Directions are 0 up, 1 down, 2 left, 3 right. Mirrored units show the frame of
     * mirrorDirection(direction). Clearing inBattle lets case 0 of onStatus read input again.
     */
    public final void setFacing(int direction) {
        this.facingDir = direction;
        if (this.mirrored) {
            this.frame = this.frames[GameState.mirrorDirection(direction)];
        } else {
            this.frame = this.frames[direction];
        }
        this.frameIndex = 1;
        this.inBattle = false;
    }

    /**
     * Adds experience and levels up while the stored total covers getLevelCost(). Stops at level
     * 40, or at 10 until the cap is unlocked. Leftover experience is kept in expPoints.
     */
    public final void addExperience(int exp) {
        // At level 40 the call returns at once, and levelProgress is not raised either.
        if (this.level == 40) return;
        
        int currentExp = this.expPoints + exp;
        boolean leveledUp = false;
        int maxLevel = 40;

        if (!GameState.levelCapUnlocked) {
            maxLevel = 10;
        }

        this.levelProgress += exp;
        
        // Xử lý popup nâng cấp nếu đạt cấp độ nhất định
        if (this.level >= 10 && this.levelProgress >= 200 && !GameState.levelCapUnlocked) {
            this.levelProgress = 0;
            // Any answer but -1 opens the SMS screen; only result 2 unlocks the cap. It also lifts
            // maxLevel for this same call, so the loop below can pass level 10 straight away.
            int result = Dialogs.showModal("Nhân vật đã đạt đến cấp 10, cao cấp nhất là cấp 40, xác nhận khai thông cấp đến cấp 40? ", 
                                           (byte)0, (byte)1, Dialogs.REGION_FULL);
            if (result != -1) {
                byte smsResult = SmsSendScreen.openSendScreen((byte)17, AppCore.instance); 
                if (smsResult == 2) {
                    GameState.levelCapUnlocked = true;
                    maxLevel = 40;
                }
            }
        }

        // The cost is fetched again after each level-up. Example: expPoints 50 plus exp 100 gives
        // 150; with a cost of 120 the level rises and 30 is left, and the loop stops once the next
        // cost exceeds 30.
        while (currentExp >= getLevelCost() && this.level < maxLevel) {
            currentExp -= getLevelCost();
            this.level++;
            // Each new level applies the growth row for this unit's side at that level.
            this.applyGrowth(GameState.loadRoleStats(this.side, this.level));
            leveledUp = true;
        }

        // Any experience left over at the top level is dropped.
        if (this.level == 40) {
            currentExp = 0;
        }
        
        this.expPoints = (short) currentExp;

        if (leveledUp) {
            // The leader's turn is ended and then started again, so the new stats take effect.
            // Only sprite set 0 shows the level-up popup.
            GameState.debugLeaderState();
            GameState.leaderEndTurn();
            GameState.leaderStartTurn();
            if (this.spriteSet == 0) {
                this.addPopup((byte)2, 0);
            }
        }
    }

    public final void onTileChange(int newTileX, int newTileY) {
        this.tileX = newTileX;
        this.tileY = newTileY;
        // In war mode pixelX is the tile's left edge; otherwise it is centred by half a tile. With
        // 16-pixel tiles and tileX 3, that gives 48 versus 56.
        if (GameState.warPending) {
            this.pixelX = newTileX * GameState.tileWidth;
        } else {
            this.pixelX = newTileX * GameState.tileWidth + GameState.halfTileWidth;
        }
        this.pixelY = newTileY * GameState.tileHeight;
    }

    /**
     * Offsets 48 and 49 are used as frame indexes directly; any other offset is a base to which
     * facingDir is added, so offset 0 facing left (2) gives frames[2]. Clearing staggered stops
     * the hurt handling in onStatus.
     */
    private void frameFor(byte frameOffset) {
        if (frameOffset == 48 || frameOffset == 49) {
            this.frame = this.frames[frameOffset];
        } else {
            this.frame = this.frames[frameOffset + this.facingDir];
        }
        this.frameIndex = 0;
        this.staggered = false;
    }

    /**
     * Moves to the next frame once frameDelayMillis has passed, wrapping to 0 after the last frame.
     * Returns true only on a frame change, and callers wait for that.
     */
    private boolean checkFrameTimer() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastFrameTime >= this.frameDelayMillis) {
            this.lastFrameTime = currentTime;
            ++this.frameIndex;
            // With frameCount 6, index 5 advances to 6 and wraps to 0; state 7 treats that 0 as
            // the end of a played frame.
            this.frameIndex = (this.frameIndex == this.frame.frameCount) ? 0 : this.frameIndex;
            return true;
        }
        return false;
    }

    /**
     * Runs once per tick. It ends expired effects, then handles movement, the hurt animation and a
     * pending charge, then runs the current animState. autoTargeted is cleared at the end of the
     * tick.
     */
    public final void onStatus(int inputKeyCode) {
        // A non-zero effect id marks an active timed effect; it is cleared once effectDuration has
        // passed since effectStartTime.
        if (this.selectedEffectId != 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - this.effectStartTime >= this.effectDuration) {
                this.clearEffect();
            }
        }
        if (this.sliding) {
            this.advanceMove();
        }
        // The hurt animation runs until tickAnim pushes frameIndex to frameCount, one past the
        // last frame, and then endAction closes it.
        if (this.staggered) {
            this.tickAnim();
            if (this.frameIndex == this.frame.frameCount) {
                this.frameIndex = 0;
                this.endAction();
                this.equipSlot = 0;
            }
        }
        // A walk cut short is resumed in the stored direction, using the walking frame at
        // facingDir + 4. States 64 and 12 are excluded, so a downed unit does not start walking.
        if (this.walkInterrupted && this.animState != 64 && this.animState != 12) {
            this.facingDir = this.interruptedDir;
            this.animState = 1;
            this.frame = this.frames[this.facingDir + 4];
            this.walkInterrupted = false;
            this.frameIndex = 1;
            this.inBattle = false;
        }
        
        switch (this.animState) {
            case 0:
                // Only one source is handled per tick, in priority order: queued actions, then
                // queued results, then an EventBus entry named after this side, then player input.
                if (!GameState.warPending) {
                    if (!this.actionQueue.isEmpty()) {
                        this.processAction(this.actionQueue);
                    } else if (!this.resultQueue.isEmpty()) {
                        this.processAction(this.resultQueue);
                    } else if (EventBus.isRegistered("role" + this.side)) {
                        EventBus.release("role" + this.side);
                    } else if (!this.inBattle) {
                        // Keys arrive as bit values: 1 up, 2 down, 4 left, 8 right, 16 action. A
                        // direction key first turns the unit, and steps only if it already faces
                        // that way and the tile ahead can be entered. The returns while a map
                        // script runs skip the autoTargeted reset at the end.
                        if (inputKeyCode == 1) { // up
                            if (MapScript.isRunning()) return;
                            if (this.facingDir == 0 && GameState.canMoveTowards(this.tileX, this.tileY, 0, false)) {
                                this.startStep(this.speed, 0);
                                this.cameraFollows = true;
                                this.advanceStep();
                            } else {
                                this.setFacing(0);
                            }
                        } else if (inputKeyCode == 2) { // down
                            if (MapScript.isRunning()) return;
                            if (this.facingDir == 1 && GameState.canMoveTowards(this.tileX, this.tileY, 1, false)) {
                                this.startStep(this.speed, 1);
                                this.cameraFollows = true;
                                this.advanceStep();
                            } else {
                                this.setFacing(1);
                            }
                        } else if (inputKeyCode == 4) { // left
                            if (MapScript.isRunning()) return;
                            if (this.facingDir == 2 && GameState.canMoveTowards(this.tileX, this.tileY, 2, false)) {
                                this.startStep(this.speed, 2);
                                this.cameraFollows = true;
                                this.advanceStep();
                            } else {
                                this.setFacing(2);
                            }
                        } else if (inputKeyCode == 8) { // right
                            if (MapScript.isRunning()) return;
                            if (this.facingDir == 3 && GameState.canMoveTowards(this.tileX, this.tileY, 3, false)) {
                                this.startStep(this.speed, 3);
                                this.cameraFollows = true;
                                this.advanceStep();
                            } else {
                                this.setFacing(3);
                            }
                        } else if (inputKeyCode == 16) { // action key
                            // Any actor in front is handled as a Highlight: one of its item is
                            // added and the marker is removed. Clearing keys keeps the same press
                            // from acting again.
                            BattleUnit hitActor = GameState.findFrontActor(this.tileX, this.tileY);
                            if (hitActor != null) {
                                Highlight highlight = (Highlight) hitActor;
                                GameState.addItem(highlight.groundItem.id, 1);
                                GameState.removeActor(hitActor);
                                BattleScreen.logLine("Đạt được" + highlight.groundItem.name);
                                Game2.canvas.clearKeys();
                            } else {
                                // Script mode 1 is tried first; if no script starts, the mode goes
                                // back to 0, and a chest is tried next.
                                if (MapScript.mode != 1) {
                                    MapScript.setMode((byte)1);
                                    if (!MapScript.start((byte)1)) {
                                        MapScript.setMode((byte)0);
                                        if (MapScript.isRunning()) return;
                                        if (GameState.openChest()) return;
                                        
                                        // getAdjacentTile gives {column, row}, or -1 in the first
                                        // entry when there is no tile ahead; actorGrid is indexed
                                        // row first.
                                        byte[] adj = this.getAdjacentTile();
                                        if (adj[0] != -1) {
                                            BattleUnit target = GameState.actorGrid[adj[1]][adj[0]];
                                            if (adj[0] != -1 && target != null) {
                                                // The leader strikes at the actor ahead: the field attack (state
                                                // 7), begun like a combo stage (facing frame, not
                                                // hurt, immune while it lasts).
                                                this.frameFor((byte) 0);
                                                this.animState = 7;
                                                this.immune = true;
                                                break;
                                            }
                                            // no actor ahead: turn towards one on a neighbouring tile
                                            if (this.tileY > 0 && (target = GameState.actorGrid[this.tileY - 1][this.tileX]) != null) {
                                                this.setFacing(0);
                                            } else if (this.tileY < GameState.mapRows - 1 && (target = GameState.actorGrid[this.tileY + 1][this.tileX]) != null) {
                                                this.setFacing(1);
                                            } else if (this.tileX > 0 && (target = GameState.actorGrid[this.tileY][this.tileX - 1]) != null) {
                                                this.setFacing(2);
                                            } else if (this.tileX < GameState.mapCols - 1 && (target = GameState.actorGrid[this.tileY][this.tileX + 1]) != null) {
                                                this.setFacing(3);
                                            }
                                            // target can only be set here by the first neighbour
                                            // found in the order up, down, left, right. The leader
                                            // faces it and marks it as auto-target without the hit
                                            // flag.
                                            if (target != null) {
                                                GameState.setAutoTarget(target, false);
                                                this.autoTargeted = true;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!this.canMove) {
                            this.canMove = true;
                            this.setFacing(this.facingDir);
                        } else {
                            this.tickSlowAnim();
                        }
                    }
                } else if (inputKeyCode != 16) {
                    this.tickSlowAnim();
                }
                break;

            case 1:
                this.advanceStep();
                break;

            case 7:
                // In war mode the attack only plays to its second-to-last frame and then returns
                // to the idle pose; none of the field logic below runs.
                if (GameState.warPending) {
                    this.tickAnim();
                    if (this.frameIndex == this.frame.frameCount - 1) {
                        this.setIdlePose();
                    }
                    return;
                }
                
                if (this.immune) {
                    // Stage 0 lunges forward in the facing direction at frame 3. In stage 2,
                    // direction keys start a short move while frameIndex is under 28 and no move
                    // is already sliding.
                    if (this.comboStage == 0 && this.frameIndex == 3) {
                        this.startMove(this.facingDir, 6, 12, true, true);
                    } else if (this.comboStage == 2 && this.frameIndex < 28 && !this.sliding) {
                        if (inputKeyCode == 1) this.startMove(0, 1, 4, true, false);
                        else if (inputKeyCode == 2) this.startMove(1, 1, 4, true, false);
                        else if (inputKeyCode == 4) this.startMove(2, 1, 4, true, false);
                        else if (inputKeyCode == 8) this.startMove(3, 1, 4, true, false);
                    }
                }
                
                // The rest runs only on ticks where the frame advanced. Returning here also leaves
                // autoTargeted set until a tick reaches the end of the switch.
                if (!this.checkFrameTimer()) {
                    return;
                }
                
                // checkFrameTimer wraps frameIndex to 0 once the frame has played through.
                if (this.frameIndex == 0) {
                    if (this.comboCount > 0) {
                        // slot is comboCount + 1, so with comboCount above 0, slot is 2 or
                        // higher and the stage-0 and stage-1 branches cannot be taken.
                        int slot = this.comboCount + 1;
                        Skill stageSkill = Skill.find(this.skills[slot]);
                        
                        if (slot == 0) {
                            if (stageSkill == null) stageSkill = Skill.find((short)11);
                            this.frameDelayMillis = 60L;
                            this.frameFor((byte)40);
                            BattleScreen.instance.cooldownStart[1] = System.currentTimeMillis();
                            BattleScreen.instance.cooldownRemaining[1] = 0L;
                        } else if (slot == 1) {
                            if (stageSkill == null) stageSkill = Skill.find((short)21);
                            this.frameDelayMillis = 120L;
                            this.frameFor((byte)44);
                            BattleScreen.instance.cooldownStart[2] = System.currentTimeMillis();
                            BattleScreen.instance.cooldownRemaining[2] = 0L;
                        } else if (slot == 2) {
                            if (stageSkill == null) stageSkill = Skill.find((short)31);
                            this.frameDelayMillis = 120L;
                            this.frameFor((byte)48);
                            BattleScreen.instance.cooldownStart[3] = System.currentTimeMillis();
                            BattleScreen.instance.cooldownRemaining[3] = 0L;
                        } else if (slot == 3) {
                            if (stageSkill == null) stageSkill = Skill.find((short)41);
                            this.frameDelayMillis = 120L;
                            this.frameFor((byte)49);
                            BattleScreen.instance.cooldownStart[4] = System.currentTimeMillis();
                            BattleScreen.instance.cooldownRemaining[4] = 0L;
                        }
                        
                        // The leader's turn is ended before the stage's skill, slot, state and
                        // immunity are set.
                        GameState.leaderEndTurn();
                        this.comboSkill = stageSkill;
                        this.comboStage = slot;
                        this.animState = 7;
                        this.immune = true;
                        this.comboCount++;
                        
                        if (this.comboCount == 3) {
                            this.comboCount = 0;
                            return;
                        }
                    } else {
                        // With no chain pending, the attack ends: idle facing frame, not immune,
                        // no skill.
                        this.setFacing(this.facingDir);
                        this.animState = 0;
                        this.immune = false;
                        this.comboSkill = null;
                    }
                    return;
                } else {
                    // The shake fires four frames before the end of stages 1 and 3; for a 10-frame
                    // sprite that is frame 6.
                    if (this.immune && this.frameIndex == this.frame.frameCount - 4) {
                        if ((this.comboStage == 1) || (this.comboStage == 3)) {
                            GameState.startShake();
                        }
                    }
                    
                    boolean knocksBack = false;
                    // The hit knocks back only on stage 3, from frame 6 onwards, and only
                    // with a skill set.
                    if (this.comboSkill != null && this.comboStage != 0 && this.comboStage == 3 && this.frameIndex >= 6) {
                        knocksBack = true;
                    }
                    
                    // Only tiles in the view window that also lie on the map are scanned. With
                    // viewRow -1, viewRows 5 and mapRows 3, rows 0 to 2 are checked.
                    boolean anyHit = false;
                    for (int gridRow = GameState.viewRow; gridRow < GameState.viewRow + GameState.viewRows && gridRow < GameState.mapRows; gridRow++) {
                        if (gridRow >= 0) {
                            for (int gridCol = GameState.viewCol; gridCol < GameState.viewCol + GameState.viewCols && gridCol < GameState.mapCols; gridCol++) {
                                if (gridCol >= 0) {
                                    BattleUnit target = GameState.actorGrid[gridRow][gridCol];
                                    if (target != null && this.overlaps(target)) {
                                        // Role 2 units get a direction from compareDirection and
                                        // may be knocked back. Roles 5 and 6 are hit with
                                        // direction 0 and no knockback, and are skipped while in
                                        // animState 8 or 12. anyHit holds the latest takeHit
                                        // result, checked right after each call.
                                        if (target.role == 2) {
                                            int dir = GameState.compareDirection(target, this);
                                            anyHit = target.takeHit(this, dir, this.comboSkill, knocksBack);
                                        } else if (target.role == 5 || target.role == 6) {
                                            if (target.animState != 8 && target.animState != 12) {
                                                anyHit = target.takeHit(this, 0, this.comboSkill, false);
                                            }
                                        }
                                        // autoTargeted limits auto-targeting to the first unit hit
                                        // in each tick.
                                        if (anyHit && !this.autoTargeted) {
                                            GameState.setAutoTarget(target, true);
                                            this.autoTargeted = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 12:
                this.tickAnim();
                // At the second-to-last frame of the downed animation, the unit waits in state 64
                // timed from lastAnimTime.
                if (this.frameIndex == this.frame.frameCount - 1) {
                    this.animState = 64;
                    this.lastAnimTime = System.currentTimeMillis();
                }
                break;

            case 16:
                this.tickAnim();
                // The animation plays through its last frame and then returns to idle with the
                // facing frame.
                if (this.frameIndex == this.frame.frameCount) {
                    this.animState = 0;
                    this.setFacing(this.facingDir);
                }
                break;

            case 20:
                // Outside war mode this state does nothing.
                if (GameState.warPending) {
                    this.checkFrameTimer();
                    return;
                }
                break;

            case 45:
                // The animation stops advancing on its last frame and holds there.
                if (this.frameIndex != this.frame.frameCount - 1) {
                    this.tickAnim();
                }
                break;

            case 50:
                this.tickAnim();
                // This test reads the sprite's own frame counter, not frameIndex. For role 0 the
                // combo effect is dropped five frames before the end.
                if (this.frame.frame == this.frame.frameCount - 5 && this.inCombo && this.role == 0) {
                    this.effectLostVisible = true;
                    this.effectLostOffset = 0;
                    this.inCombo = false;
                }
                
                if (this.frameIndex == this.frame.frameCount) {
                    if (this.inCombo) {
                        this.effectLostVisible = true;
                        this.effectLostOffset = 0;
                        this.inCombo = false;
                    }
                    // A unit at 0 hp or less enters death state 5 with rage cleared, using
                    // frames[7] for role 0 or frames[3] otherwise. A surviving unit returns to
                    // idle frame 0 and gets the pending skill's rank as its effect.
                    if (this.hp <= 0) {
                        this.rage = 0;
                        this.animState = 5;
                        if (this.role == 0) {
                            this.frame = this.frames[7];
                        } else {
                            this.frame = this.frames[3];
                        }
                        this.frameIndex = 0;
                    } else {
                        this.frame = this.frames[0];
                        this.frameIndex = 0;
                        this.animState = 0;
                    }
                    if (this.pendingSkill != null && this.pendingSkill.rank != 0 && this.animState != 5) {
                        this.setEffectId(this.pendingSkill.rank);
                    }
                }
                break;

            case 64:
                // Nothing happens for the first 500 ms. After that, a unit at exactly 0 hp blinks
                // until 2000 ms, then is removed and the lose screen starts; any other unit starts
                // defending.
                if (System.currentTimeMillis() - this.lastAnimTime >= 500L) {
                    if (this.hp == 0) {
                        if (System.currentTimeMillis() - this.lastAnimTime >= 2000L) {
                            GameState.removeActor(this);
                            GameState.startLoseScreen();
                            return;
                        }
                        // blink while knocked out
                        this.blinkCount++;
                        // Counts 1 to 8 leave the unit as it was; 9 to 15 hide it; at 16 it shows
                        // again and the count restarts.
                        if (this.blinkCount > 8) {
                            this.visible = false;
                            if (this.blinkCount >= 16) {
                                this.visible = true;
                                this.blinkCount = 0;
                                return;
                            }
                        }
                    } else {
                        this.startDefend();
                        this.equipSlot = 0;
                    }
                    return;
                }
                break;

            case 70:
                this.tickAnim();
                if (this.frameIndex == this.frame.frameCount) {
                    // When the animation has played through, resetPose restores the unit.
                    this.resetPose();
                }
                break;

            case 80:
                this.tickAnim();
                // At the second-to-last frame the unit goes idle with inBattle set, which blocks
                // field input in case 0 until setFacing clears it.
                if (this.frameIndex == this.frame.frameCount - 1) {
                    this.animState = 0;
                    this.inBattle = true;
                }
                break;
        }
        // Runs only when the switch ends normally; every return above skips it.
        this.autoTargeted = false;
    }

    /**
     * The order must match readState exactly: stats as shorts, tile position, facing and tier as
     * bytes, then every entry of skills.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeByte(this.side);
        stream.writeByte(this.spriteSet);
        stream.writeUTF(this.displayName);
        stream.writeByte(this.level);
        stream.writeByte(this.unitType);
        stream.writeShort(this.maxHpBase);
        stream.writeShort(this.hp);
        stream.writeShort(this.maxMpBase);
        stream.writeShort(this.mp);
        stream.writeShort(this.baseAttack);
        stream.writeShort(this.magicBase);
        stream.writeShort(this.baseDefense);
        stream.writeShort(this.baseSpeed);
        stream.writeShort(this.baseAgility);
        stream.writeShort(this.baseAccuracy);
        stream.writeShort(this.agilityBase);
        stream.writeShort(this.baseMagic);
        stream.writeShort(this.expPoints);
        stream.writeByte(this.tileX);
        stream.writeByte(this.tileY);
        stream.writeByte(this.facingDir);
        stream.writeByte(this.tier);
        for (int i = 0; i < this.skills.length; ++i) {
            stream.writeShort(this.skills[i]);
        }
    }

    public final void readState(DataInputStream stream) throws IOException {
        this.side = stream.readByte();
        this.spriteSet = stream.readByte();
        this.displayName = stream.readUTF();
        this.level = stream.readByte();
        this.unitType = stream.readByte();
        this.maxHpBase = stream.readShort();
        this.hp = stream.readShort();
        this.maxMpBase = stream.readShort();
        this.mp = stream.readShort();
        this.baseAttack = stream.readShort();
        this.magicBase = stream.readShort();
        this.baseDefense = stream.readShort();
        this.baseSpeed = stream.readShort();
        this.baseAgility = stream.readShort();
        this.baseAccuracy = stream.readShort();
        this.agilityBase = stream.readShort();
        this.baseMagic = stream.readShort();
        this.expPoints = stream.readShort();
        this.tileX = stream.readByte();
        this.tileY = stream.readByte();
        this.facingDir = stream.readByte();
        this.tier = stream.readByte();
        // Setting the previous tile to the current one leaves no movement pending after a load.
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        this.skills = new short[10];
        int i = 0;
        // Skills are read until the stream fails; a stream holding 6 skill shorts leaves skills[6]
        // to skills[9] at 0.
        while (i < this.skills.length) {
            try {
                this.skills[i] = stream.readShort();
            } catch (Exception e) {
                break;
            }
            ++i;
        }
    }

    /**
     * All of the set's sprites are loaded into a local table, then the field slots are filled.
     * Frames 3 and 7 are mirrored copies of frames 2 and 6. The table is cleared afterwards, and
     * resetAnim restarts the animation.
     */
    public final void loadAnimations() {
        this.displayName = "Liễu trục lãng";
        this.frames = null;
        this.frames = new Sprite[20];
        Hashtable hashtable = new Hashtable();
        Sprite.load("r" + this.spriteSet, hashtable, true);
        this.frames[0] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 0);
        this.frames[1] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 1);
        this.frames[2] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 2);
        this.frames[3] = Sprite.mirrorCopy(this.frames[2], 2);
        this.frames[4] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 4);
        this.frames[5] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 5);
        this.frames[6] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 6);
        this.frames[7] = Sprite.mirrorCopy(this.frames[6], 2);
        // hurt (8 + facing) and knocked-down (12 + facing) poses, which takeHit shows
        for (int i = 8; i < 16; i++) {
            this.frames[i] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + i);
        }
        hashtable.clear();
        System.gc();
        this.resetAnim();
    }

    private void initAnimations() {
        this.displayName = "Liễu trục lãng";
        this.frames = new Sprite[20];
        // Sprite set 31 fills only frames 0 to 7 from a local table and returns early, so it has
        // no hurt poses and skips the log line.
        if (this.spriteSet == 31) {
            Hashtable hashtable = new Hashtable();
            Sprite.load("r" + this.spriteSet, hashtable, false);
            this.displayName = "Liễu trục lãng";
            this.frames[0] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 0);
            this.frames[1] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 1);
            this.frames[2] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 2);
            this.frames[3] = Sprite.mirrorCopy(this.frames[2], 2);
            this.frames[4] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 4);
            this.frames[5] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 5);
            this.frames[6] = (Sprite)hashtable.get("r" + this.spriteSet + "_" + 6);
            this.frames[7] = Sprite.mirrorCopy(this.frames[6], 2);
            return;
        } else {
            Sprite.load("r" + this.spriteSet, null, false);
            this.frames[0] = Sprite.getSprite("r" + this.spriteSet + "_" + 0, false);
            this.frames[1] = Sprite.getSprite("r" + this.spriteSet + "_" + 1, false);
            this.frames[2] = Sprite.getSprite("r" + this.spriteSet + "_" + 2, false);
            // getOrTransform fills frames 3 and 7 either from their own names or by transforming
            // frames 2 and 6. Only sprite set 0 also loads frame 19.
            this.frames[3] = Sprite.getOrTransform("r" + this.spriteSet + "_" + 3, this.frames[2], 2, false, false);
            this.frames[4] = Sprite.getSprite("r" + this.spriteSet + "_" + 4, false);
            this.frames[5] = Sprite.getSprite("r" + this.spriteSet + "_" + 5, false);
            this.frames[6] = Sprite.getSprite("r" + this.spriteSet + "_" + 6, false);
            this.frames[7] = Sprite.getOrTransform("r" + this.spriteSet + "_" + 7, this.frames[6], 2, false, false);
            for (int i = 8; i < 16; i++) {
                this.frames[i] = Sprite.getSprite("r" + this.spriteSet + "_" + i, false);
            }
            if (this.spriteSet == 0) {
                this.frames[19] = Sprite.getSprite("r" + this.spriteSet + "_" + 19, false);
            }
        }
        Log.info("Vh by kiet" + this.displayName + "Bị công kích tác động, bắt đầu hạ tiêu:" + 8);
        System.gc();
    }

    public final void loadWarAnimations() {
        // Set 31 uses set 4's war sprites. Sets above 3 load their plain resource; sets 0 to 3
        // load a separate war resource.
        int spriteIndex = this.spriteSet;
        if (spriteIndex == 31) {
            spriteIndex = 4;
        }
        if (spriteIndex > 3) {
            this.displayName = "Tân lăng sóng";
            Sprite.load("r" + spriteIndex, null, false);
        } else {
            Sprite.load("r" + spriteIndex + "_war", null, false);
        }
        this.frames = new Sprite[11];
        int idx = 0;
        // Sprites 8 to 18 land in slots 0 to 10, so r2_8 becomes frames[0]. The field frame
        // indexes used elsewhere do not apply to this array.
        for (int i = 8; i <= 18; ++i) {
            this.frames[idx++] = Sprite.getSprite("r" + spriteIndex + "_" + i, false);
        }
        System.gc();
    }

    final void resetToIdle() {
        // Only in war mode does this restore frame 0, idle state and movement; otherwise it does
        // nothing.
        if (GameState.warPending) {
            this.frame = this.frames[0];
            this.frameIndex = 0;
            this.canMove = true;
            this.animState = 0;
        }
    }
}
