/*
 * Plays battles in the running game by key presses and reads the results through fields fetched by
 * Phone. The tests run in name order on one game, each starting where the last one stopped: a1 to
 * a4 fight and win war 2, b1 to b5 fight war 1, c1 escapes a second war 2, and d1 loses war 1. The
 * shared Rolls object is put into BattleUnit.random once, so a test can queue exact rolls before
 * the battle code draws them. The helpers walk the screen stack to the deepest screen, turn the
 * action ring to a slot and read each message box.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One new game, battles started as the map scripts start them (GameState.startWar), played by
 * keys. War 2 is the wolf (escape allowed), war 1 the boss (no escape). Dice: BattleUnit.random
 * answers the rolls queued by a test first, so each rule is checked at its boundary.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * RING is the class name of the action ring; ring() waits until it is the deepest screen
     * before it reads whose turn it is.
     */
    static final String GS = "app.battle.GameState", RING = "app.battle.ActionSelectScreen";
    /**
     * These are the ring slot numbers that choose() uses. choose() checks each one against the
     * ring's slotOrder entry before it turns the ring.
     */
    static final int SKILL = 0, ATTACK = 1, DEFEND = 2, ITEM = 3, ESCAPE = 4;
    /**
     * One instance serves every test. Queued values are drawn in order by the battle code, so a
     * queue left over from one test would feed the next.
     */
    static final Rolls rolls = new Rolls();

    /** Rolls queued by the test, then ordinary random numbers. */
    static final class Rolls extends Random {
        /**
         * A first-in, first-out queue, because poll() takes the oldest value. b2 asserts that it
         * ends empty, which means every queued roll was drawn.
         */
        final LinkedList<Integer> next = new LinkedList<Integer>();

        /**
         * Only nextInt() reads the queue. In java.util.Random, nextInt(int) and the other methods
         * go through next(bits), so they always give ordinary numbers. The method is synchronized
         * because the game thread draws while the test thread adds.
         */
        public synchronized int nextInt() {
            return next.isEmpty() ? super.nextInt() : next.poll();
        }

        /**
         * Values are appended in order: add(50, 50, 0, 99) makes the next four nextInt() results
         * 50, 50, 0 and 99.
         */
        synchronized void add(int... values) {
            for (int v : values) {
                next.add(v);
            }
        }
    }

    /**
     * Runs once for the class. Every test below continues this single game.
     */
    @BeforeClass
    public static void newGame() {
        Phone.start();
        Phone.newGame();
        Phone.set("app.battle.BattleUnit", "random", rolls);
    }

    @Test
    public void a1_aWarOpensWithBothSides() {
        // the companion joins as the script's joinParty does, with its message
        Thread join = new Thread(() -> Phone.call(GS, "joinParty", (byte) 1));
        // joinParty does not return until its message is dismissed, so it runs on its own thread
        // while this thread presses fire and then waits for that thread to end.
        join.start();
        Phone.waitFor("join message", () -> topIs("app.ui.ScrollingText"), 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("joined", () -> !join.isAlive(), 5000);

        // The war is started as a script starts it, and the loading screen must appear before the
        // first turn can be waited for.
        Phone.call(GS, "startWar", (short) 2);
        Phone.waitFor("loading screen", () -> (Boolean) Phone.get(bs(), "showLoading"), 5000);
        Object actor = ring();
        assertFalse((Boolean) Phone.get(GS, "warStarted"));
        assertNotNull(Phone.get(GS, "mapBackground"));
        assertEquals(2, Array.getLength(Phone.get(bs(), "barImages")));
        assertNotNull(Phone.get(bs(), "faceImages"));
        Object wolf = enemy();
        assertEquals("Sói hoang", Phone.get(wolf, "displayName"));
        for (int i = 0; i < 2; i++) {
            // The wolf stands to the left of both members.
            assertTrue(num(wolf, "pixelX") < num(member(i), "pixelX"));
            assertEquals(num(member(i), "hp") + "/" + num(member(i), "maxHpBase"), Phone.get(member(i), "hpText"));
            // hpPercent scales hp to a 60-wide bar. For example, hp 50 of 100 gives 60 × 50 / 100
            // = 30.
            assertEquals(60 * num(member(i), "hp") / num(member(i), "maxHpBase"), num(member(i), "hpPercent"));
        }
        // The acting member's gauge is 800 when the ring opens. b1 checks that defending lowers
        // it.
        assertEquals(800, num(actor, "rage"));
    }

    @Test
    public void a2_theRingReachesSkillAttackAndItemsAndBackKeepsTheTurn() {
        // Back from each menu must reopen the ring for the same actor, which shows that no turn
        // was spent.
        Object actor = ring();
        choose(SKILL);
        Phone.waitFor("skill list", () -> topIs("app.ui.ItemList"), 3000);
        assertEquals(Phone.get(actor, "displayName"), Phone.get(top(), "header"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(ring() == actor);

        choose(ATTACK);
        Phone.waitFor("target cursor", () -> (Boolean) Phone.get(bs(), "targetSelecting"), 3000);
        assertEquals("Sói hoang", Phone.get(bs(), "hoverText"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(ring() == actor);

        choose(ITEM);
        Phone.waitFor("item list", () -> topIs("app.battle.ItemPicker"), 3000);
        // With no usable item the picker shows one row, "Vô vật phẩm". Fire on that row returns to
        // the ring.
        assertEquals("Vô vật phẩm", Phone.get(((Vector) Phone.get(Phone.get(top(), "itemMenu"), "items")).get(0), "text"));
        Phone.press(Phone.FIRE);
        assertTrue(ring() == actor);
    }

    @Test
    public void a3_aSkillTakesATargetAndTheWolfFalls() {
        Object actor = ring();
        int mp = num(actor, "mp");
        choose(SKILL);
        Phone.waitFor("skill list", () -> topIs("app.ui.ItemList"), 3000);
        // The first fire picks the first skill and UP and DOWN move the target cursor. Going back
        // must leave mp unchanged.
        Phone.press(Phone.FIRE, Phone.UP, Phone.DOWN);
        assertTrue((Boolean) Phone.get(bs(), "targetSelecting"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(ring() == actor);
        assertEquals(mp, num(actor, "mp"));

        // The companion defends until the leader's turn, so the queued rolls go to the leader's
        // skill.
        leaderRing();
        Object wolf = enemy();
        // no combo, hit, no spread; then the drop roll: 99 still drops at 100 %
        rolls.add(50, 50, 0, 99);
        choose(SKILL);
        Phone.waitFor("skill list", () -> topIs("app.ui.ItemList"), 3000);
        // The first fire picks the skill and the second confirms the wolf as the target.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the wolf falls", () -> num(wolf, "animState") == 5, 5000);
        assertEquals(0, num(wolf, "hp"));
        // Hashtable.contains searches values, so this waits until the wolf object has left
        // actorsById.
        Phone.waitFor("removed", () -> !((Hashtable) Phone.get(GS, "actorsById")).contains(wolf), 5000);
        assertEquals(0, num(bs(), "enemyCount"));
    }

    @Test
    public void a4_victorySharesTheRewardsLevelsUpAndReturnsToTheMap() {
        // The money is read before the rewards; the expected total is 20 more, plus one potion in
        // slot 1.
        int money = count(0);
        assertEquals("Chiến đấu thắng lợi", modal());
        Phone.press(Phone.FIRE);
        // 40 EXP shared by two
        assertEquals("Tất cả nhân vật lấy được kinh nghiệm #r20#exp,kim tiễn#r20#tiền\n"
                + "Đạt được #rThuốc trị thương1个#", modal());
        Phone.press(Phone.FIRE);
        assertEquals("Liễu trục lãng cấp bậc lên tới #r2Cấp #,Học xong #rHồi phục#", modal());
        Phone.press(Phone.FIRE);
        assertEquals("Hạ Tuyết hiên cấp bậc lên tới #r2Cấp #,Học xong #rHồi phục#", modal());
        // the map script shows the banner again once it runs
        Phone.set(GS, "mapNameShown", false);
        Phone.press(Phone.FIRE);
        // Both conditions must hold: the war is no longer pending, and the leader is back in the
        // map's actor table.
        Phone.waitFor("map", () -> !(Boolean) Phone.get(GS, "warPending") && onMap(), 5000);
        Phone.waitFor("map banner", () -> (Boolean) Phone.get(GS, "mapNameShown"), 5000);
        // The party returns to map 1 at the tile (9,7) it had before the war.
        assertEquals(1, num(GS, "currentMapId"));
        assertEquals(9, num(member(0), "tileX"));
        assertEquals(7, num(member(0), "tileY"));
        assertEquals(money + 20, count(0));
        assertEquals(1, count(1));
        // The companion's skill slot 1 now holds skill 3, the heal that b4 finds with row(3).
        assertEquals(3, ((short[]) Phone.get(member(1), "skills"))[1]);
    }

    @Test
    public void b1_defendHealsATwentiethAndEndsTheTurn() {
        // War 1 is the boss fight. It runs through b5 and refuses every escape.
        Phone.call(GS, "startWar", (short) 1);
        Object actor = ring();
        // The boss's gauge is emptied so that it cannot act while this turn's heal is checked.
        hold(enemy());
        int maxHp = num(actor, "maxHpBase");
        Phone.set(actor, "hp", (short) (maxHp - 10));
        Phone.set(actor, "mp", (short) 0);
        choose(DEFEND);
        // Defend heals maxHpBase / 20, but at least 2: a maximum of 100 heals 5, and a maximum of
        // 30 heals max(2, 1) = 2. It also raises mp from 0 to 2.
        Phone.waitFor("healed", () -> num(actor, "hp") == maxHp - 10 + Math.max(2, maxHp / 20), 2000);
        assertEquals(2, num(actor, "mp"));
        assertTrue(num(actor, "rage") < 800);
    }

    @Test
    public void b2_escapeIsRefusedInWar1AndTheBossHitsOnItsOwnByItsHitChance() {
        Object actor = ring();
        Object boss = enemy();
        for (int i = 0; i < 2; i++) {
            Phone.set(member(i), "rage", (short) 0);
        }
        // Both members' gauges are emptied and the boss's is set one below 800, so the boss acts
        // right after the failed escape.
        Phone.set(boss, "rage", (short) 799);
        int before = num(member(0), "hp") + num(member(1), "hp");
        // escape roll 0 (would succeed); the boss (evasion 30, Nọc độc hit 60): no combo, then per
        // frame a roll of 89 hits, 90 misses twice
        rolls.add(0, 50, 88, 0, 89, 89);
        choose(ESCAPE);
        assertEquals("Chạy trốn thất bại!", modal());
        Phone.press(Phone.FIRE);
        Phone.waitFor("a miss", () -> (Boolean) Phone.get(member(0), "effectLostVisible")
                || (Boolean) Phone.get(member(1), "effectLostVisible"), 8000);
        ring();
        // Exactly one boss hit lands, so the hp lost is 12 less the magicBase of whichever member
        // was struck.
        int lost = before - num(member(0), "hp") - num(member(1), "hp");
        assertTrue(lost == 12 - num(member(0), "magicBase") || lost == 12 - num(member(1), "magicBase"));
        // Every queued roll was drawn, so none is left for the next test.
        assertTrue(rolls.next.isEmpty());
    }

    @Test
    public void b3_aPotionGoesToTheChosenAllyAndBackKeepsIt() {
        Object actor = ring();
        hold(enemy());
        // A potion adds 50: member 0 goes from 20 to the 70 checked at the end.
        Phone.set(member(0), "hp", (short) 20);
        choose(ITEM);
        Phone.waitFor("item list", () -> topIs("app.battle.ItemPicker"), 3000);
        assertEquals("Thuốc trị thương", Phone.get(Phone.call(Phone.get(top(), "itemMenu"), "getSelectedItem"), "label"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("ally cursor", () -> (Boolean) Phone.get(bs(), "targetSelecting"), 3000);
        assertEquals(Phone.get(member(0), "displayName"), Phone.get(bs(), "hoverText"));
        // two taps on the enemy's slot neither move the ally cursor nor give it the potion
        for (int i = 0; i < 2; i++) {
            // This is the pixel near the top-left of the enemy's tile, 8 pixels into both axes.
            // Taps there must not move the ally cursor.
            int x = num(enemy(), "tileX") * num(GS, "tileWidth") + 8, y = num(enemy(), "tileY") * num(GS, "tileHeight") + 8;
            MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
            MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
            Phone.sleep(350);
        }
        assertEquals(Phone.get(member(0), "displayName"), Phone.get(bs(), "hoverText"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(ring() == actor);
        // Backing out of the ally cursor keeps the potion, so the count is still 1.
        assertEquals(1, count(1));

        choose(ITEM);
        Phone.waitFor("item list", () -> topIs("app.battle.ItemPicker"), 3000);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("healed", () -> num(member(0), "hp") == 70, 3000);
        assertEquals(0, count(1));
    }

    @Test
    public void b4_aHealSkillIsGreyedBelowItsMpAndHealsTheChosenAlly() {
        Object actor = ring();
        hold(enemy());
        Phone.set(actor, "mp", (short) 4);
        choose(SKILL);
        Phone.waitFor("skill list", () -> topIs("app.ui.ItemList"), 3000);
        // The heal's row is found by its skill id. It is greyed at mp 4 and enabled at mp 5, and
        // casting it takes mp from 5 to 0, so it costs 5.
        int heal = row(3);
        assertTrue(disabled(heal));
        assertFalse(disabled(row(1)));
        Phone.press(Phone.SOFT_RIGHT);

        ring();
        Phone.set(actor, "mp", (short) 5);
        choose(SKILL);
        Phone.waitFor("skill list", () -> topIs("app.ui.ItemList"), 3000);
        assertFalse(disabled(heal));
        // The list opens on row 0, so heal DOWN presses reach the heal's row.
        for (int i = 0; i < heal; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(bs(), "targetSelecting"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(ring() == actor);
        assertEquals(5, num(actor, "mp"));

        Phone.set(member(0), "hp", (short) 20);
        choose(SKILL);
        Phone.waitFor("skill list", () -> topIs("app.ui.ItemList"), 3000);
        for (int i = 0; i < heal; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, Phone.FIRE);
        // The heal adds 40: hp goes from 20 to 60.
        Phone.waitFor("healed", () -> num(member(0), "hp") == 60, 5000);
        assertEquals(0, num(actor, "mp"));
    }

    @Test
    public void b5_theComboPadGivesAnExtraHitAndAWrongDigitEndsIt() {
        Object actor = leaderRing();
        Object boss = enemy();
        // With no spread, one attack deals baseAttack less the boss's magicBase. The boss starts
        // at 100 hp, so it has 100 − damage left after the first hit.
        int damage = num(actor, "baseAttack") - num(boss, "magicBase");
        // a combo (5 < 10), a hit, no spread
        rolls.add(5, 50, 0);
        choose(ATTACK);
        Phone.press(Phone.FIRE);
        Phone.waitFor("combo pad", () -> Phone.get(bs(), "comboKeys") != null, 8000);
        assertEquals(100 - damage, num(boss, "hp"));
        int[] keys = (int[]) Phone.get(bs(), "comboKeys");
        for (int i = 0; i < 9; i++) {
            // Key code 49 + i is the number key i + 1 (KEY_NUM1 is 49). Each lit cell of the 3×3
            // pad is pressed.
            if (keys[i] == 1) {
                Phone.press(49 + i);
            }
        }
        Phone.waitFor("extra hit", () -> num(boss, "hp") == 0, 5000);
        // A new comboKeys array that is not null marks the second round. The first array is
        // compared by identity.
        Phone.waitFor("second round", () -> Phone.get(bs(), "comboKeys") != keys
                && Phone.get(bs(), "comboKeys") != null, 5000);
        int[] more = (int[]) Phone.get(bs(), "comboKeys");
        int lit = 0;
        int wrong = -1;
        // an unlit digit, corners first (5, 2, 4, 6 and 8 are also the fire and arrow keys)
        for (int i : new int[] {4, 7, 5, 3, 1, 8, 6, 2, 0}) {
            lit += more[i];
            wrong = more[i] == 0 ? i : wrong;
        }
        // The second pad has five lit cells, so at least one of the nine digits is unlit.
        assertEquals(5, lit);
        Phone.press(49 + wrong);
        // One wrong digit clears the pad and ends combo input at once.
        assertEquals(null, Phone.get(bs(), "comboKeys"));
        assertFalse((Boolean) Phone.get(bs(), "comboInputActive"));

        assertEquals("Chiến đấu thắng lợi", modal());
        Phone.press(Phone.FIRE);
        assertEquals("Tất cả nhân vật lấy được kinh nghiệm #r25#exp,kim tiễn#r100#tiền\n"
                + "Đạt được #rNgọc bích1个#", modal());
        Phone.press(Phone.FIRE);
        Phone.waitFor("map", () -> !(Boolean) Phone.get(GS, "warPending") && onMap(), 5000);
    }

    @Test
    public void c1_escapeFollowsItsRollAndLeavesWithoutRewards() {
        // Money and leader experience are kept so the escape can be shown to give neither.
        int money = count(0);
        int exp = num(member(0), "expPoints");
        Phone.call(GS, "startWar", (short) 2);
        Object actor = ring();
        // the wolf (level 1) gives 40 EXP less a fifth for each level the leader (2) is above it
        assertEquals(32, num(bs(), "expTotal"));
        int wolfLevel = num(enemy(), "morale");
        // The escape threshold is 65 + agilityBase − wolf level. A roll one above it fails here,
        // and a roll equal to it succeeds below.
        rolls.add(65 + num(actor, "agilityBase") - wolfLevel + 1);
        choose(ESCAPE);
        assertEquals("Chạy trốn thất bại!", modal());
        Phone.press(Phone.FIRE);

        // The actor is read again because the failed escape passed the turn to someone else.
        actor = ring();
        rolls.add(65 + num(actor, "agilityBase") - wolfLevel);
        choose(ESCAPE);
        assertEquals("Chạy trốn thành công!", modal());
        Phone.press(Phone.FIRE);
        Phone.waitFor("map", () -> !(Boolean) Phone.get(GS, "warPending") && onMap(), 5000);
        assertEquals(money, count(0));
        assertEquals(exp, num(member(0), "expPoints"));
    }

    @Test
    public void d1_aLostWarEndsInLoreAnUnpaidReviveOfferAndTheTitle() {
        Phone.call(GS, "startWar", (short) 1);
        // On each turn both members are set to 1 hp and try to escape, which war 1 refuses, until
        // a boss hit ends the war with a message instead of a new ring.
        while (true) {
            Phone.waitFor("a turn or the end", () -> topIs(RING) || topIs("app.ui.ScrollingText"), 10000);
            if (topIs("app.ui.ScrollingText")) {
                break;
            }
            for (int i = 0; i < 2; i++) {
                Phone.set(member(i), "hp", (short) 1);
            }
            choose(ESCAPE);
            assertEquals("Chạy trốn thất bại!", modal());
            Phone.press(Phone.FIRE);
        }
        assertEquals("Trò chơi kết thúc", modal());
        Phone.press(Phone.FIRE);
        // After the game-over message the battle screen shows its ended text. Two fires lead on to
        // the revive offer.
        Phone.waitFor("lore", () -> topIs("app.battle.BattleScreen") && (Boolean) Phone.get(bs(), "ended"), 3000);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("revive offer", () -> topIs("app.sms.SmsSendScreen"), 3000);
        // Left soft key sends. The right command reading "Ly khai" marks the failed send, and the
        // right soft key then leaves the screen.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("unpaid", () -> "Ly khai".equals(Phone.get("app.sms.SmsSendScreen", "rightCommand")), 5000);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Nhân vật đã tử, xin mời đọc tiến độ", modal());
        Phone.press(Phone.FIRE);
        // The lost war ends on the title menu with no war pending.
        Phone.waitFor("title", () -> topIs("app.battle.MenuScreen"), 5000);
        assertFalse((Boolean) Phone.get(GS, "warPending"));
    }

    // --- reading the game

    static Object bs() {
        return Phone.get("app.battle.BattleScreen", "instance");
    }

    static Object member(int i) {
        // The party array is read with Array.get, which works whatever its element type.
        return Array.get(Phone.get(GS, "party"), i);
    }

    static int count(int item) {
        return Array.getInt(Phone.get(GS, "itemCounts"), item);
    }

    static int num(Object o, String field) {
        // Byte, short and int fields are all read as int.
        return ((Number) Phone.get(o, field)).intValue();
    }

    /** The deepest screen, read through fields (repeated Method.invoke fails in the MIDlet loader). */
    static Object top() {
        Object s = Phone.get(Phone.get("app.sprite.Game2", "canvas"), "screenStack");
        // The walk follows the child links down to the screen that has none.
        while (s != null && Phone.get(s, "child") != null) {
            s = Phone.get(s, "child");
        }
        return s;
    }

    static boolean topIs(String name) {
        Object t = top();
        return t != null && t.getClass().getName().equals(name);
    }

    static boolean onMap() {
        Hashtable actors = (Hashtable) Phone.get(GS, "actorsById");
        // A tile width of 24 is what this check takes as the map view, as opposed to a battle.
        return actors != null && actors.contains(member(0)) && num(GS, "tileWidth") == 24;
    }

    static Object enemy() {
        // The first Monster in the table is returned. Hashtable order is unspecified, so this is
        // only certain while one monster is present.
        for (Enumeration e = ((Hashtable) Phone.get(GS, "actorsById")).elements(); e.hasMoreElements(); ) {
            Object u = e.nextElement();
            if (u.getClass().getName().equals("app.battle.Monster")) {
                return u;
            }
        }
        return null;
    }

    /** Waits for the action ring and returns whose turn it is. */
    static Object ring() {
        // The wait is long because enemy turns may play before the ring opens.
        Phone.waitFor("action ring", () -> topIs(RING), 10000);
        return Phone.get(bs(), "currentActor");
    }

    /** Lets every other member defend until the leader's turn. */
    static Object leaderRing() {
        Object actor = ring();
        // The members are compared by identity; defending passes the turn.
        while (actor != member(0)) {
            choose(DEFEND);
            actor = ring();
        }
        return actor;
    }

    /** Turns the fresh ring (left adds one, right takes one) to a slot and fires. */
    static void choose(int slot) {
        byte[] order = (byte[]) Phone.get(top(), "slotOrder");
        // The ring must still be in the expected layout before it is turned.
        assertEquals(new byte[] {27, 26, 30, 28, 31}[slot], order[slot]);
        // The ring turns the shorter way: slots 0 to 2 take slot LEFT presses, and slots 3 and 4
        // take 5 − slot RIGHT presses, so ESCAPE is one RIGHT press and ITEM is two.
        for (int i = 0; i < (slot < 3 ? slot : 5 - slot); i++) {
            // A press that lands while the ring clears its keys is lost: press again until it moves.
            int before = num(top(), "selectedSlot");
            for (int tries = 0; tries < 3 && num(top(), "selectedSlot") == before; tries++) {
                Phone.press(slot < 3 ? Phone.LEFT : Phone.RIGHT);
            }
        }
        // The ring must have reached the slot before fire is pressed.
        assertEquals(slot, num(top(), "selectedSlot"));
        Phone.press(Phone.FIRE);
    }

    /** Empties the enemy's turn gauge, so it waits some 27 frames before it acts. */
    static void hold(Object enemy) {
        Phone.set(enemy, "rage", (short) 0);
    }

    static String modal() {
        // The message box's full text is returned, including its colour marks such as "#r".
        Phone.waitFor("message", () -> topIs("app.ui.ScrollingText"), 10000);
        return (String) Phone.get(top(), "text");
    }

    static int row(int skill) {
        // values holds the skill id of each row in display order.
        int[] values = (int[]) Phone.get(top(), "values");
        for (int i = 0; i < values.length; i++) {
            if (values[i] == skill) {
                return i;
            }
        }
        throw new AssertionError("no row for skill " + skill);
    }

    static boolean disabled(int row) {
        // The disabled flag of the given row of the open list.
        return (Boolean) Phone.get(((Vector) Phone.get(top(), "items")).get(row), "disabled");
    }
}
