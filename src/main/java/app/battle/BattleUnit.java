/*
 * Keeps one actor's tile and pixel position, animation frame, combat stats and on-screen extras,
 * and moves it tile by tile across the map held in GameState. Scripted and AI actions are written
 * into actionQueue as a tag byte followed by fixed fields by the static encode methods.
 * processAction reads one record back and starts a step, turn, pathfinding walk, repeated step,
 * special animation or guard. A started step needs advanceStep on each tick until stepProgress
 * reaches a tile width, and a slide from startMove needs advanceMove in the same way. Combat goes
 * through takeHit, which reads equipment-adjusted stats from the get methods, lowers hp and queues
 * popups that draw floats upward; units chained through tail receive hits and draws in turn.
 */
package app.battle;

import app.sprite.Game2;
import app.sprite.Log;
import app.sprite.Sprite;
import app.ui.ScrollingText2;
import app.util.Queue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base for anything that occupies a map tile: movement, animation,
 * combat stats, overhead popups and speech bubbles.
 */
public abstract class BattleUnit {
    /**
     * One Random shared by every unit, created when the class is loaded.
     */
    static Random random = new Random();

    byte unitType;
    byte level = 1;
    short maxHpBase;
    /**
     * Current hit points as a signed short; takeHit floors it at 0 and healHp caps it at
     * getMaxHp(), which includes equipment for role 0.
     */
    short hp;
    /**
     * Two caps apply: takeHit raises it for side 0 only up to maxHpBase, while gainRage raises it
     * up to 800 and then sets animState 20.
     */
    short rage;
    short maxMpBase;
    short mp;
    short baseAttack;
    short magicBase;
    short agilityBase;
    short expPoints;
    byte sightRange;
    byte chaseRange;
    /**
     * Ten skill ids read by readState; 0 marks a free slot, which learnSkill fills from the front.
     */
    short[] skills;
    short lastSkillId;
    short moneyReward;
    /**
     * Side 0 gains rage from hits, gets the camera recentred after slides and has the camera
     * follow its knockback; sides below 4 read special-animation names as numbers in
     * processAction.
     */
    int side;
    int spriteSet;
    int tier;
    /**
     * Role 0 adds six equipment slots to each stat getter and is the only role updateStatText
     * formats; roles 5 and above skip the hit poses in takeHit, and role 7 ignores hits entirely.
     */
    byte role;
    /**
     * Equals the tile index times the tile size when at rest; during a step it moves a few pixels
     * per tick toward the next tile.
     */
    int pixelX;
    int pixelY;
    /**
     * Logical tile; advanceStep and advanceMove hand the next tile to GameState.moveActor on the
     * first sub-step of a move, before the pixels arrive.
     */
    int tileX;
    int tileY;
    /**
     * Set equal to tileX/tileY by readState and zeroed by the tile-based constructor.
     */
    int prevTileX;
    int prevTileY;
    /**
     * Seeds moveStep only once, when the object is built; setStepSize changes this field, but
     * later steps take their pixel size from startStep's argument.
     */
    int speed = 1;
    /**
     * Direction code used across movement: 0 moves up (pixelY falls), 1 down, 2 left, 3 right;
     * pose slots are read as a base plus this code.
     */
    int facingDir;
    byte turnDir;
    boolean mirrored;
    /**
     * State code shared across methods: 0 idle, 1 mid-step (startStep refuses a new step and
     * endAction leaves it alone), 7 and 45 attack poses, 12 knocked back, 16 defending, 20 set by
     * endAction or a full rage gauge, 50 set by applySkill and startCharge, 70 by setStunPose, 80
     * special animation, 83 guarding.
     */
    byte animState;
    byte pendingState;
    boolean visible = true;
    String displayName;
    byte flipX;
    /**
     * Pending movement and animation records: a tag byte followed by the fields written by the
     * matching static encode method, read back one record at a time by processAction.
     */
    Queue actionQueue = new Queue();
    Queue resultQueue = new Queue();
    Hashtable spriteMap;
    byte leashRange = 5;
    long spawnDelay = 30000L;
    byte deathMode;
    long lastTick;
    boolean waiting;
    int idleTimer;
    /**
     * Stamped by takeHit when a stunning skill lands.
     */
    long lastAttackTime;
    /**
     * Frame within the current sprite; reset to 0 on most pose changes and advanced by tickAnim or
     * tickSlowAnim.
     */
    int frameIndex;
    boolean wanders = true;
    protected boolean canMove;
    /**
     * Slots are read as a base plus a direction code, with bases 0, 4, 8, 12, 16 and 20, and also
     * singly by the pose setters; loadFrames fills only slots 0 to 7.
     */
    protected Sprite[] frames;
    protected Sprite frame;
    private Sprite emoteSprite;
    private Sprite effectSprite;
    /**
     * Next unit in a singly linked chain; hits and draws pass to it, attachUnit appends at the end
     * and resetAnim detaches it.
     */
    protected BattleUnit tail;
    protected boolean cameraFollows;
    /**
     * Screen slack between the unit and the camera point; advanceStep scrolls the viewport only
     * once this has reached 0 in the direction of travel, and otherwise moves the unit across the
     * screen.
     */
    private int camOffsetX;
    private int camOffsetY;
    /**
     * Set by a plain hit; while true, advanceStep stops animating frames, and endAction clears it.
     */
    protected boolean staggered;
    protected boolean immune;
    /**
     * Floating ItemSlot labels; draw uses each entry's count as its upward offset and removes it
     * after two tile heights.
     */
    protected Vector popups = new Vector();
    private ScrollingText2 bubble;
    private long bubbleStart;
    private long bubbleDuration;
    private byte bubbleDir;
    /**
     * Pixels moved per advanceStep call; startStep stores the absolute value of its step argument
     * here.
     */
    private int moveStep = speed;
    protected boolean inBattle;
    String hpText;
    String mpText;
    short morale;
    private int hitAnimX;
    private int hitAnimY;
    short baseDefense;
    short baseSpeed;
    short baseAgility;
    short baseAccuracy;
    short baseMagic;
    private short baseCrit;
    int startDir;
    byte selectedEffectId;
    long effectStartTime;
    /**
     * HP and MP on a 0..60 scale, computed by updateStatText.
     */
    short hpPercent;
    short mpPercent;
    /**
     * Skill held by applySkill; endAction passes its rank to setEffectId, which reads its delayMs
     * and then clears it.
     */
    Skill pendingSkill;
    long effectDuration = 20000L;
    /**
     * guardValue is filled from a guard record; guardCounter is reset to 0 when guarding starts.
     */
    byte guardValue;
    byte guardCounter;
    /**
     * Passed to canMoveTowards for every tile of a slide, not only the first.
     */
    private boolean forceMove;
    /**
     * True while a slide from startMove or a knockback push is running; takeHit and startKnockback
     * ignore the unit during it.
     */
    boolean sliding;
    private int slideDir;
    /**
     * Pixels into the current tile of a slide; slideSteps counts finished tiles against
     * slideMaxSteps.
     */
    private int slideProgress;
    private int slideSteps;
    private int slideMaxSteps;
    private int slideStep;
    /**
     * The slide's own screen slack, seeded by startMove and adjusted by advanceMove as
     * camOffsetX/Y are during a step.
     */
    private int slideCamX;
    private int slideCamY;
    protected long lastAnimTime;
    /**
     * Set when a knockback cuts into a step in progress, with interruptedDir holding the facing at
     * that moment.
     */
    protected boolean walkInterrupted;
    protected int interruptedDir;
    boolean inCombo;
    /**
     * Pixels covered in the current step; the moveActor call fires when this equals moveStep, and
     * reaching tileWidth ends the step.
     */
    int stepProgress;
    /**
     * Time of the last frame advance, shared by tickAnim and tickSlowAnim.
     */
    protected long lastFrameTime;
    private boolean hitAnimVisible;
    /**
     * Upward offset of the lost-effect label, grown by 2 per draw while effectLostVisible is true.
     */
    int effectLostOffset;
    boolean effectLostVisible;

