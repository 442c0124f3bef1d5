/*
 * Runs the field map and turn-based battles on one full-screen component, which also listens to
 * the menus it opens. update or enterStage load a new game or a save slot and place the leader.
 * Each onKeyPressed call then advances the map, starts a battle once GameState.warFlag is raised,
 * and, while GameState.warPending is set, gives the turn to the next ready unit: player units get
 * an action menu and enemy units go to enemyTurn. A battle is loaded in startBattle while run
 * shows a loading screen on a second thread. Each action resolves through performSkill and
 * dealDamage, and the battle ends in showVictory, showDefeat or tryEscape; victories and
 * successful escapes return to the field through resetBattle. Most shared state lives in GameState
 * static fields, and setting currentActor to null is how most actions hand the turn back.
 */
package app.battle;

import app.sprite.Component;
import app.sprite.ComponentListener;
import app.sprite.Game2;
import app.sprite.Sprite;
import app.sms.SmsSendScreen;
import app.ui.Dialogs;
import app.ui.ItemList;
import app.ui.TabbedPanel;
import app.util.StringTable;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the screen, as the ComponentListener of the action menu, cheat panel and overlays it
 * opens, and as the Runnable body of the loading-screen thread.
 */
public final class BattleScreen extends Component implements ComponentListener, Runnable {

    /**
     * Offer ids listed in the cheat panel, in display order; openCheatMenu filters them and
     * applyCheat acts on the chosen one.
     */
    private byte[] cheatIds = {10, 11, 24, 12, 13, 14, 22, 23};
    /**
     * Cheat panel and its list, set by openCheatMenu and cleared by onPrevious when the panel
     * closes; onNext compares the callback host against cheatForm to route to applyCheat.
     */
    private TabbedPanel cheatForm;
    private ItemList cheatList;
    /**
     * Last constructed screen; openTurnDialog registers it as the action menu's listener.
     */
    static BattleScreen instance;
    /**
     * Main menu overlay opened from onNext; onPrevious drops its images when it closes, and a
     * battle start or a map jump discards it.
     */
    private MainMenuScreen overlay;
    private Graphics canvasGraphics;
    /**
     * Remaining cooldown in milliseconds per slot. Slots 0 and 5 run 3000 ms from their start
     * time, and slots 1 to 4 follow the leader's four skills; onKeyPressed recomputes a slot only
     * while it is nonzero and clamps it at 0.
     */
    long[] cooldownRemaining = new long[6];
    /**
     * Start time from System.currentTimeMillis for each slot of cooldownRemaining.
     */
    long[] cooldownStart = new long[6];
    private Image clickImage;
    /**
     * True while onKeyPressed rebuilds the map for a jump; onPrevious does not open the cheat
     * panel during that time.
     */
    private boolean transitioning;
    /**
     * Leader tile and facing before the battle, saved by startBattle so resetBattle can put the
     * leader back.
     */
    private int startCol;
    private int startRow;
    private int startFacing;
    /**
     * Loading stage of startBattle from 0 to 8, or -1 when no battle is loading. run reads it from
     * its own thread to size the bar, and the final -1 ends run's polling loop.
     */
    private int loadStep = -1;
    /**
     * Living enemies and living party members. dealDamage lowers them on a death, revives raise
     * allyCount again, and onKeyPressed ends the battle when either reaches 0. Target arrays are
     * sized from these counts, so they must match the living units.
     */
    private int enemyCount;
    private int allyCount;
    /**
     * Copied from byte 4 of the war record; tryEscape only succeeds when it is true.
     */
    private boolean escapeAllowed;
    private Image spBarImage;
    private Image barFrameImage;
    private Image[] barImages;
    /**
     * Ảnh miss
     */
    Image missImage;
    private Image leftWeaponImage;
    private Image rightWeaponImage;
    private Image timerBackground;
    private Image timerBar;
    private Image timeIcon;
    private Image[] numberButtons;
    private Image[] faceImages;
    private Sprite cursorSprite;
    /**
     * Battle tiles as column and row pairs. Indices 0 to 2 are enemy slots and 3 to 5 party slots;
     * the pickers, the pointer hit test and the skill effect placement all index into this table.
     */
    private byte[][] startPositions =
            {
                    {2, 8}, {4, 5}, {4, 11},  // 3 vị trí cho quân địch
                    {12, 8}, {10, 5}, {10, 11}    // 3 vị trí cho quân đội ta
            };
    /**
     * True while the combo key pad waits for input, so onPointerPressed turns taps on the pad into
     * number keys.
     */
    private boolean comboInputActive;
    /**
     * True while pickTarget or pickItemTarget runs. targetIndex is the slot under the cursor, and
     * confirmed is set by a second tap in onPointerPressed.
     */
    private boolean targetSelecting;
    private int targetIndex;
    private boolean confirmed;
    private BattleUnit selectedTarget = null;
    private String hoverText = "";
    /**
     * Direction of pickItemTarget, +1 or -1. It is kept between calls, so the next item pick moves
     * the way last chosen.
     */
    private int pickStep = 1;
    /**
     * Cursor screen position and label from the last picker frame, drawn again by paintContent
     * while GameState.pickingTarget is set.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * When set, the next onKeyPressed replaces all screens with MenuScreen.
     */
    boolean openCheat;
    /**
     * Unit whose turn it is, or null when the next ready unit should be looked up; finished
     * actions set it back to null.
     */
    BattleUnit currentActor;
    private ActionSelectScreen actionMenu;
    /**
     * Set by run while the loading screen is up, so paintContent draws only the tip lines and the
     * progress bar; loadedProgress out of loadTotal gives the bar width.
     */
    private boolean showLoading;
    private String[] loadingLines;
    private int loadedProgress;
    private int loadTotal;
    /**
     * Skill whose animation applySkill or applySkillToAll is playing and the units it is drawn
     * over; both are null outside that loop.
     */
    private Skill effect;
    private BattleUnit[] effectTargets;
    /**
     * Combo intro state. comboIntroActive asks paintContent to play the crossed-weapons animation,
     * and introDone reports its end to performSkill, which clears it again.
     */
    private boolean comboIntroActive = false;
    private boolean introDone = false;
    private Image frameImage;
    private int bobFrame = 0;
    private int bobTick;
    /**
     * Font index of the loaded number strip. drawNumber reloads the strip while this differs from
     * 0 or numImage is null, so after the first load the strip is reused until resetBattle drops
     * the image.
     */
    private int digitCache = -1;
    private Image numImage;
    /**
     * Default glyph size; drawNumber replaces both from the strip image, dividing its width by 11
     * glyphs.
     */
    private int digitWidth = 5;    // chiều rộng một chữ số
    private int digitHeight = 8;   // chiều cao một chữ số
    private Random rand = new Random();
    // offsets of skill animations cast by the party, indexed by sprite index
    private static byte[][] allyEffectOffsets = {{0, 0}, {0, 0}, {0, 0}, {24, 0}, {48, 24}, {0, 0}, {0, 0},
            {0, 0}, {0, 48}, {0, 0}, {0, 0}, {0, 0}, {48, -24}, {-5, 0}, {-16, 0}, {-8, 0}, {0, 0}, {0, 0},
            {48, 24}, {0, 0}, {-15, 0}, {0, 0}, {0, 0}, {-20, 0}, {0, 0}};
    // offsets of skill animations cast by enemies, indexed by sprite index
    private static byte[][] enemyEffectOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {48, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {-12, 0}, {-5, 0}, {-12, 0}, {-12, 0}, {-12, 0}, {-12, 0},
            {0, 0}, {0, 0}, {-15, 0}, {0, 0}, {-15, 0}};
    /**
     * Sprite of the skill animation that performSkill is playing, cleared when the animation ends
     * or the action finishes.
     */
    Sprite pendingAnim;
    /**
     * Nine pad cells for the current combo round, with 1 marking a number still to press; null
     * when no combo pad is shown.
     */
    private int[] comboKeys = null;
    /**
     * Set by showDefeat so paintContent stops drawing while the defeat sequence paints straight
     * into the canvas buffer.
     */
    private boolean ended = false;
    private int expTotal;       // tổng exp nhận được
    private int moneyTotal;     // tổng tiền nhận được
    /**
     * Drop item ids and their percent chances, kept as parallel vectors by addDrops and rolled by
     * rollDrops at victory.
     */
    private Vector dropIds;
    private Vector dropCounts;
    /**
     * Skill names learned during level ups, built by levelUp and appended to the level-up message
     * in showVictory, which then clears it.
     */
    private String learnedText;
    /**
     * Combo intro animation: introPhase 0 slides in, 1 holds and 2 slides out. introX is the left
     * image's x, introSpeed its pixels per frame and introHold the count of held frames.
     */
    private byte introPhase;
    private int introSpeed = 24;
    private int introX = -24;
    private int introHold = 0;

