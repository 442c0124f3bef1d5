/*
 * Plays the map part of the game in one emulator, with the tests run in name order on one shared
 * game. Under NAME_ASCENDING, b0 comes before b1 and both before b_, and g_exit comes before
 * g_the. Each test starts at the tile and state the previous one left. System.err is wrapped once
 * so that any printed line containing "Exception" is recorded, and a check after each test fails
 * if anything was recorded. The helpers read fields through Phone, press keys through the
 * emulator's display access, and wait on conditions rather than on fixed delays.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The map jobs, each from the running game in one emulator, in story order: a new game, walking,
 * talk and choice, the shop, a scripted join with a scripted walk, the chest, the map exit, a field
 * fight with its drop, a scripted leave, death on the map, the story end and a battle start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static final String GS = "app.battle.GameState";
    /**
     * The buffer is never cleared, so once a line is recorded the check fails for that test and
     * for every test after it.
     */
    private static final StringBuffer errors = new StringBuffer();

    /** Keeps every exception the game prints, except the emulator's missing audio line. */
    @BeforeClass
    public static void start() {
        // The real stream is kept so every byte still reaches the console.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuffer line = new StringBuffer();

            // Bytes are gathered until '\n', and then the whole line is checked. Lines about
            // missing audio are not recorded.
            public void write(int b) {
                err.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String l = line.toString();
                line.setLength(0);
                if (l.indexOf("Exception") >= 0 && l.indexOf("MidiUnavailable") < 0 && l.indexOf("No line matching") < 0) {
                    errors.append(l).append('\n');
                }
            }
        }, true));
        // The emulator starts only after the redirect, so its own errors are caught too.
        Phone.start();
    }

    @After
    public void noException() {
        // Comparing with "" puts every recorded line into the failure message.
        assertEquals("", errors.toString());
    }

    // --- reading the game

    static int num(Object o, String field) {
        Object v = Phone.get(o, field);
        // Booleans are read as 1 or 0, so waitNum and the disabled checks work on flags as well as
        // numbers.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static Object leader() {
        return ((Object[]) Phone.get(GS, "party"))[0];
    }

    static Object actor(int id) {
        // actorsById is keyed by Integer actor id.
        return ((Hashtable) Phone.get(GS, "actorsById")).get(new Integer(id));
    }

    static byte[] flags() {
        // j_ and l_ write flag 6 straight into the array this returns.
        return (byte[]) Phone.get(GS, "scriptFlags");
    }

    static int[] items() {
        return (int[]) Phone.get(GS, "itemCounts");
    }

    static String top() {
        Object t = Phone.top();
        // The simple class name of the deepest screen, or "" when there is none.
        return t == null ? "" : t.getClass().getName().substring(t.getClass().getName().lastIndexOf('.') + 1);
    }

    /** The text of a speech bubble (ScrollingText2) or a message box (ScrollingText). */
    static String text(Object screen) {
        // Bubble classes end in "2" and hold laid-out lines. Their texts are joined with no
        // separator, so a phrase split over two lines still matches.
        if (!screen.getClass().getName().endsWith("2")) {
            return (String) Phone.get(screen, "text");
        }
        Vector lines = (Vector) Phone.get(screen, "lines");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            all.append(Phone.get(lines.elementAt(i), "text"));
        }
        return all.toString();
    }

    /**
     * Each wait allows ten seconds before it fails with the given name.
     */
    static void waitTop(final String name) {
        Phone.waitFor(name, new Phone.Check() {
            public boolean ok() {
                return top().equals(name);
            }
        }, 10000);
    }

    static void waitNum(final Object o, final String field, final int value) {
        Phone.waitFor(field + " = " + value, new Phone.Check() {
            public boolean ok() {
                return num(o, field) == value;
            }
        }, 10000);
    }

    static void waitFlag(final int flag, final int value) {
        Phone.waitFor("flag " + flag + " = " + value, new Phone.Check() {
            public boolean ok() {
                return flags()[flag] == value;
            }
        }, 10000);
    }

    static void at(int x, int y) {
        // The tile is compared as "x,y", so a failure shows both coordinates.
        assertEquals(x + "," + y, num(leader(), "tileX") + "," + num(leader(), "tileY"));
    }

    // --- keys

    static void down(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void up(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Holds a direction until the leader leaves his tile, n times (a first press also turns). */
    static void walk(int code, int n) {
        // One step at a time: the key is held until the tile changes, then released. The next step
        // starts only once animState is back to 0.
        for (int i = 0; i < n; i++) {
            final int x = num(leader(), "tileX"), y = num(leader(), "tileY");
            down(code);
            Phone.waitFor("a step", new Phone.Check() {
                public boolean ok() {
                    return num(leader(), "tileX") != x || num(leader(), "tileY") != y;
                }
            }, 3000);
            up(code);
            Phone.waitFor("the step's end", new Phone.Check() {
                public boolean ok() {
                    return num(leader(), "animState") == 0;
                }
            }, 3000);
        }
    }

    /** Taps a direction only until the leader faces it. */
    static void face(int code, int dir) {
        down(code);
        // This busy-waits with yield for up to three seconds, then checks the facing.
        long end = System.currentTimeMillis() + 3000;
        while (num(leader(), "facingDir") != dir && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        up(code);
        // The pause lets the release be handled before the next key.
        Phone.sleep(100);
        assertEquals(dir, num(leader(), "facingDir"));
    }

    /** Dismisses the title's prompt and picks "Chơi mới" (keys pressed while it loads are lost). */
    static void title() {
        waitTop("MenuScreen");
        Object menu = Phone.top();
        // At most 20 fires are used to clear the prompt, while introShown reads 1.
        for (int i = 0; i < 20 && num(menu, "introShown") == 1; i++) {
            Phone.press(Phone.FIRE);
        }
        // UP is pressed until the first entry, "Chơi mới", is selected.
        while (num(menu, "selectedIndex") != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** Sends in the purchase screen; the billing stand-in answers unpaid; then leaves it. */
    static void refusePurchase() {
        // Left soft key sends the purchase. The right command reading "Ly khai" marks the failed
        // send, and the right soft key leaves without buying.
        waitTop("SmsSendScreen");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the failed send", new Phone.Check() {
            public boolean ok() {
                return "Ly khai".equals(Phone.get("app.sms.SmsSendScreen", "rightCommand"));
            }
        }, 10000);
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** Presses fire until check holds (a field hit can miss). */
    static void fireUntil(String what, Phone.Check check) {
        // At most eight fire presses are made before the condition is asserted.
        for (int i = 0; i < 8 && !check.ok(); i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(what, check.ok());
    }

    // --- the jobs

    @Test
    public void a_newGameShowsTheVillageWithTheLeaderAndTheIntro() {
        title();
        waitTop("PagedText");
        // story text: a key types one more letter, fire shows the page, then the next, then ends
        Object page = Phone.top();
        int typed = num(page, "charIndex");
        Phone.press(Phone.DOWN);
        assertTrue(num(page, "charIndex") > typed);
        // held, it types on into the last line; fire there shows the rest of it and keeps the page
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        final Object typing = page;
        Phone.waitFor("the last line", new Phone.Check() {
            public boolean ok() {
                return num(typing, "lastLine") == num(typing, "lastLineIndex");
            }
        }, 10000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.top() == page);
        assertEquals(((String[]) Phone.get(page, "pageLines"))[num(page, "lastLineIndex")].length(), num(page, "charIndex"));
        assertEquals(num(page, "lastLineIndex"), num(page, "lastLine"));
        // Each fire moves a page on, until the story text closes.
        while (top().equals("PagedText")) {
            Phone.press(Phone.FIRE);
        }
        // the intro event's money and stones, then the reload with sprite set 0
        waitFlag(3, 1);
        waitTop("BattleScreen");
        // Every map load below waits for the script's state to reach 2 before going on.
        waitNum("app.battle.MapScript", "state", 2);
        assertEquals(1, num(GS, "currentMapId"));
        at(9, 7);
        assertEquals(0, num(leader(), "spriteSet"));
        // Slot 0 of itemCounts is money; the shop test buys and sells against it.
        assertEquals(300, items()[0]);
        assertEquals(5, items()[200]);
        // the map-entry events: NPCs placed, the banner's line of text
        assertEquals(11, num(actor(10), "tileX"));
        assertNotNull(actor(12));
        assertEquals("Làng Đào Hoa", Phone.get(GS, "mapName"));
    }

    @Test
    public void b1_afterAPauseAndResumeAKeyStillWalks() throws Exception {
        // as the emulator's window does when it is iconified and restored
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        walk(Phone.DOWN, 1);
        at(9, 8);
        walk(Phone.UP, 1);
        at(9, 7);
    }

    @Test
    public void b_walkTurnsThenStepsAndStopsAtActorsAndWalls() {
        // Facing codes here are 0 up, 1 down, 2 left and 3 right, as the face calls and the
        // elder's turns show.
        face(Phone.LEFT, 2);
        at(9, 7);
        walk(Phone.LEFT, 1);
        at(8, 7);
        walk(Phone.RIGHT, 2);
        at(10, 7);
        // the elder stands at (11,7)
        Phone.press(Phone.RIGHT);
        at(10, 7);
        // Walking up scrolls the view up, so scrollY decreases.
        int viewY = num(GS, "scrollY");
        walk(Phone.UP, 6);
        at(10, 1);
        assertTrue(num(GS, "scrollY") < viewY);
        // the border wall
        Phone.press(Phone.UP);
        at(10, 1);
    }

    @Test
    public void c_talkBubbleChoiceAndItsAnswer() {
        // From (10,1), one step right and five down puts the leader at (11,6), just above the
        // elder at (11,7).
        walk(Phone.RIGHT, 1);
        walk(Phone.DOWN, 5);
        at(11, 6);
        Object elder = actor(10);
        assertEquals(2, num(elder, "facingDir"));
        Phone.press(Phone.FIRE);
        waitTop("ScrollingText2");
        assertEquals(0, num(elder, "facingDir"));
        assertTrue(text(Phone.top()).indexOf("Trưởng làng") >= 0);
        Phone.press(Phone.FIRE);
        waitTop("ItemList");
        // refuse: the answer's idle event regrets and asks again next time
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitFlag(4, 2);
        waitTop("ScrollingText2");
        Phone.press(Phone.SOFT_LEFT);
        waitFlag(4, 0);
        waitTop("BattleScreen");
        // After the talk the elder turns back to the left.
        assertEquals(2, num(elder, "facingDir"));
        // accept: the letter (an item given) and the quest
        Phone.press(Phone.FIRE);
        waitTop("ScrollingText2");
        Phone.press(Phone.FIRE);
        waitTop("ItemList");
        Phone.press(Phone.FIRE);
        waitFlag(4, 1);
        waitTop("ScrollingText2");
        Phone.press(Phone.FIRE);
        waitFlag(7, 1);
        // Item 30 is the letter. The quest also registers skill name 1.
        assertEquals(1, items()[30]);
        // skillNames is keyed by Short, so an Integer key would not match.
        assertTrue(((Hashtable) Phone.get(GS, "skillNames")).containsKey(new Short((short) 1)));
        // fire facing nobody does nothing
        walk(Phone.UP, 1);
        Phone.press(Phone.FIRE);
        assertEquals("BattleScreen", top());
        at(11, 5);
        assertEquals(0, num(leader(), "animState"));
        assertEquals(2, num("app.battle.MapScript", "state"));
    }

    @Test
    public void d_shopBuysAndSells() {
        walk(Phone.LEFT, 4);
        walk(Phone.DOWN, 5);
        // The leader reaches (7,10) facing left, towards the shopkeeper.
        face(Phone.LEFT, 2);
        at(7, 10);
        Phone.press(Phone.FIRE);
        waitTop("ScrollingText2");
        Phone.press(Phone.FIRE);
        waitTop("TradeScreen");
        // 300 money: one sword (100), not five or ten
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitTop("ItemList");
        Vector rows = (Vector) Phone.get(Phone.top(), "items");
        assertFalse(num(rows.elementAt(0), "disabled") == 1);
        assertTrue(num(rows.elementAt(1), "disabled") == 1);
        assertTrue(num(rows.elementAt(2), "disabled") == 1);
        Phone.press(Phone.FIRE);
        waitTop("TradeScreen");
        // 300 − 100 leaves 200, and the sword is kept in slot 5.
        assertEquals(200, items()[0]);
        assertEquals(1, items()[5]);
        // 200 money: ten potions at 20 is just affordable
        Phone.press(Phone.UP, Phone.FIRE);
        waitTop("ItemList");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        waitTop("TradeScreen");
        assertEquals(0, items()[0]);
        assertEquals(10, items()[1]);
        // sell: five potions at 20 / 2, then all swords at 100 / 2
        Phone.press(Phone.RIGHT, Phone.FIRE);
        waitTop("ItemList");
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitTop("TradeScreen");
        assertEquals(50, items()[0]);
        assertEquals(5, items()[1]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitTop("ItemList");
        rows = (Vector) Phone.get(Phone.top(), "items");
        assertTrue(num(rows.elementAt(1), "disabled") == 1);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        waitTop("TradeScreen");
        // The one sword sells for 50, so the money goes from 50 to 100.
        assertEquals(100, items()[0]);
        assertEquals(0, items()[5]);
        // the amulet (100), the last of the wares
        Phone.press(Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        waitTop("ItemList");
        Phone.press(Phone.FIRE);
        waitTop("TradeScreen");
        assertEquals(0, items()[0]);
        assertEquals(1, items()[7]);
        Phone.press(Phone.SOFT_RIGHT);
        waitTop("BattleScreen");
    }

    @Test
    public void e_companionWalksAwayAndJoinsAtTheLeadersLevel() {
        // The level is set first because the companion joins at the leader's level, which is
        // checked as 3 at the end.
        Phone.set(leader(), "level", new Byte((byte) 3));
        walk(Phone.RIGHT, 7);
        walk(Phone.DOWN, 1);
        at(14, 11);
        Object her = actor(12);
        Phone.press(Phone.FIRE);
        waitTop("ScrollingText2");
        assertEquals(0, num(her, "facingDir"));
        Phone.press(Phone.FIRE);
        // the event waits for her walk's lock, then for her turn's, then she joins
        waitTop("ScrollingText");
        // She walked to (16,12), turned left, and left the actor table before the join message.
        assertEquals("16,12", num(her, "tileX") + "," + num(her, "tileY"));
        assertEquals(2, num(her, "facingDir"));
        assertNull(actor(12));
        assertTrue(text(Phone.top()).indexOf("Gia nhập") >= 0);
        Phone.press(Phone.FIRE);
        waitFlag(5, 1);
        assertEquals(2, num(GS, "partyCount"));
        Object member = ((Object[]) Phone.get(GS, "party"))[1];
        assertEquals("Hạ Tuyết hiên", Phone.get(member, "displayName"));
        assertEquals(3, num(member, "level"));
    }

    @Test
    public void b0_rulesOfTheStepAndTheLevelCost() {
        // the map edge, the border wall, the elder, open floor
        assertEquals(Boolean.FALSE, Phone.call(GS, "canMoveTowards", 0, 5, 2, false));
        assertEquals(Boolean.FALSE, Phone.call(GS, "canMoveTowards", 1, 1, 0, false));
        assertEquals(Boolean.FALSE, Phone.call(GS, "canMoveTowards", 10, 7, 3, false));
        assertEquals(Boolean.TRUE, Phone.call(GS, "canMoveTowards", 9, 7, 1, false));
        Object l = leader();
        // All four pairs fit 5 × (level + 1)²: level 1 gives 20, and level 10 gives 5 × 121 = 605.
        int[] cost = {20, 45, 80, 605};
        int[] level = {1, 2, 3, 10};
        for (int i = 0; i < 4; i++) {
            Phone.set(l, "level", new Byte((byte) level[i]));
            assertEquals(cost[i], Phone.call(l, "getLevelCost"));
        }
        // The leader goes back to level 1 so that e_ starts from it.
        Phone.set(l, "level", new Byte((byte) 1));
    }

    @Test
    public void f_chestUsesAKeyAndStaysOpen() {
        walk(Phone.DOWN, 1);
        walk(Phone.LEFT, 10);
        at(4, 12);
        // Slot 251 holds keys. The chest takes one key and adds 5 to slot 200, making 10.
        assertEquals(10, items()[251]);
        Phone.press(Phone.FIRE);
        waitTop("ScrollingText");
        assertTrue(text(Phone.top()).indexOf("Ma thạch") >= 0);
        Phone.press(Phone.FIRE);
        waitTop("BattleScreen");
        assertEquals(9, items()[251]);
        assertEquals(10, items()[200]);
        // A non-negative index means a record for the opened chest on map 1 is stored.
        assertTrue(((Integer) Phone.call(GS, "indexOfRecord", (byte) 1, (byte) 3, (byte) 12, (byte) 0)).intValue() >= 0);
        // open now: a second press takes no key
        Phone.press(Phone.FIRE);
        assertEquals("BattleScreen", top());
        assertEquals(9, items()[251]);
    }

    @Test
    public void g_exitLoadsTheForestWithItsBanner() {
        walk(Phone.UP, 1);
        walk(Phone.RIGHT, 14);
        // the exit is taken from the step's first frame: the key is let go once the load shows
        final Object screen = Phone.get("app.battle.BattleScreen", "instance");
        down(Phone.UP);
        Phone.waitFor("the loading screen", new Phone.Check() {
            public boolean ok() {
                return num(screen, "showLoading") == 1;
            }
        }, 5000);
        up(Phone.UP);
        // The banner flag marks the end of the load: map 2, arriving at (2,10) with the loading
        // screen gone.
        waitNum(GS, "mapNameShown", 1);
        assertEquals(2, num(GS, "currentMapId"));
        assertEquals("Rừng Đông", Phone.get(GS, "mapName"));
        at(2, 10);
        assertEquals(0, num(screen, "showLoading"));
        waitNum("app.battle.MapScript", "state", 2);
    }

    @Test
    public void g_theTurretShootsTheLeaderWhoBreaksItAndTakesItsDrop() {
        final Object l = leader();
        final int hp = num(l, "hp");
        // Walking into the turret's line draws a shot, which lowers the leader's hp.
        walk(Phone.DOWN, 2);
        walk(Phone.RIGHT, 14);
        walk(Phone.DOWN, 1);
        Phone.waitFor("a shot", new Phone.Check() {
            public boolean ok() {
                return num(l, "hp") < hp;
            }
        }, 5000);
        walk(Phone.DOWN, 2);
        // The leader faces down at the turret and fires until actor 24 is gone, which can take
        // several presses since a hit can miss.
        face(Phone.DOWN, 1);
        fireUntil("the turret broken", new Phone.Check() {
            public boolean ok() {
                return actor(24) == null;
            }
        });
        walk(Phone.DOWN, 1);
        Phone.press(Phone.FIRE);
        // Fire on the dropped item takes it into slot 40.
        assertEquals(1, items()[40]);
        // The leader leaves for map 1 and comes back, so the test can check that the broken turret
        // is not placed again on reload.
        walk(Phone.UP, 5);
        walk(Phone.LEFT, 14);
        walk(Phone.UP, 1);
        walk(Phone.LEFT, 1);
        waitNum(GS, "currentMapId", 1);
        waitNum("app.battle.MapScript", "state", 2);
        walk(Phone.RIGHT, 1);
        waitNum(GS, "currentMapId", 2);
        waitNum("app.battle.MapScript", "state", 2);
        assertNull(actor(24));
    }

    @Test
    public void h0_theForestsChestsTakeTheLastKeysAndTheEleventhOffersMore() {
        walk(Phone.DOWN, 7);
        // The row holds ten chests, at x 3 to 12, but only nine keys are left.
        for (int x = 3; x <= 12; x++) {
            walk(Phone.RIGHT, 1);
            face(Phone.DOWN, 1);
            Phone.press(Phone.FIRE);
            waitTop("ScrollingText");
            Phone.press(Phone.FIRE);
            // At x 12 no key remains, so the message leads to the purchase screen instead of the
            // map.
            if (x < 12) {
                waitTop("BattleScreen");
            }
        }
        assertEquals(0, items()[251]);
        assertEquals(180, items()[0]);
        refusePurchase();
        waitTop("BattleScreen");
        // Refusing the purchase leaves both the keys and the money unchanged.
        assertEquals(0, items()[251]);
        assertEquals(180, items()[0]);
        walk(Phone.LEFT, 10);
        walk(Phone.UP, 7);
        at(2, 10);
    }

    @Test
    public void h_wolfChasesAndBitesTheLeaderWhoKillsItAndLevelsUp() {
        final Object l = leader();
        final int hp = num(l, "hp");
        // The leader is at level 3, set in e_, so the cost is 80.
        Phone.set(l, "expPoints", new Short((short) 40));
        walk(Phone.UP, 3);
        at(2, 7);
        final Object wolf = actor(23);
        Phone.waitFor("a bite", new Phone.Check() {
            public boolean ok() {
                return num(l, "hp") < hp;
            }
        }, 10000);
        // The wolf stops at (2,6), next to the leader at (2,7), when it bites.
        assertEquals("2,6", num(wolf, "tileX") + "," + num(wolf, "tileY"));
        fireUntil("the wolf killed", new Phone.Check() {
            public boolean ok() {
                return num(wolf, "hp") == 0;
            }
        });
        // 40 + 40 experience is the cost of level 3
        assertEquals(4, num(l, "level"));
        assertEquals(0, num(l, "expPoints"));
        Object[] popups = ((Vector) Phone.get(l, "popups")).toArray();
        assertEquals(2, num(popups[popups.length - 1], "kind"));
        Phone.waitFor("the body removed", new Phone.Check() {
            public boolean ok() {
                return actor(23) == null;
            }
        }, 5000);
        // at level 10 a gain offers the paid cap; unpaid, the cap stays although 609 > 605
        Phone.set(l, "level", new Byte((byte) 10));
        // At level 10 the cost is 605. The gain brings 604 up to 609.
        Phone.set(l, "expPoints", new Short((short) 604));
        walk(Phone.DOWN, 7);
        walk(Phone.RIGHT, 3);
        at(5, 14);
        fireUntil("the offer", new Phone.Check() {
            public boolean ok() {
                return top().equals("ScrollingText");
            }
        });
        assertTrue(text(Phone.top()).indexOf("cấp 10") >= 0);
        Phone.press(Phone.FIRE);
        refusePurchase();
        waitTop("BattleScreen");
        assertEquals(10, num(l, "level"));
        assertEquals(609, num(l, "expPoints"));
        // The unpaid offer leaves the cap locked.
        assertFalse(num(GS, "levelCapUnlocked") == 1);
    }

    @Test
    public void i_leaderPicksUpTheJarsDrop() {
        // the turret's drop took the first id, 128
        Phone.waitFor("the drop", new Phone.Check() {
            public boolean ok() {
                return actor(129) != null;
            }
        }, 5000);
        walk(Phone.RIGHT, 1);
        at(6, 14);
        Phone.press(Phone.FIRE);
        // Fire on the drop removes it: potions go from 5 to 6 and the message board names the
        // item.
        assertNull(actor(129));
        assertEquals(6, items()[1]);
        assertTrue(String.valueOf(Phone.get("app.battle.MessageBoard", "messages")).indexOf("Thuốc trị thương") >= 0);
    }

    @Test
    public void j0_aBrokenJarOfMode0BlocksItsTile() {
        // A jar with mode 0 is added at (7,14). Its tile can be walked on until the jar breaks,
        // and is blocked afterwards.
        Phone.call(GS, "addEnemy", (byte) 31, (byte) 3, (byte) 7, (byte) 14, (byte) 0, "Hũ sành");
        final Object jar = actor(31);
        assertEquals(Boolean.TRUE, Phone.call(GS, "isPassable", 7, 14));
        fireUntil("the jar broken", new Phone.Check() {
            public boolean ok() {
                return num(jar, "animState") == 64;
            }
        });
        assertEquals(Boolean.FALSE, Phone.call(GS, "isPassable", 7, 14));
    }

    @Test
    public void j_companionLeavesAfterTheBoss() {
        // Setting flag 6 directly starts the scripted leave: story pages, then a message, then
        // flag 5 reads 2 and the party shrinks to one.
        flags()[6] = 1;
        waitTop("PagedText");
        while (top().equals("PagedText")) {
            Phone.press(Phone.FIRE);
        }
        waitTop("ScrollingText");
        assertTrue(text(Phone.top()).indexOf("Rời khỏi") >= 0);
        Phone.press(Phone.FIRE);
        waitFlag(5, 2);
        assertEquals(1, num(GS, "partyCount"));
    }

    @Test
    public void k_backThroughTheVillageThenDeathOnTheField() {
        walk(Phone.UP, 4);
        walk(Phone.LEFT, 5);
        waitNum(GS, "currentMapId", 1);
        // The village is entered at (17,10), and the opened chest does not register its tile
        // again.
        at(17, 10);
        // the chest is not registered again
        assertNull(Phone.get(GS, "chestTiles"));
        waitNum("app.battle.MapScript", "state", 2);
        assertEquals("Làng Đào Hoa", Phone.get(GS, "mapName"));
        walk(Phone.RIGHT, 1);
        waitNum(GS, "currentMapId", 2);
        waitNum("app.battle.MapScript", "state", 2);
        // At 1 hp a single bite on the way up ends the game on the map. After the lose lines and a
        // refused revive, the death message leads to the title.
        Phone.set(leader(), "hp", new Short((short) 1));
        walk(Phone.UP, 3);
        waitNum(GS, "loseScreenActive", 1);
        waitNum(GS, "loseScreenDone", 1);
        assertTrue(((String[]) Phone.get(GS, "loseLines")).length > 0);
        Phone.press(Phone.FIRE);
        refusePurchase();
        waitTop("ScrollingText");
        assertTrue(text(Phone.top()).indexOf("đã chết") >= 0);
        Phone.press(Phone.FIRE);
        waitTop("MenuScreen");
    }

    @Test
    public void l_storyEndReturnsToTheTitle() {
        // Each new game resets the map state. The step right puts the leader beside the elder, and
        // with flag 6 set the talk ends the story.
        Phone.newGame();
        flags()[6] = 1;
        walk(Phone.RIGHT, 1);
        Phone.press(Phone.FIRE);
        waitTop("ScrollingText2");
        Phone.press(Phone.FIRE);
        waitTop("PagedText");
        while (top().equals("PagedText")) {
            Phone.press(Phone.FIRE);
        }
        waitTop("MenuScreen");
        // The story end leaves flag 24 at 4.
        assertEquals(4, flags()[24]);
    }

    @Test
    public void m_theWolfReachingTheLeaderStartsABattle() {
        // In a fresh forest, walking to the wolf's area lets it reach the leader, and the war is
        // then pending.
        Phone.newGame();
        walk(Phone.DOWN, 3);
        walk(Phone.RIGHT, 9);
        waitNum(GS, "currentMapId", 2);
        waitNum("app.battle.MapScript", "state", 2);
        walk(Phone.RIGHT, 6);
        walk(Phone.UP, 1);
        waitNum(GS, "warPending", 1);
    }
}