    /**
     * Turns on the hit animation, which draw paints at the point stored by setScreenPos until
     * BattleScreen's pending animation reaches its last frame.
     */
    final void startFlash() {
        this.hitAnimVisible = true;
    }

    /**
     * Screen position for that hit animation; draw uses it as given, without subtracting the
     * scroll.
     */
    final void setScreenPos(int x, int y) {
        this.hitAnimX = x;
        this.hitAnimY = y;
    }

    /**
     * Builds a unit without loading any sprites, so frames and frame stay null until a subclass or
     * a later call sets them.
     */
    protected BattleUnit(int side, int spriteSet, byte role, String displayName) {
        this.side = side;
        this.spriteSet = spriteSet;
        this.role = role;
        this.displayName = displayName;
    }

    /**
     * Fills the unit from a stream through readState; the startDir of 1 set here is overwritten by
     * the value read, and frames load unless spriteSet is -1.
     */
    protected BattleUnit(DataInputStream in, byte actorType, boolean loadSprites) throws IOException {
        this.startDir = 1;
        this.role = 0;
        this.readState(in);
        if (this.spriteSet != -1) {
            this.loadFrames(loadSprites);
        }
    }

    /**
     * Places the unit at tile 0,0 with startDir 0 and loads its frames unless spriteSet is -1.
     */
    protected BattleUnit(int side, String displayName, byte spriteSet, byte x, byte y, byte dir, byte rank, boolean loadSprites) {
        this.side = side;
        this.displayName = displayName;
        this.spriteSet = spriteSet;
        this.tileX = 0;
        this.tileY = 0;
        this.startDir = 0;
        this.role = 0;
        this.prevTileX = 0;
        this.prevTileY = 0;
        if (this.spriteSet != -1) {
            this.loadFrames(loadSprites);
        }
    }

    /**
     * Leaves every field at its declared default.
     */
    protected BattleUnit() {
    }

    public final void resetBattle() {
        // Acts on GameState.party[0] whichever unit it is called on: once scriptFlags[3] is at
        // least 1 and the leader's spriteSet is not 0, the leader is replaced by a new
        // PlayerCharacter with the default name.
        if (GameState.scriptFlags[3] >= 1 && GameState.party[0].spriteSet != 0) {
            GameState.party[0] = new PlayerCharacter(0, 0, GameStrings.defaultName);
        }

        // Clears this unit's camera slack, pending records and partial step, so the next
        // processAction starts fresh.
        this.camOffsetX = 0;
        this.camOffsetY = 0;
        this.actionQueue.clear();
        this.stepProgress = 0;
    }

    final void setEmote(Sprite sprite) {
        // draw shows the emote for 2000 ms from effectStartTime; setEffectId shares that
        // timestamp, so either call restarts the other's timer.
        this.emoteSprite = sprite;
        this.effectStartTime = System.currentTimeMillis();
    }

    private void loadFrames(boolean loadSprites) {
        // Fills eight slots named r<set>_<slot>, for example set 25 slot 4 is "r25_4", and loads
        // nothing when sprites are not requested or a frame is already shown; resetAnim runs in
        // every case.
        if (loadSprites && this.frame == null) {
            this.frames = new Sprite[8];
            // Set 41 is tested first because it also falls inside the 22..59 range; its one sprite
            // is used for all eight slots.
            if (this.spriteSet == 41) {
                Sprite.load("r" + this.spriteSet, (Hashtable) null, true);
                this.frames[0] = Sprite.getSprite("r" + this.spriteSet + "_" + 0, true);
                this.frames[1] = this.frames[0];
                this.frames[2] = this.frames[0];
                this.frames[3] = this.frames[0];
                this.frames[4] = this.frames[0];
                this.frames[5] = this.frames[0];
                this.frames[6] = this.frames[0];
                this.frames[7] = this.frames[0];
            } else if (this.spriteSet != -2) {
                // Sets 0 to 3 load into a local table that is cleared afterwards, and slots 3 and
                // 7 are built from slots 2 and 6 with mirrorCopy.
                if (this.spriteSet >= 0 && this.spriteSet < 4) {
                    Hashtable table = new Hashtable();
                    Sprite.load("r" + this.spriteSet, table, true);
                    this.frames[0] = (Sprite) table.get("r" + this.spriteSet + "_" + 0);
                    this.frames[1] = (Sprite) table.get("r" + this.spriteSet + "_" + 1);
                    this.frames[2] = (Sprite) table.get("r" + this.spriteSet + "_" + 2);
                    this.frames[3] = Sprite.mirrorCopy(this.frames[2], 2);
                    this.frames[4] = (Sprite) table.get("r" + this.spriteSet + "_" + 4);
                    this.frames[5] = (Sprite) table.get("r" + this.spriteSet + "_" + 5);
                    this.frames[6] = (Sprite) table.get("r" + this.spriteSet + "_" + 6);
                    this.frames[7] = Sprite.mirrorCopy(this.frames[6], 2);
                    table.clear();
                } else if (this.spriteSet >= 22 && this.spriteSet < 60 && this.spriteSet != 31 && this.spriteSet != 51) {
                    Sprite.load("r" + this.spriteSet, (Hashtable) null, true);
                    this.frames[0] = Sprite.getSprite("r" + this.spriteSet + "_" + 0, true);
                    this.frames[1] = Sprite.getSprite("r" + this.spriteSet + "_" + 1, true);
                    this.frames[2] = Sprite.getSprite("r" + this.spriteSet + "_" + 2, true);
                    this.frames[3] = Sprite.getOrCreate("r" + this.spriteSet + "_" + 3, this.frames[2], 2, true);
                    this.frames[4] = Sprite.getSprite("r" + this.spriteSet + "_" + 4, true);
                    this.frames[5] = Sprite.getSprite("r" + this.spriteSet + "_" + 5, true);
                    this.frames[6] = Sprite.getSprite("r" + this.spriteSet + "_" + 6, true);
                    this.frames[7] = Sprite.getOrCreate("r" + this.spriteSet + "_" + 7, this.frames[6], 2, true);
                } else if (this.spriteSet == 21 || this.spriteSet == 31 || this.spriteSet == 51 || this.spriteSet >= 60) {
                    Sprite.load("r" + this.spriteSet, (Hashtable) null, true);
                    this.frames[0] = Sprite.getSprite("r" + this.spriteSet + "_" + 0, true);
                    this.frames[1] = Sprite.getSprite("r" + this.spriteSet + "_" + 1, true);
                    this.frames[3] = Sprite.getSprite("r" + this.spriteSet + "_" + 3, true);
                    this.frames[2] = Sprite.getOrCreate("r" + this.spriteSet + "_" + 2, this.frames[3], 2, true);
                    this.frames[4] = Sprite.getSprite("r" + this.spriteSet + "_" + 4, true);
                    this.frames[5] = Sprite.getSprite("r" + this.spriteSet + "_" + 5, true);
                    this.frames[7] = Sprite.getSprite("r" + this.spriteSet + "_" + 7, true);
                    this.frames[6] = Sprite.getOrCreate("r" + this.spriteSet + "_" + 6, this.frames[7], 2, true);
                }
            }
        }

        this.resetAnim();
    }

    /**
     * Shows the idle frame for startDir, starting at frame 1, and snaps the pixel position to the
     * tile. It also detaches any chained tail. setFacing is called before the frame is set, so a
     * subclass that changes frame there will have its frame overwritten.
     */
    final void resetAnim() {
        if (this.frames != null) {
            this.frame = this.frames[this.startDir];
            this.setFacing(this.startDir);
            this.frame.frame = 1;
        }

        if (this.frame != null) {
            this.updatePixelPos();
        }

        this.animState = 0;
        this.tail = null;
    }