    static {
        // Registers each purchasable offer by id with its title and description; the same ids are
        // later checked with getRemaining, listed through cheatIds and sent through
        // openSendScreen.
        SmsSendScreen.register((byte) 10, false, (byte) 2, "Gấp đôi kinh nghiệm",
                "Xác nhận cảm thấy thăng cấp quá chậm? Đạt được vĩnh cửu gấp đôi kinh nghiệm, thể nghiệm kinh nghiệm tiêu thăng khoái cảm a! Gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 11, false, (byte) 2,
                "Gấp đôi xác xuất vật phẩm rơi xuống",
                "Vật phẩm rơi xuống xác suất quá thấp? Khai thông gấp đôi vật phẩm rơi xuống xác suất có thể sử bạn túi tiền phình, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 12, true, (byte) 2, "Đạt được 25000 lượng",
                "Đạt được 25000 lượng trò chơi tệ thể nghiệm trong trò chơi càng nhiều đạo cụ mị lực, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 13, true, (byte) 2, "Đạt được 350 ma thạch",
                "Đạt được \"350 ma thạch\", thăng cấp siêu huyễn kỹ năng, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 14, true, (byte) 2, "Thăng 3 cấp",
                "Không thích luyện lv?Lập tức thăng lên 3 cấp! Gửi #time tin nhắn (#onetimemoney Đồng , cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 15, true, (byte) 2, "Tử vong sống lại",
                "Còn có hi vọng! Bạn đem tử vong sống lại, mà lại lập tức bay lên 1 cấp dùng ứng phó phía dưới khiêu chiến! Gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 16, true, (byte) 2,
                "Đạt được 50 bảo rương cái chìa khóa",
                "Đạt được 50 bảo rương cái chìa khóa, mở trong trò chơi càng nhiều bảo rương, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 17, false, (byte) 2, "Hủy bỏ cấp bậc hạn chế",
                "Hủy bỏ cấp bậc hạn chế, nhân vật có thể tu luyện tới 40 cấp, gửi #time tin nhắn, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 18, false, (byte) 2, "Phụ thuộc trang bị khai thông",
                "Khai thông phụ thuộc trang bị, có thể trang bị càng nhiều đạo cụ, đạt được cường đại hơn nhân vật, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 19, false, (byte) 2,
                "Học tập kỹ năng \"Tử Long đến thế gian \"",
                "Có thể chấn chóng mặt chung quanh tất cả cận thân quân địch kỹ năng ( gửi #time tin nhắn bí tịch, #onetimemoney đồng mỗi điều, Đã crack 100% ) có thể học được, xác nhận gửi?");
        SmsSendScreen.register((byte) 20, false, (byte) 2,
                "Học tập kỹ năng \"Hoành tảo thiên quân \"",
                "Triệu Vân vô địch long quyển phong kỹ năng ( gửi #time tin nhắn bí tịch, #onetimemoney đồng mỗi điều, Đã crack 100% ) có thể học được, xác nhận gửi?");
        SmsSendScreen.register((byte) 21, false, (byte) 2,
                "Học tập kỹ năng \"Tam quốc Chiến thần \"",
                "Không trung vung mạnh đoạt sau rơi xuống đất chấn trở mình chung quanh tất cả cận thân quân địch ( gửi #time tin nhắn bí tịch, #onetimemoney đồng mỗi điều, Đã crack 100% ) có thể học được, xác nhận gửi?");
        SmsSendScreen.register((byte) 22, true, (byte) 2, "Đạt được Tránh quái",
                "Xác nhận cảm thấy có chút cản đường quái vật đáng ghét mà không muốn đi đánh? Đạt được tránh quái giới chỉ, đêm đầy đủ bạn nhu cầu, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 23, true, (byte) 2, "Đạt được tốc độ chi giầy",
                "Đạt được \"Tốc độ chi giầy \"Chiến đấu giờ, làm cho nào đó nhân vật dùng nhanh hơn tốc độ hành động, trang bị sau quân địch hành động lần thứ nhất ngươi có thể hành động nhiều lần a, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
        SmsSendScreen.register((byte) 24, false, (byte) 2, "Hỏa Nhãn Kim Tình",
                "Khai thông \"Hỏa Nhãn Kim Tình \"Chiến đấu giờ chứng kiến địch tánh mạng con người, do đó quyết thắng tại ngàn dặm, gửi #time tin nhắn bí tịch, (#onetimemoney Đồng , chung cần #money đồng, Đã crack 100% ), nhấn \"Nhắn tin\" bắt đầu hưởng thụ phục vụ, trở về thì không giữ phí. Điện thoại phục vụ: 010-55500000");
    }

    /**
     * Adds a line to the message board that paintContent draws over the field map.
     */
    static void logLine(String line) {
        MessageBoard.addMessage(line);
    }

    public BattleScreen() {
        // Sizes the screen to the canvas and places the camera centre at half the width and
        // height.
        setSize(Game2.canvas.getWidth(), Game2.canvas.getHeight());
        lock();
        // 中心点
        GameState.screenWidth = width;
        GameState.cameraX = GameState.screenWidth >> 1;
        GameState.screenHeight = height;
        GameState.cameraY = GameState.screenHeight >> 1;

        // 队伍ID
        GameState.partyIds = new byte[4];
        // Party slots 1 to 3 are set to -127, the same value useItem rejects as an actor index;
        // slot 0 stays 0 for the leader.
        for (int i = 1; i < 4; i++) {
            GameState.partyIds[i] = -127;
        }
        setKeys((byte) 3, (byte) -1);

        // Stored for listeners registered later, see openTurnDialog.
        instance = this;
    }

    public final void update() {
        // Loads the game on first show: skills, item tables and unlocks bought earlier. It then
        // starts either a new game from the mainrole section of /game.dat or the save in
        // GameState.currentSlot, and finally starts the current map's script.
        setListener(this);

        canvasGraphics = Game2.canvas.getBufferGraphics();
        clickImage = Game2.loadImage("/ui/click.png");
        GameState.allocMapBuffers();
        GameState.initItemTables();

        // 加载技能
        Skill.loadAll();

        // 队伍
        GameState.party = new PlayerCharacter[4];

        // unlocks that were already bought
        if (SmsSendScreen.getRemaining((byte) 10) == 0) {
            // A getRemaining result of 0 is read as bought, so each one-time offer's flag is
            // restored on every load; applyCheat sets the same flags right after a purchase.
            GameState.doubleExp = true;
        }
        if (SmsSendScreen.getRemaining((byte) 11) == 0) {
            GameState.doubleDropRate = true;
        }
        if (SmsSendScreen.getRemaining((byte) 17) == 0) {
            GameState.levelCapUnlocked = true;
        }
        if (SmsSendScreen.getRemaining((byte) 18) == 0) {
            GameState.extraSlotsUnlocked = true;
        }
        if (SmsSendScreen.getRemaining((byte) 24) == 0) {
            GameState.showEnemyHp = true;
        }

        // A currentSlot of -1 means no save was chosen, so a new game starts.
        if (GameState.currentSlot == -1) {
            System.out.println("new game!");
            try {
                StringTable table = new StringTable("/game.dat");

                String section = "mainrole";

                GameStrings.defaultName = table.getString(section, 0);
                // Field 1 is the start map id. Fields 2 and 3 must still parse as bytes or setup
                // stops, but the leader is placed at tile 9,7.
                int mapId = Integer.parseInt(table.getString(section, 1));
                Byte.parseByte(table.getString(section, 2));
                Byte.parseByte(table.getString(section, 3));
                byte facing = Byte.parseByte(table.getString(section, 4));
                // 加载地图
                GameState.loadMapData(mapId);
                GameState.initActorLists();
                GameState.clearRecords();
                placeLeader((byte) 9, (byte) 7, facing);

                // Starting stock of item 251; offer 16 in applyCheat adds to the same entry.
                GameState.itemCounts[251] += 10;
            } catch (Exception ex) {
                // Any failure in the new-game setup is only printed, and loading goes on from
                // whatever state was reached.
                ex.printStackTrace();
            }
        } else {
            // 加载已保存的地图
            GameState.loadSlot(GameState.currentSlot);
            // 加载地图
            GameState.loadMapData(GameState.currentMapId);
            // A saved game puts the leader back on the tile and facing stored in the slot.
            GameState.initActorLists();
            placeLeader((byte) GameState.party[0].tileX,
                    (byte) GameState.party[0].tileY,
                    (byte) GameState.party[0].facingDir);
        }
        GameResources.loadUiImages();
        GameState.leaderStartTurn();
        GameState.leaderEndTurn();

        GameState.debugLeaderState();
        GameState.initDrawBuffer();
        // 摄像机定位
        GameState.centerCameraOn(GameState.party[0]);

        // Mode 0 is set before the map script is loaded, and start(0) begins it; map jumps and
        // resetBattle start scripts with the same mode and start values.
        MapScript.setMode((byte) 0);
        MapScript.load("/map/" + GameState.currentMapId + ".i");
        MapScript.start((byte) 0);
    }

    private static void placeLeader(byte tileX, byte tileY, byte facingDir) {
        // 加载主角
        if (GameState.party[0] == null) {
            if (GameState.scriptFlags[3] >= 1) {
                GameState.party[0] = new PlayerCharacter(0, 0, GameStrings.defaultName);
            } else {
                GameState.party[0] = new PlayerCharacter(0, 31, GameStrings.defaultName);
            }
        }
        GameState.party[0].setFacing(facingDir);
        GameState.party[0].onTileChange(tileX, tileY);
        // 设置主角状态 站立
        GameState.party[0].animState = 0;
        GameState.addActor(GameState.party[0]);
    }

    final void enterStage(int slot) {
        // Switches to save slot slot: frees the current map, reloads skills, item tables, the
        // saved party and its map, then restarts the map script. Unlike update it does not re-read
        // bought unlocks, and it loads the script before setting its mode.
        GameState.currentSlot = (byte) slot;
        // 释放地图数据
        GameState.destroyMapData();
        // 重置视图状态
        GameState.resetViewState();
        GameState.allocMapBuffers();
        GameState.initItemTables();

        // 加载技能
        Skill.loadAll();
        GameState.party = new PlayerCharacter[4];
        // 读取之前保存的数据
        GameState.loadSlot(GameState.currentSlot);
        // 加载地图
        GameState.loadMapData(GameState.currentMapId);
        GameState.initActorLists();

        // 加载主角
        placeLeader((byte) GameState.party[0].tileX,
                (byte) GameState.party[0].tileY,
                (byte) GameState.party[0].facingDir);

        GameState.leaderStartTurn();
        GameState.leaderEndTurn();

        GameState.debugLeaderState();
        GameState.initDrawBuffer();
        // 摄像机定位
        GameState.centerCameraOn(GameState.party[0]);
        MapScript.load("/map/" + GameState.currentMapId + ".i");
        MapScript.setMode((byte) 0);
        MapScript.start((byte) 0);
    }

    private void startBattle() {
        // Turns the field into a battle for GameState.warTarget. It starts the loading thread,
        // saves the leader's tile, loads the war record, its map and its music, places the party
        // and the monsters on startPositions, totals experience, money and drops, and loads the
        // battle images. loadStep marks each stage for run and ends at -1, which closes the
        // loading screen.
        System.out.println("Tiến vào chiến đấu... ... ... .");

        try {
            this.loadStep = 0;
            // the loading screen runs while this method loads the battle
            new Thread(this).start();

            this.startCol = GameState.party[0].tileX;
            this.startRow = GameState.party[0].tileY;
            this.startFacing = GameState.party[0].facingDir;

            this.dropIds = new Vector();
            this.dropCounts = new Vector();
            // 销毁地图数据,但是保留地图id
            GameState.destroyMapDataLight();
            this.overlay = null;
            //清空所有加载的 项
            Sprite.clearAll();

            this.loadStep = 1;

            // 加载战斗的数据.
            byte[] record = readWarRecord(GameState.warTarget);
            System.gc();

            this.loadStep = 2;

            GameState.loadMapData(record[1]);
            GameState.initActorLists();

            GameState.scrollX = GameState.scrollY = 0;

            this.loadStep = 3;

            GameState.playMusic(record[2] + ".mid", (byte) -1);

            this.enemyCount = 0;
            this.moneyTotal = 0;

            // 可跑否
            this.escapeAllowed = (record[4] == 1);
            // Party member o stands on slot allyPositionOrder[o], which is 3 + o in every case;
            // the array only needs entries up to partyCount - 1.
            byte[] allyPositionOrder = GameState.partyCount == 0 ? new byte[]{
                    0x03
            } : GameState.partyCount == 1 ? new byte[]{
                    0x03,
                    0x04
            } : new byte[]{
                    0x03,
                    0x04,
                    0x05,
            };

            this.loadStep = 4;
            this.loadStep = 5;

            this.allyCount = GameState.partyCount;

            for (int o = 0; o < this.allyCount; o++) {
                GameState.party[o].loadWarAnimations();
                byte index = allyPositionOrder[o];
                GameState.party[o].onTileChange(startPositions[index][0],
                        startPositions[index][1]);
                GameState.party[o].resetToIdle();
                GameState.party[o].tail = null;

                GameState.addActor(GameState.party[o]);

                // waiting marks a unit already counted as dead by dealDamage, so it starts false
                // for everyone.
                GameState.party[o].waiting = false;
                // Both sides start with 400 rage, half of the 800 at which drawUnitPanels shows a
                // full, blinking SP bar.
                GameState.party[o].rage = 400;
                GameState.party[o].updateStatText();
            }

            this.loadStep = 6;

            // 加载怪物数据.
            Monster.loadData();

            for (int targetIdx = 0; targetIdx < 3; targetIdx++) {
                int targetId;
                // Record slot targetIdx puts its monster on enemy tile targetIdx.
                if ((targetId = GameState.toUnsigned(record[targetIdx + 5])) != 0) {
                    GameState.encounterCounts[targetId]++;
                    this.enemyCount++;

                    String[] monsterData = Monster.getRecordFields(targetId);
                    // find a free actor id
                    while (GameState.getActor(targetId) != null) {
                        targetId++;
                    }

                    Monster monster = new Monster(targetId, startPositions[targetIdx][0],
                            startPositions[targetIdx][1], (byte) 3, monsterData);
                    monster.wanders = false;

                    monster.updatePixelPos();
                    monster.reset();
                    GameState.addActor(monster);
                    monster.rage = 400;

                    int exp = monster.expPoints;
                    int g;
                    // less experience from monsters far below the leader's level
                    if ((g = GameState.party[0].level - monster.morale) > 0) {
                        if (g >= 5) {
                            exp = 0;
                        } else {
                            exp = exp * (10 - g * 2) / 10;
                        }
                    }
                    // 增加总经验
                    this.expTotal += exp;

                    this.moneyTotal += monster.moneyReward;
                    // dropItems is dropped once its ids are copied into the drop vectors.
                    addDrops(monster.dropItems, monster.dropRates);
                    monster.dropItems = null;
                }
            }
            // Monster table released once all three slots are read.
            Monster.monsterData = null;

            System.gc();

            this.loadStep = 7;

            // 加载ui图片
            this.frameImage = Game2.loadImage("/warFrame.png");
            this.timeIcon = Game2.loadImage("/time.png");
            this.leftWeaponImage = Game2.loadImage("/pow0.png");
            this.rightWeaponImage = Game2.loadImage("/pow1.png");
            Game2.loadImage("/num3.png");
            this.barFrameImage = Game2.loadImage("/hpmpframe.png");
            this.spBarImage = Game2.loadImage("/sp.png");
            this.timerBackground = Game2.loadImage("/timebg.png");
            this.timerBar = Game2.loadImage("/timescroller.png");

            this.loadStep = 8;

            System.gc();

            this.missImage = Game2.loadImage("/miss.png");
            // Pad buttons are cut 32 by 26 pixels, the size onPointerPressed uses for its hit
            // boxes; faces and bars are cut from their strips.
            this.numberButtons = Game2.splitImage(Game2.loadImage("/numButton.png"), 32, 26);
            this.faceImages = Game2.loadImageArray("/war_face.png", 64, 20);
            this.barImages = Game2.splitImage(Game2.loadImage("/hpmp.png"), 60, 4);

            Sprite.load("allgui", null, false);
            this.cursorSprite = Sprite.getSprite("cursor", false);

            // Loading is complete; the loading thread sees -1 on its next poll and hides its
            // screen.
            this.loadStep = -1;

            // paintContent draws the battle only while warPending is set and warStarted is false.
            GameState.warStarted = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private byte[] readWarRecord(int warTarget) {
        // Reads /war.dat, a count byte followed by 8-byte records, and returns the first record
        // whose byte 0 equals warTarget. Returns null when none matches or reading fails; the
        // finally block closes the stream.
        DataInputStream data = null;

        try {
            data = new DataInputStream(this.getClass().getResourceAsStream("/war.dat"));
            final byte recordCount = data.readByte();
            byte[][] records = new byte[recordCount][8];
            // Each record is read into its own 8-byte buffer, and a match returns that buffer
            // directly.
            for (int i = 0; i < recordCount; i++) {
                data.read(records[i]);
                if (warTarget == records[i][0]) {
                    return records[i];
                }
            }
            return null;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return null;
        } finally {
            // 关闭
            try {
                data.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // target picker used by items; always walks the party slots 3..5
    private BattleUnit pickItemTarget(int startIdx, int stopIdx) {
        // Runs its own frame loop until a choice is made. A slot with no unit is passed over at
        // once; keys 1 and 2 set the direction and move one slot; key 16, key 32 or a confirming
        // tap returns the unit; and key 64 returns null.
        setKeys((byte) 0, (byte) 1);
        this.targetIndex = 3;
        this.targetSelecting = true;
        this.confirmed = false;
        while (true) {
            BattleUnit target;
            if ((target = GameState.getActorAt(startPositions[targetIndex][0],
                    startPositions[targetIndex][1])) != null) {
                // Keys are cleared each frame so one press moves or confirms only once;
                // restoreKeys is called before leaving.
                int key = Game2.canvas.getPressedKeys();
                Game2.canvas.clearKeys();
                if (key == 1) {
                    this.pickStep = 1;
                } else if (key == 2) {
                    this.pickStep = -1;
                } else if (this.confirmed || key == 16 || key == 32) {
                    Game2.canvas.restoreKeys();
                    this.targetSelecting = false;
                    return target;
                } else if (key == 64) {
                    this.targetSelecting = false;
                    Game2.canvas.restoreKeys();
                    return null;
                } else {
                    // No key: the field is redrawn with the cursor under the current unit at about
                    // 20 ms per frame, without moving.
                    GameState.notifyActors(key);
                    GameState.paintBackground(canvasGraphics);
                    GameState.paintActors(canvasGraphics);
                    int x = target.pixelX - GameState.scrollX - GameState.halfTileWidth;
                    int y = target.pixelY - GameState.scrollY + GameState.halfTileHeight;
                    this.cursorX = x;
                    this.cursorY = y;
                    this.cursorSprite.paint(x, y, canvasGraphics);
                    this.cursorSprite.nextFrame();
                    canvasGraphics.setClip(0, 0, width, height);
                    this.hoverText = target.displayName;
                    Game2.canvas.flushGraphics();
                    Game2.canvas.frameTick(20);
                    continue;
                }
            }
            // Reached on a move key or an empty slot. Wrapping: 5 + 1 goes to 3, and 3 - 1 goes to
            // 5.
            this.targetIndex += this.pickStep;
            if (this.targetIndex > 5) {
                this.targetIndex = 3;
                continue;
            }
            if (this.targetIndex < 3) {
                this.targetIndex = 5;
            }
        }
    }

    // first unit that is waiting for its turn
    private static BattleUnit findReadyUnit() {
        // Walks GameState.actorsById in its enumeration order, so when several units are ready the
        // first one met wins.
        for (Enumeration e = GameState.actorsById.elements(); e.hasMoreElements(); ) {
            BattleUnit ele = (BattleUnit) e.nextElement();
            if (ele.animState == 20) {
                return ele;
            }
        }
        return null;
    }

    public final void onKeyPressed(int keyCode) {
        // A map jump rebuilds the field like resetBattle, but on GameState.jumpMap at jumpCol and
        // jumpRow facing jumpDir; transitioning blocks the cheat panel meanwhile.
        if (GameState.jumpPending) {
            this.transitioning = true;
            GameState.jumpPending = false;
            // 销毁地图数据
            GameState.destroyMapData();
            // 重置视图状态
            GameState.resetViewState();
            GameState.party[0].resetBattle();

            this.overlay = null;
            //清空所有加载的 项
            Sprite.clearAll();

            GameState.loadMapData(GameState.jumpMap);
            GameState.initActorLists();
            GameState.party[0].loadAnimations();
            GameState.party[0].setFacing(GameState.jumpDir);
            GameState.party[0].onTileChange(GameState.jumpCol, GameState.jumpRow);
            // 设置主角状态 站立
            GameState.party[0].animState = 0;
            GameState.addActor(GameState.party[0]);

            GameState.initDrawBuffer();
            // 摄像机定位
            GameState.centerCameraOn(GameState.party[0]);
            MapScript.load("/map/" + GameState.currentMapId + ".i");
            MapScript.setMode((byte) 0);
            MapScript.start((byte) 0);

            this.transitioning = false;
        }

        if (GameState.warFlag) {
            GameState.warFlag = false;
            startBattle();
        }
        // Battle step: update all actors, end the battle when a side is empty, and otherwise give
        // the turn to the next unit with animState 20.
        if (GameState.warPending) {
            GameState.notifyActors(keyCode);
            GameState.updateAllActors();

            // 判定是否结束 胜负
            if (this.allyCount <= 0) {
                showDefeat();
                return;
            }
            if (this.enemyCount <= 0) {
                showVictory();
                return;
            }

            // A held turn is not looked up again; while a player unit holds it, each call reaches
            // openTurnDialog below.
            if (currentActor == null) {
                currentActor = findReadyUnit();
                if (currentActor == null) {
                    return;
                }
                // 敌人控制
                if (!(currentActor instanceof PlayerCharacter)) {
                    // Enemy turns run to completion inside enemyTurn, whose performSkill clears
                    // currentActor.
                    enemyTurn();
                    return;
                }
            }

            openTurnDialog();
            return;
        }

        // Slots 1 to 4 follow the leader's skills 0 to 3 and are updated only while that skill is
        // set and its slot is nonzero; the result is clamped at 0.
        for (int idx = 0, cooldownSlot = 1; idx < 4; idx++, cooldownSlot++) {
            short skillId;
            if ((skillId = GameState.party[0].skills[idx]) != 0x00 && this.cooldownRemaining[cooldownSlot] != 0) {
                Skill.find(skillId);
                this.cooldownRemaining[cooldownSlot] = 0x00 - (System.currentTimeMillis() - this.cooldownStart[cooldownSlot]);
                if (this.cooldownRemaining[cooldownSlot] < 0) {
                    this.cooldownRemaining[cooldownSlot] = 0;
                }
            }
        }
        // Slots 0 and 5 count down from 3000 ms: 1200 ms after their start they read 1800, and
        // after 3000 ms they read 0 and stay there.
        if (this.cooldownRemaining[0x00] != 0) {
            this.cooldownRemaining[0x00] = 3000L - (System.currentTimeMillis() - this.cooldownStart[0x00]);
            if (this.cooldownRemaining[0x00] < 0) {
                this.cooldownRemaining[0x00] = 0;
            }
        }
        if (this.cooldownRemaining[0x05] != 0) {
            this.cooldownRemaining[0x05] = 3000L - (System.currentTimeMillis() - this.cooldownStart[0x05]);
            if (this.cooldownRemaining[0x05] < 0) {
                this.cooldownRemaining[0x05] = 0;
            }
        }

        // Script state decides what reaches the actors. State 0 restarts the script and state 1
        // advances it, both swallowing the key; any other state restarts with 2 and passes the key
        // on. Without an active script the key is always dropped.
        if (MapScript.isActive()) {
            if (MapScript.state == 0) {
                MapScript.start((byte) 0);
                keyCode = 0;
            } else if (MapScript.state != 1) {
                MapScript.start((byte) 2);
            } else {
                MapScript.advance();
                keyCode = 0;
            }
        } else {
            keyCode = 0;
        }

        GameState.updateScreenMove();
        GameState.notifyActors(keyCode);
        GameState.updateTileAnimation();

        GameState.updateFlyingEffects();
        GameState.processQueuedActors();
        // The defeat screen takes input only once it is active and has finished showing.
        if (GameState.loseScreenActive && GameState.loseScreenDone) {
            GameState.handleDefeat(keyCode);
        }
        // 设置菜单
        if (this.openCheat || GameState.scriptFlags[24] == 4) {
            Game2.canvas.popAllScreens();
            Game2.canvas.setScreen(new MenuScreen());
        }
    }

    private void openTurnDialog() {
        // Shows the action menu for the current player unit with this screen as its listener;
        // onNext runs the chosen action when the menu reports its choice.
        actionMenu = new ActionSelectScreen();
        actionMenu.setKeys((byte) 0, (byte) -1);
        actionMenu.setListener(instance);
        Game2.canvas.show(actionMenu);
    }

    /**
     * Loading-screen thread. It shows a random tip and polls progress about every 33 ms. With
     * loadStep set, progress is loadStep out of 8; otherwise it is the bytes read so far from
     * GameResources.dataStream.
     */
    public final void run() {
        Random random = new Random();
        // Math.abs of the remainder keeps the index in 0 to tips.length - 1.
        int tipIndex = Math.abs(random.nextInt() % GameStrings.tips.length);
        Vector v = new Vector();
        Game2.wrapText(v, "Nhắc nhở: \n" + GameStrings.tips[tipIndex], width - 4);
        this.loadingLines = new String[v.size()];
        for (int i = 0; i < this.loadingLines.length; i++) {
            this.loadingLines[i] = (String) v.elementAt(i);
        }

        this.loadedProgress = 0;
        this.loadTotal = 0;
        this.showLoading = true;

        // loadStep is 0 when startBattle starts this thread, so a battle load takes this branch;
        // other starts use the data stream branch.
        if (this.loadStep != -1) {
            try {
                this.loadTotal = 8;
                while (this.loadStep != -1) {
                    Game2.canvas.flushGraphics();
                    Thread.sleep(33L);

                    // loadStep can turn -1 between the loop test and this read, so the bar keeps
                    // its last stage instead of taking -1.
                    if (this.loadStep != -1) {
                        this.loadedProgress = this.loadStep;
                    }
                }
                this.loadTotal = 0;
                this.showLoading = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (GameResources.dataStream != null) {
            try {
                // Bytes available at the start are the total, and progress is how many have been
                // consumed since: 4000 at the start with 1000 left shows 3000 of 4000.
                this.loadTotal = GameResources.dataStream.available();
                while (GameResources.dataStream != null) {
                    Game2.canvas.flushGraphics();
                    Thread.sleep(33L);

                    if (GameResources.dataStream != null) {
                        this.loadedProgress = this.loadTotal - GameResources.dataStream.available();
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        // Reset on every exit path so paintContent goes back to normal drawing.
        this.loadTotal = 0;
        this.showLoading = false;
    }

    public final void paintContent(Graphics g) {
        // Draws one of four views: nothing after a defeat, the loading screen while showLoading is
        // set, the battle while warPending is set and warStarted is not, and otherwise the field
        // map with messages, effects and overlays.
        if (this.ended) {
            return;
        }

        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (this.showLoading) {
            g.setColor(0xffffff);
            for (int y = 1, i = 0; i < this.loadingLines.length; i++) {
                g.drawString(this.loadingLines[i], 4, y, Graphics.LEFT | Graphics.TOP);
                y += Game2.fontHeight + 1;
            }

            if (this.loadTotal != 0) {
                int y2 = this.height - 16;
                // Bar width is progress scaled to the screen: stage 4 of 8 on a 240 px screen
                // fills 120 px.
                int barWidth = this.loadedProgress * this.width / this.loadTotal;
                g.setColor(0x888888);
                g.fillRect(0, y2, barWidth, 16);
            }
            return;
        }

        // 战斗进度
        if (GameState.warPending && !GameState.warStarted) {
            // Battle view order is field, units, unit panels, skill animation, combo intro, combo
            // pad and target cursor, so each later item draws on top.
            GameState.paintBackground(g);
            GameState.paintActors(g);

            // 画血条
            drawUnitPanels(g);

            // skill animation over each target
            if (this.effect != null) {
                // effectTargets is filled together with effect by applySkill and applySkillToAll;
                // the sprite is drawn half a tile right of each target and one and a half tiles
                // up.
                for (int i = 0; i < this.effectTargets.length; i++) {
                    int centerX = this.effectTargets[i].pixelX + GameState.halfTileWidth;
                    int centerY = this.effectTargets[i].pixelY - GameState.tileHeight - GameState.halfTileHeight;
                    this.effect.sprite.paint(centerX, centerY, g);
                }
            }

            // crossed weapons sliding in before a combo
            if (this.comboIntroActive && !this.introDone) {
                // The left weapon slides in from the left at x = introX and its mirror from the
                // right at width - introX, 20 px apart vertically.
                int y = (height >> 1) - 10;
                int y2 = (height >> 1) + 10;
                boolean done;
                // Phase 0 slows by 2 each frame. On a 240 px screen introX runs -24, 0, 22, 42,
                // 60, 76, 90, 102, 112, 120; the next step to 126 is clamped to 120, and the hold
                // begins with introSpeed at 4.
                if (this.introPhase == 0) {
                    g.drawImage(this.leftWeaponImage, introX, y, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.rightWeaponImage, width - introX, y2, Graphics.TOP | Graphics.HCENTER);

                    introX += introSpeed;
                    introSpeed -= 2;
                    if (introX > width >> 1) {
                        introX = width >> 1;
                        this.introPhase = 1;
                    }
                    done = false;
                } else if (this.introPhase == 1) {
                    g.drawImage(this.leftWeaponImage, introX, y, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.rightWeaponImage, width - introX, y2, Graphics.TOP | Graphics.HCENTER);

                    // After 10 held frames the map style switches to 1 and the slide reverses;
                    // performSkill sets mapStyle back to 0 when the combo ends.
                    introHold++;
                    if (introHold == 10) {
                        GameState.mapStyle = 1;
                        this.introPhase = 2;
                        introSpeed = -introSpeed;
                    }
                    done = false;
                } else if (this.introPhase == 2) {
                    g.drawImage(this.leftWeaponImage, introX, y, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.rightWeaponImage, width - introX, y2, Graphics.TOP | Graphics.HCENTER);

                    // Phase 2 speeds up leftward each frame. Once introX passes -24, all intro
                    // values are reset for the next combo and introDone reports the end.
                    introX += introSpeed;
                    introSpeed--;
                    if (introX < -24) {
                        introSpeed = 24;
                        introX = -24;
                        this.introPhase = 0;
                        introHold = 0;
                        done = true;
                    } else {
                        done = false;
                    }
                } else {
                    done = false;
                }
                // introDone stays false until phase 2 finishes, and performSkill clears it again
                // after reading it.
                this.introDone = done;
                if (this.introDone) {
                    this.comboIntroActive = false;
                }
            }

            // number keys still to press in the combo
            if (this.comboKeys != null) {
                // Pad layout: a 3 by 3 grid centred in a 120 by 102 area, with cells 44 px apart
                // across and 38 px down and each centre offset 16 and 13 px. On a 240 by 320
                // screen cell 0 centres at 76, 122 and cell 8 at 164, 198; onPointerPressed uses
                // the same formulas.
                final int[] padCells = this.comboKeys;
                final int xOffset = width - 96 - 24 >> 1;
                final int yOffset = height - 78 - 24 >> 1;

                // One frameTick result picks the button image for every cell in this frame.
                boolean isSequenced = Game2.canvas.frameTick(16);

                for (int j = 0; j < 9; j++) {
                    int cellX = xOffset + j % 3 * 44 + 16;
                    int cellY = yOffset + j / 3 * 38 + 13;
                    if (padCells[j] != 0) {
                        if (isSequenced) {
                            g.drawImage(this.numberButtons[0], cellX, cellY, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            g.drawImage(this.numberButtons[1], cellX, cellY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // Cell j is labelled j + 1, matching the key code 49 + j that performSkill
                        // maps to it.
                        drawDigits(new StringBuffer().append(j + 1).append("").toString(),
                                GameResources.num3Image, cellX, cellY - 4, 13, 13, Graphics.VCENTER | Graphics.HCENTER, g);
                    }
                }
            }

            // The picker loops paint their own frames; this redraws the cursor and hover label at
            // the position they last stored.
            if (GameState.pickingTarget) {
                this.cursorSprite.paint(this.cursorX, this.cursorY, g);
                this.cursorSprite.nextFrame();
                g.setClip(0, 0, width, height);
                Game2.drawText(this.hoverText, 1, 1, 0xffffff, 0x000000, Graphics.TOP | Graphics.LEFT, g);

                Game2.canvas.frameTick(20);
                try {
                    Thread.sleep(40L);
                    return;
                } catch (Exception ex3) {
                    return;
                }
            }
            // Battle frames end here so the field map drawing below does not run over them.
            try {
                Thread.sleep(10L);
                return;
            } catch (Exception ex4) {
                return;
            }
        }

        GameState.paintMap(g);

        // 画地图名字
        if (MessageBoard.hasMessages()) {
            MessageBoard.drawMessages(g);
        }

        g.drawImage(this.clickImage, width, height, Graphics.BOTTOM | Graphics.RIGHT);

        GameState.updateEffects(g);

        if (GameState.loseScreenActive) {
            GameState.paintLoseScreen(g);
        }

        if (GameState.mapNameShown) {
            GameState.drawMapName(g);
        }
    }

    final void drawUnitPanels(Graphics g) {
        // Draws the bottom frame and one panel per party member: face, SP bar from rage, and HP
        // and MP text with bars. Panels are hpBarWidth apart and centred as for three members; on
        // a 240 px screen hpBarWidth is 72 and the panels start at x 17, 89 and 161. Each call
        // also advances the blink counter.
        int heightOffset = height - frameImage.getHeight();

        g.drawImage(frameImage, 0, heightOffset, Graphics.LEFT | Graphics.TOP);

        int hpBarWidth = 54;
        if (width > 208) {
            hpBarWidth = 72;
        }

        for (int i = 0; i < GameState.partyCount; i++) {
            int x = (width - (3 * hpBarWidth)) / 2 + i * hpBarWidth + 5;
            BattleUnit unit = GameState.party[i];
            short rage = unit.rage;
            int y = heightOffset + 6 + 2;

            // Until script flag 2 passes 5 every member is drawn with face 4; after that each uses
            // the face at its side index.
            if (GameState.scriptFlags[2] > 5) {
                g.drawImage(faceImages[unit.side], x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(faceImages[4], x, y, Graphics.LEFT | Graphics.TOP);
            }

            // 画SP 条
            int spBarY = y + (this.faceImages[unit.side].getHeight() + 1);
            g.drawImage(this.spBarImage, x, spBarY, Graphics.LEFT | Graphics.TOP);

            // 800 is a full bar, which blinks: white and one pixel larger during the first half of
            // the 8-call bobTick cycle, plain full during the other half.
            if (rage == 800) {
                // full bar blinks
                if (this.bobTick < 4) {
                    g.setColor(0xffffff);
                    g.fillRect(x + 3 - 1, spBarY + 3 - 1, 61, 7);
                } else {
                    g.setColor(0xc2ff1a);
                    g.fillRect(x + 3, spBarY + 3, 58, 4);
                }
            } else {
                g.setColor(0xc2ff1a);
                // Fill width is rage scaled to 58 px: rage 400 gives 400 * 58 * 10000 / 800 /
                // 10000 = 29 px.
                g.fillRect(x + 3, spBarY + 3, rage * 58 * 10000 / 800 / 10000, 4);
            }

            int hpY = spBarY + (this.spBarImage.getHeight() + 1);

            // 画HP 条
            drawNumber(unit.hpText, x, hpY, 0, 11, Graphics.LEFT | Graphics.TOP, g);
            // HP digits sit 7 px above their bar, and the MP pair starts 10 px below the HP bar.
            hpY += 7;
            drawBar(x, hpY, unit.hpPercent, 0, g);

            // MP 条
            hpY += 10;
            drawNumber(unit.mpText, x, hpY, 0, 11, Graphics.LEFT | Graphics.TOP, g);
            hpY += 7;
            drawBar(x, hpY, unit.mpPercent, 1, g);

            g.setClip(0, 0, width, height);
        }

        // bobTick steps through 0 to 7 and wraps; bobFrame rises twice and falls twice in each
        // 8-call cycle, so it returns to its start.
        if (this.bobTick++ == 2) {
            this.bobFrame++;
            return;
        }
        if (this.bobTick == 4) {
            this.bobFrame++;
            return;
        }
        if (this.bobTick == 6) {
            this.bobFrame--;
            return;
        }
        if (this.bobTick == 8) {
            this.bobFrame--;
            this.bobTick = 0;
        }
    }

    private void drawBar(int x, int y, int regularPercentToDraw, int index, Graphics g) {
        // Draws bar image index (0 for HP, 1 for MP) clipped to regularPercentToDraw pixels wide,
        // 4 px right and 1 px down of the frame, then the frame over it; the value is used
        // directly as a width in pixels.
        g.setClip(x + 4, y + 1, regularPercentToDraw, y);
        g.drawImage(this.barImages[index], x + 4, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, width, height);
        g.drawImage(this.barFrameImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private int drawNumber(String numberString, int x, int y, int x1, int y1, int anchor,
                           Graphics g) {
        // Draws numberString with the num0 strip at x, y, aligned top-left whatever anchor is
        // passed, and returns the x just past the last glyph.
        if (this.numImage == null || (digitCache != 0)) {
            int glyphCount = 11;
            int fontIndex = 0;
            this.numImage = Game2.loadImage("/num" + fontIndex + ".png");
            this.digitWidth = this.numImage.getWidth() / glyphCount;
            this.digitHeight = this.numImage.getHeight();
            this.digitCache = fontIndex;
        }
        return drawDigits(numberString, this.numImage, x, y, digitWidth, digitHeight,
                Graphics.TOP | Graphics.LEFT, g);
    }

    // draws a string of digits, '/', '+' and '-' from a strip image
    private int drawDigits(String numString, Image numImage, int x, int y, int digitW, int digitH,
                           int anchor, Graphics g) {
        // Anchor values are sums of Graphics flags. 17 is HCENTER|TOP and centres across, 24 is
        // RIGHT|TOP and right-aligns, 3 is HCENTER|VCENTER and centres both ways, and 6 is
        // VCENTER|LEFT and centres only vertically; any other value draws from the top-left.
        // Example: "12" with 13 px glyphs and anchor 3 moves x left by 13 and y up by 6.
        int strLen = numString.length();
        int charAdjust = 0;
        if (anchor == 17) {
            x -= strLen * digitW >> 1;
        } else if (anchor == 24) {
            x -= strLen * digitW;
        } else if (anchor == 3) {
            x -= strLen * digitW >> 1;
            y -= digitH >> 1;
        } else if (anchor == 6) {
            y -= digitH >> 1;
        }
        for (int i = 0; i < strLen; i++) {
            char ch = numString.charAt(i);
            if (ch >= '0' && ch <= '9') {
                // Each glyph is shown by shifting the strip left under a one-glyph clip. Digit d
                // sits at d * digitW, '/' and '+' share slot 10, and '-' uses slot 11; any other
                // character reuses the previous slot, or slot 0 if it comes first.
                charAdjust = (ch - 48) * digitW;
            } else if (ch == '/') {
                charAdjust = 10 * digitW;
            } else if (ch == '+') {
                charAdjust = 10 * digitW;
            } else if (ch == '-') {
                charAdjust = 11 * digitW;
            }
            g.setClip(x, y, digitW, digitH);
            g.drawImage(numImage, x - charAdjust, y, Graphics.TOP | Graphics.LEFT);
            x += digitW;
        }
        g.setClip(0, 0, width, height);
        // The returned x is just past the last glyph, for callers that draw more text after it.
        return x;
    }

    private void chooseSkill() {
        // Builds the skill menu for currentActor with its last used skill first, disables locked
        // entries and casts the choice. Example: skills {5, 7, 0, 0} with last skill 7 give {7, 5,
        // 0, 0}, and empty ids show as "-". If the last skill is not among the actor's skills, the
        // list fills before the final skill is copied, so that one is left out.
        int[] skillIds = new int[currentActor.skills.length];
        int skillCount = 0;
        // last used skill goes first
        if (currentActor.lastSkillId != 0) {
            skillIds[0] = currentActor.lastSkillId;
            skillCount = 1;
        }

        for (int i = 0; i < skillIds.length; i++) {
            if (currentActor.lastSkillId != currentActor.skills[i] && skillCount < skillIds.length) {
                skillIds[skillCount] = currentActor.skills[i];
                skillCount++;
            }
        }

        String[] skillNames = new String[skillIds.length];
        for (int k = 0; k < skillNames.length; k++) {
            if (skillIds[k] != 0) {
                short skillId = (short) skillIds[k];
                Skill skill = (Skill) Skill.byId.get(new Short(skillId));
                skillNames[k] = skill.name;
            } else {
                skillNames[k] = "-";
            }
        }

        // The menu is three quarters of the width and half the canvas height, centred: on 240 by
        // 320 it is 180 by 160 at 30, 80.
        int px = Game2.canvas.getWidth() - ((width >> 1) + (width >> 2)) >> 1;
        int py = Game2.canvas.getHeight() - (Game2.canvas.getHeight() >> 1) >> 1;
        ItemList l = new ItemList(px, py, (width >> 1) + (width >> 2),
                Game2.canvas.getHeight() >> 1,
                (byte) 0, skillIds);
        l.setKeys((byte) 0, (byte) 1);
        l.setHeader(currentActor.displayName);
        l.addTextItems(skillNames);
        l.layout(true);

        // locked[i] matches entry i of the menu list, so the indexes line up with setItemDisabled.
        boolean[] skillLocks = skillLocks(skillIds, currentActor);
        for (int i = 0; i < skillNames.length; i++) {
            l.setItemDisabled(i, skillLocks[i]);
        }

        // Only non-negative results are cast. Otherwise currentActor keeps the turn, and the next
        // battle step opens the action menu again.
        short selectedSkillId = (short) ItemList.runMenu(l, true);
        if (selectedSkillId >= 0) {
            castSkill(selectedSkillId);
            System.out.println("_________qw" + selectedSkillId);
        }
    }

    // skills that are unknown or cost more mp than the actor has
    private static boolean[] skillLocks(int[] n, BattleUnit actor) {
        boolean[] locked = new boolean[n.length];

        for (int i = 0; i < n.length; i++) {
            Skill skill = Skill.find((short) n[i]);
            if (skill == null || skill.mpCost > actor.mp) {
                locked[i] = true;
            }
        }

        return locked;
    }

    final void useItem(byte actorIndex, int iTempId) {
        // Uses item iTempId for party member actorIndex. Consumables (type 0) restore HP by
        // item.count and MP by item.maxCount, on a target picked from slots 3 to 5 in battle or on
        // the member outside battle; they then use up one item and, in battle, the turn. Type 7
        // does nothing here, and any other type is equipment, worn if canUse allows.
        ItemData item = ItemData.get(iTempId);
        if (actorIndex == -127 || item == null) {
            return;
        }

        BattleUnit player = GameState.party[actorIndex];

        if (item.type == 0) {

            BattleUnit mainTarget = null;
            // targetKind 5 picks the target first so a fallen one can be revived before healing;
            // the HP and MP parts below then use that target.
            if (item.targetKind == 5 && GameState.warPending) {
                GameState.pickingTarget = true;
                mainTarget = pickItemTarget(3, 5);
                GameState.pickingTarget = false;
                if (mainTarget == null) {
                    return;
                }
                // revive a fallen ally
                if (mainTarget.animState == 5) {
                    // Reviving raises allyCount, which must count living members for the target
                    // arrays and the defeat check.
                    mainTarget.setIdle();
                    allyCount++;
                }
            }
            // 单体Hp恢复
            if (item.count != 0) {
                // In battle the heal plays out frame by frame until its popups are gone, and only
                // then is the stats text refreshed.
                if (GameState.warPending) {
                    if (item.targetKind != 5) {
                        GameState.pickingTarget = true;
                        mainTarget = pickItemTarget(3, 5);
                        GameState.pickingTarget = false;
                    }

                    if (mainTarget == null) {
                        return;
                    }

                    mainTarget.healHp(item.count);
                    while (mainTarget.popups.size() > 0) {
                        GameState.notifyActors(0);
                        render(this.canvasGraphics);
                        Game2.canvas.flushGraphics();
                        Game2.canvas.frameTick(18);
                    }

                    mainTarget.updateStatText();
                } else {
                    player.healHp(item.count);
                }
            }

            // 单体Mp恢复
            if (item.maxCount != 0) {
                if (GameState.warPending) {
                    // A target is picked here only when the item has no HP part; with both parts,
                    // the HP target also gets the MP.
                    if (item.count == 0) {
                        GameState.pickingTarget = true;
                        mainTarget = pickItemTarget(3, 5);
                        GameState.pickingTarget = false;
                    }

                    if (mainTarget == null) {
                        return;
                    }

                    mainTarget.healMp(item.maxCount);
                    while (mainTarget.popups.size() > 0) {
                        GameState.notifyActors(0);
                        render(this.canvasGraphics);
                        Game2.canvas.flushGraphics();
                        Game2.canvas.frameTick(18);
                    }

                    mainTarget.updateStatText();
                } else {
                    player.healMp(item.maxCount);
                }
            }

            // One item is used up even outside battle; a cancelled pick returns earlier and keeps
            // it.
            GameState.removeItem(iTempId, 1);
            if (GameState.warPending) {
                currentActor.resetRage();
                currentActor = null;
            }
            return;
        }
        // Anything but types 0 and 7 goes through equipItem for the member's side, with a dialog
        // either way.
        if (item.type != 7) {
            if (item.canUse(player)) {
                GameState.equipItem(player.side, iTempId);
                Dialogs.showModal(player.displayName + "Đã trang bị" + item.name,
                        (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
                return;
            }
            Dialogs.showModal(player.displayName + "Không có đạt tới trang bị" + item.name +
                            " điều kiện!",
                    (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
        }
    }

    private void castSkill(short skillId) {
        // Runs the chosen skill for currentActor. Attacks (healFlag 0) pick an enemy in slots 0 to
        // 2 and go through performSkill, which ends the turn. Other skills go to applySkill when
        // rank is 5, which hands the skill to its targets, or to applySkillToAll, which heals
        // them; single-target ones pick a party slot and others take the whole side. A cancelled
        // pick leaves mp and the turn untouched.
        System.out.println("select skillid:" + skillId);
        Skill skill;
        if ((skill = Skill.find(skillId)) == null) {
            return;
        }
        if (skill.healFlag == 0) {
            // attack: pick one of the enemies
            GameState.pickingTarget = true;
            this.selectedTarget = pickTarget(0, 2, skill);
            GameState.pickingTarget = false;

            if (this.selectedTarget != null) {
                currentActor.mp -= skill.mpCost;
                performSkill(selectedTarget, skill);
            }
            return;
        }
        if (skill.targetType == 0) {
            // Skill ids 11 to 19 always target the leader without a picker.
            if (skill.id > 10 && skill.id < 20) {
                this.selectedTarget = GameState.party[0];
            } else {
                GameState.pickingTarget = true;
                this.selectedTarget = pickTarget(3, 5, skill);
            }
            GameState.pickingTarget = false;

            if (this.selectedTarget != null) {
                if (skill.rank == 5) {
                    applySkill(selectedTarget, skill);
                    currentActor.resetRage();
                    currentActor.mp -= skill.mpCost;
                    currentActor.updateStatText();
                    currentActor = null;
                    return;
                }
                applySkillToAll(selectedTarget, skill);
                currentActor.resetRage();
                currentActor.mp -= skill.mpCost;
                currentActor.updateStatText();
                currentActor = null;
            }
            return;
        }
        if (skill.rank == 5) {
            applySkill(null, skill);
            currentActor.resetRage();
            currentActor.mp -= skill.mpCost;
            currentActor.updateStatText();
            currentActor = null;
            return;
        }
        applySkillToAll(null, skill);
        currentActor.resetRage();
        currentActor.mp -= skill.mpCost;
        currentActor.updateStatText();
        currentActor = null;
    }

    private void applySkill(BattleUnit target, Skill skill) {
        // Plays the skill's animation over its targets, then stores the skill as pendingSkill on
        // each living target and sets its facing to skill.rank. Targets are the single unit for
        // targetType 0; otherwise they are the living party when currentActor has role 0, or else
        // the living units with role 2.
        BattleUnit[] targetArray;
        if (skill.targetType == 0) {
            targetArray = new BattleUnit[]{
                    target
            };
        } else if (currentActor.role == 0) {
            // Sized from allyCount, so it relies on allyCount equalling the party members whose
            // animState is not 5.
            targetArray = new BattleUnit[this.allyCount];
            int idx = 0;
            for (int i = 0; i < GameState.partyCount; i++) {
                if (GameState.party[i].animState != 5) {
                    targetArray[idx++] = GameState.party[i];
                }
            }
        } else {
            targetArray = new BattleUnit[this.enemyCount];
            int idx = 0;
            for (Enumeration unitKeys = GameState.actorsById.elements();
                 unitKeys.hasMoreElements(); ) {
                BattleUnit unit = (BattleUnit) unitKeys.nextElement();
                if (unit.role == 2 && unit.animState != 5) {
                    targetArray[idx++] = unit;
                }
            }
        }

        skill.loadSprite();
        this.effectTargets = targetArray;
        this.effect = skill;
        // play the skill animation to its end
        while (skill.sprite.frame < skill.sprite.frameCount - 1) {
            this.render(canvasGraphics);
            skill.tick();
            this.effect.tick();
            Game2.canvas.flushGraphics();
            sleep(20L);
        }

        // Sprite references are dropped once the animation has run, which also stops paintContent
        // drawing it.
        skill.sprite = null;
        this.effect.sprite = null;
        this.effect = null;
        this.effectTargets = null;

        for (int i = 0; i < targetArray.length; i++) {
            if (targetArray[i].animState != 5) {
                targetArray[i].pendingSkill = skill;
                targetArray[i].setFacing(skill.rank);
            }
        }
    }

    private void applySkillToAll(BattleUnit target, Skill skill) {
        // Gathers targets and plays the animation the same way as applySkill, then heals each
        // living target by skill.power. A fallen target is revived only when rank is 6; since the
        // group lists leave fallen units out, that can only be a single picked target.
        BattleUnit[] targetArray;
        if (skill.targetType == 0) {
            targetArray = new BattleUnit[]{
                    target
            };
        } else if (currentActor.role == 0) {
            targetArray = new BattleUnit[this.allyCount];
            int idx = 0;
            for (int i = 0; i < GameState.partyCount; i++) {
                if (GameState.party[i].animState != 5) {
                    targetArray[idx++] = GameState.party[i];
                }
            }
        } else {
            targetArray = new BattleUnit[this.enemyCount];
            int idx = 0;
            for (Enumeration unitKeys = GameState.actorsById.elements();
                 unitKeys.hasMoreElements(); ) {
                BattleUnit unit = (BattleUnit) unitKeys.nextElement();
                if (unit.role == 2 && unit.animState != 5) {
                    targetArray[idx++] = unit;
                }
            }
        }

        skill.loadSprite();
        this.effectTargets = targetArray;
        this.effect = skill;
        while (skill.sprite.frame < skill.sprite.frameCount - 1) {
            this.render(canvasGraphics);
            skill.tick();
            this.effect.tick();
            Game2.canvas.flushGraphics();
            sleep(20L);
        }

        skill.sprite = null;
        this.effect.sprite = null;
        this.effect = null;
        this.effectTargets = null;

        for (int i = 0; i < targetArray.length; i++) {
            if (targetArray[i].animState != 5) {
                targetArray[i].healHp(skill.power);
                targetArray[i].updateStatText();
            } else if (skill.rank == 6) {
                // revives the fallen
                targetArray[i].setIdle();
                targetArray[i].healHp(skill.power);
                targetArray[i].updateStatText();
                // A revived unit counts as living again for target sizes and the defeat check.
                this.allyCount++;
            }
        }
    }

    // 选择需要攻击的对象
    private BattleUnit pickTarget(int startIdx, int stopIdx, Skill aSkill) {
        // Frame loop like pickItemTarget, but over slots startIdx to stopIdx with a fresh
        // direction on each call. Returns the unit under the cursor on key 16, key 32 or a
        // confirming tap, and null on key 64; empty slots are passed over.
        setKeys((byte) 0, (byte) 1);
        this.targetIndex = startIdx;
        int step = 1;
        this.targetSelecting = true;
        this.confirmed = false;

        while (true) {
            BattleUnit target;
            if ((target = GameState.getActorAt(startPositions[targetIndex][0],
                    startPositions[targetIndex][1])) != null) {
                int currInputKey = Game2.canvas.getPressedKeys();
                // area skills need no target choice
                if (aSkill != null && (aSkill.targetType == 1 || aSkill.targetType == 2)) {
                    // Forcing a confirm returns the first occupied slot at once; performSkill
                    // still uses that unit for its flash and for tier 1 moves.
                    currInputKey = 16;
                }
                Game2.canvas.clearKeys();

                if (currInputKey == 1) {
                    step = 1;
                    // For a healing skill, a fallen current unit doubles the step: moving forward
                    // from slot 3 then lands on 5.
                    if (aSkill.healFlag == 1 && target.animState == 5) {
                        step = 2;
                    }
                } else if (currInputKey == 2) {
                    step = -1;
                    if (aSkill.healFlag == 1 && target.animState == 5) {
                        step = -2;
                    }
                } else if (this.confirmed || currInputKey == 16 || currInputKey == 32) {
                    Game2.canvas.restoreKeys();
                    this.targetSelecting = false;
                    return target;
                } else if (currInputKey == 64) {
                    this.targetSelecting = false;
                    Game2.canvas.restoreKeys();
                    return null;
                } else {
                    GameState.notifyActors(currInputKey);
                    GameState.paintBackground(canvasGraphics);
                    GameState.paintActors(canvasGraphics);
                    int x = target.pixelX - GameState.scrollX - GameState.halfTileWidth;
                    int y = target.pixelY - GameState.scrollY + GameState.halfTileHeight;
                    this.cursorX = x;
                    this.cursorY = y;
                    this.cursorSprite.paint(x, y, canvasGraphics);
                    this.cursorSprite.nextFrame();
                    canvasGraphics.setClip(0, 0, width, height);
                    if (GameState.showEnemyHp) {
                        // Example label: "name  120/300" once showEnemyHp has been bought.
                        this.hoverText = target.displayName + "  " + target.hp + "/" + target.maxHpBase;
                    } else {
                        this.hoverText = target.displayName;
                    }
                    Game2.canvas.flushGraphics();
                    Game2.canvas.frameTick(20);
                    continue;
                }
            }
            // Wraps within the range: in 0 to 2, 2 + 1 gives 0 and 0 - 1 gives 2; a step of 2 from
            // 4 in 3 to 5 gives 6, which wraps to 3.
            this.targetIndex += step;
            if (this.targetIndex > stopIdx) {
                this.targetIndex = startIdx;
                continue;
            }
            if (this.targetIndex < startIdx) {
                this.targetIndex = stopIdx;
            }
        }
    }

    private void tryEscape() {
        // Rolls an escape for currentActor against the highest morale among role-2 units. On
        // success fallen party members get a tenth of maxHpBase back and the battle ends through
        // resetBattle without rewards; on failure only a dialog is shown.
        short maxDifficulty = 0;
        Enumeration enumeration = GameState.actorsById.elements();
        while (enumeration.hasMoreElements()) {
            BattleUnit unit;
            if ((unit = (BattleUnit) enumeration.nextElement()).role == 2) {
                maxDifficulty = maxDifficulty < unit.morale ? unit.morale : maxDifficulty;
                System.out.println(maxDifficulty);
            }
        }
        // Escape succeeds when a roll of 0 to 99 is at most 65 plus evasion minus the highest
        // enemy morale. Example: evasion 10 against difficulty 20 gives 55, so about 56%
        // succeed. The turn is used up either way.
        int chance = 65 + currentActor.getEvasion() - maxDifficulty;
        int roll = Math.abs(BattleUnit.random.nextInt() % 100);
        System.out.println(roll + " --> " + chance);
        currentActor.resetRage();
        currentActor = null;
        // escapeAllowed is tested after the roll, so a battle without escape always shows the
        // failure dialog.
        if (roll <= chance && escapeAllowed) {
            Dialogs.showModal("Chạy trốn thành công!", (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
            for (int i = 0; i < GameState.partyCount; i++) {
                if (GameState.party[i].animState == 5) {
                    GameState.party[i].hp += GameState.party[i].maxHpBase / 10;
                    GameState.party[i].animState = 0;
                }
            }
            resetBattle();
            return;
        }
        Dialogs.showModal("Chạy trốn thất bại!", (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
    }

    private BattleUnit[] collectTargets(BattleUnit targetUnit, Skill skill, boolean playerSide) {
        // Returns the units a skill hits. Target types other than 1 and 2 hit only targetUnit. For
        // types 1 and 2, a non-healing skill used by the party hits every actor with role 2,
        // counted by enemyCount; anything else, enemy skills included, hits the living party
        // members.
        BattleUnit[] targetArray;
        if (skill.targetType != 1 && skill.targetType != 2) {
            targetArray = new BattleUnit[]{targetUnit};
        } else if (playerSide && skill.healFlag != 1) {
            targetArray = new BattleUnit[this.enemyCount];
            int idx = 0;
            Enumeration enumeration = GameState.actorsById.elements();
            while (enumeration.hasMoreElements()) {
                BattleUnit unit;
                if ((unit = (BattleUnit) enumeration.nextElement()).role == 2) {
                    targetArray[idx++] = unit;
                }
            }
        } else {
            targetArray = new BattleUnit[this.allyCount];
            int idx = 0;
            for (int i = 0; i < GameState.partyCount; i++) {
                if (GameState.party[i].animState != 5) {
                    targetArray[idx++] = GameState.party[i];
                }
            }
        }
        return targetArray;
    }

    private void enemyTurn() {
        // Picks a random living party member and a random skill of currentActor and runs
        // performSkill; the member is looked up through GameState.getActor, with its side value as
        // the actor id.
        byte[] aliveAllySides = new byte[this.allyCount];
        int aliveCount = 0;
        for (int i = 0; i < GameState.partyCount; i++) {
            if (GameState.party[i].animState != 5) {
                aliveAllySides[aliveCount] = (byte) GameState.party[i].side;
                aliveCount++;
            }
        }
        int randomTarget = Math.abs(rand.nextInt() % aliveAllySides.length);

        short[] skills = currentActor.skills;
        int skillCount = 0;
        // Counts leading nonzero skills: {127, 5, 0, 0} gives 2, so the roll picks index 0 or 1.
        for (int i = 0; i < skills.length && skills[i] != 0; i++) {
            skillCount++;
        }

        int randomSkill = Math.abs(rand.nextInt() % skillCount);
        Skill aSkill = Skill.find(currentActor.skills[randomSkill]);

        performSkill(GameState.getActor(aliveAllySides[randomTarget]), aSkill);
    }

    private void performSkill(BattleUnit targetUnit, Skill skill) {
        // Plays one action of currentActor on targetUnit and blocks in its own frame loop until
        // the action is over. It moves tier 1 users to the target, places the skill animation,
        // deals damage once per animation frame and may run a combo of basic attacks. At the end
        // it removes dead enemies, puts the actor back on its tile and ends the turn.
        int currentActorOldX = currentActor.tileX;
        int currentActorOldY = currentActor.tileY;

        System.out.println(currentActor.displayName + " use skill: " + skill.name + "|" +
                targetUnit.displayName + "|" + targetUnit.hp +
                "|" + skill.spriteIndex);

        BattleUnit[] targetArray = collectTargets(targetUnit, skill,
                currentActor instanceof PlayerCharacter);

        // Tier 1 moves the actor to the target first; the tier also picks the attack pose.
        if (skill.tier == 1) {
            moveUnit(targetUnit);
        }
        currentActor.setAttackPose(skill.tier);

        boolean hasSpell = false;
        int[][] targetPositions = null;
        boolean isGroupSkill = false;
        // A sprite index of 1 or more means the skill has an animation; the offset tables below
        // are indexed by that number.
        if (skill.spriteIndex >= 1) {
            System.out.println(skill.name + " have skill animation");
            skill.loadSprite();
            hasSpell = true;

            if (currentActor instanceof PlayerCharacter) {
                byte effectOffsetX = allyEffectOffsets[skill.spriteIndex][0];
                byte effectOffsetY = allyEffectOffsets[skill.spriteIndex][1];

                // Whole-side skill cast by the party: one animation centred on column 4, row 8,
                // two tiles right of enemy slot 0, plus the per-sprite offset.
                if (skill.targetType == 1) {
                    targetPositions = new int[1][2];
                    targetPositions[0][0] = (startPositions[0][0] + 2) * GameState.tileWidth +
                            GameState.halfTileWidth - GameState.scrollX + effectOffsetX;
                    targetPositions[0][1] = startPositions[0][1] * GameState.tileHeight +
                            GameState.halfTileHeight - GameState.scrollY + effectOffsetY;
                    this.pendingAnim = skill.sprite;
                } else if (skill.targetType == 0) {
                    // Single target: the animation sits one and a half tiles right of and one tile
                    // below the target's pixel position, and the target's screen position is set
                    // to the same point.
                    targetPositions = new int[1][2];
                    targetPositions[0][0] =
                            targetUnit.pixelX - GameState.scrollX + GameState.tileWidth +
                                    GameState.halfTileWidth + effectOffsetX;
                    targetPositions[0][1] =
                            targetUnit.pixelY - GameState.scrollY + GameState.tileHeight + effectOffsetY;
                    targetUnit.setScreenPos(targetPositions[0][0], targetPositions[0][1]);
                    this.pendingAnim = skill.sprite;
                } else if (skill.targetType == 2) {
                    targetPositions = new int[targetArray.length][2];
                    for (int i = 0; i < targetArray.length; i++) {
                        targetPositions[i][0] = targetArray[i].pixelX - GameState.scrollX +
                                GameState.tileWidth + GameState.halfTileWidth + effectOffsetX;
                        targetPositions[i][1] = targetArray[i].pixelY - GameState.scrollY +
                                GameState.tileHeight + effectOffsetY;
                        targetArray[i].setScreenPos(targetPositions[i][0], targetPositions[i][1]);
                    }
                    this.pendingAnim = skill.sprite;
                    isGroupSkill = true;
                }
            } else {
                byte effectOffsetX = enemyEffectOffsets[skill.spriteIndex][0];
                byte effectOffsetY = enemyEffectOffsets[skill.spriteIndex][1];

                // Whole-side skill cast by an enemy: centred on column 10, row 8, two tiles left
                // of party slot 3.
                if (skill.targetType == 1) {
                    targetPositions = new int[1][2];
                    targetPositions[0][0] =
                            (startPositions[3][0] - 1) * GameState.tileWidth -
                                    GameState.halfTileWidth - GameState.scrollX + effectOffsetX;
                    targetPositions[0][1] =
                            startPositions[3][1] * GameState.tileHeight +
                                    GameState.halfTileHeight - GameState.scrollY + effectOffsetY;
                    this.pendingAnim = skill.sprite;
                } else if (skill.targetType == 0) {
                    targetPositions = new int[1][2];
                    // Single target of an enemy: one tile right of and one tile below the target,
                    // without the extra half tile the party side adds.
                    targetPositions[0][0] =
                            targetUnit.pixelX - GameState.scrollX + GameState.tileWidth + effectOffsetX;
                    targetPositions[0][1] =
                            targetUnit.pixelY - GameState.scrollY + GameState.tileHeight + effectOffsetY;
                    targetUnit.setScreenPos(targetPositions[0][0], targetPositions[0][1]);
                    this.pendingAnim = skill.sprite;
                } else if (skill.targetType == 2) {
                    targetPositions = new int[targetArray.length][2];
                    for (int i = 0; i < targetArray.length; i++) {
                        targetPositions[i][0] = targetArray[i].pixelX - GameState.scrollX +
                                GameState.tileWidth + GameState.halfTileWidth + effectOffsetX;
                        targetPositions[i][1] = targetArray[i].pixelY - GameState.scrollY +
                                GameState.tileHeight + effectOffsetY;
                        targetArray[i].setScreenPos(targetPositions[i][0], targetPositions[i][1]);
                    }
                    this.pendingAnim = skill.sprite;
                    isGroupSkill = true;
                }
            }
        }

        // Remembered for chooseSkill, which lists it first next time.
        currentActor.lastSkillId = skill.id;
        Vector removeList = new Vector();
        // Combo state. comboActive is set after the first hit when comboPending won its roll;
        // comboPhase 0 plays the intro, 1 waits for pad keys and 2 plays a follow-up hit.
        // comboHits counts hits and maxCombos caps them, at 3 for party members and 1 for enemies.
        int comboActive = 0;
        int comboHits = 0;
        int keysLeft = 3;
        int maxCombos = 1;
        if (currentActor instanceof PlayerCharacter) {
            maxCombos = 3;
        }
        int comboPhase = 0;
        long timeLimit = 5000L;
        long comboStart = 0L;
        // 10% combo chance, or 50% for party members in war 55.
        int comboChance = 10;
        if (GameState.warTarget == 55 && currentActor instanceof PlayerCharacter) {
            comboChance = 50;
        }
        int roll = Math.abs(BattleUnit.random.nextInt() % 100);
        int comboPending = roll < comboChance ? 1 : 0;

        // The main target flashes at the start for single and whole-side animations; per-target
        // ones flash later.
        if (skill.targetType == 0 && skill.spriteIndex >= 1) {
            targetUnit.startFlash();
        }
        if (skill.targetType == 1 && skill.spriteIndex >= 1) {
            targetUnit.startFlash();
        }

        int lastFrame = -1;
        while (true) {
            // damage once per animation frame
            if (comboActive == 0 || comboPhase == 2) {
                if (hasSpell) {
                    // lastFrame holds the frame already used, so a frame shown over several loop
                    // passes hits only once. Without an animation, the actor's own frames in
                    // attack state 7 drive the hits; lastFrame is reset to -1 when a combo hit
                    // starts.
                    if (skill.sprite.frame != lastFrame && skill.sprite.frame < skill.sprite.frameCount) {
                        dealDamage(targetArray, skill, targetPositions, removeList);
                        lastFrame = skill.sprite.frame;
                    }
                } else if (currentActor.animState == 7 && currentActor.frameIndex != lastFrame) {
                    dealDamage(targetArray, skill, null, removeList);
                    lastFrame = currentActor.frameIndex;
                }
            }

            GameState.notifyActors(0);
            Game2.canvas.flushGraphics();
            GameState.paintBackground(canvasGraphics);

            if (comboActive != 0) {
                switch (comboPhase) {
                    case 0:
                        // Phase 0 raises comboIntroActive and waits for paintContent to finish the
                        // intro.
                        if (!introDone) {
                            this.comboIntroActive = true;
                        }
                        if (this.introDone) {
                            // Party members get a first pad of 3 keys in 5000 ms; enemies skip the
                            // pad and hit once straight away.
                            if (currentActor instanceof PlayerCharacter) {
                                comboPhase = 1;
                                keysLeft = 3;
                                this.comboKeys = randomPadCells(3);
                                comboStart = System.currentTimeMillis();
                                this.comboInputActive = true;
                            } else {
                                comboPhase = 2;
                                currentActor.setAttackPose(1);
                                lastFrame = -1;
                                comboHits = 1;
                            }
                            // combo hits use the basic attack
                            if (skill.id != 127) {
                                // Switching to skill 127 drops the animation, so combo hits are
                                // dealt from the actor's attack frames and its overlap with the
                                // target after moving up to it.
                                skill = Skill.find((short) 127);
                                moveUnit(targetUnit);
                                hasSpell = false;
                            }
                            this.introDone = false;
                        }
                        break;
                    case 1: {
                        int[] keys = this.comboKeys;
                        int left = keysLeft;
                        // Key codes 49 to 57 are the number keys 1 to 9 and map to pad cells 0 to
                        // 8. A cell not marked 1 gives -1, which ends the combo; any other key
                        // leaves the count as it is.
                        int keyCode = Game2.canvas.getLastKeyCode();
                        Game2.canvas.clearKeys();
                        int result;
                        if (keyCode >= 49 && keyCode <= 57) {
                            int idx = keyCode - 49;
                            if (keys[idx] != 1) {
                                result = -1;
                            } else {
                                keys[idx] = 0;
                                left--;
                                result = left;
                            }
                        } else {
                            result = left;
                        }
                        keysLeft = result;
                        // All keys found: one more hit plays in phase 2, with lastFrame reset so
                        // it deals damage.
                        if (result == 0) {
                            comboHits++;
                            comboPhase = 2;
                            currentActor.setAttackFrame();
                            lastFrame = -1;
                            this.comboInputActive = false;
                        } else if (keysLeft == -1) {
                            // wrong key ends the combo
                            GameState.mapStyle = 0;
                            comboActive = 0;
                            this.comboInputActive = false;
                            this.comboKeys = null;
                            break;
                        }
                        // Only role 0 actors are timed; elapsed is set by the test, and once it
                        // reaches timeLimit the combo ends as it does after a wrong key.
                        if (currentActor.role == 0) {
                            long elapsed;
                            if ((elapsed = System.currentTimeMillis() - comboStart) >= timeLimit) {
                                GameState.mapStyle = 0;
                                comboActive = 0;
                                this.comboKeys = null;
                            }
                            canvasGraphics.drawImage(timeIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
                            // Seconds left, rounded down: 3400 ms remaining shows 3.
                            drawDigits((timeLimit - elapsed) / 1000L + "", GameResources.num3Image,
                                    timeIcon.getWidth() + 2, timeIcon.getHeight() >> 1, 13, 13, Graphics.VCENTER | Graphics.LEFT,
                                    canvasGraphics);
                            // The timer bar fills as time runs out: after 2500 ms of 5000 it shows
                            // half of timerBar.
                            int barX = width - timerBackground.getWidth() >> 1;
                            int barY = 230 - timerBackground.getHeight();
                            canvasGraphics.drawImage(timerBackground, barX, barY, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.setClip(barX + 4, barY + 4,
                                    (int) (timerBar.getWidth() * elapsed * 1000L / timeLimit / 1000L),
                                    timerBar.getHeight());
                            canvasGraphics.drawImage(timerBar, barX + 4, barY + 4, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // The label lets the next combo round jump to the frame wait without reaching the
            // finish code below.
            stepDone:
            {
                if (comboActive == 0 || comboPhase == 2) {
                    if (hasSpell && skill.sprite.frame < skill.sprite.frameCount) {
                        // The spell runs once the actor is within its last two animation frames.
                        // Whole-side animations are drawn and ticked here; others are only ticked,
                        // and pendingAnim is cleared when they reach their end.
                        if (currentActor.frameIndex > currentActor.frame.frameCount - 3) {
                            if (skill.targetType == 1) {
                                skill.sprite.paint(targetPositions[0][0], targetPositions[0][1],
                                        canvasGraphics);
                                skill.tick();
                                targetUnit.setScreenPos(targetPositions[0][0], targetPositions[0][1]);
                            } else {
                                skill.tick();
                                if (skill.sprite.frame == skill.sprite.frameCount) {
                                    pendingAnim = null;
                                }
                            }
                            if (skill.sprite.frame == skill.sprite.frameCount
                                    && currentActor.animState == 45) {
                                currentActor.setIdlePose();
                            }
                            if (isGroupSkill) {
                                for (int k = 0; k < targetArray.length; k++) {
                                    targetArray[k].startFlash();
                                }
                                isGroupSkill = false;
                            }
                        }
                    } else if (allIdle(targetArray) && currentActor.animState != 7) {
                        // With no combo won, or with a combo in progress, the action either starts
                        // the next round or finishes; a won roll with no combo yet starts one
                        // below.
                        if (comboPending == 0 || comboActive != 0) {
                            if (comboActive != 0) {
                                // The next round asks for 3 + 2 * hits keys with 1000 ms less:
                                // after the first hit 5 keys in 4000 ms, after the second 7 keys
                                // in 3000 ms. At 3 hits, the cap for party members, the combo
                                // ends.
                                if (comboHits < maxCombos) {
                                    // next combo round needs more keys in less time
                                    comboPhase = 1;
                                    keysLeft = 3 + (comboHits << 1);
                                    this.comboKeys = randomPadCells(keysLeft);
                                    timeLimit -= 1000L;
                                    comboStart = System.currentTimeMillis();
                                    this.comboInputActive = true;
                                    break stepDone;
                                }
                                GameState.mapStyle = 0;
                            }
                            currentActor.resetRage();
                            // Eight more frames let the last popups and poses play before dead
                            // enemies are removed.
                            int frames = 0;
                            while (frames < 8) {
                                frames++;
                                GameState.notifyActors(0);
                                render(canvasGraphics);
                                Game2.canvas.flushGraphics();
                                Game2.canvas.frameTick(20);
                            }
                            // Dead enemies leave the actor list only now, so they stay drawn until
                            // the action finishes.
                            for (int i = 0; i < removeList.size(); i++) {
                                GameState.removeActor((BattleUnit) removeList.elementAt(i));
                            }
                            removeList.removeAllElements();
                            pendingAnim = null;
                            skill.sprite = null;
                            // The actor goes back to the tile it started on, undoing moveUnit.
                            GameState.moveActor(currentActor, currentActorOldX, currentActorOldY, false);
                            currentActor.updatePixelPos();
                            currentActor.updateStatText();
                            currentActor = null;
                            return;
                        }
                        comboActive = 1;
                        comboPending = 0;
                    }
                }
            }
            Game2.canvas.frameTick(20);
        }
    }

    private void dealDamage(BattleUnit[] targetArray, Skill currSkill, int[][] targetPositions, Vector removeList) {
        // Applies one damage pass of currSkill from currentActor to each target it reaches. A
        // target is reached when it is in the skill's range, at its own point for type 2 and at
        // the shared point otherwise, or, without positions, when it overlaps the actor. Each
        // reached target then rolls to hit and either takes damage or plays its miss.
        int hitChance = currentActor.getEvasion() + currSkill.hitBonus;
        for (int i = 0; i < targetArray.length; i++) {
            boolean attackConnected = targetPositions != null
                    ? (currSkill.targetType == 2
                    ? currSkill.isInRange(targetPositions[i][0], targetPositions[i][1], targetArray[i])
                    : currSkill.isInRange(targetPositions[0][0], targetPositions[0][1], targetArray[i]))
                    : currentActor.overlaps(targetArray[i]);

            if (attackConnected) {
                int hitRoll = Math.abs(BattleUnit.random.nextInt()) % 100 + 1;
                // Hit when a roll of 1 to 100 is below evasion plus skill.hitBonus. A miss
                // plays startCharge on the target instead.
                if (hitRoll < hitChance) {
                    BattleUnit target = targetArray[i];
                    BattleUnit source = currentActor;
                    int attack;
                    int defense;
                    // unitType 0 uses getAttack against the target's getResist, and other units
                    // use getDefense against getSpeed; a nonzero power replaces the stat-based
                    // attack value.
                    if (source.unitType == 0) {
                        if (currSkill.power == 0) {
                            attack = source.getAttack() + currSkill.power;
                        } else {
                            attack = currSkill.power;
                        }
                        defense = target.getResist();
                    } else {
                        if (currSkill.power == 0) {
                            attack = source.getDefense() + currSkill.power;
                        } else {
                            attack = currSkill.power;
                        }
                        defense = target.getSpeed();
                    }
                    // Effect 4 on the target halves its defense, so 30 becomes 15.
                    if (target.selectedEffectId == 4) {
                        defense >>= 1;
                    }

                    int damage;
                    // Power 0 subtracts defense, and the result is halved again when the actor's
                    // spriteSet is above 3 and it has effect 4. A fixed power subtracts defense
                    // only for actors with spriteSet above 3 and is dealt as is otherwise.
                    if (currSkill.power == 0) {
                        damage = attack - defense;
                        if (source.spriteSet > 3 && source.selectedEffectId == 4) {
                            damage >>= 1;
                        }
                    } else if (source.spriteSet > 3) {
                        damage = attack - defense;
                    } else {
                        damage = attack;
                    }

                    // The spread is a tenth of the damage, at least 1. Damage 45 gives 4, so the
                    // final damage is 42 to 48; damage 5 gives 1, so it stays 5. Results of 0 or
                    // less become 1.
                    int damageVariation;
                    if ((damageVariation = damage / 10) == 0) {
                        damageVariation = 1;
                    }
                    int finalDamage;
                    if ((finalDamage = damage + BattleUnit.random.nextInt() % damageVariation) <= 0) {
                        finalDamage = 1;
                    }
                    System.out.println(target.hp + " , " + finalDamage);

                    boolean keepSkill = false;
                    // The skill's effect is kept for any nonzero rank unless the target's side is
                    // one of the listed values.
                    if (currSkill.rank != 0 && Math.abs(BattleUnit.random.nextInt() % 100) < 100
                            && target.side != 64 && target.side != 25 && target.side != 37
                            && target.side != 52 && target.side != 88 && target.side != 91
                            && target.side != 118 && target.side != 121) {
                        keepSkill = true;
                    }
                    target.hp -= finalDamage;
                    target.applySkill(finalDamage, currSkill, keepSkill);

                    //目标死亡处理
                    if (targetArray[i].hp <= 0) {
                        targetArray[i].hp = 0;
                        if (!targetArray[i].waiting) {
                            if (targetArray[i].role == 2) {
                                removeList.addElement(targetArray[i]);
                                enemyCount--;
                            } else {
                                allyCount--;
                            }
                            targetArray[i].waiting = true;
                        }
                    }
                    targetArray[i].updateStatText();
                } else {
                    targetArray[i].startCharge();
                }
            }
        }
    }

    private static boolean allIdle(BattleUnit[] targetArray) {
        // An empty array counts as idle.
        for (int i = 0; i < targetArray.length; i++) {
            if (targetArray[i].popups.size() > 0
                    || (targetArray[i].animState != 0 && targetArray[i].animState != 5)) {
                return false;
            }
        }
        return true;
    }

    // places the attacker two tiles in front of its target
    private void moveUnit(BattleUnit targetUnit) {
        // Party members stand two tiles right of the target and enemies two tiles left. Only
        // pixelX moves; the actor's tile becomes the target's.
        if (currentActor instanceof PlayerCharacter) {
            GameState.moveActor(currentActor, targetUnit.tileX, targetUnit.tileY, false);
            currentActor.updatePixelPos();
            currentActor.pixelX += GameState.tileWidth << 1;
            return;
        }
        GameState.moveActor(currentActor, targetUnit.tileX, targetUnit.tileY, false);
        currentActor.updatePixelPos();
        currentActor.pixelX -= GameState.tileWidth << 1;
    }

    private void showDefeat() {
        // Plays the defeat sequence: stops battle painting, shows a last frame and the game over
        // dialog, and types out a random tip under a falling curtain. If offer 15 is bought,
        // everyone comes back through showVictory with one level's worth of experience each;
        // otherwise the battle ends and the game returns to MenuScreen.
        this.ended = true;
        long delay = 1000L;

        try {
            GameState.notifyActors(0);
            render(this.canvasGraphics);
            Game2.canvas.flushGraphics();
            Thread.sleep(delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        GameState.playMusic("lose.mid", (byte) 1);
        Dialogs.showModal("Trò chơi kết thúc", (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
        render(canvasGraphics);
        String[] tips = new String[]{
                "Nhân diện thân rắn, trong miệng hàm đèn cầy, tại tây bắc không ngày nào chỗ chiếu sáng tại u âm. Truyền thuyết hắn uy lực cực lớn, trợn mắt giờ phổ sắc trời minh, tức là ban ngày; nhắm mắt giờ thiên hôn địa ám, tức là đêm tối. \n―― đèn cầy long",
                "Âm phủ độc hữu chính là quỷ quái sinh vật, ok dân gian trong truyền thuyết âm phủ quỷ sai, toàn thân đều hắc, có chút bức tranh lý Dạ Xoa đầu như bướu lạc đà trạng, không phát, cầm trong tay thiết xiên, mặt dữ tợn đáng sợ. \n―― Dạ Xoa",
                "Núi Côn Lôn thần giữ nhà, phục thị Tây Vương Mẫu linh thú, có được thấy rõ vạn vật đoán trước tương lai năng lực. \n―― khai sáng thú",
                "Bên ngoài như lão hổ, chiều dài một đôi cánh, thích ăn người, càng hội theo người đầu bắt đầu ăn cơm, ok một đầu hung ác dị thú. \n―― Cùng Kỳ",
                "Thái cổ thời đại mạnh mẽ thực vật, cho đến tận này nhưng có số ít còn sống sót, bởi vì mắt thấy Địa Cầu biến thiên, truyền thuyết hắn có linh lực cực lớn, đây là duy nhất tồn tại cùng chúng ta cuộc sống chung quanh truyền thuyết thực vật. \n―― cây dẻ ngựa",
                "Tiền Tần sách cổ, ok nhất bộ giàu   thần thoại truyền thuyết xưa nhất địa lý thư, rất nhiều truyền thuyết truyền lưu đến nay; rất nhiều trò chơi cũng cùng lấy tài liệu không sai. \n―― Sơn Hải kinh",
                "Sớm nhất sinh ra ta quốc kỳ thú. Trong truyền thuyết, cửu vĩ hồ ra, chính là thế đem đại loạn chi giống như. \n―― cửu vĩ hồ"
        };
        Random ra = new Random();
        int i = Math.abs(ra.nextInt() % tips.length);
        Vector wrappedTip = new Vector();
        Game2.wrapText(wrappedTip, tips[i], width - 8);
        String[] tipLines = new String[wrappedTip.size()];
        wrappedTip.copyInto(tipLines);

        Game2.canvas.setButtonFrames((byte) 0, (byte) -1);
        int typingLine = 0;      // line being typed
        int shownChars = 0;        // characters shown of that line
        int firstLineY = (height - ((Game2.fontHeight << 2) + 24 * (tipLines.length - 1)) >> 1) + Game2.halfFontHeight;
        Game2.canvas.clearKeys();
        int boundY = 0;
        int lastLine = tipLines.length - 1;
        while (true) {
            int lineY = firstLineY;

            // black curtain coming down
            canvasGraphics.setColor(0);
            // Curtain: every second line is blacked down to boundY, which grows 10 px per frame
            // until it passes height + 10.
            for (int curtainY = 0; curtainY < boundY; curtainY += 2) {
                canvasGraphics.drawLine(0, curtainY, width, curtainY);
            }
            if (boundY <= height + 10) {
                boundY += 10;
            }
            canvasGraphics.setColor(0xffffff);
            // Finished lines are drawn whole and the current one up to shownChars, each centred on
            // its full width so it does not shift while typing.
            for (int lineIndex = 0; lineIndex <= typingLine; lineIndex++) {
                if (lineIndex == typingLine) {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, lineY, width, Game2.fontHeight);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.drawString(tipLines[lineIndex].substring(0, shownChars),
                            width - Game2.font.stringWidth(tipLines[lineIndex]) >> 1,
                            lineY, Graphics.LEFT | Graphics.TOP);
                } else {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, lineY, width, Game2.fontHeight);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.drawString(tipLines[lineIndex],
                            width - Game2.font.stringWidth(tipLines[lineIndex]) >> 1,
                            lineY, Graphics.LEFT | Graphics.TOP);
                }
                lineY += 24;
            }

            int key;
            // Any key but 16 or 32 lets typing go on at one character per 80 ms frame. Earlier
            // lines move to the next line once full, and the last line stops at its end.
            if ((key = Game2.canvas.getPressedKeys()) != 32 && key != 16) {
                if (typingLine < lastLine) {
                    ++shownChars;
                    if (shownChars >= tipLines[typingLine].length()) {
                        typingLine++;
                        shownChars = 0;
                    }
                } else if (shownChars < tipLines[typingLine].length()) {
                    shownChars++;
                }
                Game2.canvas.flushGraphics();
                try {
                    Thread.sleep(80L);
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                continue;
            }
            // Confirm closes the tip once the last line is reached; before that it jumps to the
            // full text and the curtain's end, and a second confirm closes it.
            if (typingLine >= lastLine) {
                break;
            }
            // skip to the full text
            typingLine = lastLine;
            shownChars = tipLines[lastLine].length();
            boundY = height + 10;
            Game2.canvas.clearKeys();
        }
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, width, boundY);

        // offer the paid revive
        if (SmsSendScreen.openSendScreen((byte) 15, Game2.canvas.midlet) == 2) {
            // A result of 2 counts as a completed purchase, as in applyCheat; ended is cleared so
            // paintContent draws the victory.
            this.ended = false;
            Dialogs.showModal("Tất cả nhân vật đã sống lại!", (byte) 0, (byte) 1, Dialogs.REGION_MIDDLE);
            showVictory();
            for (int k = 0; k < GameState.partyCount; k++) {
                if (GameState.party[k] != null) {
                    // addExperience with getLevelCost gives each member one level's worth on top
                    // of the victory share.
                    GameState.party[k].addExperience(GameState.party[k].getLevelCost());
                }
            }
            return;
        }
        Dialogs.showModal("Nhân vật đã tử, xin mời đọc tiến độ",
                (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);

        // The battle is dropped without resetBattle, and the new MenuScreen becomes the only
        // screen.
        GameState.warPending = false;
        Game2.canvas.popAllScreens();
        Game2.canvas.setScreen(new MenuScreen());
    }

    private void showVictory() {
        // Ends a won battle. Fallen members get a tenth of maxHpBase back and living ones take the
        // pose of animState 70; once no one is in that state, rewards are shown and paid.
        // Experience is split evenly, money is added as item 0, drops are rolled, level ups are
        // reported, and resetBattle returns to the field.
        GameState.playMusic("victory.mid", (byte) 1);
        for (int i = 0; i < GameState.partyCount; i++) {
            if (GameState.party[i].animState != 5) {
                GameState.party[i].setStunPose();
            } else {
                GameState.party[i].hp += GameState.party[i].maxHpBase / 10;
                GameState.party[i].animState = 0;
            }
        }

        while (true) {
            // wait until the victory poses are done
            boolean posing = false;
            for (int i = 0; i < GameState.partyCount; i++) {
                if (GameState.party[i].animState == 70) {
                    posing = true;
                    break;
                }
            }
            if (!posing) {
                Dialogs.showModal("Chiến đấu thắng lợi", (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
                // Integer share per member: 100 exp among 3 gives 33, or 66 with double
                // experience.
                int share = this.expTotal / GameState.partyCount;
                if (GameState.doubleExp) {
                    share <<= 1;
                }
                String summary = "Tất cả nhân vật lấy được kinh nghiệm #r" + share + "#exp";
                String dropText = this.rollDrops();
                if (moneyTotal > 0) {
                    GameState.addItem(0, this.moneyTotal);
                    summary += ",kim tiễn#r" + this.moneyTotal + "#tiền";
                }
                if (dropText != null) {
                    summary += "\n" + dropText;
                }
                Dialogs.showModal(summary, (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);

                for (int i = 0; i < GameState.partyCount; i++) {
                    // Every member gets the share, including those revived above.
                    GameState.party[i].expPoints += share;
                    // 升级判定
                    if (levelUp(GameState.party[i], true)) {
                        String str = GameState.party[i].displayName + " cấp bậc lên tới #r"
                                + GameState.party[i].level + "Cấp #";
                        if (this.learnedText != null) {
                            str = str + "," + this.learnedText;
                            this.learnedText = null;
                        }
                        Dialogs.showModal(str, (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
                    }
                }
                resetBattle();
                return;
            }
            render(this.canvasGraphics);
            Game2.canvas.flushGraphics();
            Game2.canvas.frameTick(33);
            GameState.notifyActors(0);
        }
    }

    private boolean levelUp(BattleUnit actor, boolean playerGroup) {
        // Spends expPoints on levels while the level is below 40 and enough is left. Each new
        // level applies the growth row for actor.side and learns the skill that row lists. Returns
        // whether at least one level was gained; for example, 150 exp with costs of 100 and then
        // 120 gives one level and leaves 50.
        boolean leveledUp = false;
        // 小于40级可以升级.
        while (actor.level < 40 && actor.expPoints >= actor.getLevelCost()) {
            leveledUp = true;
            // 扣掉经验.
            actor.expPoints -= actor.getLevelCost();
            // 升级.
            actor.level++;

            short[] growthStats = GameState.readRoleStats(actor.side, actor.level);
            actor.applyGrowth(growthStats);

            // the last entry is a newly learned skill, 0 if none
            short newLearnedSkillId;
            if ((newLearnedSkillId = growthStats[growthStats.length - 1]) != 0x00) {
                Skill newLearnedSkill = Skill.find(newLearnedSkillId);
                if (this.learnedText == null) {
                    this.learnedText = "Học xong #r" + newLearnedSkill.name + "#";
                } else {
                    // Several skills in one victory are joined into one line, which showVictory
                    // clears after showing it.
                    this.learnedText = this.learnedText + "、#r" + newLearnedSkill.name + "#";
                }
                actor.learnSkill(newLearnedSkillId);
            }
        }
        return leveledUp;
    }

    private void resetBattle() {
        // Leaves the battle for the field. It clears the battle flags, frees battle images and
        // sprites, reloads the current map, puts the leader back at the tile and facing saved by
        // startBattle and restarts the map script. A successful escape ends through here too.
        GameState.warPending = false;
        GameState.warStarted = false;
        GameState.warFlag = false;
        GameState.destroyMapDataLight();
        GameState.resetViewState();
        Sprite.clearAll();

        this.cursorSprite = null;
        this.frameImage = null;
        this.dropIds.removeAllElements();
        this.dropIds = null;
        this.faceImages = null;
        this.missImage = null;
        this.timeIcon = null;
        this.numImage = null;
        this.barFrameImage = null;
        this.numberButtons = null;
        this.leftWeaponImage = null;
        this.rightWeaponImage = null;
        this.timerBackground = null;
        this.timerBar = null;
        this.faceImages = null;
        this.barImages = null;
        this.spBarImage = null;

        // moneyTotal is reset by startBattle instead; expTotal must be zero there because
        // startBattle only adds to it.
        this.expTotal = 0;

        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex2) {
        }

        // 加载地图.
        GameState.loadMapData(GameState.currentMapId);
        GameState.initActorLists();

        // 加载主角
        if (GameState.party[0] == null) {
            if (GameState.scriptFlags[3] >= 1) {
                GameState.party[0] = new PlayerCharacter(0, 0, GameStrings.defaultName);
            } else {
                GameState.party[0] = new PlayerCharacter(0, 27, GameStrings.defaultName);
            }
        }

        GameState.party[0].loadAnimations();
        GameState.party[0].setFacing((byte) startFacing);
        GameState.party[0].onTileChange((byte) startCol, (byte) startRow);
        // 设置主角状态 站立
        GameState.party[0].animState = 0;
        GameState.addActor(GameState.party[0]);

        GameState.initDrawBuffer();
        // 摄像机定位
        GameState.centerCameraOn(GameState.party[0]);
        MapScript.setMode((byte) 0);
        MapScript.load("/map/" + GameState.currentMapId + ".i");
        MapScript.start((byte) 0);
        if (GameState.warPending) {
            Game2.canvas.restoreKeys();
            return;
        }
        Game2.canvas.restoreKeys();
        Game2.canvas.setButtonFrames((byte) 3, (byte) -1);
    }

    private void addDrops(short[] s, byte[] f) {
        // Appends each nonzero item id in s together with the chance at the same index of f, so f
        // must be at least as long as s.
        for (int i = 0; i < s.length; i++) {
            if (s[i] != 0) {
                this.dropIds.addElement(new Short(s[i]));
                this.dropCounts.addElement(new Byte(f[i]));
            }
        }
    }

    // rolls each collected drop against its summed chance
    private String rollDrops() {
        String result = null;
        // Chances of the same item from several monsters add up: two drops of item 40 at 15 give
        // 30, or 60 with double drop rate. Item ids must be below 256, and each item is rolled
        // once, so at most one of it drops per battle.
        int[] dropRateTable = new int[256];

        for (int i = 0; i < dropIds.size(); i++) {
            Short aVal = (Short) dropIds.elementAt(i);
            // 概率累加
            dropRateTable[aVal.shortValue()] += ((Byte) dropCounts.elementAt(i)).byteValue();
            if (GameState.doubleDropRate) {
                dropRateTable[aVal.shortValue()] += ((Byte) dropCounts.elementAt(i)).byteValue();
            }
        }

        for (int i = 0; i < dropRateTable.length; i++) {
            if (dropRateTable[i] != 0) {
                ItemData item = ItemData.get(i);
                // A roll of 0 to 99 below the summed chance drops one item; a total of 100 or more
                // always drops.
                if (Math.abs(BattleUnit.random.nextInt() % 100) < dropRateTable[i]) {
                    GameState.addItem(i, 1);
                    if (result == null) {
                        result = "Đạt được #r" + item.name + "1个#";
                    } else {
                        result += ",đạt được #r" + item.name + "1个#";
                    }
                }
            }
        }
        return result;
    }

    public final void onNext(Component host) {
        // Next or select callback from this screen and the screens it opens. The dialog scrolls
        // and closes when done. This screen opens the main menu overlay when no script or defeat
        // screen is running and the leader's spriteSet is 0. The action menu runs the chosen
        // action, and the cheat panel buys the selected entry.
        if (host == GameState.dialog) {
            GameState.dialog.startScroll();
            if (GameState.dialog.isFinished()) {
                GameState.endSay();
                Game2.canvas.popScreen();
                return;
            }
        } else if (host == this) {
            if (!MapScript.isRunning() && !GameState.loseScreenActive &&
                    GameState.party[0].spriteSet == 0) {
                this.overlay = new MainMenuScreen(width, height);
                this.overlay.update();
                Game2.canvas.show(this.overlay);
                return;
            }
        } else {
            if (host == this.actionMenu) {
                Game2.canvas.popScreen();
                // slotOrder maps the selected slot to an action type: 26 casts the first skill, 27
                // opens the skill list, 28 items, 30 defends and 31 escapes. Other values do
                // nothing and keep the turn.
                byte selectedType = actionMenu.slotOrder[actionMenu.selectedSlot];
                System.out.println("_________" + selectedType);
                switch (selectedType) {
                    case 26:
                        castSkill(currentActor.skills[0]);
                        break;
                    case 27:
                        chooseSkill();
                        break;
                    case 28: {
                        ItemPicker pickerScreen = new ItemPicker();
                        pickerScreen.update();
                        pickerScreen.setKeys((byte) 0, (byte) 1);
                        short selectedItemId;
                        if ((selectedItemId = (short) ItemPicker.selectItem(true, pickerScreen)) != -1) {
                            // Items from the battle menu always act as member 0; the target is
                            // picked inside useItem.
                            useItem((byte) 0, selectedItemId);
                        }
                        break;
                    }
                    case 30: {
                        // defend: recover a twentieth of hp and mp
                        int hp = currentActor.maxHpBase / 20;
                        // At least 2 each: maxHpBase 30 gives 30 / 20 = 1, raised to 2.
                        currentActor.healHp(hp < 2 ? 2 : hp);
                        int mp = currentActor.maxMpBase / 20;
                        currentActor.healMp(mp < 2 ? 2 : mp);
                        currentActor.resetRage();
                        currentActor.updateStatText();
                        currentActor = null;
                        break;
                    }
                    case 31:
                        tryEscape();
                        break;
                    default:
                        break;
                }
                actionMenu = null;
                return;
            }
            if (host == this.cheatForm) {
                applyCheat();
            }
        }
    }

    public final void onPrevious(Component host) {
        // Back callback. On this screen it opens the cheat panel when no defeat screen, script or
        // map jump is running; on the cheat panel it closes it. When the main menu overlay goes
        // back, its images and sub screens are dropped and memory is collected.
        if (host == this) {
            if (!GameState.loseScreenActive && !MapScript.isRunning() && !this.transitioning) {
                openCheatMenu();
            }
        } else if (host == this.cheatForm) {
            this.cheatForm = null;
            this.cheatList = null;
            Game2.canvas.popScreen();
        }
        if (this.overlay != null && host == this.overlay) {
            MainMenuScreen screen = this.overlay;
            screen.nameImages = null;
            screen.faceImages = null;
            screen.levelIcon = null;
            screen.hpImages = null;
            screen.expIcon = null;
            screen.questList = null;
            screen.subMenu = null;
            screen.statusScreen = null;
            screen.descriptionLabel = null;
            screen.questDetails = null;
            this.overlay = null;
            System.gc();
        }
    }

    public final void onConfirm(Component paramComponent) {
        onNext(paramComponent);
    }

    public final boolean onPointerPressed(int x, int y) {
        // Turns taps into actions: the bottom-left 60 px square acts as next and the bottom-right
        // one as back. During target picking a tap selects or confirms a slot, and during combo
        // input a tap on a pad cell is sent as that cell's number key. Returns whether the tap was
        // used.
        if (x > 0 && x < 60 && y > height - 60) {
            onNext(this);
            return true;
        }
        if (x > width - 60 && x < width && y > height - 60) {
            onPrevious(this);
            return true;
        }

        // Tapping an enemy slot picks it, and tapping it again confirms. The hit box is 32 px wide
        // and 40 px tall around the tile, and only the three slots of the side being picked are
        // checked.
        if (this.targetSelecting) {
            // The side being checked follows targetIndex: 0 to 2 checks enemy slots, and 3 to 5
            // checks party slots.
            int side = this.targetIndex < 3 ? 0 : 3;
            for (int i = side; i < side + 3; i++) {
                // Example with 16 px tiles: enemy slot 0 at column 2, row 8 gives hitMinX 40 and
                // hitMinY 136, so taps with x from 24 to 55 and y from 104 to 143 hit it.
                int hitMinX = startPositions[i][0] * GameState.tileWidth + 8;
                int hitMinY = startPositions[i][1] * GameState.tileHeight + 8;
                if (x >= hitMinX - 16 && x < hitMinX + 16 && y >= hitMinY - 32 && y < hitMinY + 8) {
                    // a second tap on the same target confirms it
                    if (this.targetIndex == i) {
                        this.confirmed = true;
                    } else {
                        this.targetIndex = i;
                    }
                    return true;
                }
            }
        } else if (this.comboInputActive) {
            int xOffset = width - 96 - 24 >> 1;
            int yOffset = height - 78 - 24 >> 1;

            for (int i = 0; i < 9; i++) {
                int baseX = xOffset + i % 3 * 44 + 16;
                int baseY = yOffset + i / 3 * 38 + 13;
                // Same cell centres as the pad drawing in paintContent; the hit box is about 32 by
                // 26 around each centre, the button size.
                if (baseX - 16 <= x && baseX + 16 >= x && baseY - 13 < y && baseY + 13 > y) {
                    // Sent as key code 49 + i, the code performSkill maps to cell i.
                    Game2.canvas.keyPressed(i + 49);
                    return true;
                }
            }
        }
        return false;
    }

    public final void dispose() {
        // Releases the session, sprites, UI images and map when the screen is discarded.
        GameState.resetSession();
        Sprite.clearAll();
        GameResources.releaseUiImages();

        GameState.destroyMapData();
        GameState.resetViewState();
    }

    private static void sleep(long realSleepTime) {
        // Sleeps the given milliseconds and prints an interruption instead of passing it on.
        try {
            Thread.sleep(realSleepTime);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    // marks count distinct random cells of the 3x3 key pad
    private static int[] randomPadCells(int nTotal) {
        // Draws until nTotal distinct cells are marked, drawing again on repeats, so nTotal must
        // be at most 9; the combo asks for 3, 5 or 7.
        int[] n = new int[9];
        int placed = 0;
        while (placed < nTotal) {
            int g = Math.abs(BattleUnit.random.nextInt() % 9);
            if (n[g] == 0) {
                n[g] = 1;
                placed++;
            }
        }
        return n;
    }

    final void openCheatMenu() {
        // Builds the cheat panel from cheatIds and shows it with this screen as listener. Offers
        // 10, 11 and 24 are listed only while getRemaining is above 0, that is while not yet
        // bought; offer 14 only while the leader is below level 40; the rest always. Each entry's
        // tag is its offer id, which applyCheat reads back.
        this.cheatForm = new TabbedPanel();
        this.cheatList = new ItemList(0, 0, 0, 0, (byte) 1);
        this.cheatForm.addTab("Cheat", this.cheatList);
        this.cheatForm.setListener(this);
        this.cheatForm.setKeys((byte) 0, (byte) 1);
        Game2.canvas.show(this.cheatForm);
        for (int i = 0; i < cheatIds.length; i++) {
            byte id = cheatIds[i];
            boolean show;
            if (id == 24 || id == 10 || id == 11 || id == 17 || id == 18) {
                show = SmsSendScreen.getRemaining(id) > 0;
            } else if (id == 19 || id == 20 || id == 21) {
                show = SmsSendScreen.getRemaining(id) > 0;
            } else {
                show = id != 14 || GameState.party[0].level < 40;
            }
            if (show) {
                this.cheatList.addText(SmsSendScreen.getTitle(id));
                this.cheatList.addTag(id);
            }
        }
    }

    private void applyCheat() {
        // Sends the offer selected in the cheat panel and grants it at once when openSendScreen
        // returns 2. One-time unlocks set their GameState flag and leave the list. Repeatable
        // offers add to item 0, item 200 or item 251, or add item 201 or 204; offer 14 gives each
        // member three level costs of experience.
        byte id = (byte) this.cheatList.getSelectedTag();
        if (id == 14) {
            // Offer 14 is refused before sending when no member is below level 40.
            boolean anyBelowCap = false;
            for (int i = 0; i < GameState.party.length; i++) {
                if (GameState.party[i] != null && GameState.party[i].level < 40) {
                    anyBelowCap = true;
                }
            }
            if (!anyBelowCap) {
                Dialogs.showModal("Tất cả nhân vật đã lên cao cấp", (byte) 0, (byte) -1,
                        Dialogs.REGION_MIDDLE);
                return;
            }
        }
        if (SmsSendScreen.openSendScreen(id, Game2.canvas.midlet) == 2) {
            switch (id) {
                case 10:
                    GameState.doubleExp = true;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                case 11:
                    GameState.doubleDropRate = true;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                case 12:
                    // Money is stored as item 0, the same entry showVictory pays into.
                    GameState.itemCounts[0] += 25000;
                    return;
                case 13:
                    GameState.itemCounts[200] += 350;
                    return;
                case 14:
                    for (int i = 0; i < GameState.party.length; i++) {
                        if (GameState.party[i] != null) {
                            GameState.party[i].addExperience(GameState.party[i].getLevelCost());
                            GameState.party[i].addExperience(GameState.party[i].getLevelCost());
                            GameState.party[i].addExperience(GameState.party[i].getLevelCost());
                        }
                    }
                    return;
                case 16:
                    GameState.itemCounts[251] += 50;
                    return;
                case 17:
                    GameState.levelCapUnlocked = true;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                case 18:
                    GameState.extraSlotsUnlocked = true;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                case 19:
                    GameState.party[0].skills[1] = 21;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                case 20:
                    GameState.party[0].skills[2] = 31;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                case 21:
                    GameState.party[0].skills[3] = 41;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                case 22:
                    GameState.addItem(201, 1);
                    return;
                case 23:
                    GameState.addItem(204, 1);
                    break;
                case 24:
                    GameState.showEnemyHp = true;
                    this.cheatList.removeItem(this.cheatList.getSelected());
                    return;
                default:
                    break;
            }
        }
    }
}
