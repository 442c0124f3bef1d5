/*
 * Builds a monster actor from the string fields of a Monster record, sharing sprite frames with a
 * live actor of the same sprite set or else loading them. While idle, each onStatus call fires a
 * Projectile at party[0] once the player is inside a square of sightRange tiles and the
 * agility-based cooldown has passed. When the base class accepts a hit, takeHit starts a hit
 * animation (state 8) or a dying one (state 12). onStatus then plays that animation to its end and
 * stores the creature's HP level with GameState.addRecord. On death it also removes the actor or
 * blocks its tile, and rolls a drop.
 */
package app.battle;

import app.sprite.Sprite;

import java.util.Hashtable;

public final class Creature extends BattleUnit {
    /**
     * Three drop slots: dropItemIds[i] pairs with dropChances[i], and both arrays go together to
     * GameState.rollDrop.
     */
    private short[] dropItemIds;
    private byte[] dropChances;
    /**
     * Starts at zero, so the first shot fires as soon as the player comes into range.
     */
    private long lastAttackTime;

    public Creature(int id, int monsterId, byte startTileX, byte startTileY, String name) {
        // A second BattleUnit argument of 5 is passed for every creature.
        super(id, monsterId, (byte) 5, name);
        // Record fields are read by fixed index, and each parse throws NumberFormatException on a
        // non-numeric field.
        Monster.loadData();
        String[] fields = Monster.getRecordFields(monsterId);
        this.spriteSet = Byte.parseByte(fields[1]);
        this.unitType = Byte.parseByte(fields[2]);
        this.hp = Short.parseShort(fields[3]);
        this.mp = Short.parseShort(fields[4]);
        this.baseAttack = Short.parseShort(fields[5]);
        this.magicBase = Short.parseShort(fields[7]);
        // The maximum HP and MP bases are copied from the loaded values, so a new creature starts
        // at full HP and MP.
        this.maxHpBase = this.hp;
        this.maxMpBase = this.mp;
        this.agilityBase = Short.parseShort(fields[9]);
        this.expPoints = Short.parseShort(fields[10]);
        this.dropItemIds = new short[3];
        this.dropChances = new byte[3];
        this.dropItemIds[0] = Short.parseShort(fields[11]);
        this.dropChances[0] = Byte.parseByte(fields[12]);
        this.dropItemIds[1] = Short.parseShort(fields[13]);
        this.dropChances[1] = Byte.parseByte(fields[14]);
        this.dropItemIds[2] = Short.parseShort(fields[15]);
        this.dropChances[2] = Byte.parseByte(fields[16]);
        this.skills = new short[4];
        this.skills[0] = Short.parseShort(fields[17]);
        this.skills[1] = Short.parseShort(fields[18]);
        this.skills[2] = Short.parseShort(fields[19]);
        this.skills[3] = Short.parseShort(fields[20]);
        this.sightRange = Byte.parseByte(fields[21]);
        this.setStepSize(Byte.parseByte(fields[22]));
        this.chaseRange = Byte.parseByte(fields[23]);
        // The frames, flip flag and sprite map are shared by reference with that actor, so the
        // sprites are not loaded a second time.
        BattleUnit shared = GameState.findActorByType(this.spriteSet);

        if (shared != null) {
            this.spriteMap = shared.spriteMap;
            this.flipX = shared.flipX;
            this.frames = shared.frames;
        } else {
            // Slots 0-3 hold the normal frame for each HP level, 4-7 the hit frame for each level,
            // 8 the dying frame and 9 the frame shown at zero HP.
            this.frames = new Sprite[10];
            this.spriteMap = new Hashtable();
            Sprite.load("r" + this.spriteSet, this.spriteMap, true);
            this.frames[0] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_0");
            this.frames[1] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_1");
            this.frames[2] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_2");
            this.frames[3] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_3");
            this.frames[4] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_0");
            this.frames[5] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_1");
            this.frames[6] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_2");
            this.frames[7] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_3");
            this.frames[8] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_2");
            this.frames[9] = (Sprite) this.spriteMap.get("r" + this.spriteSet + "_3");
        }

        // The start tile is also stored as the previous tile.
        this.onTileChange(startTileX, startTileY);
        GameState.setPassable(startTileX, startTileY, true);
        this.prevTileX = startTileX;
        this.prevTileY = startTileY;
    }

    final void updateSprite() {
        this.frameFor(this.hpLevel());
    }

    /**
     * Levels 0-3 pick frames[0] to frames[3], and level 4 (HP at zero or below) picks frames[9];
     * the animation restarts at frame 0.
     */
    private void frameFor(byte level) {
        if (level != 4) {
            this.frame = this.frames[level];
        } else {
            this.frame = this.frames[9];
        }

        this.frameIndex = 0;
    }