    /**
     * The stream order must match the writer exactly: two bytes, a UTF name, two bytes, thirteen
     * shorts, four bytes, then ten skill shorts; baseCrit, rage and moneyReward are not read.
     */
    void readState(DataInputStream in) throws IOException {
        this.side = in.readByte();
        this.spriteSet = in.readByte();
        this.displayName = in.readUTF();
        this.level = in.readByte();
        this.unitType = in.readByte();
        this.maxHpBase = in.readShort();
        this.hp = in.readShort();
        this.maxMpBase = in.readShort();
        this.mp = in.readShort();
        this.baseAttack = in.readShort();
        this.magicBase = in.readShort();
        this.baseDefense = in.readShort();
        this.baseSpeed = in.readShort();
        this.baseAgility = in.readShort();
        this.baseAccuracy = in.readShort();
        this.agilityBase = in.readShort();
        this.baseMagic = in.readShort();
        this.expPoints = in.readShort();
        this.tileX = in.readByte();
        this.tileY = in.readByte();
        this.startDir = in.readByte();
        this.tier = in.readByte();
        // Copying the tile into prevTile means a freshly loaded unit has no recorded previous
        // move.
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        // Exactly ten shorts are read for skills, always into a new array.
        this.skills = new short[10];

        for (int i = 0; i < this.skills.length; ++i) {
            this.skills[i] = in.readShort();
        }

    }

    final void updateStatText() {
        // Does nothing for roles other than 0; the texts read current/max, for example "45/120",
        // with the maximum including equipment.
        if (this.role == 0) {
            short maxHp = this.getMaxHp();
            short maxMp = this.getMaxMp();
            this.hpText = "" + (this.hp) + "/" + maxHp;
            this.mpText = "" + (this.mp) + "/" + maxMp;
            // The product 60 * hp * 10000 is computed in int. It stays in range only while hp is
            // at most 3579.
            this.hpPercent = (short) (60 * this.hp * 10000 / maxHp / 10000);
            // mpPercent uses the same 0..60 scale, for example mp 30 of max 120 gives 60*30*10000
            // = 18,000,000, then /120 = 150,000, then /10000 = 15.
            this.mpPercent = (short) (60 * this.mp * 10000 / maxMp / 10000);
        }

    }

    final void updatePixelPos() {
        // With 16-pixel tiles, tile (3,2) maps to pixel (48,32); any partial step offset is
        // overwritten.
        this.pixelX = this.tileX * GameState.tileWidth;
        this.pixelY = this.tileY * GameState.tileHeight;
    }

    public final void setStepSize(int size) {
        // Stores into speed only; the pixel size of each step comes from startStep.
        this.speed = size;
    }

    public final void updateOffsets() {
        // Recomputes the camera slack from scratch, for example pixelX 96 with scrollX 64 and
        // cameraX 16 gives camOffsetX 16.
        this.camOffsetX = this.pixelX - (GameState.scrollX + GameState.cameraX);
        this.camOffsetY = this.pixelY - (GameState.scrollY + GameState.cameraY);
    }

    /**
     * Takes exactly one record off queue and acts on it; each field is cast to the type its encode
     * method wrote, so writers and this reader must change together, and a tag outside 1, 82, 72,
     * 73, 80 and 83 consumes only its tag byte.
     */
    protected final void processAction(Queue queue) {
        byte code;
        byte first;
        byte second;
        byte third;
        byte remaining;
        // Tag 1 moves one tile, reading direction, step size, follow flag and force flag; when
        // canMoveTowards refuses, the record is dropped and nothing changes.
        if ((code = (Byte) queue.dequeue()) == 1) {
            first = (Byte) queue.dequeue();
            second = (Byte) queue.dequeue();
            boolean follow = (Boolean) queue.dequeue();
            boolean force = (Boolean) queue.dequeue();
            if (GameState.canMoveTowards(this.tileX, this.tileY, first, force)) {
                // follow can only switch cameraFollows on here; advanceStep switches it off at the
                // end of the tile.
                if (follow) {
                    this.cameraFollows = follow;
                }
                this.startStep(second, first);
                // The first sub-step runs at once, so GameState.moveActor receives the next tile
                // on the same tick the record is read.
                this.advanceStep();
                this.canMove = false;
            }
        } else if (code == 82) {
            first = (Byte) queue.dequeue();
            this.turnDir = first;
            this.setFacing(first);
        } else if (code == 72) {
            first = (Byte) queue.dequeue();
            second = (Byte) queue.dequeue();
            third = (Byte) queue.dequeue();
            boolean follow = (Boolean) queue.dequeue();
            // Standing on the target consumes the record with nothing queued.
            if (first != this.tileX || second != this.tileY) {
                Vector path = GameState.findPath(this.tileX, this.tileY, first, second, true, false);
                // A path of one element or fewer puts the same record back at the end of
                // actionQueue, so the walk retries on a later call.
                if (path.size() <= 1) {
                    encodeStep(first, second, third, follow, this.actionQueue);
                    return;
                }

                // Element 1 of the path is used as the next tile, held as an x,y byte pair.
                byte[] next = (byte[]) path.elementAt(1);
                encodeCheck(third, GameState.directionBetween(this.tileX, this.tileY, next[0], next[1]), follow, true, this.actionQueue);
                if (next[0] != first || next[1] != second) {
                    encodeStep(first, second, third, follow, this.actionQueue);
                }
            }
        } else if (code == 73) {
            first = (Byte) queue.dequeue();
            second = (Byte) queue.dequeue();
            third = (Byte) queue.dequeue();
            boolean follow = (Boolean) queue.dequeue();
            encodeCheck(third, first, follow, true, queue);
            if ((remaining = (byte) (second - 1)) > 0) {
                encodeJump(first, remaining, third, follow, this.actionQueue);
            }
        } else if (code == 80) {
            String name = (String) queue.dequeue();
            second = (Byte) queue.dequeue();
            this.frame = null;
            Sprite sprite = null;
            // Sides below 4 treat the name as a decimal frame index for frameFor, and
            // Byte.parseByte throws on anything else; set 64 always uses index 8, and other units
            // look the name up in spriteMap.
            if (this.side < 4) {
                sprite = this.frameFor(Byte.parseByte(name));
            } else if (this.spriteSet == 64) {
                sprite = this.frameFor(Byte.parseByte("8"));
            } else {
                sprite = (Sprite) this.spriteMap.get(name);
            }
            Log.info(name);
            // A missing sprite only prints a warning; the rest of the record has already been
            // consumed.
            if (sprite == null) {
                String message = name + " is null!";
                String line = "[Warn] " + message;
                System.out.println(line);
            } else {
                this.animState = 80;
                this.inBattle = false;
                this.frame = sprite;
                this.frameIndex = 0;
                if ((remaining = (byte) (second - 1)) > 0) {
                    encodeSpecial(name, remaining, this.actionQueue);
                }

            }
        } else {
            // Tag 83 stores one guard byte, resets the guard counter and applies the current
            // facing again through the subclass.
            if (code == 83) {
                this.guardValue = (Byte) queue.dequeue();
                this.animState = 83;
                this.guardCounter = 0;
                this.setFacing(this.facingDir);
            }

        }
    }

    /**
     * frames[0] must already be loaded, or this throws.
     */
    final void setIdle() {
        this.frame = this.frames[0];
        this.frame.frame = 0;
        this.animState = 0;
        this.waiting = false;
    }

