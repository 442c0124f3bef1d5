/*
 * Drives the game's in-game menu, save, load and settings through simulated key presses in one
 * emulator session, reading and writing game fields by reflection through the Phone helpers. The
 * tests run in name order, so each key test starts on the screen the previous one left, and later
 * ones rely on items, equipment and saves made earlier. top() follows the screen stack's child
 * chain to find the visible screen, and the wait helpers poll it. Static copies taken just before
 * the save in h are compared again in v after the MIDlet restarts. The u tests call game methods
 * directly on the state that h leaves behind.
 */
package app;

import static app.Phone.DOWN;
import static app.Phone.FIRE;
import static app.Phone.LEFT;
import static app.Phone.RIGHT;
import static app.Phone.SOFT_LEFT;
import static app.Phone.SOFT_RIGHT;
import static app.Phone.UP;
import static app.Phone.get;
import static app.Phone.press;
import static app.Phone.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, save and load, run by keys from a new game in one emulator start; the last
 * test restarts the MIDlet and continues the saved slot. The u-tests check the rules underneath.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Class name given to get, set and call, so those helpers reach the game state's static
     * fields.
     */
    static final String GS = "app.battle.GameState";
    /**
     * Static, so these copies outlive the test instance JUnit makes per method and reach v after
     * the restart.
     */
    static int[] savedItems;
    static byte[] savedFlags;
    static int savedX, savedY;

    @Test
    public void a_menuOpensOnlyAfterTheSceneAndRightSoftKeyClosesIt() {
        // The only normal start in the class; every later test works in this running session until
        // v restarts it.
        Phone.start();
        title();
        // UP then FIRE on the title leads into the paged intro text.
        press(UP, FIRE);
        waitTop("app.ui.PagedText");
        // Each FIRE turns an intro page; the loop stops once the battle screen is on top with flag
        // 3 set, and gives up after 6 presses.
        for (int i = 0; i < 6 && !(isTop("app.battle.BattleScreen") && flag(3) == 1); i++) {
            press(FIRE);
        }
        // Waiting also for the script state to finish matters, because flag 3 can already be set
        // while the scene still plays.
        Phone.waitFor("the intro scene to end", () -> flag(3) == 1 && sceneOver(), 5000);
        press(RIGHT, RIGHT);
        // Two steps right put the leader on tile 10, next to the elder; FIRE then starts that
        // scene.
        Phone.waitFor("the leader beside the elder", () -> leader("tileX").equals(10), 3000);
        press(FIRE);
        assertFalse(sceneOver());
        // The elder's scene (speech, choice, the letter): the left soft key goes to the scene.
        for (int i = 0; i < 10 && !isTop("app.battle.MainMenuScreen"); i++) {
            // Read before the press, so a menu that opens while a scene is still playing fails the
            // assertion.
            boolean playing = !sceneOver();
            press(SOFT_LEFT);
            assertFalse("menu opened during a scene", playing && isTop("app.battle.MainMenuScreen"));
        }
        assertTrue(isTop("app.battle.MainMenuScreen"));
        // Flag 7 is 1 only once the elder's scene has run to its end.
        assertEquals(1, flag(7));
        press(SOFT_RIGHT);
        assertTrue(isTop("app.battle.BattleScreen"));
    }

    @Test
    public void b_statusShowsEachMemberAndScrolls() {
        // Adds the companion first, so the status screen has a second member to page to.
        join();
        press(SOFT_LEFT, FIRE);
        Object panel = waitTop("app.battle.CharacterInfoPanel");
        assertEquals("Liễu trục lãng", ((String[]) get(panel, "infoValues"))[0]);
        // RIGHT pages to the next member, and the values array is rebuilt for that member.
        press(RIGHT);
        String[] values = (String[]) get(panel, "infoValues");
        assertEquals("Hạ Tuyết hiên", values[0]);
        assertEquals(15, values.length);
        press(DOWN);
        // All 15 rows fit on a 320-pixel screen, so the list does not move.
        assertEquals(Math.max(0, 15 - (Integer) get(panel, "visibleRows")), get(panel, "scrollOffset"));
        // LEFT pages back, and the leader's row values return.
        press(LEFT);
        assertEquals("Liễu trục lãng", ((String[]) get(panel, "infoValues"))[0]);
        press(SOFT_RIGHT);
        waitTop("app.battle.MainMenuScreen");
    }

    @Test
    public void c_itemsUseAHerbEquipAndBrowse() {
        // The live array is indexed by item id; writing into it stocks the bag without any key
        // presses.
        int[] items = (int[]) get(GS, "itemCounts");
        items[1] = 3;
        items[5] = 1;
        items[6] = 1;
        items[7] = 1;
        items[40] = 1;
        set(party(0), "hp", (short) 20);
        press(DOWN, FIRE, FIRE, FIRE);
        waitTop("app.ui.ItemList");
        press(FIRE);
        waitTop("app.ui.TabbedPanel");
        assertEquals((short) 70, get(party(0), "hp"));
        assertEquals(2, items[1]);

        press(SOFT_RIGHT, DOWN, FIRE, FIRE, FIRE);
        int[] equipped = (int[]) get(GS, "equippedItems");
        // Equipping moves the sword (item 5) into the leader's first slot and takes it out of the
        // bag.
        assertEquals(5, equipped[0]);
        assertEquals(0, items[5]);
        // The armour now asks for level 5: the leader is level 1.
        Object armour = Phone.call("app.battle.ItemData", "get", 6);
        set(armour, "reqLevel", (byte) 5);
        press(FIRE, FIRE);
        assertEquals("Không đạt tới điều kiện trang bị vật phẩm!", text(waitTop("app.ui.ScrollingText")));
        press(FIRE);
        set(armour, "reqLevel", (byte) 0);
        // A refused equip leaves both the slot and the bag count as they were.
        assertEquals(0, equipped[1]);
        assertEquals(1, items[6]);
        // The amulet's slot is locked until SMS 18 is paid; the stand-in answers unpaid.
        press(DOWN, FIRE, FIRE);
        assertTrue(text(waitTop("app.ui.ScrollingText")).startsWith("Bùa hộ mệnh, giới chỉ, giày"));
        press(FIRE);
        waitTop("app.sms.SmsSendScreen");
        press(SOFT_LEFT);
        // The right command changes to this label only when the send has ended, so this wait marks
        // the failed send.
        Phone.waitFor("the send to fail", () -> "Ly khai".equals(get("app.sms.SmsSendScreen", "rightCommand")), 5000);
        press(SOFT_RIGHT);
        waitTop("app.ui.TabbedPanel");
        // With the send failed, the slot stays locked, slot 3 stays empty and the amulet (item 7)
        // stays in the bag.
        assertEquals(Boolean.FALSE, get(GS, "extraSlotsUnlocked"));
        assertEquals(0, equipped[3]);
        assertEquals(1, items[7]);

        // Each SOFT_RIGHT, DOWN, FIRE opens the next tab of the items screen; rowItem reads the
        // names on that tab.
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals("Thư của trưởng làng", rowItem(0));
        assertEquals("Ma thạch", rowItem(1));
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals("Ngọc bích", rowItem(0));
        press(SOFT_RIGHT, SOFT_RIGHT);
        waitTop("app.battle.MainMenuScreen");
    }

    @Test
    public void d_equipmentEquipsAndUnequipsPerMemberAndSlot() {
        press(DOWN, FIRE);
        Object panel = waitTop("app.battle.EquipPanel");
        int[] equipped = (int[]) get(GS, "equippedItems");
        int[] items = (int[]) get(GS, "itemCounts");
        // Index 5 of the bonus texts shows the sword's +10 while it is equipped.
        assertEquals("+10", ((String[]) get(panel, "bonusTexts"))[5]);
        press(FIRE, FIRE);
        assertEquals(0, equipped[0]);
        assertEquals(1, items[5]);
        // The bonus texts are null while the chosen slot is empty.
        assertNull(get(panel, "bonusTexts"));
        press(FIRE, FIRE);
        assertEquals(5, equipped[0]);
        assertEquals("+10", ((String[]) get(panel, "bonusTexts"))[5]);
        // RIGHT switches to the companion and DOWN moves to its second slot. Slots are kept in
        // blocks of 8 per member, so this slot is at index 8 + 1 = 9.
        press(RIGHT, DOWN, FIRE, FIRE);
        assertEquals(1, get(get(panel, "current"), "side"));
        assertEquals(6, equipped[8 + 1]);
        assertEquals(0, items[6]);
        assertEquals("+20", ((String[]) get(panel, "bonusTexts"))[0]);
        press(SOFT_RIGHT);
        waitTop("app.battle.MainMenuScreen");
    }

    @Test
    public void e_skillsInfoUpgradeAndNextLevel() {
        int[] items = (int[]) get(GS, "itemCounts");
        // Four stones, one short of the five the upgrade asks for, so row 1 of the popup must be
        // disabled.
        items[200] = 4;
        press(DOWN, FIRE, FIRE);
        Object popup = waitTop("app.ui.ItemList");
        assertTrue(disabled(popup, 1));
        press(FIRE);
        assertTrue(text(waitTop("app.ui.ScrollingText")).contains("Thăng cấp cần ma thạch:5"));
        press(SOFT_RIGHT);
        // Topping up to 5 is enough to enable the row when the popup is opened again.
        items[200] = 5;
        press(FIRE);
        assertFalse(disabled(waitTop("app.ui.ItemList"), 1));
        press(DOWN, DOWN, FIRE);
        assertTrue(text(waitTop("app.ui.ScrollingText")).startsWith("Trảm phong"));
        press(SOFT_RIGHT, FIRE, DOWN, FIRE);
        assertEquals("Đã tập được #rTrảm phong#！", text(waitTop("app.ui.ScrollingText")));
        // The upgrade uses up all 5 stones and raises the first skill's level to 2.
        assertEquals(0, items[200]);
        assertEquals((short) 2, ((short[]) get(party(0), "skills"))[0]);
        press(FIRE, SOFT_RIGHT);
        waitTop("app.battle.MainMenuScreen");
    }

    @Test
    public void f_questsListTheRegisteredEntry() {
        press(DOWN, FIRE);
        waitTop("app.ui.TabbedPanel");
        // Follows the battle screen's overlay to its quest list and reads the first entry's text.
        assertEquals("Diệt yêu tinh", get(((Vector) get(get(get(get("app.battle.BattleScreen", "instance"), "overlay"), "questList"), "items")).elementAt(0), "text"));
        press(FIRE);
        assertEquals("Đánh bại yêu tinh trong rừng phía đông.", text(waitTop("app.ui.ScrollingText")));
        press(SOFT_RIGHT, SOFT_RIGHT);
        waitTop("app.battle.MainMenuScreen");
    }

    @Test
    public void g_shopOpensThePaidListAndCloses() {
        press(DOWN, FIRE);
        Object form = waitTop("app.ui.TabbedPanel");
        // An identity check: the shop entry shows the same form object the battle screen holds,
        // not a copy.
        assertTrue(form == get(get("app.battle.BattleScreen", "instance"), "cheatForm"));
        press(SOFT_RIGHT);
        waitTop("app.battle.MainMenuScreen");
    }

    @Test
    public void h_systemSavesLoadsSetsAndReturnsToTheTitle() {
        // leaveParty runs on its own thread because, as in join, the call only returns after its
        // message is closed by a key, which this thread then presses.
        Thread leave = new Thread(() -> Phone.call(GS, "leaveParty", (byte) 1));
        leave.start();
        assertTrue(text(waitTop("app.ui.ScrollingText")).endsWith("Rời khỏi đội ngũ"));
        press(FIRE);
        // Adds a record before saving; clearRecords later erases it, so the load has to bring it
        // back, and chestTiles is expected null afterwards.
        Phone.call(GS, "setRecord", (byte) 1, (byte) 3, (byte) 12, (byte) 0, (byte) 1);
        // Taken before the save, so v can check that a restart restores exactly this bag, these
        // flags and this position.
        savedItems = ((int[]) get(GS, "itemCounts")).clone();
        savedFlags = ((byte[]) get(GS, "scriptFlags")).clone();
        savedX = (Integer) leader("tileX");
        savedY = (Integer) leader("tileY");
        press(DOWN, FIRE, FIRE, FIRE);
        assertEquals("Lưu đè lên sao?", text(waitTop("app.ui.ScrollingText")));
        press(FIRE);
        assertEquals("Lưu hoàn tất !", text(waitTop("app.ui.ScrollingText")));
        press(FIRE);
        waitTop("app.battle.SaveScreen");
        // A used slot is named by its save time, in the form dd/dd dd:dd.
        assertTrue(((String[]) get(GS, "slotNames"))[0].matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));

        // Change the position, party (the member who left joins again), bag, a flag and the
        // chests, then load the slot.
        press(SOFT_RIGHT, SOFT_RIGHT, DOWN, DOWN);
        // The DOWN presses must move the leader, or the position check after loading would prove
        // nothing.
        Phone.waitFor("a step", () -> !leader("tileY").equals(savedY), 3000);
        join();
        ((int[]) get(GS, "itemCounts"))[1] = 9;
        ((byte[]) get(GS, "scriptFlags"))[7] = 0;
        Phone.call(GS, "clearRecords");
        Object before = party(0);
        press(SOFT_LEFT, UP, FIRE, DOWN, FIRE, FIRE);
        // Passing the old leader makes the wait hold until the load has replaced the party object.
        waitLoaded(before);
        assertEquals((byte) 0, get(GS, "currentSlot"));
        assertEquals(1, get(GS, "currentMapId"));
        assertEquals(savedX, leader("tileX"));
        assertEquals(savedY, leader("tileY"));
        assertEquals((byte) 1, get(GS, "partyCount"));
        // The companion joined after the save, so loading drops it and partyCount goes back to 1.
        assertNull("the member who joined after the save", party(1));
        // The companion's slot 9 equipment from test d was saved while it was away, and comes back
        // with the slot.
        assertEquals(6, ((int[]) get(GS, "equippedItems"))[9]);
        assertArrayEquals(savedItems, (int[]) get(GS, "itemCounts"));
        assertArrayEquals(savedFlags, (byte[]) get(GS, "scriptFlags"));
        assertNull("the opened chest is not offered again", get(GS, "chestTiles"));

        // Volume down, speed up: both applied at once and stored on leaving their box.
        press(SOFT_LEFT, UP, FIRE, DOWN, DOWN, FIRE, LEFT, SOFT_RIGHT);
        // The first byte of the save header holds the volume; one LEFT step leaves it at 70.
        assertEquals((byte) 70, ((byte[]) get(GS, "saveHeader"))[0]);
        press(DOWN, FIRE, RIGHT);
        assertEquals(8, leader("speed"));
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals("Xác nhận thoát trò chơi?", text(waitTop("app.ui.ScrollingText")));
        press(FIRE);
        // Confirming exit returns to the title screen, which v then starts from.
        waitTop("app.battle.MenuScreen");
    }

    @Test
    public void u1_saveAndLoadRoundTripEveryPart() throws Exception {
        byte[] flags = (byte[]) get(GS, "scriptFlags");
        int[] stats = (int[]) get(GS, "encounterCounts");
        int[] items = (int[]) get(GS, "itemCounts");
        int[] equipped = (int[]) get(GS, "equippedItems");
        Hashtable quests = (Hashtable) get(GS, "skillNames");
        // Each part gets a value that differs from what the wipe below writes, so a part that is
        // not saved would fail its comparison.
        flags[20] = 7;
        stats[30] = 1234;
        items[40] = 3;
        equipped[10] = 7;
        Phone.call(GS, "setRecord", (byte) 2, (byte) 6, (byte) 14, (byte) 0, (byte) 1);
        // The constructor is private, hence setAccessible; it builds a member from role 1's stats
        // as read by readRoleStats.
        java.lang.reflect.Constructor fresh = Phone.type("app.battle.PlayerCharacter")
                .getDeclaredConstructor(byte.class, String.class, byte.class, short[].class, boolean.class);
        fresh.setAccessible(true);
        Object gone = fresh.newInstance((byte) 1, "Hạ Tuyết hiên", (byte) 1, Phone.call(GS, "readRoleStats", 1, 1), false);
        quests.put(Short.valueOf((short) 9), "Tìm|Tìm thư.");
        Hashtable departed = new Hashtable();
        departed.put(Byte.valueOf((byte) 1), gone);
        set(GS, "tempRoles", departed);
        set(GS, "partyCount", (byte) 1);
        byte[] leader = bytes(party(0));
        byte[] member = bytes(gone);
        Object[] before = {flags.clone(), stats.clone(), items.clone(), equipped.clone(),
                new Hashtable(quests), ((long[]) get(GS, "packedRecords")).clone()};
        set(GS, "currentSlot", (byte) -1);
        // Saves to slot 2 so that slot 0, which v continues, is left as h saved it.
        Phone.call(GS, "saveSlot", 2);
        assertNotEquals("Không", ((String[]) get(GS, "slotNames"))[2]);

        flags[20] = 0;
        stats[30] = 0;
        items[40] = 0;
        equipped[10] = 0;
        quests.clear();
        Phone.call(GS, "clearRecords");
        set(GS, "partyCount", (byte) 3);
        set(GS, "currentSlot", (byte) 2);
        Phone.call(GS, "loadSlot", 2);
        set(GS, "currentSlot", (byte) -1);
        Object[] after = {get(GS, "scriptFlags"), get(GS, "encounterCounts"), get(GS, "itemCounts"),
                get(GS, "equippedItems"), get(GS, "skillNames"), get(GS, "packedRecords")};
        for (int i = 0; i < before.length; i++) {
            // Part 4 is the Hashtable and is compared with equals; the other parts are arrays and
            // are compared deeply.
            assertTrue("part " + i, i == 4 ? before[i].equals(after[i]) : java.util.Objects.deepEquals(before[i], after[i]));
        }
        assertEquals((byte) 1, get(GS, "partyCount"));
        // Members are compared by the bytes their save method writes, not by object identity.
        assertArrayEquals(leader, bytes(party(0)));
        // The departed member is kept in its own record, read back when it joins again.
        Phone.call("app.util.SaveStore", "openWithRecords", "z3f0007_slot2", 5, null);
        // Record 3 of the slot's store holds the departed member; it is read with the stream
        // constructor as a join would read it.
        Object in = Phone.call("app.util.SaveStore", "readStream", 3);
        java.lang.reflect.Constructor make = Phone.type("app.battle.PlayerCharacter")
                .getDeclaredConstructor(java.io.DataInputStream.class, boolean.class);
        make.setAccessible(true);
        Object back = make.newInstance(in, false);
        Phone.call("app.util.SaveStore", "close");
        assertArrayEquals(member, bytes(back));
    }

    @Test
    public void u2_equipChecksRequirementsAndMovesItemsThroughTheBag() {
        Object sword = Phone.call("app.battle.ItemData", "get", 5);
        Object leader = party(0);
        // canUse checks the item against the member's level: reqLevel 2 refuses level 1 and
        // accepts level 2.
        assertEquals(Boolean.TRUE, Phone.call(sword, "canUse", leader));
        set(sword, "reqLevel", (byte) 2);
        assertEquals(Boolean.FALSE, Phone.call(sword, "canUse", leader));
        set(leader, "level", (byte) 2);
        assertEquals(Boolean.TRUE, Phone.call(sword, "canUse", leader));
        set(sword, "minLevel", (byte) 1);
        // With minLevel set to 1, even a level-2 leader who meets reqLevel is refused.
        assertEquals(Boolean.FALSE, Phone.call(sword, "canUse", leader));
        set(sword, "minLevel", (byte) -1);
        set(sword, "reqLevel", (byte) 0);
        set(leader, "level", (byte) 1);

        int[] items = (int[]) get(GS, "itemCounts");
        int[] equipped = (int[]) get(GS, "equippedItems");
        equipped[0] = 5;
        items[5] = 0;
        // With a bag count of 0, equipItem leaves the slot as it is.
        Phone.call(GS, "equipItem", 0, 5);
        assertEquals(5, equipped[0]);
        items[5] = 2;
        // The sword is already in the slot, so equipping it again takes nothing from the bag,
        // which stays at 2.
        Phone.call(GS, "equipItem", 0, 5);
        assertEquals(2, items[5]);
        // Unequipping empties slot 0 and puts the sword back in the bag, raising 2 to 3.
        Phone.call(GS, "unequipItem", 0, (byte) 1);
        assertEquals(0, equipped[0]);
        assertEquals(3, items[5]);
    }

    @Test
    public void v_continueLoadsTheSlotAfterAMidletRestart() throws Exception {
        Phone.restart();
        // After the restart the game state's party is null again, so nothing below can come from
        // the earlier session.
        assertNull(get(GS, "party"));
        title();
        // FIRE on the title opens the slot list, and the next FIRE picks the first slot, which h
        // saved to.
        press(FIRE);
        waitTop("app.ui.ItemList");
        // Right after a restart the loop can be slow enough to miss a short press: press until the
        // slot list closes.
        for (int i = 0; i < 5 && isTop("app.ui.ItemList"); i++) {
            press(FIRE);
        }
        // null is passed because no old leader exists after the restart, and the script state
        // starts unplayed.
        waitLoaded(null);
        assertEquals((byte) 0, get(GS, "currentSlot"));
        assertEquals(savedX, leader("tileX"));
        assertEquals(savedY, leader("tileY"));
        assertEquals((byte) 1, get(GS, "partyCount"));
        assertArrayEquals(savedItems, (int[]) get(GS, "itemCounts"));
        // The volume and speed set in h come back from the slot, showing the settings were stored
        // with it.
        assertEquals((byte) 70, ((byte[]) get(GS, "saveHeader"))[0]);
        assertEquals(8, leader("speed"));
    }

    // ---- helpers

    static Object top() {
        // The canvas can be null during a start or restart, and top then returns null.
        Object canvas = get("app.sprite.Game2", "canvas");
        Object c = canvas == null ? null : get(canvas, "screenStack");
        // Open screens hang from one another through child, so the last link is the one on top.
        while (c != null && get(c, "child") != null) {
            c = get(c, "child");
        }
        return c;
    }

    static void title() {
        // Waiting for itemOrder as well makes sure the title's menu has been built before keys are
        // pressed.
        Phone.waitFor("the title", () -> isTop("app.battle.MenuScreen") && get(top(), "itemOrder") != null, 8000);
        // The first key after the start can come before the loop reads keys: press until the
        // title's prompt is gone.
        for (int i = 0; i < 5 && Boolean.TRUE.equals(get(top(), "introShown")); i++) {
            press(FIRE);
        }
    }

    /**
     * Waits until a loaded slot replaced the leader and the map's entry scene has played. After a
     * restart the script state starts unplayed, so only an in-game load must see the scene begin
     * (a short scene can end between two looks).
     */
    static void waitLoaded(Object oldLeader) {
        Phone.waitFor("the slot's map", () -> isTop("app.battle.BattleScreen") && get(GS, "party") != null
                && party(0) != null && party(0) != oldLeader && (oldLeader == null || !sceneOver()), 8000);
        // The second wait lets the map's entry scene finish, so later key presses reach the map
        // and not the scene.
        Phone.waitFor("the map's entry scene", () -> sceneOver(), 5000);
    }

    static boolean isTop(String name) {
        Object t = top();
        // An exact class-name match, so a subclass of the named screen does not count.
        return t != null && t.getClass().getName().equals(name);
    }

    static Object waitTop(String name) {
        // Any screen change not seen within 5 seconds fails the test, with the name as the
        // message.
        Phone.waitFor(name, () -> isTop(name), 5000);
        return top();
    }

    static String text(Object scrollingText) {
        return (String) get(scrollingText, "text");
    }

    static boolean sceneOver() {
        // The MapScript state reads 2 once its scene has ended; the tests treat every other value
        // as still playing.
        return ((Byte) get("app.battle.MapScript", "state")) == 2;
    }

    static byte flag(int i) {
        return ((byte[]) get(GS, "scriptFlags"))[i];
    }

    static Object party(int i) {
        // Array.get reads the party element by reflection without naming the member type.
        return Array.get(get(GS, "party"), i);
    }

    static Object leader(String field) {
        return get(party(0), field);
    }

    static boolean disabled(Object list, int row) {
        // Each row of a list is an item object with a disabled flag.
        return (Boolean) get(((Vector) get(list, "items")).elementAt(row), "disabled");
    }

    /** The name on a row of the item screen's open tab. */
    static String rowItem(int row) {
        Object list = get(get(get(get("app.battle.BattleScreen", "instance"), "overlay"), "itemScreen"), "itemList");
        // A row's handler is the item it shows, and its name is the text that is checked.
        return (String) get(get(((Vector) get(list, "items")).elementAt(row), "handler"), "name");
    }

    /** A member as its save record writes it. */
    static byte[] bytes(Object member) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The member writes its record to an in-memory stream, giving bytes that can be compared.
        Phone.call(member, "save", new DataOutputStream(out));
        return out.toByteArray();
    }

    /** The companion joins as the script's joinParty does; its message is closed by a key. */
    static void join() {
        // joinParty runs off this thread because it waits until its message is closed, and this
        // thread must press the key.
        Thread t = new Thread(() -> Phone.call(GS, "joinParty", (byte) 1));
        t.start();
        assertTrue(text(waitTop("app.ui.ScrollingText")).endsWith("Gia nhập đội ngũ"));
        press(FIRE);
        // The join only counts as done once the thread ends, and after that the second party slot
        // must be filled.
        Phone.waitFor("the join", () -> !t.isAlive(), 3000);
        assertNotNull(party(1));
    }
}