    /**
     * Thresholds compare raw hp, not a share of the maximum: hp 60 gives 1, hp 25 gives 3, and hp
     * 0 or below gives 4.
     */
    private byte hpLevel() {
        if (this.hp > 75) {
            return 0;
        } else if (this.hp > 50) {
            return 1;
        } else if (this.hp > 25) {
            return 2;
        } else {
            return this.hp > 0 ? (byte) 3 : 4;
        }
    }

    @Override
    public final void setFacing(int direction) {
        // The direction is ignored; a creature always shows frames[0] when it turns.
        this.frame = this.frames[0];
        this.frameIndex = 0;
    }

    @Override
    public final void onTileChange(int newTileX, int newTileY) {
        this.tileX = newTileX;
        this.tileY = newTileY;
        // pixelX is the horizontal centre of the tile and pixelY its top edge; with tileWidth 16
        // and halfTileWidth 8, tile 3 gives pixelX 56.
        this.pixelX = this.tileX * GameState.tileWidth + GameState.halfTileWidth;
        this.pixelY = this.tileY * GameState.tileHeight;
    }

    @Override
    public final void onStatus(int rate) {
        if (this.animState == 0) {
            BattleUnit player = GameState.party[0];
            // sightRange is used as the attack radius in tiles, checked as a square around the
            // creature.
            boolean targetInRange = !MapScript.isRunning() && player.tileX >= this.tileX - this.sightRange
                    && player.tileX <= this.tileX + this.sightRange
                    && player.tileY >= this.tileY - this.sightRange
                    && player.tileY <= this.tileY + this.sightRange;

            if (targetInRange) {
                // The cooldown drops 20 ms per agility point, so agility 50 gives 2000 ms; at
                // agility 150 or more it is zero or less, and a shot fires on every idle call
                // while the player is in range.
                long cooldown = 3000L - 20 * this.agilityBase;
                long elapsed = System.currentTimeMillis() - this.lastAttackTime;
                if (elapsed >= cooldown && this.animState == 0) {
                    // The projectile starts one tile height above the creature, aims at the
                    // player's current pixel position and moves at this creature's speed.
                    Projectile bullet = new Projectile(this.pixelX, this.pixelY - GameState.tileHeight, GameState.party[0].pixelX,
                            GameState.party[0].pixelY, (byte) 0, this);
                    bullet.stepSize = this.speed;
                    GameState.addEffect(bullet);
                    this.lastAttackTime = System.currentTimeMillis();
                }
            }
        } else {
            byte recoveryLevel;
            if (this.animState == 8) {
                this.tickAnim();
                // Reaching frameCount means every frame has played; the creature goes back to idle
                // with the frame for its new HP level.
                if (this.frameIndex == this.frame.frameCount) {
                    this.frameIndex = 0;
                    this.animState = 0;
                    recoveryLevel = this.hpLevel();
                    this.frameFor(recoveryLevel);
                    GameState.addRecord((byte) GameState.currentMapId, (byte) this.tileX, (byte) this.tileY, recoveryLevel);
                }
            } else if (this.animState == 12) {
                this.tickAnim();
                if (this.frameIndex == this.frame.frameCount) {
                    this.frameIndex = 0;
                    // State 64 matches neither the attack branch nor either animation branch, so
                    // onStatus does nothing more for this creature.
                    this.animState = 64;
                    recoveryLevel = this.hpLevel();
                    this.frameFor(recoveryLevel);
                    GameState.addRecord((byte) GameState.currentMapId, (byte) this.tileX, (byte) this.tileY, recoveryLevel);
                    // deathMode 1 or 3 removes the actor, and 0 leaves a blocking corpse on its
                    // tile.
                    if (this.deathMode == 1 || this.deathMode == 3) {
                        GameState.removeActor(this);
                    } else if (this.deathMode == 0) {
                        GameState.setPassable(this.tileX, this.tileY, false);
                    }

                    // The drop is rolled once, after the dying animation ends, and shown as a
                    // Highlight actor on the creature's tile.
                    ItemData droppedItem;
                    if ((droppedItem = GameState.rollDrop(this.dropItemIds, this.dropChances)) != null) {
                        GameState.addActor(new Highlight(this.tileX, this.tileY, droppedItem));
                    }
                }
            }
        }

    }

    /**
     * Returns false and changes nothing here when the base class rejects the hit; otherwise hp at
     * or below 0 starts the dying animation, and any other hp shows the hit frame for its level,
     * e.g. hp 40 uses frames[6].
     */
    protected final boolean takeHit(BattleUnit attacker, int dir, Skill skill, boolean knockback) {
        if (!super.takeHit(attacker, dir, skill, knockback)) {
            return false;
        } else {
            if (this.hp <= 0) {
                this.animState = 12;
                this.frame = this.frames[8];
                this.frameIndex = 0;
            } else {
                this.animState = 8;
                this.frame = this.frames[4 + this.hpLevel()];
                this.frameIndex = 0;
            }

            return true;
        }
    }
}