    /**
     * Returns the sprite for a pose index, loading extra strips for indices 8 and up; sets not
     * covered below, including -2, get null. For sets 0 to 3, index 20 with set 1 reads the
     * "r1_war" strip, drops to 9 and returns a mirror copy of "r1_9".
     */
    private Sprite frameFor(byte index) {
        Sprite sprite = null;
        Hashtable table;
        if (this.spriteSet != -2) {
            if (this.spriteSet >= 0 && this.spriteSet < 4) {
                if (index < 8) {
                    sprite = this.frames[index];
                } else {
                    // Strip choice: index 19 always uses the base strip, set 0 uses it for every
                    // index but 18, and all other cases use the _war strip.
                    if (index == 19) {
                        table = Sprite.loadFrames("r" + this.spriteSet);
                    } else if (this.spriteSet == 0 && index != 18) {
                        table = Sprite.loadFrames("r" + this.spriteSet);
                    } else {
                        table = Sprite.loadFrames("r" + this.spriteSet + "_war");
                    }

                    // Indices above 18 are mirrored; index 19 keeps its own number while the
                    // others drop by 11.
                    if (index > 18) {
                        if (index != 19) {
                            index = (byte) (index - 11);
                        }

                        sprite = Sprite.mirrorCopy((Sprite) table.get("r" + this.spriteSet + "_" + index), 2);
                    } else {
                        sprite = (Sprite) table.get("r" + this.spriteSet + "_" + index);
                    }
                }
            } else if (this.spriteSet == 41) {
                // Set 41 fetches each index by name instead of using its eight-slot array.
                sprite = Sprite.getSprite("r41_" + index, false);
            } else if (this.spriteSet >= 22 && this.spriteSet < 60 && this.spriteSet != 31 && this.spriteSet != 51) {
                // The index must be below 8 here, because these sets only have the eight loaded
                // slots.
                sprite = this.frames[index];
            } else if (this.spriteSet == 21 || this.spriteSet == 31 || this.spriteSet == 51 || this.spriteSet == 64 || this.spriteSet >= 60) {
                // Indices above 10 mirror entry index-11, for example 13 gives a mirror of
                // "r<set>_2"; set 64 reads index 8 from its _act strip.
                if (index < 8) {
                    sprite = this.frames[index];
                } else {
                    if (this.spriteSet == 64 && index == 8) {
                        table = Sprite.loadFrames("r" + this.spriteSet + "_act");
                    } else {
                        table = Sprite.loadFrames("r" + this.spriteSet);
                    }

                    if (index > 10) {
                        sprite = Sprite.mirrorCopy((Sprite) table.get("r" + this.spriteSet + "_" + (byte) (index - 11)), 2);
                    } else {
                        sprite = (Sprite) table.get("r" + this.spriteSet + "_" + index);
                    }
                }
            }
        }

        return sprite;
    }

    final void setEffectId(byte effectId) {
        // Requires pendingSkill to be set, since its delayMs becomes effectDuration before the
        // skill is cleared; id 5 loads no sprite but still records the id and timing, while id 3,
        // for example, shows "spe_3".
        this.selectedEffectId = effectId;
        if (this.selectedEffectId != 5) {
            Sprite.load("special_effect", (Hashtable) null, false);
            this.effectSprite = Sprite.getSprite("spe_" + effectId, false);
        }

        this.effectStartTime = System.currentTimeMillis();
        this.effectDuration = this.pendingSkill.delayMs;
        this.pendingSkill = null;
    }

    final void clearEffect() {
        // Resetting the id to 0 also ends the rage doubling of effect 5 and the rage block of
        // effect 1 in gainRage.
        this.selectedEffectId = 0;
        this.effectSprite = null;
    }

    final void setAttackFrame() {
        // Uses walk slot 4 as the attack frame, with state 7.
        this.frame = this.frames[4];
        this.animState = 7;
        this.frameIndex = 0;
    }

    final void applySkill(int amount, Skill skill, boolean keepSkill) {
        // Switches to a reaction pose unless animState is 5: slot 6 for role 0, slot 2 otherwise,
        // both with state 50. The amount appears as a kind-3 number popup, and with keepSkill the
        // skill is held until endAction applies its effect.
        if (this.animState != 5) {
            if (this.role == 0) {
                this.frame = this.frames[6];
            } else {
                this.frame = this.frames[2];
            }

            this.frameIndex = 0;
            this.animState = 50;
        }

        ItemSlot popup = new ItemSlot((byte) 3, "" + amount);
        this.popups.addElement(popup);
        if (keepSkill) {
            this.pendingSkill = skill;
        }

    }

    public final void queueGuard(byte value) {
        // Writes a tag-83 record with guard value 40, which processAction copies into guardValue.
        this.actionQueue.enqueue(new Byte((byte) 83));
        this.actionQueue.enqueue(new Byte((byte) 40));
    }

    public static void encodeCheck(int step, int dir, boolean follow, boolean force, Queue queue) {
        // Writes a tag-1 record; the fields go out as dir then step even though step is the first
        // parameter, matching the read order in processAction. Values are cast to byte, so
        // anything outside -128..127 wraps.
        queue.enqueue(new Byte((byte) 1));
        queue.enqueue(new Byte((byte) dir));
        queue.enqueue(new Byte((byte) step));
        queue.enqueue(new Boolean(follow));
        queue.enqueue(new Boolean(force));
    }

    public static void encodeFace(int dir, Queue queue) {
        // Tag 82 record: one direction byte, applied by processAction as turnDir and through
        // setFacing.
        queue.enqueue(new Byte((byte) 82));
        queue.enqueue(new Byte((byte) dir));
    }

    public static void encodeStep(byte targetX, byte targetY, byte step, boolean follow, Queue queue) {
        // Tag 72 record: target x, target y, step size and follow flag.
        queue.enqueue(new Byte((byte) 72));
        queue.enqueue(new Byte(targetX));
        queue.enqueue(new Byte(targetY));
        queue.enqueue(new Byte(step));
        queue.enqueue(new Boolean(follow));
    }

    public static void encodeJump(byte dir, byte count, byte step, boolean follow, Queue queue) {
        // Tag 73 record: direction, repeat count, step size and follow flag.
        queue.enqueue(new Byte((byte) 73));
        queue.enqueue(new Byte(dir));
        queue.enqueue(new Byte(count));
        queue.enqueue(new Byte(step));
        queue.enqueue(new Boolean(follow));
    }

    public static void encodeSpecial(String name, byte count, Queue queue) {
        // Tag 80 record: sprite name and repeat count; the name is stored as a String, not a byte.
        queue.enqueue(new Byte((byte) 80));
        queue.enqueue(name);
        queue.enqueue(new Byte(count));
    }

    protected final void startMove(int dir, int steps, int step, boolean follow, boolean force) {
        // Starts a slide of up to steps tiles without changing pose or facing; nothing happens
        // when the first tile is blocked. Steps of 6 pixels or more recompute the slack from the
        // current scroll, and smaller ones continue from the walking slack in camOffsetX/Y.
        if (GameState.canMoveTowards(this.tileX, this.tileY, dir, force)) {
            this.slideDir = dir;
            this.sliding = true;
            this.cameraFollows = follow;
            this.slideMaxSteps = steps;
            this.slideSteps = 0;
            this.slideStep = step;
            this.forceMove = force;
            if (step >= 6) {
                this.slideCamX = this.pixelX - (GameState.scrollX + GameState.cameraX);
                this.slideCamY = this.pixelY - (GameState.scrollY + GameState.cameraY);
            } else {
                this.slideCamX = this.camOffsetX;
                this.slideCamY = this.camOffsetY;
            }

        }
    }

