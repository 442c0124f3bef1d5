/*
 * Holds the shared static state of the map layer and the operations on it: settings and three save
 * slots, the tile map with its wrapping back buffer and scrolling, the actor grid and id table,
 * inventory and equipment, packed per-map records, and the commands that scripts call.
 * initActorLists and initDrawBuffer read the map and cell sizes that loadMapData leaves in place.
 * After that, updateViewport keeps the back buffer in step with the view, and paintMap combines it
 * with tall tiles and actors each frame. Script commands read and write scriptFlags, itemCounts,
 * packedRecords and the actor tables, and some register an EventBus event that updateScreenMove,
 * drawMapName or endSay later release. saveSlot and loadSlot share one field order, so the array
 * sizes set by allocMapBuffers and initItemTables must match between saving and loading.
 */
package app.battle;

import app.sprite.Game2;
import app.sprite.Log;
import app.sprite.SoundPlayer;
import app.sprite.Sprite;
import app.sms.RecordStorage;
import app.sms.SmsSendScreen;
import app.ui.Dialogs;
import app.ui.ItemList;
import app.ui.PagedText;
import app.ui.ScrollingText2;
import app.util.SaveStore;
import app.util.StringUtil;
import app.util.TimeText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState {

    // Settings record; index 0 is the volume, index 2 the step size
    public static byte[] saveHeader = {80, 0, 6, 1, 11, 0, 0};
    /**
     * Slot the game is tied to; -1 means none, in which case saveSlot creates the slot store and
     * joinParty skips reading saved member records.
     */
    static byte currentSlot = -1;
    /**
     * Labels shown for the three save slots; saveSlot replaces one with the save time, and
     * saveSlotNames writes all three to the slot list store.
     */
    static String[] slotNames = {"Không", "Không", "Không"};

    /**
     * startWar sets these together with warTarget; while warStarted is set, loadMapData loads a
     * battle background with 16-pixel cells instead of a tile map.
     */
    public static boolean warPending;
    static boolean pickingTarget;
    static byte warTarget;
    static boolean warStarted;
    static boolean warFlag;
    /**
     * Counter behind checkActionTurn, cleared by resetActionCounter; it runs from 0 to 16.
     */
    private static int actionCounter;

    // Width and height per map tile
    static int tileWidth = 24;
    /**
     * The half sizes are recomputed whenever loadMapData changes the cell size, and are used to
     * aim at a cell's centre.
     */
    static int halfTileWidth = 24 >> 1;
    static int tileHeight = 24;
    static int halfTileHeight = 24 >> 1;

    // The current map index
    static int currentMapId;

    // The number of columns and rows in the map
    static int mapCols;
    static int mapRows;

    // Number of tile columns and rows drawn on the screen
    static int viewCols = 8;
    /**
     * Defaults only; initDrawBuffer recomputes both from the screen and cell size, adding two
     * spare cells in each direction.
     */
    static int viewRows = 8;

    // Map size in pixels
    private static int viewWorldWidth;
    /**
     * Set in loadMapData as columns and rows times the cell size; camera clamping, canScrollX and
     * canScrollY keep the view inside it.
     */
    private static int viewWorldHeight;

    // Tile index per cell; a set high bit marks a blocked cell
    static byte[][] mapTiles;
    // Drawing transform per cell
    static byte[][] mapTileSources;
    /**
     * One row per animated tile: current frame, frame count, and the tile index whose image is
     * swapped.
     */
    static byte[][] tileAnimFrames;
    /**
     * Tile values written into a chest cell by addChest and openChest.
     */
    static byte openedChestTile;
    static byte closedChestTile;
    /**
     * Pixel height of each tile image by tile index. A height equal to tileHeight puts the tile in
     * the back buffer, a greater height puts it in the tall-tile pass of paintMap, and 0 (no
     * image) puts it in neither.
     */
    private static short[] tileHeights;

    // The starting coordinates of the view on the map
    static int viewCol;
    static int viewRow;

    // Offset of the view inside its first tile
    private static int scrollOffsetX;
    /**
     * Zero or negative: viewCol * tileWidth minus the pixel position. For example, x 100 with
     * 24-pixel cells gives column 4 and offset -4.
     */
    private static int scrollOffsetY;

    /**
     * 1 while a scripted screen move runs; updateScreenMove sets it back to 0 on arrival.
     */
    private static int moveState;
    private static int moveSpeed = 4;
    private static int moveTargetX;
    private static int moveTargetY;

    /**
     * Name shown by the map banner and written into the slot header by saveSlot.
     */
    private static String mapName = "";

    /**
     * Back buffer for the cells of the view that are exactly one cell high; its origin wraps, see
     * bufferOffsetX and bufferOffsetY.
     */
    private static Image mapBuffer;
    private static Image mapBackground;
    /**
     * With 0, paintBackground draws mapBackground over the black fill.
     */
    static byte mapStyle = 0;

    private static Graphics backBuffer;

    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Position of the view's top-left cell inside the wrapping back buffer. updateViewport moves
     * it one cell at a time, so it stays a multiple of the cell size below the buffer size.
     */
    private static int bufferOffsetX;
    private static int bufferOffsetY;

    /**
     * Column and row last drawn. -127 is never one step from a real column, so the first
     * updateViewport after a reset redraws the whole buffer.
     */
    private static int lastCol = -127;
    private static int lastRow = -127;

    /**
     * Time of the last tile animation step, compared against 500 ms.
     */
    private static long lastAnimTime;

    /**
     * Eight offsets, one applied per paintMap call after startShake; the shake then stops by
     * itself.
     */
    private static byte[] shakeOffsetX = {-2, 0, 2, 0, 2, 0, -2, 0};
    private static byte[] shakeOffsetY = {-2, 0, 2, 0, 2, 0, -2, 0};
    private static boolean shakeActive;
    private static byte shakeStep;

    /**
     * Head unit per cell, indexed [row][col]; further units on the same cell hang off the head
     * through tail.
     */
    static BattleUnit[][] actorGrid;
    /**
     * The same units keyed by their side value, so an id is found whatever cell it stands on.
     */
    static Hashtable actorsById;
    /**
     * Shared by aiActorMove, rollDrop and startLoseScreen.
     */
    static Random random = new Random();
    // Projectiles flying over the map
    private static Vector activeEffects;
    // Actors waiting to respawn
    private static Vector pendingActors;
    // Actors showing a timed dialog
    private static Vector timedActors;
    // Packed map state records: map, x, y, kind and value
    private static long[] packedRecords;
    /**
     * Screen size in pixels, plus camera offsets that are subtracted from a unit's pixel position
     * before the view is clamped to the map.
     */
    static int screenWidth;
    static int cameraX;
    static int screenHeight;
    static int cameraY;
    // Current view position in pixels
    static int scrollX, scrollY;
    /** biến lịch sử sự kiện bản đồ SCRIPT */
    static byte[] scriptFlags;
    // Skill id to "name|description", registered by scripts and kept across maps
    static Hashtable skillNames = new Hashtable();
    /**
     * Sized by allocMapBuffers and written to the slot record as fixed-length ints with no count.
     */
    static int[] encounterCounts;
    /**
     * Set while the map name banner runs; drawMapName clears it once the bar has shrunk away.
     */
    static boolean mapNameShown;
    // Item counts; index 0 holds the money
    static int[] itemCounts;
    // Equipped items, eight slots per party member
    static int[] equippedItems;

    // Chest positions and their contents
    private static byte[][] chestTiles;
    /**
     * Parallel to chestTiles: item id and amount. Item 209 means money, and -1 marks an emptied
     * chest.
     */
    private static int[][] chestRewards;

    /**
     * Of these toggles, doubleExp doubles kill experience and doubleDropRate doubles every drop
     * rate in this class.
     */
    static boolean levelCapUnlocked;
    static boolean extraSlotsUnlocked;
    static boolean doubleExp;
    static boolean doubleDropRate;
    static boolean showEnemyHp;

    /**
     * Target chosen by setAutoTarget.
     */
    private static BattleUnit selectedActor;
    /**
     * Number strip loaded last by drawNumber; -1 forces the first load.
     */
    private static int lastNumberSet = -1;
    private static Image numberImage;
    private static int numberWidth = 5;
    private static int numberHeight = 8;

    /**
     * loseScreenActive runs the typed lose text; loseScreenDone turns true once paintLoseScreen
     * has typed the last letter.
     */
    static boolean loseScreenActive;
    static boolean loseScreenDone;
    /**
     * Typing progress: current line, letters shown in it, and the height reached by the darkening
     * scan lines.
     */
    private static int loseLine;
    private static int loseChar;
    private static int loseScroll;
    private static String[] loseLines;

    /**
     * Actor posed toward the player by talkToActor, released by endTalk.
     */
    private static BattleUnit lastTargetActor;

    // Party members
    static PlayerCharacter[] party;
    /**
     * Id of each member by party place; -127 marks a place emptied by leaveParty.
     */
    static byte[] partyIds;
    /**
     * Places in use, starting at 1 for the leader alone; joinParty and leaveParty move it.
     */
    static byte partyCount = 1;
    // Members that left the party, kept so they can rejoin
    private static Hashtable tempRoles;

    /**
     * Prefix of each slot store name, which is completed as prefix_slotN.
     */
    private static String saveKeyPrefix = "z3f0007";

    // Actor ids recorded on this map; monsters listed here are not added again
    private static byte[] recruitedList;
    /**
     * Number of entries used in recruitedList.
     */
    private static int recruitedCount;
    /**
     * Speech box kept by say until it is shown or handed to a unit as a timed bubble.
     */
    static ScrollingText2 dialog;
    // Target of a script map jump
    static byte jumpMap;
    /**
     * Target fields that jumpToMap fills in alongside jumpMap.
     */
    static byte jumpCol;
    static byte jumpRow;
    static byte jumpDir;
    static boolean jumpPending;
    /**
     * Items gathered by addTradeItem for the next openTrade; null between trades.
     */
    private static Vector tradeItemIds;
    /**
     * Banner state for drawMapName: bar height and its step, name x and its speed, and half the
     * name width.
     */
    private static int bannerSlide;
    private static int bannerStep;
    private static int bannerX;
    private static int bannerSpeed;
    private static int bannerTextWidth;
    private static boolean bannerActive;
    /**
     * Full bar height, one and a half font heights.
     */
    private static int bannerMaxHeight = Game2.fontHeight + Game2.halfFontHeight;

    /**
     * Opens the settings store and copies record 1 over saveHeader. A new, empty store is first
     * filled with four records, the header first and then three one-byte placeholders, so the
     * header lands in record 1. A stored record longer than saveHeader is ignored and the defaults
     * stay; a shorter one overwrites only its leading bytes.
     */
    public static void loadSettings() {
        byte[][] records = new byte[4][];
        records[0] = saveHeader;
        for (int i = 1; i < 4; i++) {
            records[i] = new byte[]{0};
        }
        String storeName = "ddg_sanguo_5";
        try {
            // The store is opened only when none is open or a different one is; because of the
            // short-circuit, records are added only when the freshly opened store is empty.
            if ((SaveStore.store == null || !SaveStore.store.getName().equals(storeName))
                    && (SaveStore.store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                for (int i = 0; i < 4; i++) {
                    SaveStore.store.addRecord(records[i], 0, records[i].length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] data;
        if ((data = SaveStore.readRecord(1)).length <= saveHeader.length) {
            System.arraycopy(data, 0, saveHeader, 0, data.length);
        }
        SaveStore.close();
        int length = saveHeader.length;
        Log.info(new StringBuffer().append("rmsNum=").append(length).toString());
        for (int i = 0; i < length; i++) {
            Log.info(new StringBuffer().append(saveHeader[i]).append(" ").toString());
        }
    }

    /**
     * Reads the three slot labels from record 1 of the slot list store after checking the version
     * byte 15 that saveSlotNames writes. Any other version writes the current labels back, so the
     * next read succeeds.
     */
    public static void loadSlotNames() {
        SaveStore.openWithRecords("rpg006", 1, null);
        DataInputStream in = SaveStore.readStream(1);
        try {
            if (in.readByte() == 15) {
                slotNames = new String[3];
                for (int i = 0; i < slotNames.length; i++) {
                    slotNames[i] = in.readUTF();
                }
            } else {
                System.out.println("invalid global rms version! save new data");
                saveSlotNames();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SaveStore.close();
    }

    static byte getVolume() {
        return saveHeader[0];
    }

    /**
     * Writes the header to record 1 only when save is set; a volume of 0 also stops any playing
     * sound.
     */
    public static void setVolume(byte volume, boolean save) {
        saveHeader[0] = volume;
        if (save) {
            SaveStore.open("ddg_sanguo_5");
            SaveStore.saveData(saveHeader, 1);
            SaveStore.close();
        }
        SoundPlayer.setVolume(volume);
        if (volume == 0) {
            SoundPlayer.stopSound();
        }
    }

    /**
     * Stores the step size at header index 2 and passes it to the leader when one exists.
     */
    public static void setStepSize(byte size, boolean save) {
        saveHeader[2] = size;
        if (party != null && party[0] != null) {
            party[0].setStepSize(size);
        }
        if (save) {
            saveGlobalRecords();
        }
    }

    /**
     * Same record 1 write as the save branch of setVolume.
     */
    public static void saveGlobalRecords() {
        SaveStore.open("ddg_sanguo_5");
        SaveStore.saveData(saveHeader, 1);
        SaveStore.close();
    }

    static byte getStepSize() {
        return saveHeader[2];
    }

    /**
     * Writes the game to slot 0 to 2. Record 1 gets the header fields, script flags, skill table,
     * packed records, counters, inventory, equipment, party ids and the leader. Record 2 + side
     * gets each member and each departed member, and the slot's label becomes the save time. Other
     * slot numbers do nothing, and an exception is logged, leaving the write partial.
     */
    static void saveSlot(int slot) {
        if (slot >= 0 && slot < 3) {
            try {
                // With no slot loaded, the store is created. Saving a loaded game to another slot
                // moves the loaded slot's store to the new name. Saving to the same slot reopens
                // it.
                if (currentSlot == -1) {
                    SaveStore.openWithSlots(new StringBuffer().append(saveKeyPrefix).append("_").append("slot").append(slot).toString(), 5);
                } else if (currentSlot != slot) {
                    SaveStore.moveStore(new StringBuffer().append(saveKeyPrefix).append("_").append("slot").append(currentSlot).toString(),
                            new StringBuffer().append(saveKeyPrefix).append("_").append("slot").append(slot).toString());
                } else {
                    SaveStore.openWithRecords(new StringBuffer().append(saveKeyPrefix).append("_").append("slot").append(slot).toString(), 5, null);
                }

                // The slot record is written in this exact field order and loadSlot reads it back
                // in the same order; adding or moving a field here needs the same change there.
                // The leading byte 1 marks a used slot, since loadSlot stops when it reads 0.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(1);
                out.writeUTF(TimeText.now());
                out.writeByte(party[0].level);
                out.writeInt(itemCounts[0]);
                out.writeShort(party[0].expPoints);
                out.writeUTF(mapName);
                out.writeByte(currentMapId);
                out.write(scriptFlags);
                // The count is one byte that is read back signed, so the table survives a save and
                // load only while it holds at most 127 entries.
                out.writeByte(skillNames.size());
                Enumeration keys = skillNames.keys();
                while (keys.hasMoreElements()) {
                    Short skillId = (Short) keys.nextElement();
                    String text = (String) skillNames.get(skillId);
                    out.writeShort(skillId.shortValue());
                    out.writeUTF(text);
                }

                // Records carry an int length prefix, unlike the fixed-size arrays after them.
                out.writeInt(packedRecords.length);
                int recordCount = packedRecords.length;
                for (int i = 0; i < recordCount; i++) {
                    out.writeLong(packedRecords[i]);
                }

                int statCount = encounterCounts.length;
                for (int i = 0; i < statCount; i++) {
                    out.writeInt(encounterCounts[i]);
                }

                int itemCount = itemCounts.length;
                for (int i = 0; i < itemCount; i++) {
                    out.writeInt(itemCounts[i]);
                }

                for (int i = 0; i < equippedItems.length; i++) {
                    out.writeInt(equippedItems[i]);
                }

                out.writeByte(partyCount);
                for (int i = 0; i < partyCount; i++) {
                    out.writeByte(partyIds[i]);
                }

                party[0].save(out);
                SaveStore.saveData(bytes.toByteArray(), 1);

                // Each member, the leader included, also gets its own record keyed by side, which
                // loadSlot and joinParty read back at 2 + id.
                for (int i = 0; i < partyCount; i++) {
                    ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
                    DataOutputStream memberOut = new DataOutputStream(memberBytes);
                    party[i].save(memberOut);
                    SaveStore.writeRecord(memberBytes.toByteArray(), 2 + party[i].side);
                }

                // Departed members are saved too, so joinParty can restore them from this slot.
                if (tempRoles != null) {
                    Enumeration roles = tempRoles.elements();
                    while (roles.hasMoreElements()) {
                        PlayerCharacter role = (PlayerCharacter) roles.nextElement();
                        ByteArrayOutputStream roleBytes = new ByteArrayOutputStream();
                        role.save(new DataOutputStream(roleBytes));
                        SaveStore.writeRecord(roleBytes.toByteArray(), 2 + role.side);
                    }
                }

                out.close();
                bytes.close();
                SaveStore.close();
                // The slot list store is separate from the slot store and holds the labels in its
                // record 1.
                SaveStore.openWithRecords("rpg006", 1, null);
                slotNames[slot] = TimeText.now();
                saveSlotNames();
                SaveStore.close();
                Log.info(new StringBuffer().append("Lưu trữ").append(slot).append(")完毕！").toString());
            } catch (Exception e) {
                Log.exception(e);
            }
        }
    }

    /**
     * Writes version byte 15 and the three labels to record 1 of whatever store is open; both
     * callers open the slot list store first.
     */
    private static void saveSlotNames() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(15);

            for (int i = 0; i < slotNames.length; i++) {
                out.writeUTF(slotNames[i]);
            }

            SaveStore.writeRecord(bytes.toByteArray(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores what saveSlot wrote to slot 0 to 2. A first byte of 0 marks an empty slot and
     * returns with nothing changed. Otherwise the map id, flags, skill table, records, counters,
     * inventory, equipment and party ids are replaced, then the leader is rebuilt from the rest of
     * record 1 and members 1 onward from their own records.
     */
    static void loadSlot(int slot) {
        if (slot >= 0 && slot < 3) {
            try {
                SaveStore.openWithRecords(new StringBuffer().append(saveKeyPrefix).append("_").append("slot").append(slot).toString(), 5, null);

                DataInputStream in = SaveStore.readFirstStream(1);
                if (in.readByte() == 0) {
                    SaveStore.close();
                    return;
                }

                // Skips the time text, level, money, defense and map name written by saveSlot;
                // they are only shown in the slot list, but must still be consumed to keep the
                // stream aligned.
                in.readUTF();
                in.readByte();
                in.readInt();
                in.readShort();
                in.readUTF();
                currentMapId = in.readByte();
                // Reads exactly scriptFlags.length bytes, so allocMapBuffers must have run with the
                // same 128 size used when the slot was written.
                in.read(scriptFlags);
                skillNames.clear();
                byte skillCount = in.readByte();
                for (int i = 0; i < skillCount; i++) {
                    short skillId = in.readShort();
                    String text = in.readUTF();
                    skillNames.put(new Short(skillId), text);
                }

                int recordCount = in.readInt();
                packedRecords = new long[recordCount];
                for (int i = 0; i < recordCount; i++) {
                    packedRecords[i] = in.readLong();
                }

                // Stats, items and equipment carry no length prefix; the array sizes set by
                // allocMapBuffers and initItemTables must match those used at save time or every
                // later field is misread.
                int statCount = encounterCounts.length;
                for (int i = 0; i < statCount; i++) {
                    encounterCounts[i] = in.readInt();
                }

                int itemCount = itemCounts.length;
                for (int i = 0; i < itemCount; i++) {
                    itemCounts[i] = in.readInt();
                }

                for (int i = 0; i < equippedItems.length; i++) {
                    equippedItems[i] = in.readInt();
                }

                partyCount = in.readByte();
                for (int i = 0; i < partyCount; i++) {
                    partyIds[i] = in.readByte();
                }

                if (party[0] != null) {
                    party[0] = null;
                }

                // The leader's data follows the party ids in the same stream, matching
                // party[0].save at the end of the header record in saveSlot.
                party[0] = new PlayerCharacter(in);
                in.close();
                SaveStore.close();

                try {
                    System.out.println(new StringBuffer().append("read player from slot").append(currentSlot)
                            .append(" memberNum:").append(partyCount).toString());
                    SaveStore.openWithRecords(new StringBuffer().append(saveKeyPrefix).append("_").append("slot").append(currentSlot).toString(), 5, null);

                    // Place 0 was read above, so member records start at place 1; each is found at
                    // 2 + its party id.
                    for (int i = 1; i < partyCount; i++) {
                        DataInputStream memberIn = SaveStore.readStream(2 + partyIds[i]);
                        party[i] = new PlayerCharacter(memberIn, i == 0);
                    }

                    SaveStore.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }
    }

    /**
     * Always four entries, with "-" for empty places; party must have at least four places.
     */
    public static String[] getPartyNames() {
        String[] names = new String[4];

        for (int i = 0; i < 4; i++) {
            if (party[i] != null) {
                names[i] = party[i].displayName;
            } else {
                names[i] = "-";
            }
        }

        return names;
    }

    /**
     * Four member ids by party place, -1 for empty places.
     */
    public static int[] getPartyIds() {
        int[] ids = new int[4];

        for (int i = 0; i < 4; i++) {
            if (party[i] != null) {
                ids[i] = (byte) party[i].side;
            } else {
                ids[i] = -1;
            }
        }

        return ids;
    }

    /**
     * Returns 0 when no member has the id, the same as the leader's place, so callers cannot tell
     * the two cases apart.
     */
    public static byte findPartyIndex(byte id) {
        for (byte i = 0; i < party.length; i++) {
            if (party[i] != null && party[i].side == id) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Only sets the war flags and the target id, cut to a byte; nothing here changes the map.
     */
    public static boolean startWar(short warId) {
        System.out.println(new StringBuffer().append("Event Goto war... ...").append(warId).toString());
        warTarget = (byte) warId;
        warStarted = true;
        warFlag = true;
        warPending = true;
        return true;
    }

    public static void resetActionCounter() {
        actionCounter = 0;
    }

    // True for 8 of every 16 calls
    public static boolean checkActionTurn(int tick) {
        // After a reset, calls 1 to 8 return false and calls 9 to 16 return true; the sixteenth
        // call resets the counter to 0.
        if (++actionCounter > 8) {
            if (actionCounter == 16) {
                actionCounter = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Maps a signed byte to 0 to 255; for example, -56 becomes 200.
     */
    static int toUnsigned(byte value) {
        if (value < 0) {
            return value + 256;
        }
        return value;
    }

    /**
     * Puts the view back to its defaults. The -127 sentinels make the next updateViewport redraw
     * the full buffer instead of scrolling one cell.
     */
    static void resetViewState() {
        lastCol = -127;
        lastRow = -127;
        viewCol = 0;
        viewRow = 0;
        mapCols = 0;
        mapRows = 0;
        viewCols = 8;
        viewRows = 8;
        bufferWidth = 0;
        bufferHeight = 0;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        scrollX = 0;
        scrollY = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    /**
     * Clears the screen to black first, so with a nonzero mapStyle only the black shows.
     */
    public static void paintBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (mapStyle == 0) {
            g.drawImage(mapBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * In war mode it only loads /battle/<id>.png and switches to 16-pixel cells, leaving the tile
     * map, recruit list and currentMapId alone. Otherwise it loads the tile map with 24-pixel
     * cells. A fresh recruit list starts when the map changes or none exists, so reloading the
     * same map keeps out monsters already recorded by isActorNear.
     */
    public static void loadMapData(int mapId) {
        if (warStarted) {
            mapBackground = Game2.loadImage(new StringBuffer().append("/battle/").append(mapId).append(".png").toString());
            tileWidth = 16;
            tileHeight = 16;
            halfTileWidth = tileWidth >> 1;
            halfTileHeight = tileHeight >> 1;
            return;
        }
        if (mapId != currentMapId) {
            recruitedList = new byte[64];
            recruitedCount = 0;
        } else if (recruitedList == null) {
            recruitedList = new byte[64];
            recruitedCount = 0;
        }

        currentMapId = mapId;
        tileWidth = 24;
        tileHeight = 24;
        halfTileWidth = tileWidth >> 1;
        halfTileHeight = tileHeight >> 1;
        GameResources.loadMap(mapId);
        // These depend on mapCols and mapRows as they stand after GameResources.loadMap.
        viewWorldWidth = mapCols * tileWidth;
        viewWorldHeight = mapRows * tileHeight;
        tileHeights = new short[GameResources.mapTiles.length];
        int skipped = 0;

        // Null images keep height 0, which matches neither the buffered test nor the tall-tile
        // test, so they are never drawn; they are only counted for the log.
        for (int i = 0; i < tileHeights.length; i++) {
            if (GameResources.mapTiles[i] != null) {
                tileHeights[i] = (short) GameResources.mapTiles[i].getHeight();
            } else {
                skipped++;
            }
        }

        // The last two tile images are forced one pixel taller than a cell, so they are never
        // drawn into the back buffer and always go through the tall-tile pass in paintMap, which
        // draws them one pixel shorter and one pixel higher.
        tileHeights[tileHeights.length - 1] = (short) (tileHeight + 1);
        tileHeights[tileHeights.length - 2] = (short) (tileHeight + 1);
        Log.info(new StringBuffer().append(mapCols).append(",").append(mapRows).append(" 忽略图块数：").append(skipped).toString());
    }

    /**
     * Drops the per-map tiles, actors, effects, chests and dialog, resets the event bus and
     * requests garbage collection. Fields that span maps, such as scriptFlags, packedRecords, the
     * party and the inventory, are left as they are.
     */
    static void destroyMapData() {
        GameResources.releaseMap();
        mapBackground = null;
        EventBus.reset();
        if (actorGrid != null) {
            actorGrid = null;
        }

        if (actorsById != null) {
            actorsById.clear();
            actorsById = null;
        }

        if (activeEffects != null) {
            activeEffects.removeAllElements();
            activeEffects = null;
        }

        if (pendingActors != null) {
            pendingActors.removeAllElements();
            pendingActors = null;
        }

        if (timedActors != null) {
            timedActors.removeAllElements();
            timedActors = null;
        }

        chestRewards = null;
        chestTiles = null;
        dialog = null;
        mapTiles = null;
        tileAnimFrames = null;
        tileHeights = null;
        mapTileSources = null;
        Monster.monsterData = null;
        System.gc();
        Log.info("Current Map Data Destroy!");
    }

    /**
     * Same as destroyMapData except that EventBus.reset is not called, so registered events
     * survive the change.
     */
    static void destroyMapDataLight() {
        GameResources.releaseMap();
        mapBackground = null;
        if (actorGrid != null) {
            actorGrid = null;
        }

        if (actorsById != null) {
            actorsById.clear();
            actorsById = null;
        }

        if (activeEffects != null) {
            activeEffects.removeAllElements();
            activeEffects = null;
        }

        if (pendingActors != null) {
            pendingActors.removeAllElements();
            pendingActors = null;
        }

        if (timedActors != null) {
            timedActors.removeAllElements();
            timedActors = null;
        }

        chestRewards = null;
        chestTiles = null;
        dialog = null;
        mapTiles = null;
        tileAnimFrames = null;
        tileHeights = null;
        mapTileSources = null;
        Monster.monsterData = null;
        System.gc();
        Log.info("Current Map Data Destroy!");
    }

    /**
     * Cells outside the map are ignored; the new value replaces the whole byte, blocked bit
     * included.
     */
    private static void setTile(int x, int y, int tile) {
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            mapTiles[y][x] = (byte) tile;
        }
    }

    /**
     * Sizes the view two cells larger than the screen each way, so cells partly visible at both
     * edges fit. For example, a 240 by 320 screen with 24-pixel cells gives 12 by 15 cells and a
     * 288 by 360 buffer. The image is created only on the first call; later calls clear it in
     * place and keep its first size.
     */
    static void initDrawBuffer() {
        viewCols = screenWidth / tileWidth + 2;
        viewRows = screenHeight / tileHeight + 2;
        bufferWidth = viewCols * tileWidth;
        bufferHeight = viewRows * tileHeight;
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            backBuffer = mapBuffer.getGraphics();
        } else {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, bufferWidth, bufferHeight);
        }

        bufferOffsetX = 0;
        bufferOffsetY = 0;
        Log.info(new StringBuffer().append("drawCols=").append(viewCols).append(",drawRows=").append(viewRows).toString());
    }

    // Redraws the whole back buffer for the current view
    private static void redrawBuffer() {
        // Resetting the offsets lets the buffer fill from its top-left like a plain image. Rows
        // and columns are cut to the map, and cells with tile 127, or with a tile not exactly one
        // cell high, are left as filled.
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        int rows;
        int rowEnd = (rows = viewRow + viewRows) > mapRows ? mapRows : rows;
        int cols;
        int colEnd = (cols = viewCol + viewCols) > mapCols ? mapCols : cols;
        int y = 0;
        int row = viewRow;
        backBuffer.fillRect(0, 0, bufferWidth, bufferHeight);
        while (row < rowEnd) {
            if (row >= 0) {
                int col = viewCol;
                int x = 0;
                while (col < colEnd) {
                    int tile;
                    if (col >= 0 && (tile = mapTiles[row][col] & 0x7f) != 127 && tileHeights[tile] == tileHeight) {
                        backBuffer.drawRegion(GameResources.mapTiles[tile], 0, 0, tileWidth, tileHeight, mapTileSources[row][col], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    col++;
                    x += tileWidth;
                }
            }
            row++;
            y += tileHeight;
        }
    }

    // Scrolls the view; the wrapping back buffer only redraws the new column or row
    static void updateViewport(int px, int py) {
        // Columns are handled before viewRow is updated, so a diagonal move draws the new column
        // over the old row range and then the new row. A step of exactly one cell redraws only
        // that edge; a larger jump, or the first call after a reset, redraws everything.
        viewCol = px / tileWidth;
        if (lastCol != viewCol) {
            // Moving right: the new rightmost column is drawn into the slot at bufferOffsetX,
            // which held the column that just left on the left. The origin then advances one cell
            // and wraps at the buffer width; for example, 264 plus 24 reaches 288 and becomes 0.
            if (lastCol + 1 == viewCol) {
                int rows;
                int rowEnd = (rows = viewRow + viewRows) > mapRows ? mapRows : rows;
                int cols;
                // Clamped to the last map column, so near the right edge an existing column is
                // drawn again.
                int newCol = (cols = viewCol + viewCols - 1) > mapCols - 1 ? mapCols - 1 : cols;
                int y = bufferOffsetY;
                for (int row = viewRow; row < rowEnd; row++) {
                    int tile;
                    if ((tile = mapTiles[row][newCol] & 0x7f) != 127 && tileHeights[tile] == tileHeight) {
                        backBuffer.drawRegion(GameResources.mapTiles[tile], 0, 0, tileWidth, tileHeight, mapTileSources[row][newCol], bufferOffsetX, y, Graphics.TOP | Graphics.LEFT);
                    }
                    // The row position wraps at the buffer height in the same way as the origin.
                    if ((y += tileHeight) >= bufferHeight) {
                        y = 0;
                    }
                }
                if ((bufferOffsetX += tileWidth) == bufferWidth) {
                    bufferOffsetX = 0;
                }
            } else if (lastCol - 1 == viewCol) {
                if (bufferOffsetX == 0) {
                    bufferOffsetX = bufferWidth - tileWidth;
                } else {
                    bufferOffsetX -= tileWidth;
                }
                int rows;
                int rowEnd = (rows = viewRow + viewRows) > mapRows ? mapRows : rows;
                int newCol = viewCol;
                int y = bufferOffsetY;
                for (int row = viewRow; row < rowEnd; row++) {
                    int tile;
                    if ((tile = mapTiles[row][newCol] & 0x7f) != 127 && tileHeights[tile] == tileHeight) {
                        backBuffer.drawRegion(GameResources.mapTiles[tile], 0, 0, tileWidth, tileHeight, mapTileSources[row][newCol], bufferOffsetX, y, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((y += tileHeight) >= bufferHeight) {
                        y = 0;
                    }
                }
            } else if (lastCol != viewCol) {
                redrawBuffer();
            }
            lastCol = viewCol;
        }

        viewRow = py / tileHeight;
        if (lastRow != viewRow) {
            if (lastRow + 1 == viewRow) {
                int cols;
                int colEnd = (cols = viewCol + viewCols) > mapCols ? mapCols : cols;
                int rows;
                int newRow = (rows = viewRow + viewRows - 1) > mapRows - 1 ? mapRows - 1 : rows;
                int x = bufferOffsetX;
                for (int col = viewCol; col < colEnd; col++) {
                    int tile;
                    if ((tile = mapTiles[newRow][col] & 0x7f) != 127 && tileHeights[tile] == tileHeight) {
                        backBuffer.drawRegion(GameResources.mapTiles[tile], 0, 0, tileWidth, tileHeight, mapTileSources[newRow][col], x, bufferOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((x += tileWidth) >= bufferWidth) {
                        x = 0;
                    }
                }
                if ((bufferOffsetY += tileHeight) == bufferHeight) {
                    bufferOffsetY = 0;
                }
            } else if (lastRow - 1 == viewRow) {
                if (bufferOffsetY == 0) {
                    bufferOffsetY = bufferHeight - tileHeight;
                } else {
                    bufferOffsetY -= tileHeight;
                }
                int cols;
                int colEnd = (cols = viewCol + viewCols) > mapCols ? mapCols : cols;
                int newRow = viewRow;
                int x = bufferOffsetX;
                for (int col = viewCol; col < colEnd; col++) {
                    int tile;
                    if ((tile = mapTiles[newRow][col] & 0x7f) != 127 && tileHeights[tile] == tileHeight) {
                        backBuffer.drawRegion(GameResources.mapTiles[tile], 0, 0, tileWidth, tileHeight, mapTileSources[newRow][col], x, bufferOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((x += tileWidth) >= bufferWidth) {
                        x = 0;
                    }
                }
            } else if (lastRow != viewRow) {
                redrawBuffer();
            }
            lastRow = viewRow;
        }

        // These offsets are zero or negative and give how far the buffer is pulled left and up
        // inside its first cell.
        scrollOffsetX = viewCol * tileWidth - px;
        scrollOffsetY = viewRow * tileHeight - py;
        scrollX = px;
        scrollY = py;
    }

    /**
     * True when a view at this pixel position stays entirely on the map.
     */
    static boolean canScrollX(int px) {
        return px >= 0 && px + screenWidth <= viewWorldWidth;
    }

    static boolean canScrollY(int py) {
        return py >= 0 && py + screenHeight <= viewWorldHeight;
    }

    /**
     * A negative byte means the high bit is set, which marks the cell blocked; there is no bounds
     * check.
     */
    static boolean isPassable(int x, int y) {
        return mapTiles[y][x] >= 0;
    }

    /**
     * Only the high bit changes; for example, tile 5 becomes 0x85 (-123) when blocked and 5 again
     * when freed.
     */
    static void setPassable(int x, int y, boolean passable) {
        if (passable) {
            mapTiles[y][x] = (byte) (mapTiles[y][x] & 0x7f);
            return;
        }
        mapTiles[y][x] = (byte) (mapTiles[y][x] | 0x80);
    }

    /**
     * Every 500 ms, each animated tile index gets its next frame image in the shared tile array,
     * wrapping after its frame count; 3 frames show 0, 1, 2, 0. The swap affects only later
     * drawing: tall tiles show it each frame, and buffered tiles show it when their cell is next
     * drawn into the back buffer.
     */
    static void updateTileAnimation() {
        if (GameResources.animationFrames == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastAnimTime >= 500L) {
            int count = GameResources.animationFrames.length;

            for (int i = 0; i < count; i++) {
                byte frame = tileAnimFrames[i][0];
                GameResources.mapTiles[tileAnimFrames[i][2]] = GameResources.animationFrames[i][frame];
                byte next;
                if ((next = (byte) (frame + 1)) >= tileAnimFrames[i][1]) {
                    next = 0;
                }
                tileAnimFrames[i][0] = next;
            }

            lastAnimTime = now;
        }
    }

    /**
     * Advances a move set up by moveScreenToActor or moveScreenToTile by one step per call.
     */
    static void updateScreenMove() {
        if (moveState == 1) {
            int targetX = moveTargetX;
            int targetY = moveTargetY;
            int distance;
            boolean arrived;
            // The step is scaled to moveSpeed along the straight line to the target; e.g. a 30 by
            // 40 offset at speed 4 gives distance 50 and a step of 2 by 3. Speed 0 goes at once.
            if ((distance = (int) StringUtil.sqrt((long) ((targetX - scrollX) * (targetX - scrollX) + (targetY - scrollY) * (targetY - scrollY)))) == 0 || moveSpeed == 0) {
                updateViewport(targetX, targetY);
                arrived = true;
            } else {
                int stepX = (targetX - scrollX) * moveSpeed / distance;
                int stepY = (targetY - scrollY) * moveSpeed / distance;
                int nextX = scrollX + stepX;
                int nextY = scrollY + stepY;
                // Each axis is clamped so that a step never passes the target, which also ends the
                // move once both axes reach it.
                if (scrollX > moveTargetX) {
                    if (nextX < moveTargetX) {
                        nextX = moveTargetX;
                    }
                } else if (nextX > moveTargetX) {
                    nextX = moveTargetX;
                }

                if (scrollY > moveTargetY) {
                    if (nextY < moveTargetY) {
                        nextY = moveTargetY;
                    }
                } else if (nextY > moveTargetY) {
                    nextY = moveTargetY;
                }

                updateViewport(nextX, nextY);
                arrived = nextX == targetX && nextY == targetY;
            }

            if (arrived) {
                moveState = 0;
                // Releasing the event lets whatever waits on move_screen continue.
                EventBus.release("move_screen");
            }
        }
    }

    // A* search over passable tiles; returns {x, y} steps from start to end
    static Vector findPath(int startX, int startY, int endX, int endY, boolean strict, boolean limited) {
        // Open and closed sets are keyed by (x << 16) + y. Only the four orthogonal neighbours are
        // tried, each costing 10, with the Manhattan distance times 10 as the estimate. The result
        // runs from the start cell to the goal. It is empty when the goal is blocked or
        // unreachable or, with limited set, when more than 50 cells have been expanded. Actors are
        // not considered.
        Hashtable open = new Hashtable();
        Hashtable closed = new Hashtable();
        Vector path = new Vector();
        putPathNode(new PathNode(startX, startY, 0, (Math.abs(endX - startX) + Math.abs(endY - startY)) * 10), open);
        boolean found = false;
        // Pairs of row and column offsets: left, up, down, right.
        byte[] offsets = {0, -1, -1, 0, 1, 0, 0, 1};
        int steps = 0;
        while (open.size() > 0) {
            PathNode current = findLowestNode(open);
            open.remove(new Integer((current.x << 16) + current.y));
            putPathNode(current, closed);
            if (current.x == endX && current.y == endY) {
                found = true;
                break;
            }
            if (limited && ++steps > 50) {
                return new Vector();
            }
            for (int i = 0; i < 8; i += 2) {
                int ny;
                int nx;
                if ((ny = current.y + offsets[i]) >= 0 && ny < mapRows && ((nx = current.x + offsets[i + 1]) != current.x || ny != current.y) && nx >= 0
                        && nx < mapCols && mapTiles[ny][nx] >= 0 && getPathNode(nx, ny, closed) == null) {
                    PathNode node;
                    if ((node = getPathNode(nx, ny, open)) == null) {
                        int heuristic = (Math.abs(endX - nx) + Math.abs(endY - ny)) * 10;
                        PathNode next;
                        if (nx != current.x && ny != current.y) {
                            next = new PathNode(nx, ny, current.cost + 14, heuristic);
                        } else {
                            next = new PathNode(nx, ny, current.cost + 10, heuristic);
                        }
                        next.parent = current;
                        putPathNode(next, open);
                    } else {
                        // An open cell reached more cheaply gets the new parent and total.
                        int cost;
                        if (node.x != current.x && node.y != current.y) {
                            cost = current.cost + 14;
                        } else {
                            cost = current.cost + 10;
                        }
                        if (node.cost > cost) {
                            node.cost = cost;
                            node.parent = current;
                            node.total = node.cost + node.heuristic;
                        }
                    }
                }
            }
        }

        Vector reversed = new Vector();
        if (found) {
            for (PathNode node = getPathNode(endX, endY, closed); node != null; node = node.parent) {
                reversed.addElement(new byte[]{(byte) node.x, (byte) node.y});
            }
        }

        // Parents lead from goal to start, so the list is reversed.
        for (int i = reversed.size() - 1; i >= 0; i--) {
            path.addElement(reversed.elementAt(i));
        }

        return path;
    }

    private static void putPathNode(PathNode node, Hashtable table) {
        table.put(new Integer((node.x << 16) + node.y), node);
    }

    private static PathNode getPathNode(int x, int y, Hashtable table) {
        return (PathNode) table.get(new Integer((x << 16) + y));
    }

    /**
     * Linear scan for the lowest total. Because of >=, a later node in the enumeration wins a tie,
     * and a Hashtable's enumeration order is unspecified.
     */
    private static PathNode findLowestNode(Hashtable table) {
        PathNode lowest = null;
        Enumeration nodes = table.elements();
        while (nodes.hasMoreElements()) {
            PathNode node = (PathNode) nodes.nextElement();
            if (lowest == null) {
                lowest = node;
                continue;
            }
            if (lowest.total >= node.total) {
                lowest = node;
            }
        }
        return lowest;
    }

    /**
     * Restarts the eight-step shake that paintMap plays.
     */
    static void startShake() {
        shakeActive = true;
        shakeStep = 0;
    }

    /**
     * Draws the actor grid row by row, at most 20 rows and 20 columns, passing only each cell's
     * head unit to draw. Later rows are drawn last and so overlap earlier ones.
     */
    public static void paintActors(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        BattleUnit last = null;

        for (int row = 0; row < 20; row++) {
            if (row < actorGrid.length) {
                for (int col = 0; col < 20; col++) {
                    BattleUnit unit;
                    if (col >= 0 && col < actorGrid[row].length && (unit = actorGrid[row][col]) != null) {
                        // A role 0 unit in a row is held back and drawn after the rest of that row
                        // so it appears on top; only the last such unit per row is kept.
                        if (unit.role == 0) {
                            last = unit;
                        } else {
                            unit.draw(g);
                        }
                    }
                }

                if (last != null) {
                    last.draw(g);
                    last = null;
                }
            }
        }
    }

    /**
     * Builds one frame. The wrapping back buffer is drawn shifted by the scroll and shake offsets.
     * Then, row by row, the tall tiles and that row's actors are drawn, so each row covers the
     * rows above it.
     */
    static void paintMap(Graphics g) {
        int offsetX = scrollOffsetX;
        int offsetY = scrollOffsetY;
        if (shakeActive) {
            offsetX += shakeOffsetX[shakeStep];
            offsetY += shakeOffsetY[shakeStep];
            if (++shakeStep == 8) {
                shakeStep = 0;
                shakeActive = false;
            }
        }

        // The back buffer wraps around, so it is drawn in four parts
        int splitX = offsetX + (bufferWidth - bufferOffsetX);
        // For example, a 288-pixel buffer with origin 48 and offset -5 shows buffer columns 48 to
        // 287 from x -5 and columns 0 to 47 from x 235; the same split applies vertically.
        int splitY = offsetY + (bufferHeight - bufferOffsetY);
        g.setClip(offsetX, offsetY, bufferWidth - bufferOffsetX, bufferHeight - bufferOffsetY);
        g.drawImage(mapBuffer, offsetX - bufferOffsetX, offsetY - bufferOffsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(splitX, offsetY, bufferOffsetX, bufferHeight - bufferOffsetY);
        g.drawImage(mapBuffer, splitX, offsetY - bufferOffsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(offsetX, splitY, bufferWidth - bufferOffsetX, bufferOffsetY);
        g.drawImage(mapBuffer, offsetX - bufferOffsetX, splitY, Graphics.TOP | Graphics.LEFT);
        g.setClip(splitX, splitY, bufferOffsetX, bufferOffsetY);
        g.drawImage(mapBuffer, splitX, splitY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);

        BattleUnit last = null;
        int rows;
        // Two extra rows below the view are scanned, capped at the map height, so tall tiles
        // rooted below the screen still reach up into it.
        int rowEnd = (rows = viewRow + viewRows) + 2 > mapRows ? mapRows : rows + 2;
        int cols;
        int colEnd = (cols = viewCol + viewCols) > mapCols ? mapCols : cols;
        int row = viewRow;
        // baseY is the bottom edge of the current row; tall tiles are drawn upward from it.
        int baseY = offsetY + tileHeight;
        while (row < rowEnd) {
            if (row >= 0) {
                int col = viewCol;
                int x = offsetX;
                // Tiles taller than a cell are drawn over the actors of the rows above
                while (col < colEnd) {
                    int tile;
                    if (col >= 0 && (tile = mapTiles[row][col] & 0x7f) != 127 && tileHeights[tile] > tileHeight) {
                        if (tile != tileHeights.length - 1 && tile != tileHeights.length - 2) {
                            g.drawRegion(GameResources.mapTiles[tile], 0, 0, tileWidth, tileHeights[tile], mapTileSources[row][col], x, baseY - tileHeights[tile], Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawRegion(GameResources.mapTiles[tile], 0, 0, tileWidth, tileHeights[tile] - 1, mapTileSources[row][col], x, baseY - tileHeights[tile] - 1,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    col++;
                    x += tileWidth;
                }

                // The actor scan starts two columns left of the view, so units standing just left
                // of it are drawn too.
                for (int actorCol = viewCol - 2; actorCol < colEnd; actorCol++) {
                    BattleUnit unit;
                    if (actorCol >= 0 && (unit = actorGrid[row][actorCol]) != null) {
                        if (unit.role == 0) {
                            last = unit;
                        } else {
                            unit.draw(g);
                        }
                    }
                }

                if (last != null) {
                    last.draw(g);
                    last = null;
                }
            }
            row++;
            baseY += tileHeight;
        }
    }

    // Draws the timed dialogs and drops the finished ones
    static void updateEffects(Graphics g) {
        int i = 0;
        while (i < timedActors.size()) {
            if (((BattleUnit) timedActors.elementAt(i)).drawBubble(g)) {
                // The index is not advanced after a removal, so the element that moves into this
                // place is not skipped.
                timedActors.removeElementAt(i);
                continue;
            }
            i++;
        }
    }

    /**
     * The leader always receives the experience; doubleExp doubles it with a left shift, so 30
     * becomes 60.
     */
    static void awardKillExperience(BattleUnit unit) {
        int experience = unit.expPoints;
        if (doubleExp) {
            experience <<= 1;
        }

        party[0].addExperience(experience);
    }

    /**
     * Moves every projectile one step and tests it only against the leader. Being within one cell
     * of the leader's x and of its bottom y counts as a hit, which calls takeHit with the mirrored
     * direction and drops the projectile. Other projectiles are dropped on the update where
     * effFrame first exceeds steps + 1.
     */
    static void updateFlyingEffects() {
        int i = 0;
        while (i < activeEffects.size()) {
            Projectile projectile = (Projectile) activeEffects.elementAt(i);
            projectile.currentX += projectile.stepX;
            projectile.currentY += projectile.stepY;
            projectile.effFrame++;
            BattleUnit player = party[0];
            boolean hit;
            if (!projectile.finished && Math.abs(projectile.currentX - player.getX()) < tileWidth && Math.abs(projectile.currentY - player.getBottomY()) < tileHeight) {
                projectile.finished = true;
                hit = true;
            } else {
                hit = false;
            }
            if (hit) {
                party[0].takeHit(projectile.owner, mirrorDirection(projectile.direction), null, false);
                activeEffects.removeElementAt(i);
                continue;
            }
            if (projectile.effFrame > projectile.steps + 1) {
                activeEffects.removeElementAt(i);
                continue;
            }
            i++;
        }
    }

    static void addEffect(Projectile projectile) {
        activeEffects.addElement(projectile);
    }

    /**
     * packedRecords starts as null, and saveSlot, appendRecord and indexOfRecord read its length,
     * so this method or loadSlot has to run before them.
     */
    static void clearRecords() {
        packedRecords = new long[0];
    }

    /**
     * Stores a kind 1 record, the state that addCreature and addEnemy read back.
     */
    static void addRecord(byte map, byte x, byte y, byte value) {
        setRecord(map, x, y, (byte) 1, value);
    }

    /**
     * Packs map, x, y, kind and value into the top five bytes, with the low three bytes zero. For
     * example, map 3, x 5, y 7, kind 1, value 2 gives 0x0305070102000000. The array grows by one
     * through a copy.
     */
    private static void appendRecord(byte map, byte x, byte y, byte kind, byte value) {
        long record = ((map & 0xffL) << 56) + ((x & 0xffL) << 48) + ((y & 0xffL) << 40)
                + ((kind & 0xffL) << 32) + ((value & 0xffL) << 24);
        long[] records = new long[packedRecords.length + 1];
        System.arraycopy(packedRecords, 0, records, 0, packedRecords.length);
        records[records.length - 1] = record;
        packedRecords = records;
    }

    /**
     * Linear search on map, x, y and kind, ignoring the value; returns -1 when absent.
     */
    private static int indexOfRecord(byte map, byte x, byte y, byte kind) {
        int length = packedRecords.length;
        for (int i = 0; i < length; i++) {
            long record = packedRecords[i];
            if (((byte) (int) (record >> 56) & 0xff) == map && (byte) (int) (record >> 48 & 0xffL) == x
                    && (byte) (int) (record >> 40 & 0xffL) == y && (byte) (int) (record >> 32 & 0xffL) == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -128 when no record exists, which callers test as the missing marker.
     */
    private static byte getRecordValue(byte map, byte x, byte y, byte kind) {
        int index;
        if ((index = indexOfRecord(map, x, y, kind)) != -1) {
            return (byte) (int) (packedRecords[index] >> 24);
        }
        return -128;
    }

    /**
     * Updates the value in place when a record for this map, cell and kind exists; otherwise
     * appends one.
     */
    static void setRecord(byte map, byte x, byte y, byte kind, byte value) {
        int index;
        if ((index = indexOfRecord(map, x, y, kind)) == -1) {
            appendRecord(map, x, y, kind, value);
            return;
        }
        long record = ((map & 0xffL) << 56) + ((x & 0xffL) << 48) + ((y & 0xffL) << 40)
                + ((kind & 0xffL) << 32) + ((value & 0xffL) << 24);
        packedRecords[index] = record;
    }

    /**
     * Needs mapRows and mapCols for the current map, since the grid is sized from them.
     */
    static void initActorLists() {
        actorGrid = new BattleUnit[mapRows][mapCols];
        actorsById = new Hashtable();
        activeEffects = new Vector();
        pendingActors = new Vector();
        timedActors = new Vector();
    }

    /**
     * A unit on an occupied cell is attached to the chain of the unit already there rather than
     * replacing it. An existing entry with the same id is replaced only in actorsById.
     */
    static void addActor(BattleUnit unit) {
        actorsById.put(new Integer(unit.side), unit);
        int x = unit.tileX;
        int y = unit.tileY;
        if (actorGrid[y][x] != null) {
            actorGrid[y][x].attachUnit(unit);
            return;
        }
        actorGrid[y][x] = unit;
    }

    static BattleUnit getActor(int id) {
        return (BattleUnit) actorsById.get(new Integer(id));
    }

    /**
     * Returns only the head of the cell's chain.
     */
    static BattleUnit getActorAt(int x, int y) {
        return actorGrid[y][x];
    }

    /**
     * removeFromChain returns the cell's new head, which is null or another unit when the removed
     * one headed the chain.
     */
    static void removeActor(BattleUnit unit) {
        actorsById.remove(new Integer(unit.side));
        int x = unit.tileX;
        int y = unit.tileY;
        BattleUnit head = actorGrid[y][x];
        actorGrid[y][x] = head.removeFromChain(head, unit);
        unit.tail = null;
    }

    /**
     * Unlinks the unit from its old cell's chain and links it into the new cell; a move onto its
     * own cell does nothing.
     */
    static void moveActor(BattleUnit unit, int x, int y, boolean onTop) {
        if (unit.tileX == x && unit.tileY == y) {
            return;
        }
        int oldX = unit.tileX;
        int oldY = unit.tileY;
        BattleUnit head = actorGrid[oldY][oldX];
        actorGrid[oldY][oldX] = head.removeFromChain(head, unit);
        unit.tail = null;
        if (actorGrid[y][x] != null) {
            BattleUnit other = actorGrid[y][x];
            // onTop puts the moved unit at the head of the chain, except over role 7 and 8 units,
            // which always stay at the head.
            if (other.role != 8 && other.role != 7 && onTop) {
                actorGrid[y][x] = unit;
                unit.tail = other;
            } else {
                other.attachUnit(unit);
            }
        } else {
            actorGrid[y][x] = unit;
        }
        unit.tileX = x;
        unit.tileY = y;
    }

    /**
     * Returns the first unit with this spriteSet in the table's enumeration order, or null.
     */
    static BattleUnit findActorByType(int type) {
        Enumeration units = actorsById.elements();
        while (units.hasMoreElements()) {
            BattleUnit unit = (BattleUnit) units.nextElement();
            if (unit.spriteSet == type) {
                return unit;
            }
        }
        return null;
    }

    static void notifyActors(int status) {
        Enumeration units = actorsById.elements();
        while (units.hasMoreElements()) {
            ((BattleUnit) units.nextElement()).onStatus(status);
        }
    }

    /**
     * Every actor on the map gains rage once per call.
     */
    static void updateAllActors() {
        Enumeration units = actorsById.elements();
        while (units.hasMoreElements()) {
            ((BattleUnit) units.nextElement()).gainRage();
        }
    }

    /**
     * Stamps the queue time; processQueuedActors brings the unit back spawnDelay milliseconds
     * later.
     */
    static void queueActor(BattleUnit unit) {
        pendingActors.addElement(unit);
        unit.lastTick = System.currentTimeMillis();
    }

    /**
     * A due unit is rebuilt at its home tile with full hp and mp, visible and facing its start
     * direction. If an actor with its id already exists, it is only dropped from the queue.
     */
    static void processQueuedActors() {
        int size = pendingActors.size();
        int i = 0;
        while (i < size) {
            BattleUnit unit = (BattleUnit) pendingActors.elementAt(i);
            if (System.currentTimeMillis() - unit.lastTick >= unit.spawnDelay) {
                if (getActor(unit.side) == null) {
                    unit.resetBattle();
                    unit.onTileChange(unit.prevTileX, unit.prevTileY);
                    addActor(unit);
                    unit.hp = unit.getMaxHp();
                    unit.mp = unit.getMaxMp();
                    unit.animState = 0;
                    unit.visible = true;
                    unit.setFacing(unit.startDir);
                }
                pendingActors.removeElementAt(i);
                // Shrinking size along with the vector keeps the loop bound right after a removal.
                size--;
                continue;
            }
            i++;
        }
    }

    /**
     * Direction 0 is up, 1 down, 2 left and 3 right; any other value tests the current cell.
     * Leaving the map or entering a blocked cell fails before any unit is checked, and role 8
     * units never block.
     */
    static boolean canMoveTowards(int x, int y, int direction, boolean ignoreActors) {
        if (direction == 0) {
            if (--y < 0) {
                return false;
            }
        } else if (direction == 1) {
            y++;
            if (y >= mapRows) {
                return false;
            }
        } else if (direction == 2) {
            if (--x < 0) {
                return false;
            }
        } else if (direction == 3) {
            x++;
            if (x >= mapCols) {
                return false;
            }
        }
        BattleUnit unit = actorGrid[y][x];
        if (mapTiles[y][x] < 0) {
            return false;
        }
        // Role 1 units with id 121 or more never block movement.
        if (unit != null && unit.role == 1 && unit.side >= 121) {
            return true;
        }
        if (unit != null && unit.role != 8) {
            // With ignoreActors set, only role 5 and 6 units still block; otherwise a unit blocks
            // unless it is role 7 or has animState 64.
            if (ignoreActors && unit.role != 6 && unit.role != 5) {
                return true;
            }
            if (unit.role != 7 && unit.animState != 64) {
                return false;
            }
            return true;
        }
        return true;
    }

    // Queues a random walk that stays within the unit's range around its home tile
    static void aiActorMove(BattleUnit unit) {
        if (random == null) {
            random = new Random();
        }

        if (EventBus.isBlocked()) {
            return;
        }

        // Eight rolls in ten queue a byte 0 action instead of a walk; a roll of 0 or 1 is used as
        // the first direction, up or down.
        int roll;
        if ((roll = Math.abs(random.nextInt() % 10)) >= 2) {
            unit.actionQueue.enqueue(new Byte((byte) 0));
            return;
        }

        byte direction = (byte) roll;
        // Random directions are tried until one step in that direction stays within leashRange of
        // the home tile on both axes.
        while (true) {
            int x = unit.tileX;
            int y = unit.tileY;
            if (direction == 0) {
                y--;
            } else if (direction == 1) {
                y++;
            } else if (direction == 2) {
                x--;
            } else if (direction == 3) {
                x++;
            }

            // The unit stays within leashRange cells of its home tile on each axis.
            if (Math.abs(x - unit.prevTileX) <= unit.leashRange && Math.abs(y - unit.prevTileY) <= unit.leashRange) {
                // A leashRange of 0 would divide by zero here.
                int steps = Math.abs(random.nextInt() % unit.leashRange);

                // A step count from 0 to leashRange - 1 is drawn again until the end cell stays
                // inside both the leash and the map; a count of 0 queues nothing.
                while (true) {
                    int targetX = unit.tileX;
                    int targetY = unit.tileY;
                    if (direction == 0) {
                        targetY -= steps;
                    } else if (direction == 1) {
                        targetY += steps;
                    } else if (direction == 2) {
                        targetX -= steps;
                    } else if (direction == 3) {
                        targetX += steps;
                    }

                    if (Math.abs(targetX - unit.prevTileX) <= unit.leashRange && Math.abs(targetY - unit.prevTileY) <= unit.leashRange && targetX >= 0 && targetX < mapCols
                            && targetY >= 0 && targetY < mapRows) {
                        for (int i = 0; i < steps; i++) {
                            BattleUnit.encodeCheck(unit.speed, direction, false, false, unit.actionQueue);
                        }

                        return;
                    }

                    steps = Math.abs(random.nextInt() % unit.leashRange);
                }
            }

            direction = (byte) Math.abs(random.nextInt() % 4);
        }
    }

    static void leaderStartTurn() {
        party[0].getMaxHp();
    }

    static void leaderEndTurn() {
        party[0].getMaxMp();
    }

    static void debugLeaderState() {
        new StringBuffer().append(party[0].level).append("").toString();
    }

    /**
     * Only a living unit whose side is not 0 can be chosen; with keepCurrent set, an existing
     * choice is kept.
     */
    static void setAutoTarget(BattleUnit unit, boolean keepCurrent) {
        if (unit.hp > 0 && unit.side != 0) {
            if (!keepCurrent || selectedActor == null) {
                selectedActor = unit;
                System.currentTimeMillis();
            }
        }
    }

    /**
     * 256 item counts and 32 equipment slots, eight per member id from 0 to 3; item data loads
     * only once.
     */
    static void initItemTables() {
        itemCounts = new int[256];
        equippedItems = new int[32];
        if (ItemData.count() == 0) {
            ItemData.loadAll();
        }
    }

    /**
     * No bounds or sign check; itemId must be below 256.
     */
    static void addItem(int itemId, int amount) {
        itemCounts[itemId] += amount;
    }

    /**
     * An amount of 0 clears the count entirely; otherwise the count drops and stops at 0.
     */
    static void removeItem(int itemId, int amount) {
        if (amount == 0) {
            itemCounts[itemId] = 0;
            return;
        }
        itemCounts[itemId] -= amount;
        if (itemCounts[itemId] < 0) {
            itemCounts[itemId] = 0;
        }
    }

    /**
     * The slot index is member id times 8 plus item type - 1, so member 2 with a type 3 item uses
     * index 18. Whatever was in that slot goes back to stock first, then one of the new item is
     * taken from stock. Nothing happens without one in stock.
     */
    static void equipItem(int memberId, int itemId) {
        if (itemCounts[itemId] <= 0) {
            return;
        }
        ItemData item = ItemData.get(itemId);
        byte slot = (byte) (item.type - 1);
        unequipItem(memberId, item.type);
        equippedItems[(memberId << 3) + slot] = itemId;
        itemCounts[itemId]--;
    }

    /**
     * Same as equipItem, but reports whether the item was in stock.
     */
    static boolean tryEquipItem(int memberId, int itemId) {
        if (itemCounts[itemId] <= 0) {
            return false;
        }
        ItemData item = ItemData.get(itemId);
        byte slot = (byte) (item.type - 1);
        unequipItem(memberId, item.type);
        equippedItems[(memberId << 3) + slot] = itemId;
        itemCounts[itemId]--;
        return true;
    }

    /**
     * An empty slot (0) changes nothing. Otherwise the item returns to stock, and the member's hp
     * and mp are cut to the maxima, which may have fallen. The member must be in the party.
     */
    static void unequipItem(int memberId, byte type) {
        byte slot = (byte) (type - 1);
        int itemId = equippedItems[(memberId << 3) + slot];
        equippedItems[(memberId << 3) + slot] = 0;
        if (itemId != 0) {
            addItem(itemId, 1);
            BattleUnit member = getPartyMember(memberId);
            if (member.hp > member.getMaxHp()) {
                member.hp = member.getMaxHp();
            }
            if (member.mp > member.getMaxMp()) {
                member.mp = member.getMaxMp();
            }
        }
    }

    /**
     * Searches only the first partyCount places; returns null when the id is not among them.
     */
    static PlayerCharacter getPartyMember(int memberId) {
        for (int i = 0; i < partyCount; i++) {
            if (party[i].side == memberId) {
                return party[i];
            }
        }
        return null;
    }

    static ItemData getEquippedItemAt(int index) {
        return ItemData.get(equippedItems[index]);
    }

    /**
     * Returns null for an index outside the 32 slots.
     */
    static ItemData getEquippedItem(int memberId, int slot) {
        if ((memberId << 3) + slot < equippedItems.length && (memberId << 3) + slot >= 0) {
            return ItemData.get(equippedItems[(memberId << 3) + slot]);
        }
        return null;
    }

    // Picks a drop from the item list using the percent rates
    static ItemData rollDrop(short[] items, byte[] rates) {
        // The roll is 0 to 99, and nothing drops when it exceeds the rate total. Otherwise the
        // first item whose running total passes the roll wins. With rates 10 and 20, roll 25 gives
        // the second item, while roll 30 passes the total check but no running total exceeds it,
        // so nothing drops. doubleDropRate counts every rate twice, and rates must be at least as
        // long as items.
        if (items != null && rates != null) {
            int total = 0;
            for (int i = 0; i < rates.length; i++) {
                total += rates[i];
                if (doubleDropRate) {
                    total += rates[i];
                }
            }
            if (total > 0) {
                int roll;
                if ((roll = Math.abs(random.nextInt() % 100)) > total) {
                    return null;
                }
                int sum = 0;
                for (int i = 0; i < items.length; i++) {
                    sum += rates[i];
                    if (doubleDropRate) {
                        sum += rates[i];
                    }
                    if (items[i] != 0 && rates[i] != 0 && roll < sum) {
                        return ItemData.get(items[i]);
                    }
                }
            }
            return null;
        }
        return null;
    }

    static BattleUnit findFrontActor(int x, int y) {
        BattleUnit unit;
        // Walks the cell's chain until a role 7 unit; returns null when there is none.
        for (unit = actorGrid[y][x]; unit != null && unit.role != 7; unit = unit.tail) {
        }
        return unit;
    }

    /**
     * Appends each held item of the given type, or of every type for -1, to the given vector or to
     * a new one. Index 0 is included when item data exists for it.
     */
    static Vector collectItemsOfType(Vector items, byte type) {
        if (items == null) {
            items = new Vector();
        }
        int length = itemCounts.length;
        for (int i = 0; i < length; i++) {
            ItemData item;
            if (itemCounts[i] != 0 && (item = ItemData.get(i)) != null && (item.type == type || type == -1)) {
                items.addElement(item);
            }
        }
        return items;
    }

    /**
     * One label per item, showing its current count.
     */
    static String[] describeItems(Vector items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ItemData item = (ItemData) items.elementAt(i);
            labels[i] = new StringBuffer().append(item.name).append("    × ").append(itemCounts[item.id]).toString();
        }
        return labels;
    }

    // Opens the chest in front of the player; item 251 is the key
    static boolean openChest() {
        // Only an unopened chest on the cell from getAdjacentTile counts. Without a key, a modal
        // result of -1 returns false, and SmsSendScreen 16 must then return 2 before 50 keys are
        // added. Opening uses one key and grants money for item 209, or the item otherwise. It
        // then empties the chest, swaps in the opened tile and appends a kind 0 record that
        // addChest finds when the map is built again.
        if (chestTiles == null) {
            return false;
        }
        byte[] tile;
        if ((tile = party[0].getAdjacentTile())[0] != -1 && tile[1] != -1) {
            int count = chestTiles.length;
            for (int i = 0; i < count; i++) {
                if (tile[0] == chestTiles[i][0] && tile[1] == chestTiles[i][1] && chestRewards[i][0] != -1) {
                    if (itemCounts[251] == 0) {
                        if (Dialogs.showModal("Cha khóa số lượng không đủ , hiện tại mua?",
                                (byte) 0, (byte) 1, Dialogs.REGION_FULL) == -1) {
                            return false;
                        }
                        if (SmsSendScreen.openSendScreen((byte) 16, Game2.canvas.midlet) != 2) {
                            return false;
                        }
                        itemCounts[251] += 50;
                    }
                    String gained = "Đạt được";
                    String money = "Tiền";
                    if (chestRewards[i][0] == 209) {
                        itemCounts[251]--;
                        itemCounts[0] += chestRewards[i][1];
                        Dialogs.showModal(new StringBuffer().append(gained).append(chestRewards[i][1]).append(money).toString(), (byte) 0,
                                (byte) -1, Dialogs.REGION_MIDDLE);
                    } else {
                        addItem(chestRewards[i][0], chestRewards[i][1]);
                        itemCounts[251]--;
                        ItemData item = ItemData.get(chestRewards[i][0]);
                        Dialogs.showModal(new StringBuffer().append("Đã lấy được").append(item.name)
                                .append(chestRewards[i][1]).append("Cái").append("#").toString(), (byte) 0, (byte) -1,
                                Dialogs.REGION_MIDDLE);
                    }
                    chestRewards[i][0] = -1;
                    chestRewards[i][1] = -1;
                    setTile(tile[0], tile[1], openedChestTile);
                    appendRecord((byte) currentMapId, tile[0], tile[1], (byte) 0, (byte) 1);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Reads level stats from /role<id>.dat: a count byte, then seven shorts (14 bytes) per level.
     * level is 1-based, so level 3 skips two 14-byte entries and reads the third. A level outside
     * the count, or a read error, gives null.
     */
    static short[] loadRoleStats(int roleId, int level) {
        try {
            level--;
            DataInputStream in;
            byte count = (in = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/role").append(roleId).append(".dat").toString())))
                    .readByte();
            for (int i = 0; i < count; i++) {
                if (i == level) {
                    short[] stats = new short[7];
                    for (int j = 0; j < 7; j++) {
                        stats[j] = in.readShort();
                    }
                    in.close();
                    return stats;
                }
                in.skip(14L);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Subtracts the camera offsets from the unit's pixel position and clamps the view to the map.
     * For example, a 480-pixel map on a 240-pixel screen, with the unit at 400 and cameraX 120,
     * gives 280, which is clamped to 240.
     */
    static void centerCameraOn(BattleUnit unit) {
        int px = unit.pixelX - cameraX;
        int py = unit.pixelY - cameraY;
        if (px < 0) {
            px = 0;
        } else if (px > viewWorldWidth - screenWidth) {
            px = viewWorldWidth - screenWidth;
        }
        if (py < 0) {
            py = 0;
        } else if (py > viewWorldHeight - screenHeight) {
            py = viewWorldHeight - screenHeight;
        }
        updateViewport(px, py);
        unit.updateOffsets();
    }

    /**
     * These sizes are part of the slot format, since loadSlot reads exactly this many flags and
     * counters.
     */
    static void allocMapBuffers() {
        scriptFlags = new byte[128];
        encounterCounts = new int[160];
    }

    /**
     * Direction from one unit toward the other, using the codes of canMoveTowards. Units in
     * different columns always get left or right, even when the rows differ more, and the same
     * cell gives 1.
     */
    static byte compareDirection(BattleUnit from, BattleUnit to) {
        if (from.tileX == to.tileX) {
            if (from.tileY > to.tileY) {
                return 0;
            }
            return 1;
        }
        if (from.tileX > to.tileX) {
            return 2;
        }
        return 3;
    }

    /**
     * Only straight lines give a real direction; diagonal pairs return 0, and equal points return
     * 1.
     */
    static byte directionBetween(int fromX, int fromY, int toX, int toY) {
        if (fromX == toX) {
            if (fromY > toY) {
                return 0;
            }
            return 1;
        }
        if (fromY == toY) {
            if (fromX > toX) {
                return 2;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Opposite of a direction: 0 and 1 swap; 2, 5 and 6 give 3; every other value, including 3,
     * gives 2.
     */
    static byte mirrorDirection(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
            case 5:
            case 6:
                return 3;
            default:
                return 2;
        }
    }

    // Vẽ số
    static int drawNumber(String text, int x, int y, int width, int height, int anchor, Graphics g) {
        // Loads /num5.png once and cuts it into eleven equal glyphs; drawing uses the measured
        // glyph size rather than the width and height passed in.
        if (numberImage == null || lastNumberSet != 5) {
            int digitCount = 11;
            int set = 5;
            numberImage = Game2.loadImage(new StringBuffer().append("/num").append(set).append(".png").toString());
            numberWidth = numberImage.getWidth() / digitCount;
            numberHeight = numberImage.getHeight();
            lastNumberSet = set;
        }

        return drawDigits(text, numberImage, x, y, numberWidth, numberHeight, anchor, g);
    }

    // Draws digits cut from a strip image, aligned by the anchor
    static int drawDigits(String text, Image image, int x, int y, int width, int height, int anchor, Graphics g) {
        // Glyphs are the digits 0 to 9, then glyph 10 for both '/' and '+' and glyph 11 for '-'.
        // Any other character repeats the previous glyph, or glyph 0 at the start. Returns x after
        // the last glyph; "12" with 5-pixel glyphs anchored TOP|RIGHT at 100 starts at 90 and
        // returns 100.
        int length = text.length();
        int offset = 0;
        if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
            // Only these four anchors move x or y; others leave x and y as given.
            x -= length * width >> 1;
        } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            x -= length * width;
        } else if (anchor == (Graphics.VCENTER | Graphics.HCENTER)) {
            x -= length * width >> 1;
            y -= height >> 1;
        } else if (anchor == (Graphics.VCENTER | Graphics.LEFT)) {
            y -= height >> 1;
        }

        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                offset = (ch - 48) * width;
            } else if (ch == '/') {
                offset = width * 10;
            } else if (ch == '+') {
                offset = width * 10;
            } else if (ch == '-') {
                offset = width * 11;
            }

            g.setClip(x, y, width, height);
            g.drawImage(image, x - offset, y, Graphics.TOP | Graphics.LEFT);
            x += width;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        return x;
    }

    /**
     * Same as drawDigits for a thirteen-glyph strip ('+' 10, '/' 11, '-' 12); it also lifts text
     * anchored BOTTOM|LEFT by its height.
     */
    static int drawStringImageRight(String text, Image image, int x, int y, int width, int height, int anchor, Graphics g) {
        int length = text.length();
        int offset = 0;
        if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
            x -= length * width >> 1;
        } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            x -= length * width;
        } else if (anchor == (Graphics.VCENTER | Graphics.HCENTER)) {
            x -= length * width >> 1;
            y -= height >> 1;
        } else if (anchor == (Graphics.VCENTER | Graphics.LEFT)) {
            y -= height >> 1;
        } else if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
            y -= height;
        }

        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                offset = (ch - 48) * width;
            } else if (ch == '/') {
                offset = width * 11;
            } else if (ch == '+') {
                offset = width * 10;
            } else if (ch == '-') {
                offset = width * 12;
            }

            g.setClip(x, y, width, height);
            g.drawImage(image, x - offset, y, Graphics.TOP | Graphics.LEFT);
            x += width;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        return x;
    }

    // Starts the lose screen with a random text
    static void startLoseScreen() {
        // The text is wrapped to the screen width minus 8, typing restarts from the first letter,
        // and the lose tune plays with a loop count of 1.
        int index = Math.abs(random.nextInt() % GameStrings.descriptions.length);
        Vector lines = new Vector();
        Game2.wrapText(lines, GameStrings.descriptions[index], screenWidth - 8);
        loseLines = new String[lines.size()];
        lines.copyInto(loseLines);
        SoundPlayer.play("/lose.mid", 1, SoundPlayer.defaultVolume, false);
        loseScreenActive = true;
        loseLine = 0;
        loseChar = 0;
        loseScroll = 0;
    }

    // After a paid revive the player continues; otherwise the game returns to the menu
    static void handleDefeat(int choice) {
        // Choice 0 does nothing. Otherwise SmsSendScreen 15 is opened. On result 2, the leader
        // returns at its tile with full hp and mp, is re-added to the grid, and the camera centres
        // on it; music then resumes and five of item 31 are added.
        if (choice != 0) {
            if (SmsSendScreen.openSendScreen((byte) 15, Game2.canvas.midlet) == 2) {
                loseScreenActive = false;
                loseScreenDone = false;
                party[0].stepProgress = 0;
                party[0].hp = party[0].getMaxHp();
                party[0].mp = party[0].getMaxMp();
                party[0].addExperience(party[0].getLevelCost());
                party[0].setFacing(party[0].startDir);
                addActor(party[0]);
                party[0].onTileChange(party[0].tileX, party[0].tileY);
                centerCameraOn(party[0]);
                party[0].visible = true;
                party[0].animState = 0;
                SoundPlayer.play(SoundPlayer.defaultTrack, SoundPlayer.defaultLoops, SoundPlayer.defaultVolume, false);
                addItem(31, 5);
                return;
            }
            Dialogs.showModal("Nhân vật đã chết , mời đọc lưu trữ", (byte) 0,
                    (byte) -1, Dialogs.REGION_MIDDLE);
            loseScreenActive = false;
            loseScreenDone = false;
            Game2.canvas.popAllScreens();
            Game2.canvas.setScreen(new MenuScreen());
        }
    }

    // Darkens the screen and types the lose text letter by letter
    static void paintLoseScreen(Graphics g) {
        // Centres a block of four font heights plus 24 pixels per extra line; three lines span
        // fontHeight * 4 + 48.
        int y = (screenHeight - ((Game2.fontHeight << 2) + 24 * (loseLines.length - 1)) >> 1) + Game2.halfFontHeight;
        int lastLine = loseLines.length - 1;
        g.setColor(0);
        // Every other scan line above loseScroll is darkened; loseScroll grows 10 pixels per call
        // until it passes the screen height.
        for (int i = 0; i < loseScroll; i += 2) {
            g.drawLine(0, i, screenWidth, i);
        }
        if (loseScroll <= screenHeight + 10) {
            loseScroll += 10;
        }
        g.setColor(16777215);
        for (int i = 0; i <= loseLine; i++) {
            if (i == loseLine) {
                g.setColor(0);
                g.fillRect(0, y, screenWidth, Game2.fontHeight);
                g.setColor(16777215);
                g.drawString(loseLines[i].substring(0, loseChar), screenWidth - Game2.font.stringWidth(loseLines[i]) >> 1, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0);
                g.fillRect(0, y, screenWidth, Game2.fontHeight);
                g.setColor(16777215);
                g.drawString(loseLines[i], screenWidth - Game2.font.stringWidth(loseLines[i]) >> 1, y, Graphics.TOP | Graphics.LEFT);
            }
            y += 24;
        }
        // One letter is added per call. Finishing a line moves to the next one, and finishing the
        // last line sets loseScreenDone.
        if (loseLine < lastLine) {
            if (++loseChar >= loseLines[loseLine].length()) {
                loseLine++;
                loseChar = 0;
                return;
            }
        } else {
            if (loseChar < loseLines[loseLine].length()) {
                loseChar++;
                return;
            }
            loseScreenDone = true;
        }
    }

    /**
     * This test and the four position tests after it return false when no actor has the id.
     */
    static boolean isActorAt(byte id, byte x, byte y) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        return unit.tileX == x && unit.tileY == y;
    }

    static boolean isActorLeftOf(byte id, byte x) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        return unit.tileX < x;
    }

    static boolean isActorRightOf(byte id, byte x) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        return unit.tileX > x;
    }

    static boolean isActorAbove(byte id, byte y) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        return unit.tileY < y;
    }

    static boolean isActorBelow(byte id, byte y) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        return unit.tileY > y;
    }

    // True when the actor stands in front of the player; it then turns to the player
    static boolean talkToActor(byte id) {
        // The actor must be a Boss; it is kept so that endTalk can end the pose.
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        byte[] tile = party[0].getAdjacentTile();
        if (unit.tileX == tile[0] && unit.tileY == tile[1]) {
            lastTargetActor = unit;
            ((Boss) unit).startAttack(compareDirection(unit, party[0]));
            return true;
        }
        return false;
    }

    static void endTalk() {
        if (lastTargetActor != null) {
            ((Boss) lastTargetActor).endAttack();
            lastTargetActor = null;
        }
    }

    static boolean isFlagEqual(byte flag, byte value) {
        return scriptFlags[flag] == value;
    }

    static boolean isFlagLess(byte flag, byte value) {
        return scriptFlags[flag] < value;
    }

    static boolean isFlagGreater(byte flag, byte value) {
        return scriptFlags[flag] > value;
    }

    /**
     * Stock counts first. For an amount of 1, an item equipped in slots 0 to 7, the slots of
     * member id 0, also counts.
     */
    static boolean hasItem(short itemId, int amount) {
        if (itemCounts[itemId] >= amount) {
            return true;
        }
        if (amount == 1) {
            for (int i = 0; i < 8; i++) {
                if (itemId == equippedItems[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the eight slots starting at memberId * 8.
     */
    static boolean hasEquipped(byte memberId, short itemId) {
        if (equippedItems[memberId << 3] != itemId && equippedItems[(memberId << 3) + 1] != itemId && equippedItems[(memberId << 3) + 2] != itemId
                && equippedItems[(memberId << 3) + 3] != itemId && equippedItems[(memberId << 3) + 4] != itemId
                && equippedItems[(memberId << 3) + 5] != itemId && equippedItems[(memberId << 3) + 6] != itemId
                && equippedItems[(memberId << 3) + 7] != itemId) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when the actor is missing or has no skill array.
     */
    static boolean hasSkill(byte id, short skill) {
        BattleUnit unit;
        if ((unit = getActor(id)) != null && unit.skills != null) {
            for (int i = 0; i < unit.skills.length; i++) {
                if (unit.skills[i] == skill) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True when the actor is in the 3 by 3 block around the leader while the leader's animState is
     * 0. The id is then recorded in recruitedList, so addMonster will not add it again on this
     * map.
     */
    static boolean isActorNear(byte id) {
        BattleUnit unit;
        if ((unit = getActor(id)) != null && party[0].animState == 0 && unit.tileX >= party[0].tileX - 1 && unit.tileX <= party[0].tileX + 1
                && unit.tileY >= party[0].tileY - 1 && unit.tileY <= party[0].tileY + 1) {
            recruitedList[recruitedCount++] = id;
            return true;
        }
        return false;
    }

    /**
     * A missing actor counts as dead.
     */
    static boolean isActorDead(byte id) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return true;
        }
        return unit.hp <= 0;
    }

    // Clears what a new game does not set up again: the party size, the quest log and the members
    // kept after leaving
    static void resetSession() {
        partyCount = 1;
        skillNames.clear();
        tempRoles = null;
    }

    /**
     * Builds the member from the first source that applies: the departed-member table; the slot's
     * record id + 2, when a slot is loaded and the record holds more than one byte; or fresh level
     * 1 stats under a fixed name for ids 0 to 3. getLevelCost experience is then added until its
     * level reaches the leader's, and a join message is shown. Any exception gives false.
     */
    static boolean joinParty(byte id) {
        try {
            DataInputStream saved;
            if (currentSlot == -1) {
                saved = null;
            } else {
                RecordStorage.openStore(new StringBuffer().append(saveKeyPrefix).append("_").append("slot").append(currentSlot).toString(), 5, null);
                byte[] data = RecordStorage.readRecord(id + 2);
                RecordStorage.closeStore();
                saved = data != null && data.length > 1 ? new DataInputStream(new ByteArrayInputStream(data)) : null;
            }
            if (tempRoles != null && tempRoles.containsKey(new Byte(id))) {
                System.out.println("get role from tmpRole!");
                party[partyCount] = (PlayerCharacter) tempRoles.remove(new Byte(id));
            } else if (saved == null) {
                System.out.println("get role from role.s!");
                String[] names = {"Liễu Trục Lãng", "Hạ Tuyết hiên", "Lặng yên",
                        "Tiết Linh Vũ"};
                party[partyCount] = new PlayerCharacter(id, names[id], id, readRoleStats(id, 1), false);
            } else {
                System.out.println("get role from rms!");
                party[partyCount] = new PlayerCharacter(saved, false);
            }
            party[partyCount].activeType = party[partyCount].unitType;
            partyIds[partyCount] = id;
            partyCount++;
            while (party[partyCount - 1].level < party[0].level) {
                party[partyCount - 1].addExperience(party[partyCount - 1].getLevelCost());
            }
            Dialogs.showModal(new StringBuffer().append(party[partyCount - 1].displayName).append("Gia nhập đội ngũ")
                    .toString(), (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Place 0 is never searched, so the leader cannot leave. The member goes into tempRoles under
     * its id for joinParty, its place is emptied, and later members shift down one place; ids 0,
     * 2, 3 become 0, 3 when 2 leaves. Always returns true.
     */
    static boolean leaveParty(byte id) {
        for (int i = 1; i < partyCount; i++) {
            if (partyIds[i] == id) {
                party[i].pendingSkill = null;
                party[i].comboSkill = null;
                if (tempRoles == null) {
                    tempRoles = new Hashtable();
                }
                party[i].pendingSkill = null;
                party[i].comboSkill = null;
                System.gc();
                tempRoles.put(new Byte(id), party[i]);
                String name = party[i].displayName;
                party[i] = null;
                partyIds[i] = -127;
                partyCount--;
                int target = i;
                for (int next = i + 1; next < partyCount + 1 && party[next] != null; next++) {
                    party[target] = party[next];
                    partyIds[target] = partyIds[next];
                    party[next] = null;
                    partyIds[next] = -127;
                    target++;
                }
                Dialogs.showModal(new StringBuffer().append(name).append("Rời khỏi đội ngũ").toString(),
                        (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
            }
        }
        return true;
    }

    static short[] readRoleStats(int roleId, int level) {
        try {
            level--;
            DataInputStream in;
            byte count = (in = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/role").append(roleId).append(".dat").toString())))
                    .readByte();
            for (int i = 0; i < count; i++) {
                if (i == level) {
                    short[] stats = new short[7];
                    for (int j = 0; j < 7; j++) {
                        stats[j] = in.readShort();
                    }
                    in.close();
                    return stats;
                }
                in.skip(14L);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only logs the text.
     */
    static boolean systemMessage(String message) {
        Log.info(new StringBuffer().append("[System Msg] ").append(message).toString());
        return false;
    }

    /**
     * Encodes the walk into the actor's result queue and registers a role<id> event; returns false
     * when the actor is missing.
     */
    static boolean walkActor(byte id, boolean follow, byte x, byte y, byte speed) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        BattleUnit.encodeStep(x, y, speed, follow, unit.resultQueue);
        EventBus.register(new StringBuffer().append("role").append(id).toString(), "");
        return true;
    }

    /**
     * Queues a turn in the same way as walkActor.
     */
    static boolean faceActor(byte id, byte direction) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        BattleUnit.encodeFace(direction, unit.resultQueue);
        EventBus.register(new StringBuffer().append("role").append(id).toString(), "");
        return true;
    }

    /**
     * Adds a Boss unless the id is taken; returns false in both cases.
     */
    static boolean addNpc(byte id, byte template, byte weight, byte x, byte y, byte direction, byte speed, String text) {
        if (getActor(id) != null) {
            return false;
        }
        addActor(new Boss(id, template, weight, x, y, direction, speed, text));
        return false;
    }

    /**
     * Adds an ArrowSprite unless the id is taken; returns false in both cases.
     */
    static boolean addArrow(byte id, byte template, byte x, byte y) {
        if (getActor(id) != null) {
            return false;
        }
        addActor(new ArrowSprite(id, template, x, y));
        return false;
    }

    // Shows a speech bubble next to the actor, or a timed one when seconds is not 0
    static boolean say(byte id, byte style, byte direction, String text, byte seconds) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        if (dialog == null) {
            dialog = new ScrollingText2(style);
        }
        dialog.setListener(BattleScreen.instance);
        if (style == 0) {
            dialog.addText(new StringBuffer().append("#g").append(unit.displayName).append(":#").append(text).toString(), style);
        } else {
            dialog.addText(new StringBuffer().append("#g").append(unit.displayName).append(":#&").append(text).toString(), style);
        }
        // Untimed: the box is placed above the actor, or below it for directions above 1. It is
        // clamped to the screen with its arrow pointing at the actor, and stays up under the talk
        // event until endSay. Timed: the box goes to the unit for seconds * 1000 ms and into
        // timedActors, and the next say builds a new box.
        if (seconds == 0) {
            int x = unit.pixelX - scrollX - (dialog.getWidth() >> 1);
            int pointerOffset = tileHeight;
            if (x < 0) {
                x = 0;
            } else if (x + dialog.getWidth() > screenWidth) {
                x = screenWidth - dialog.getWidth();
            }
            int y = unit.pixelY - scrollY - pointerOffset - dialog.getHeight();
            if (direction > 1) {
                y = unit.pixelY - scrollY + pointerOffset;
                pointerOffset = -halfTileHeight;
            }
            if (y < 0) {
                y = 0;
            } else if (y + dialog.getHeight() > screenHeight) {
                y = screenHeight - dialog.getHeight();
            }
            int shift = 0;
            if (direction == 1 || direction == 3) {
                shift = halfTileWidth;
            }
            dialog.setArrowPoint(unit.pixelX - scrollX + shift, unit.pixelY - scrollY - pointerOffset, direction);
            dialog.setPosition(x, y);
            EventBus.register("talk", "talk");
            Game2.canvas.show(dialog);
            BattleScreen.instance.setRepaintAlways(true);
            return true;
        }
        unit.setBubble(direction, dialog, seconds * 1000);
        timedActors.addElement(unit);
        dialog = null;
        return false;
    }

    /**
     * Loads the faces sprite set on the first miss, then gives the face to the actor, which must
     * exist.
     */
    static boolean setActorFace(byte id, byte faceId) {
        BattleUnit unit = getActor(id);
        Sprite face;
        if ((face = Sprite.getSprite(new StringBuffer().append("face_").append(faceId).toString(), true)) == null) {
            Sprite.load("faces", null, true);
            face = Sprite.getSprite(new StringBuffer().append("face_").append(faceId).toString(), true);
        }
        unit.setEmote(face);
        return true;
    }

    static void endSay() {
        EventBus.release("talk");
        BattleScreen.instance.setRepaintAlways(false);
    }

    /**
     * Only records the target and registers jumpMap; jumpPending is left set for the code that
     * performs the jump.
     */
    static boolean jumpToMap(byte map, byte col, byte row, byte direction) {
        jumpMap = map;
        jumpCol = col;
        jumpRow = row;
        jumpDir = direction;
        jumpPending = true;
        EventBus.register("jumpMap", "jumpMap");
        return true;
    }

    /**
     * Ids build up until openTrade hands them to a TradeScreen and clears the list for the next
     * trade.
     */
    static boolean addTradeItem(short itemId) {
        if (tradeItemIds == null) {
            tradeItemIds = new Vector();
        }
        tradeItemIds.addElement(new Short(itemId));
        return false;
    }

    static boolean openTrade() {
        TradeScreen screen = new TradeScreen(tradeItemIds);
        tradeItemIds = null;
        Game2.canvas.show(screen);
        return false;
    }

    /**
     * Overwrites the flag; addFlag adds to it instead.
     */
    static boolean setFlag(byte flag, byte value) {
        scriptFlags[flag] = value;
        return false;
    }

    /**
     * Blocks the calling thread; interruptions are ignored.
     */
    static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
        return false;
    }

    static boolean removeActorById(byte id) {
        BattleUnit unit;
        if ((unit = getActor(id)) != null) {
            removeActor(unit);
        }
        return false;
    }

    /**
     * Plays /<name> at the saved volume.
     */
    static boolean playMusic(String name, byte loops) {
        SoundPlayer.play(new StringBuffer().append("/").append(name).toString(), loops, saveHeader[0], true);
        return false;
    }

    static boolean stopMusic() {
        SoundPlayer.stopSound();
        return false;
    }

    /**
     * Item 209 stands for money and is added to itemCounts[0], as in openChest.
     */
    static boolean giveItem(short itemId, int amount) {
        if (itemId == 209) {
            itemCounts[0] += amount;
        } else {
            itemCounts[itemId] += amount;
        }
        return false;
    }

    /**
     * A kind 0 record at this cell means the chest was opened before, so only the opened tile is
     * shown and nothing is registered. Otherwise the position and reward arrays grow by one and
     * the closed tile is set; openChest later finds the chest by its position.
     */
    static boolean addChest(byte x, byte y, short itemId, int amount) {
        if (indexOfRecord((byte) currentMapId, x, y, (byte) 0) != -1) {
            setTile(x, y, openedChestTile);
            return false;
        }
        int count = 1;
        if (chestTiles == null) {
            chestTiles = new byte[1][2];
            chestRewards = new int[1][2];
        } else {
            count = chestTiles.length;
            byte[][] targets = new byte[count + 1][2];
            for (int i = 0; i < count; i++) {
                targets[i][0] = chestTiles[i][0];
                targets[i][1] = chestTiles[i][1];
            }
            chestTiles = targets;
            int[][] rewards = new int[count + 1][2];
            for (int i = 0; i < count; i++) {
                rewards[i][0] = chestRewards[i][0];
                rewards[i][1] = chestRewards[i][1];
            }
            chestRewards = rewards;
            count++;
        }
        chestTiles[count - 1][0] = x;
        chestTiles[count - 1][1] = y;
        chestRewards[count - 1][0] = itemId;
        chestRewards[count - 1][1] = amount;
        setTile(x, y, closedChestTile);
        return false;
    }

    // Shows paged text and waits until it is closed
    static boolean showText(String message) {
        // Blocks: every 20 ms it polls keys, flushes the screen and passes the keys on, until the
        // text is no longer the top screen.
        PagedText text = new PagedText(message, 40L);
        Game2.canvas.show(text);
        while (Game2.canvas.getTopScreen() == text) {
            int keys = Game2.canvas.getPressedKeys();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Game2.canvas.flushGraphics();
            text.handleKey(keys);
        }
        return false;
    }

    /**
     * Starts the banner with the bar collapsed and the name centred at screenWidth plus half its
     * width, just off the right edge. The show_map_name event stays registered until drawMapName
     * finishes.
     */
    static boolean showMapName(String name) {
        mapName = name;
        mapNameShown = true;
        bannerTextWidth = Game2.textWidth(mapName) >> 1;
        bannerSlide = 0;
        bannerStep = Game2.halfFontHeight;
        bannerX = screenWidth + bannerTextWidth;
        bannerSpeed = 16;
        bannerActive = true;
        EventBus.register("show_map_name", "map");
        return true;
    }

    /**
     * Plays the banner in four phases, one step per call. First the bar grows, with a step
     * shrinking by 4 down to 2. Next the name slides to the centre, with a speed falling by 2 down
     * to 4. Then the name slides off to the left, speeding up by 2. Last the bar shrinks, with a
     * step growing by 4. The name is drawn only while the bar is at full height.
     */
    static void drawMapName(Graphics g) {
        if (bannerActive) {
            // grow the bar to full height
            if (bannerSlide < bannerMaxHeight) {
                if ((bannerSlide += bannerStep) > bannerMaxHeight) {
                    bannerSlide = bannerMaxHeight;
                } else if (bannerStep > 2 && (bannerStep -= 4) < 2) {
                    bannerStep = 2;
                }
                // slide the name in to the center
            } else if (bannerX > screenWidth >> 1) {
                if ((bannerX -= bannerSpeed) <= screenWidth >> 1) {
                    bannerX = screenWidth >> 1;
                } else if (bannerSpeed > 4 && (bannerSpeed -= 2) < 4) {
                    bannerSpeed = 4;
                }
            } else if (bannerX == screenWidth >> 1) {
                bannerActive = false;
            }
            // slide the name out to the left, then shrink the bar
        } else if (bannerX > -bannerTextWidth) {
            bannerX -= bannerSpeed;
            bannerSpeed += 2;
        } else {
            bannerSlide -= bannerStep;
            bannerStep += 4;
            if (bannerSlide <= 0) {
                mapNameShown = false;
                EventBus.release("show_map_name");
            }
        }

        g.setColor(0);
        // The bar is centred vertically on the screen.
        g.fillRect(0, screenHeight - bannerSlide >> 1, screenWidth, bannerSlide);

        if (bannerSlide == bannerMaxHeight) {
            g.setColor(16777215);
            g.drawString(mapName, bannerX, (screenHeight >> 1) - Game2.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Speed 0 centers the view on the actor at once, otherwise the view scrolls there
    static boolean moveScreenToActor(byte id, byte speed) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        if (speed == 0) {
            centerCameraOn(unit);
            return false;
        }
        // The target is the unit's pixel position less the camera offsets, clamped to the map as
        // in centerCameraOn.
        int px = unit.pixelX - cameraX;
        int py = unit.pixelY - cameraY;
        if (px < 0) {
            px = 0;
        } else if (px > viewWorldWidth - screenWidth) {
            px = viewWorldWidth - screenWidth;
        }
        if (py < 0) {
            py = 0;
        } else if (py > viewWorldHeight - screenHeight) {
            py = viewWorldHeight - screenHeight;
        }
        moveTargetX = px;
        moveTargetY = py;
        moveSpeed = speed;
        EventBus.register("move_screen", "screen");
        moveState = 1;
        return true;
    }

    /**
     * Aims at the cell centre less the camera offsets, then clamps and starts the move; column 10
     * with 24-pixel cells and cameraX 120 gives 132. A speed of 0 makes updateScreenMove jump at
     * once.
     */
    static boolean moveScreenToTile(byte x, byte y, byte speed) {
        int px = x * tileWidth - cameraX + halfTileWidth;
        int py = y * tileHeight - cameraY + halfTileHeight;
        if (px < 0) {
            px = 0;
        } else if (px > viewWorldWidth - screenWidth) {
            px = viewWorldWidth - screenWidth;
        }
        if (py < 0) {
            py = 0;
        } else if (py > viewWorldHeight - screenHeight) {
            py = viewWorldHeight - screenHeight;
        }
        moveTargetX = px;
        moveTargetY = py;
        moveSpeed = speed;
        EventBus.register("move_screen", "screen");
        moveState = 1;
        return true;
    }

    /**
     * Needs at least one step; queues the jump as walkActor does.
     */
    static boolean jumpActor(byte id, boolean follow, byte direction, byte steps, byte speed) {
        BattleUnit unit;
        if ((unit = getActor(id)) != null && steps > 0) {
            BattleUnit.encodeJump(direction, steps, speed, follow, unit.resultQueue);
            EventBus.register(new StringBuffer().append("role").append(id).toString(), "");
            return true;
        }
        return false;
    }

    /**
     * Skipped when the id exists, when mode is 2 and a kind 3 record marks this cell, or when
     * isActorNear recorded the id on this map.
     */
    static boolean addMonster(byte id, byte template, byte level, byte x, byte y, byte direction, byte mode, String text, boolean wander) {
        if (getActor(id) != null) {
            return false;
        }
        if (getRecordValue((byte) currentMapId, x, y, (byte) 3) != -128 && mode == 2) {
            return false;
        }
        for (int i = 0; i < recruitedCount; i++) {
            if (id == recruitedList[i]) {
                return false;
            }
        }
        Monster.loadData();
        String[] fields = Monster.getRecordFields(template);
        BattleUnit monster = new Monster(id, template, level, x, y, direction, text, fields);
        monster.deathMode = mode;
        monster.wanders = wander;
        addActor(monster);
        return false;
    }

    // Lets the player choose one of the '#'-separated options and stores it in a flag
    static boolean showChoice(byte flag, byte base, String title, String options) {
        // With base 10, "Yes#No" offers two entries, and choosing the second stores 12 in the
        // flag.
        int count = 1;
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i < options.length(); i++) {
            if (options.charAt(i) == '#') {
                count++;
                parts.addElement(options.substring(start, i));
                start = i + 1;
            }
        }
        if (count == 1) {
            parts.addElement(options);
        } else {
            parts.addElement(options.substring(start, options.length()));
        }
        String[] labels = new String[count];
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            labels[i] = (String) parts.elementAt(i);
            values[i] = base + 1 + i;
        }
        ItemList menu = new ItemList(0, 0, screenWidth, screenHeight << 1, (byte) 0);
        menu.setKeys((byte) 0, (byte) -1);
        menu.setHeader(title);
        menu.addTextItems(labels);
        int choice = ItemList.runMenu(menu, false);
        scriptFlags[flag] = (byte) (base + choice + 1);
        Log.info(new StringBuffer().append(flag).append(" --> ").append(scriptFlags[flag]).toString());
        return false;
    }

    /**
     * Queues a named special action; unlike walkActor, no event is registered.
     */
    static boolean actorSpecial(byte id, String name, byte value) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        BattleUnit.encodeSpecial(name, value, unit.resultQueue);
        return true;
    }

    // The stored state (0-4) decides the creature's health; 4 means it is already defeated
    static boolean addCreature(byte id, byte template, byte x, byte y, byte mode, String text) {
        if (getActor(id) != null) {
            return false;
        }
        // State 1 gives hp 75. With state 4, modes 1 and 3 add nothing, while other modes add a
        // defeated unit with animState 64, which canMoveTowards lets others walk over; mode 0 also
        // frees its cell. No record (-128) keeps the constructor's hp.
        byte state = getRecordValue((byte) currentMapId, x, y, (byte) 1);
        Creature creature;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                creature = new Creature(id, template, x, y, text);
                creature.hp = (short) ((4 - state) * 25);
                break;
            case 4:
                if (mode != 1 && mode != 3) {
                    creature = new Creature(id, template, x, y, text);
                    creature.hp = 0;
                    creature.animState = 64;
                    if (mode == 0) {
                        setPassable(x, y, true);
                    }
                    break;
                }
                return false;
            default:
                creature = new Creature(id, template, x, y, text);
                break;
        }
        creature.updateSprite();
        creature.deathMode = mode;
        addActor(creature);
        return false;
    }

    /**
     * Same state handling as addCreature; in addition, modes 2 and 3 mark the cell blocked.
     */
    static boolean addEnemy(byte id, byte template, byte x, byte y, byte mode, String text) {
        if (getActor(id) != null) {
            return false;
        }
        byte state = getRecordValue((byte) currentMapId, x, y, (byte) 1);
        Enemy enemy;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                enemy = new Enemy(id, template, x, y, text);
                enemy.hp = (short) ((4 - state) * 25);
                break;
            case 4:
                if (mode != 1 && mode != 3) {
                    enemy = new Enemy(id, template, x, y, text);
                    enemy.hp = 0;
                    enemy.animState = 64;
                    if (mode == 0) {
                        setPassable(x, y, true);
                    }
                    break;
                }
                return false;
            default:
                enemy = new Enemy(id, template, x, y, text);
                break;
        }
        if (mode == 2 || mode == 3) {
            setPassable(x, y, false);
        }
        enemy.updateSprite();
        enemy.deathMode = mode;
        addActor(enemy);
        return false;
    }

    // Action 0 teaches the skill, any other value removes it
    static boolean changeSkill(byte memberId, byte action, short skill) {
        // Removing shifts later skills left and zeroes the last slot, so 5, 7, 9, 0 becomes 5, 9,
        // 0, 0 when 7 goes. When the skill is absent, the loops leave i at the end and only the
        // last slot is zeroed.
        BattleUnit member = null;
        for (int i = 0; i < partyCount; i++) {
            if (party[i].side == memberId) {
                member = party[i];
                break;
            }
        }
        if (member == null) {
            return false;
        }
        if (action == 0) {
            member.learnSkill(skill);
        } else {
            int i;
            for (i = 0; i < member.skills.length; i++) {
                if (member.skills[i] == skill) {
                    member.skills[i] = 0;
                    break;
                }
            }
            for (; i < member.skills.length - 1; i++) {
                member.skills[i] = member.skills[i + 1];
            }
            member.skills[member.skills.length - 1] = 0;
            member.lastSkillId = 0;
        }
        return false;
    }

    /**
     * Overwrites the death mode, name and wander flag of an existing actor.
     */
    static boolean setActorInfo(byte id, byte mode, String name, boolean wander) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        unit.deathMode = mode;
        unit.displayName = name;
        unit.wanders = wander;
        return false;
    }

    /**
     * Byte arithmetic wraps, so 127 plus 1 stores -128.
     */
    static boolean addFlag(byte flag, byte value) {
        scriptFlags[flag] += value;
        return false;
    }

    /**
     * Sets openCheat on the battle screen instance.
     */
    static boolean enableCheat() {
        BattleScreen.instance.openCheat = true;
        return false;
    }

    /**
     * onTop is false, so a unit already on the target cell keeps the head of the chain; the facing
     * is set after the tile change.
     */
    static boolean placeActor(byte id, byte x, byte y, byte direction) {
        BattleUnit unit;
        if ((unit = getActor(id)) == null) {
            return false;
        }
        moveActor(unit, x, y, false);
        unit.onTileChange(x, y);
        unit.setFacing(direction);
        return false;
    }

    /**
     * Kept across maps and saved with the slot; registering the same id again replaces the text.
     */
    static boolean registerSkill(short skillId, String name, String description) {
        skillNames.put(new Short(skillId), new StringBuffer().append(name).append("|").append(description).toString());
        return false;
    }

    static boolean unregisterSkill(short skillId) {
        skillNames.remove(new Short(skillId));
        return false;
    }
}
