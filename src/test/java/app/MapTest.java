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
    private static final StringBuffer errors = new StringBuffer();

    /** Keeps every exception the game prints, except the emulator's missing audio line. */
    @BeforeClass
    public static void start() {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuffer line = new StringBuffer();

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
        Phone.start();
    }

    @After
    public void noException() {
        assertEquals("", errors.toString());
    }

    // --- reading the game

    static int num(Object o, String field) {
        Object v = Phone.get(o, field);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static Object leader() {
        return ((Object[]) Phone.get(GS, "party"))[0];
    }

    static Object actor(int id) {
        return ((Hashtable) Phone.get(GS, "actorsById")).get(new Integer(id));
    }

    static byte[] flags() {
        return (byte[]) Phone.get(GS, "actorFlags");
    }

    static int[] items() {
        return (int[]) Phone.get(GS, "itemCounts");
    }

    static String top() {
        Object t = Phone.top();
        return t == null ? "" : t.getClass().getName().substring(t.getClass().getName().lastIndexOf('.') + 1);
    }

    /** The text of a speech bubble (ScrollingText2) or a message box (ScrollingText). */
    static String text(Object screen) {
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
        long end = System.currentTimeMillis() + 3000;
        while (num(leader(), "facingDir") != dir && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        up(code);
        Phone.sleep(100);
        assertEquals(dir, num(leader(), "facingDir"));
    }

    /** Dismisses the title's prompt and picks "Chơi mới" (keys pressed while it loads are lost). */
    static void title() {
        waitTop("MenuScreen");
        Object menu = Phone.top();
        for (int i = 0; i < 20 && num(menu, "introShown") == 1; i++) {
            Phone.press(Phone.FIRE);
        }
        while (num(menu, "selectedIndex") != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** Starts a new game from the title and reads the intro to its end. */
    static void newGame() {
        title();
        waitTop("PagedText");
        while (top().equals("PagedText")) {
            Phone.press(Phone.FIRE);
        }
        waitFlag(3, 1);
        waitTop("BattleScreen");
        waitNum("app.battle.MapScript", "state", 2);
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
        Phone.press(Phone.FIRE);
        assertEquals(num(page, "lastLineIndex"), num(page, "lastLine"));
        while (top().equals("PagedText")) {
            Phone.press(Phone.FIRE);
        }
        // the intro event's money and stones, then the reload with sprite set 0
        waitFlag(3, 1);
        waitTop("BattleScreen");
        waitNum("app.battle.MapScript", "state", 2);
        assertEquals(1, num(GS, "currentMapId"));
        at(9, 7);
        assertEquals(0, num(leader(), "spriteSet"));
        assertEquals(300, items()[0]);
        assertEquals(5, items()[200]);
        // the map-entry events: NPCs placed, the banner's line of text
        assertEquals(11, num(actor(10), "tileX"));
        assertNotNull(actor(12));
        assertEquals("Làng Đào Hoa", Phone.get(GS, "mapName"));
    }

    @Test
    public void b_walkTurnsThenStepsAndStopsAtActorsAndWalls() {
        face(Phone.LEFT, 2);
        at(9, 7);
        walk(Phone.LEFT, 1);
        at(8, 7);
        walk(Phone.RIGHT, 2);
        at(10, 7);
        // the elder stands at (11,7)
        Phone.press(Phone.RIGHT);
        at(10, 7);
        int viewY = num(GS, "selectY");
        walk(Phone.UP, 6);
        at(10, 1);
        assertTrue(num(GS, "selectY") < viewY);
        // the border wall
        Phone.press(Phone.UP);
        at(10, 1);
    }

    @Test
    public void c_talkBubbleChoiceAndItsAnswer() {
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
        assertEquals(1, items()[30]);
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
        assertEquals(100, items()[0]);
        assertEquals(0, items()[5]);
        Phone.press(Phone.SOFT_RIGHT);
        waitTop("BattleScreen");
    }

    @Test
    public void e_companionWalksAwayAndJoinsAtTheLeadersLevel() {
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
}