    protected final void advanceMove() {
        // Moves slideStep pixels per call and, on the first call of each tile, hands the next tile
        // to GameState.moveActor, passing true only for direction 1; with 16-pixel tiles and step
        // 8, a tile takes two calls.
        this.slideProgress += this.slideStep;
        if (this.slideDir == 0) {
            this.pixelY -= this.slideStep;
            if (this.slideProgress == this.slideStep) {
                GameState.moveActor(this, this.tileX, this.tileY - 1, false);
            }

            int viewY;
            if (this.cameraFollows) {
                viewY = GameState.scrollY - this.slideStep;
                // The viewport scrolls only when it can and the slide slack has reached the camera
                // point; otherwise the slack changes and the unit moves on screen.
                if (GameState.canScrollY(viewY) && this.slideCamY <= 0) {
                    GameState.updateViewport(GameState.scrollX, viewY);
                } else {
                    this.slideCamY -= this.slideStep;
                }
            }
        } else if (this.slideDir == 1) {
            this.pixelY += this.slideStep;
            if (this.slideProgress == this.slideStep) {
                GameState.moveActor(this, this.tileX, this.tileY + 1, true);
            }

            int viewY;
            if (this.cameraFollows) {
                viewY = GameState.scrollY + this.slideStep;
                if (GameState.canScrollY(viewY) && this.slideCamY >= 0) {
                    GameState.updateViewport(GameState.scrollX, viewY);
                } else {
                    this.slideCamY += this.slideStep;
                }
            }
        } else if (this.slideDir == 2) {
            this.pixelX -= this.slideStep;
            if (this.slideProgress == this.slideStep) {
                GameState.moveActor(this, this.tileX - 1, this.tileY, false);
            }

            int viewX;
            if (this.cameraFollows) {
                viewX = GameState.scrollX - this.slideStep;
                if (GameState.canScrollX(viewX) && this.slideCamX <= 0) {
                    GameState.updateViewport(viewX, GameState.scrollY);
                } else {
                    this.slideCamX -= this.slideStep;
                }
            }
        } else if (this.slideDir == 3) {
            this.pixelX += this.slideStep;
            if (this.slideProgress == this.slideStep) {
                GameState.moveActor(this, this.tileX + 1, this.tileY, false);
            }

            int viewX;
            if (this.cameraFollows) {
                viewX = GameState.scrollX + this.slideStep;
                if (GameState.canScrollX(viewX) && this.slideCamX >= 0) {
                    GameState.updateViewport(viewX, GameState.scrollY);
                } else {
                    this.slideCamX += this.slideStep;
                }
            }
        }

        // tileWidth ends a tile for vertical slides too; the slide then goes on tile by tile until
        // the next tile is blocked or slideMaxSteps is reached.
        if (this.slideProgress >= GameState.tileWidth) {
            this.slideProgress = 0;
            ++this.slideSteps;
            if (!GameState.canMoveTowards(this.tileX, this.tileY, this.slideDir, this.forceMove) || this.slideSteps == this.slideMaxSteps) {
                this.cameraFollows = false;
                this.sliding = false;
                this.forceMove = false;
                this.slideSteps = 0;
                this.slideProgress = 0;
                // Only side 0 gets the camera recentred on it after a slide.
                if (this.side == 0) {
                    GameState.centerCameraOn(this);
                }
            }
        }

    }

    /**
     * Starts the knocked-back pose using frames 12 to 15. It is ignored when already knocked, hurt
     * or defending, while sliding, and for an immune side-0 actor.
     */
    private void startKnockback(int dir, boolean push) {
        if (this.animState != 12 && this.animState != 64 && this.animState != 16 && !this.sliding && (this.side != 0 || !this.immune)) {
            this.animState = 12;
            this.frame = this.frames[dir + 12];
            this.frameIndex = 0;
            // A knockback during a step records the facing in interruptedDir once and leaves
            // stepProgress as it was.
            if (this.stepProgress != 0 && !this.walkInterrupted) {
                this.walkInterrupted = true;
                this.interruptedDir = this.facingDir;
            }

            // pushed one tile away from the hit, three steps of 8 pixels
            if (push && GameState.canMoveTowards(this.tileX, this.tileY, GameState.mirrorDirection(dir), true)) {
                this.facingDir = dir;
                this.sliding = true;
                this.cameraFollows = this.side == 0;
                // slideMaxSteps counts whole tiles in advanceMove, so the push can cover up to
                // three tiles at 8 pixels per call and stops sooner once the next tile is blocked;
                // the unit faces dir while moving in mirrorDirection(dir).
                this.slideMaxSteps = 3;
                this.slideSteps = 0;
                this.slideDir = GameState.mirrorDirection(dir);
                this.slideStep = 8;
            } else {
                this.facingDir = dir;
            }

        }
    }

    protected final void startDefend() {
        // Uses slots 16 to 19 by facing with state 16, which takeHit still accepts but
        // startKnockback ignores.
        this.animState = 16;
        this.frame = this.frames[16 + this.facingDir];
        this.frameIndex = 0;
    }

    protected final void addPopup(byte kind, int amount) {
        ItemSlot popup = null;
        // Kind 0 carries the number as text; kinds 1 and 2 carry none because draw paints a fixed
        // image for them.
        switch (kind) {
            case 0:
                popup = new ItemSlot((byte) 0, "" + amount);
                break;
            case 1:
                popup = new ItemSlot((byte) 1, (String) null);
                break;
            case 2:
                popup = new ItemSlot((byte) 2, (String) null);
        }

        this.popups.addElement(popup);
    }

    protected boolean takeHit(BattleUnit attacker, int dir, Skill skill, boolean knockback) {
        // Resolves one hit from attacker on this unit and returns true only when it lands; the
        // tail is hit first, whatever this unit's state.
        if (this.tail != null) {
            this.tail.takeHit(attacker, dir, skill, knockback);
        }

        // No effect while immune, sliding, knocked, in state 6, for role 7, or when hitting
        // oneself.
        if (this.immune || this.sliding || this.animState == 64 || this.animState == 12 || this.role == 7 || this.animState == 6 || attacker == this) {
            return false;
        } else {
            // The hit chance in percent is five times the attacker's evasion over that amount plus
            // this unit's evasion; 10 against 50 gives 50*100/100 = 50, and the hit misses when
            // the roll 0..99 exceeds it, so rolls 0 to 50 land.
            int attackerRoll = attacker.getEvasion() * 5;
            int hitChance = attackerRoll * 100 / (attackerRoll + this.getEvasion());
            if (Math.abs(GameState.random.nextInt() % 100) > hitChance) {
                this.addPopup((byte) 1, 0);
                return false;
            } else {
                boolean stun = false;
                int damage = attacker.getAttack();
                if (skill != null) {
                    // Skill damage is scaled by percent, for example attack 40 at 150 gives
                    // 40*150*1000/100/1000 = 60; a skill with rangeLevel 1 also stuns.
                    damage = damage * skill.damagePercent * 1000 / 100 / 1000;
                    if (skill.rangeLevel == 1) {
                        stun = true;
                    }
                }

                int baseDamage = damage;
                if (this.role == 0) {
                    GameState.getEquippedItemAt(3);
                }

                // scaled equals baseDamage here, and the spread term nextInt()%scaled/5 lies
                // within about plus or minus scaled/5, for example -11..11 for 60, before resist
                // is subtracted.
                int scaled = baseDamage * (0 + 100) * 1000 / 100 / 1000;
                int total = scaled + GameState.random.nextInt() % scaled / 5 - this.getResist();
                if (total > 0) {
                    int rolled = total;
                    if (this.role == 0) {
                        GameState.getEquippedItemAt(3);
                    }
                    total = rolled * 100 * 1000 / 100 / 1000;
                }

                // Every landed hit deals at least 1, even when resist exceeds the damage.
                if (total <= 0) {
                    total = 1;
                }

                this.addPopup((byte) 0, total);
                this.hp -= total;
                if (this.hp <= 0) {
                    this.hp = 0;
                    // For sides other than 0, reaching 0 HP goes to GameState.awardKillExperience.
                    if (this.side != 0) {
                        GameState.awardKillExperience(this);
                    }
                }

                // Roles 5 and up take the damage with no pose change. At 0 HP the knockback plays
                // without a push; otherwise the knockback flag chooses a pushed knockback, and a
                // plain hit shows slot 8+facing and sets staggered.
                if (this.role < 5) {
                    if (this.hp == 0) {
                        this.staggered = false;
                        this.idleTimer = 0;
                        this.startKnockback(dir, false);
                    } else if (knockback) {
                        this.idleTimer = 0;
                        this.startKnockback(dir, true);
                    } else {
                        this.frame = this.frames[8 + this.facingDir];
                        this.frameIndex = 0;
                        this.staggered = true;
                        if (stun) {
                            this.idleTimer = 0;
                            this.lastAttackTime = System.currentTimeMillis();
                        }
                    }
                }

                // Side 0 gains rage from damage taken, scaled by 100 plus the auxValue of equipped
                // item 9; 47 damage with aux 20 gives 47*120*100/100/100 = 56, at least 1 and
                // capped at maxHpBase. It then hands the turn to the leader and auto-targets the
                // attacker.
                if (this.side == 0) {
                    if (this.rage < this.maxHpBase) {
                        byte percent = 100;
                        ItemData item;
                        if ((item = GameState.getEquippedItemAt(9)) != null) {
                            percent = (byte) (100 + (byte) item.auxValue);
                        }

                        int gain;
                        if ((gain = total * percent * 100 / 100 / 100) <= 0) {
                            gain = 1;
                        }

                        this.rage += gain;
                        if (this.rage >= this.maxHpBase) {
                            this.rage = this.maxHpBase;
                        }
                    }

                    GameState.leaderStartTurn();
                    GameState.setAutoTarget(attacker, true);
                }

                return true;
            }
        }
    }

    final void startCharge() {
        // Shows slot 2 with state 50 and sets inCombo, which endAction leaves set.
        this.frame = this.frames[2];
        this.frameIndex = 0;
        this.animState = 50;
        this.inCombo = true;
    }

    protected final void endAction() {
        // Ends a reaction: a running idleTimer picks the slot 20+facing pose with state 20, and
        // otherwise a unit not mid-step returns to its facing slot at state 0. A pending skill
        // with a nonzero rank then applies its effect, except in state 5.
        this.staggered = false;
        if (this.idleTimer != 0) {
            this.animState = 20;
            this.frame = this.frames[this.facingDir + 20];
            this.frameIndex = 0;
        } else if (this.animState != 1) {
            this.animState = 0;
            this.frame = this.frames[this.facingDir];
        }

        if (this.pendingSkill != null && this.pendingSkill.rank != 0 && this.animState != 5) {
            this.setEffectId(this.pendingSkill.rank);
        }

    }

    protected final void startStep(int step, int dir) {
        // Ignored while a step is under way, so a step cannot be restarted or turned halfway; it
        // sets pose and facing but moves nothing until advanceStep runs.
        if (this.animState != 1) {
            this.facingDir = dir;
            // a negative step walks backwards with the opposite facing sprite
            if (step < 0) {
                this.mirrored = true;
                step = -step;
            }

            this.moveStep = step;
            if (this.mirrored) {
                // A backward step keeps facingDir as the direction of travel but shows the walk
                // slot of the opposite direction.
                this.frame = this.frames[GameState.mirrorDirection(dir) + 4];
            } else {
                this.frame = this.frames[dir + 4];
            }

            this.animState = 1;
            this.canMove = false;
        }
    }

    protected final void advanceStep() {
        // Moves moveStep pixels per call in facingDir, hands the next tile to GameState.moveActor
        // on the first call, and scrolls or shifts the slack as advanceMove does; moveStep 4 with
        // 16-pixel tiles takes four calls.
        this.stepProgress += this.moveStep;
        int view;
        if (this.facingDir == 0) {
            this.pixelY -= this.moveStep;
            if (this.stepProgress == this.moveStep) {
                GameState.moveActor(this, this.tileX, this.tileY - 1, false);
            }

            if (this.cameraFollows) {
                view = GameState.scrollY - this.moveStep;
                if (GameState.canScrollY(view) && this.camOffsetY <= 0) {
                    GameState.updateViewport(GameState.scrollX, view);
                } else {
                    this.camOffsetY -= this.moveStep;
                }
            }
        } else if (this.facingDir == 1) {
            this.pixelY += this.moveStep;
            if (this.stepProgress == this.moveStep) {
                GameState.moveActor(this, this.tileX, this.tileY + 1, true);
            }

            if (this.cameraFollows) {
                view = GameState.scrollY + this.moveStep;
                if (GameState.canScrollY(view) && this.camOffsetY >= 0) {
                    GameState.updateViewport(GameState.scrollX, view);
                } else {
                    this.camOffsetY += this.moveStep;
                }
            }
        } else if (this.facingDir == 2) {
            this.pixelX -= this.moveStep;
            if (this.stepProgress == this.moveStep) {
                GameState.moveActor(this, this.tileX - 1, this.tileY, false);
            }

            if (this.cameraFollows) {
                view = GameState.scrollX - this.moveStep;
                if (GameState.canScrollX(view) && this.camOffsetX <= 0) {
                    GameState.updateViewport(view, GameState.scrollY);
                } else {
                    this.camOffsetX -= this.moveStep;
                }
            }
        } else if (this.facingDir == 3) {
            this.pixelX += this.moveStep;
            if (this.stepProgress == this.moveStep) {
                GameState.moveActor(this, this.tileX + 1, this.tileY, false);
            }

            if (this.cameraFollows) {
                view = GameState.scrollX + this.moveStep;
                if (GameState.canScrollX(view) && this.camOffsetX >= 0) {
                    GameState.updateViewport(view, GameState.scrollY);
                } else {
                    this.camOffsetX += this.moveStep;
                }
            }
        }

        // A staggered unit moves without animating; otherwise the frame wraps to 0 after the last
        // one.
        if (!this.staggered) {
            this.tickAnim();
            if (this.frameIndex >= this.frame.frameCount) {
                this.frameIndex = 0;
            }
        }

        // Reaching a tile width ends the step at state 0 but keeps the walk frame; the camera
        // follow and the backward flag are cleared for the next step.
        if (this.stepProgress >= GameState.tileWidth) {
            this.animState = 0;
            this.stepProgress = 0;
            if (this.cameraFollows) {
                this.cameraFollows = false;
            }

            if (this.mirrored) {
                this.mirrored = false;
            }
        }

    }

    protected final void tickAnim() {
        // Advances at most one frame per 150 ms however often it is called, and leaves the
        // wrap-around to the caller.
        long now = System.currentTimeMillis();
        if (now - this.lastFrameTime >= 150L) {
            this.lastFrameTime = now;
            ++this.frameIndex;
        }

    }

    protected final void tickSlowAnim() {
        // This 500 ms version wraps back to 0 itself; both share lastFrameTime, so calling either
        // resets the other's timer.
        long now = System.currentTimeMillis();
        if (now - this.lastFrameTime >= 500L) {
            this.lastFrameTime = now;
            ++this.frameIndex;
            this.frameIndex = this.frameIndex == this.frame.frameCount ? 0 : this.frameIndex;
        }

    }

    final void setAttackPose(int kind) {
        // Role 0 picks slot 5 with state 45 for kind 0 and slot 3 with state 7 otherwise; all
        // other roles use slot 1 with state 7.
        if (this.role == 0) {
            if (kind == 0) {
                this.frame = this.frames[5];
                this.animState = 45;
            } else {
                this.frame = this.frames[3];
                this.animState = 7;
            }
        } else {
            this.frame = this.frames[1];
            this.animState = 7;
        }

        this.frameIndex = 0;
    }

    final void setIdlePose() {
        this.frame = this.frames[0];
        this.frameIndex = 0;
        this.animState = 0;
    }

    final void setStunPose() {
        // Unlike the other pose setters, it keeps frameIndex.
        this.frame = this.frames[0];
        this.animState = 70;
    }

    final void resetPose() {
        // Gives the same result as setIdlePose.
        this.frame = this.frames[0];
        this.animState = 0;
        this.frameIndex = 0;
    }

    public final byte[] getAdjacentTile() {
        // Returns the x,y of the tile in front of the unit, or -1,-1 when that would leave the
        // map; any facing other than 0, 1 or 2 counts as 3. Facing 2 at tileX 0 gives -1,-1, and
        // coordinates are cast to byte.
        byte[] tile = new byte[2];
        if (this.facingDir == 0) {
            tile[0] = (byte) this.tileX;
            if (this.tileY != 0) {
                tile[1] = (byte) (this.tileY - 1);
            } else {
                tile[0] = -1;
                tile[1] = -1;
            }
        } else if (this.facingDir == 1) {
            tile[0] = (byte) this.tileX;
            if (this.tileY != GameState.mapRows - 1) {
                tile[1] = (byte) (this.tileY + 1);
            } else {
                tile[0] = -1;
                tile[1] = -1;
            }
        } else if (this.facingDir == 2) {
            tile[1] = (byte) this.tileY;
            if (this.tileX != 0) {
                tile[0] = (byte) (this.tileX - 1);
            } else {
                tile[0] = -1;
                tile[1] = -1;
            }
        } else {
            tile[1] = (byte) this.tileY;
            if (this.tileX != GameState.mapCols - 1) {
                tile[0] = (byte) (this.tileX + 1);
            } else {
                tile[0] = -1;
                tile[1] = -1;
            }
        }

        return tile;
    }

    final void applyGrowth(short[] growth) {
        // Applies one level's gains from growth[1] to growth[5] while level is at most 41 and
        // refills HP and MP to the new maxima; growth[2] = 3 adds 21 to maxHpBase and 3*8/10 = 2
        // to magicBase, and growth[1] = 4 adds 8 to baseAttack.
        if (this.level <= 41) {
            this.baseAgility += growth[1];
            this.baseAccuracy += growth[2];
            this.baseMagic += growth[3];
            this.baseCrit += growth[4];
            this.agilityBase += growth[5];
            this.maxHpBase = (short) (this.maxHpBase + growth[2] * 7);
            this.hp = this.getMaxHp();
            this.maxMpBase = (short) (this.maxMpBase + growth[4] * 5);
            this.mp = this.getMaxMp();
            this.baseAttack = (short) (this.baseAttack + (growth[1] << 1));
            this.magicBase = (short) (this.magicBase + (growth[2] << 3) / 10);
            this.baseDefense = (short) (this.baseDefense + growth[3]);
            this.baseSpeed = (short) (this.baseSpeed + (growth[4] << 3) / 10);
        }

    }

    final int getLevelCost() {
        // Squares 10 + 10*(level-1)/2, with integer division, and divides by 5: level 1 costs 20,
        // and level 4 costs 25*25/5 = 125.
        return (10 + 10 * (this.level - 1) / 2) * (10 + 10 * (this.level - 1) / 2) / 5;
    }

    final void learnSkill(short skillId) {
        // Fills the first 0 slot; an id of 0 or less, or any id once all ten slots are taken, is
        // dropped without notice, and duplicates are not checked.
        if (skillId > 0) {
            for (int i = 0; i < this.skills.length; ++i) {
                if (this.skills[i] == 0) {
                    this.skills[i] = skillId;
                    return;
                }
            }

        }
    }

    final int getScreenX() {
        // Horizontal centre of the tile at the unit's pixel position.
        return this.pixelX + GameState.halfTileWidth;
    }

    final int getScreenY() {
        return this.pixelY + GameState.halfTileWidth;
    }

    final int getX() {
        return this.pixelX;
    }

    final int getBottomY() {
        return this.pixelY + GameState.halfTileHeight;
    }

    final boolean overlaps(BattleUnit other) {
        // Uses only this unit's current frame bounds: the box centre is compared with other's
        // pixelX and getBottomY, allowing half the frame width plus a tile width across and half
        // the frame height plus half a tile height down, so a.overlaps(b) can differ from
        // b.overlaps(a).
        int centerX = this.pixelX + (this.frame.getLeft(this.frameIndex) + this.frame.getRight(this.frameIndex) >> 1) + GameState.halfTileWidth;
        if (Math.abs(centerX - other.pixelX) < this.frame.getHalfWidth(this.frameIndex) + GameState.tileWidth) {
            int centerY = this.pixelY + (this.frame.getTop(this.frameIndex) + this.frame.getBottom(this.frameIndex) >> 1) + GameState.halfTileWidth;
            if (Math.abs(centerY - other.getBottomY()) < this.frame.getHalfHeight(this.frameIndex) + GameState.halfTileHeight) {
                return true;
            }
        }

        return false;
    }

    final void healHp(int amount) {
        // The popup shows the amount actually gained after the cap, for example hp 90 of 100
        // healed by 30 shows "+10".
        short before = this.hp;
        this.hp += amount;
        if (this.hp > this.getMaxHp()) {
            this.hp = this.getMaxHp();
        }

        ItemSlot popup = new ItemSlot((byte) 3, "+" + (this.hp - before));
        this.popups.addElement(popup);
    }

    final void healMp(int amount) {
        // Works as healHp does but for MP, with a kind-4 popup.
        short before = this.mp;
        this.mp += amount;
        if (this.mp > this.getMaxMp()) {
            this.mp = this.getMaxMp();
        }

        ItemSlot popup = new ItemSlot((byte) 4, "+" + (this.mp - before));
        this.popups.addElement(popup);
    }

    final short getMaxHp() {
        // Role 0 adds the getCountValue of each item in equipment slots 0 to 5 for this side;
        // other roles return maxHpBase. Each addition is cast to short, so sums past 32767 wrap.
        short value = this.maxHpBase;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.getCountValue()));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.getCountValue()));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.getCountValue()));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.getCountValue()));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.getCountValue()));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.getCountValue()));
            }
        }

        return value;
    }

    final short getMaxMp() {
        // Role 0 adds getHpBonus from each of the six slots to maxMpBase.
        short value = this.maxMpBase;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.getHpBonus()));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.getHpBonus()));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.getHpBonus()));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.getHpBonus()));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.getHpBonus()));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.getHpBonus()));
            }
        }

        return value;
    }

    final short getAttack() {
        // Role 0 adds getDamageBonus from the six slots; this total is the attacker's starting
        // damage in takeHit.
        short value = this.baseAttack;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.getDamageBonus()));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.getDamageBonus()));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.getDamageBonus()));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.getDamageBonus()));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.getDamageBonus()));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.getDamageBonus()));
            }
        }

        return value;
    }

    final short getDefense() {
        // Role 0 adds getDefenseBonus from the six slots.
        short value = this.baseDefense;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.getDefenseBonus()));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.getDefenseBonus()));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.getDefenseBonus()));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.getDefenseBonus()));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.getDefenseBonus()));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.getDefenseBonus()));
            }
        }

        return value;
    }

    final short getSpeed() {
        // Role 0 adds getSpeedBonus from the six slots.
        short value = this.baseSpeed;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.getSpeedBonus()));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.getSpeedBonus()));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.getSpeedBonus()));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.getSpeedBonus()));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.getSpeedBonus()));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.getSpeedBonus()));
            }
        }

        return value;
    }

    final short getAgility() {
        // Role 0 adds each item's agility field to baseAgility.
        short value = this.baseAgility;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.agility));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.agility));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.agility));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.agility));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.agility));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.agility));
            }
        }

        return value;
    }

    final short getAccuracy() {
        // Equipment is not added to accuracy.
        return this.baseAccuracy;
    }

    final short getMagic() {
        // Role 0 adds each item's magic field to baseMagic.
        short value = this.baseMagic;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.magic));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.magic));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.magic));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.magic));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.magic));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.magic));
            }
        }

        return value;
    }

    final short getCrit() {
        // Role 0 adds critRate to baseCrit, which only applyGrowth raises.
        short value = this.baseCrit;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.critRate));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.critRate));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.critRate));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.critRate));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.critRate));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.critRate));
            }
        }

        return value;
    }

    final short getResist() {
        // Starts from magicBase and adds getCritBonus for role 0; takeHit subtracts this total
        // from every hit on the unit.
        short value = this.magicBase;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.getCritBonus()));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.getCritBonus()));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.getCritBonus()));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.getCritBonus()));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.getCritBonus()));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.getCritBonus()));
            }
        }

        return value;
    }

    final short getEvasion() {
        // Starts from agilityBase and adds getPrice for role 0; the total drives the hit chance in
        // takeHit and the rage gain in gainRage.
        short value = this.agilityBase;
        if (this.role == 0) {
            ItemData slot0 = GameState.getEquippedItem(this.side, 0);
            ItemData slot1 = GameState.getEquippedItem(this.side, 1);
            ItemData slot2 = GameState.getEquippedItem(this.side, 2);
            ItemData slot3 = GameState.getEquippedItem(this.side, 3);
            ItemData slot4 = GameState.getEquippedItem(this.side, 4);
            ItemData slot5 = GameState.getEquippedItem(this.side, 5);
            if (slot0 != null) {
                value = (short) (value + (slot0.getPrice()));
            }

            if (slot1 != null) {
                value = (short) (value + (slot1.getPrice()));
            }

            if (slot2 != null) {
                value = (short) (value + (slot2.getPrice()));
            }

            if (slot3 != null) {
                value = (short) (value + (slot3.getPrice()));
            }

            if (slot4 != null) {
                value = (short) (value + (slot4.getPrice()));
            }

            if (slot5 != null) {
                value = (short) (value + (slot5.getPrice()));
            }
        }

        return value;
    }

    final void resetRage() {
        // Also returns animState to 0, undoing the state 20 set by a full gauge.
        this.rage = 0;
        this.animState = 0;
    }

    final void gainRage() {
        // Adds evasion per call, doubled while effect 5 is selected and skipped in state 5 or
        // under effect 1; evasion 150 with effect 5 adds 300, so 600 becomes 800 at the cap with
        // state 20.
        if (this.animState != 5 && this.selectedEffectId != 1) {
            short gain = this.getEvasion();
            if (this.selectedEffectId == 5) {
                gain = (short) (gain << 1);
            }

            this.rage += gain;
            if (this.rage >= 800) {
                this.rage = 800;
                this.animState = 20;
            }

        }
    }

    public final void setBubble(byte dir, ScrollingText2 text, long duration) {
        // The bubble stays until drawBubble sees duration ms elapsed since this call; dir 0 and 1
        // place it above the unit, higher values below.
        this.bubble = text;
        this.bubbleStart = System.currentTimeMillis();
        this.bubbleDuration = duration;
        this.bubbleDir = dir;
    }

    public final void attachUnit(BattleUnit unit) {
        // Walks to the end of the chain and appends there.
        if (this.tail != null) {
            this.tail.attachUnit(unit);
        } else {
            this.tail = unit;
        }

    }

    public final BattleUnit removeFromChain(BattleUnit head, BattleUnit unit) {
        // Returns the chain head after unlinking unit, which must be reachable from head; A→B→C
        // without B gives A→C, while B still points to C.
        if (head != unit) {
            head.tail = this.removeFromChain(head.tail, unit);
            return head;
        } else {
            return unit.tail;
        }
    }

    public void draw(Graphics g) {
        // Paints the frame, then the hit animation, lost-effect label, popups, emote and effect
        // sprite; an invisible unit skips all of them but still draws its tail.
        if (this.visible) {
            int x = this.pixelX - GameState.scrollX;
            // The frame is painted one tile lower than the pixel position.
            int y = this.pixelY - GameState.scrollY + GameState.tileHeight;
            this.frame.paintFrame(this.frameIndex, x, y, g);
            if (this.hitAnimVisible) {
                BattleScreen.instance.pendingAnim.paint(this.hitAnimX, this.hitAnimY, g);
                // Clearing on the last frame makes the shared animation play once for this unit.
                if (BattleScreen.instance.pendingAnim.frame == BattleScreen.instance.pendingAnim.frameCount - 1) {
                    this.hitAnimVisible = false;
                }
            }

            if (this.effectLostVisible) {
                // Full-screen clip, so the label can rise above the unit.
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (BattleScreen.instance.missImage != null) {
                    g.drawImage(BattleScreen.instance.missImage, x + GameState.halfTileWidth, y - GameState.tileHeight - this.effectLostOffset, Graphics.HCENTER | Graphics.TOP);
                } else {
                    Game2.drawText("Mất đi hiệu lực", x + GameState.halfTileWidth, y - GameState.tileHeight - this.effectLostOffset, 16777215, 0, Graphics.HCENTER | Graphics.TOP, g);
                }

                this.effectLostOffset += 2;
                if (this.effectLostOffset > GameState.tileHeight << 1) {
                    this.effectLostVisible = false;
                }
            }

            if (!this.popups.isEmpty()) {
                int index = 0;

                // index moves on only when the popup stays, so removing one does not skip the
                // next; with 16-pixel tiles a popup lasts 16 draws, rising 2 pixels each.
                while (index < this.popups.size()) {
                    ItemSlot popup = (ItemSlot) this.popups.elementAt(index);
                    int popupY = y - popup.count - GameState.tileHeight;
                    switch (popup.kind) {
                        case 0:
                            GameState.drawStringImageRight(popup.name, GameResources.num0Image, x, popupY, GameResources.digitWidth, GameResources.digitHeight, Graphics.HCENTER | Graphics.TOP, g);
                            break;
                        case 1:
                            g.drawImage(GameResources.missImage, x, popupY, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case 2:
                            g.drawImage(GameResources.uplevelImage, x, popupY, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case 3:
                            GameState.drawStringImageRight(popup.name, GameResources.num3Image, x, popupY, GameResources.num3DigitWidth, GameResources.num3DigitHeight, Graphics.HCENTER | Graphics.TOP, g);
                            break;
                        case 4:
                            GameState.drawStringImageRight(popup.name, GameResources.num4Image, x, popupY, GameResources.num4DigitWidth, GameResources.num4DigitHeight, Graphics.HCENTER | Graphics.TOP, g);
                    }

                    popup.count += 2;
                    if (popup.count >= GameState.tileHeight << 1) {
                        this.popups.removeElementAt(index);
                    } else {
                        ++index;
                    }
                }
            }

            if (this.emoteSprite != null) {
                this.emoteSprite.paint(x - (20 - GameState.tileWidth >> 1), y - GameState.tileHeight - GameState.tileHeight, g);
                // The emote lasts 2000 ms and steps a frame only on draws that fall on an even
                // millisecond count; the effect sprite below steps on multiples of 10 ms and stays
                // until clearEffect.
                if (System.currentTimeMillis() - this.effectStartTime >= 2000L) {
                    this.emoteSprite = null;
                } else if ((System.currentTimeMillis() - this.effectStartTime) % 2L == 0L) {
                    this.emoteSprite.nextFrame();
                }
            }

            if (this.effectSprite != null) {
                this.effectSprite.paint(x + GameState.halfTileWidth, y - GameState.tileHeight - GameState.tileHeight, g);
                if ((System.currentTimeMillis() - this.effectStartTime) % 10L == 0L) {
                    this.effectSprite.nextFrame();
                }
            }
        }

        if (this.tail != null) {
            this.tail.draw(g);
        }
    }

    public final boolean drawBubble(Graphics g) {
        // Returns true when no bubble is shown, including on the call where one expires after its
        // last paint, and false while one is still on screen.
        if (this.bubble == null) {
            return true;
        } else {
            int left = this.pixelX - GameState.scrollX - (this.bubble.getWidth() >> 1);
            int offset = GameState.tileHeight;
            int top = this.pixelY - GameState.scrollY - offset - this.bubble.getHeight();
            // For dir 2 and up the bubble sits a tile below the unit, and the arrow point moves to
            // half a tile below the unit's pixel row.
            if (this.bubbleDir > 1) {
                top = this.pixelY - GameState.scrollY + offset;
                offset = -GameState.halfTileHeight;
            }

            int arrowShift = 0;
            // Odd directions move the arrow half a tile to the right.
            if (this.bubbleDir == 1 || this.bubbleDir == 3) {
                arrowShift = GameState.halfTileWidth;
            }

            this.bubble.setArrowPoint(this.pixelX - GameState.scrollX + arrowShift, this.pixelY - GameState.scrollY - offset, this.bubbleDir);
            this.bubble.setPosition(left, top);
            this.bubble.paintContent(g);
            // Restores a full-canvas clip after the bubble paints.
            g.setClip(0, 0, Game2.canvas.getWidth(), Game2.canvas.getHeight());
            if (System.currentTimeMillis() - this.bubbleStart >= this.bubbleDuration) {
                this.bubble = null;
                return true;
            } else {
                return false;
            }
        }
    }

    public abstract void onTileChange(int x, int y);

    /**
     * Subclass hook for facing, called by resetAnim and by tag-82 and tag-83 records; resetAnim
     * sets the frame after it.
     */
    public abstract void setFacing(int dir);

    public abstract void onStatus(int value);
}
