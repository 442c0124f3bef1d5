/*
 * Walks the title menu of a freshly started MIDlet in JUnit's fixed name order, and each test
 * relies on the screen the one before it left. Up to t5, every test ends back on the title. t6
 * ends the game loop, and t7 restarts the MIDlet before exiting it. Screens are checked by the
 * class on top and by fields read by reflection, and title() waits for the menu before each move.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen and its menu, from the MIDlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    // Rows of the title menu in screen order: new game, continue, settings, help, about, more games, exit
    static final int CONTINUE = 1, SETTINGS = 2, HELP = 3, ABOUT = 4, MORE_GAMES = 5, EXIT = 6;

    /**
     * Waits up to 5 s until the menu is on top and no screen is pending, so the key presses that
     * follow reach it.
     */
    static Object title() {
        Phone.waitFor("the title", new Phone.Check() {
            public boolean ok() {
                return "app.battle.MenuScreen".equals(Phone.topName()) && Phone.ready();
            }
        }, 5000);
        return Phone.top();
    }

    static int row() {
        // The cast needs selectedIndex to be an int field; row 0 is new game.
        return ((Integer) Phone.get(title(), "selectedIndex")).intValue();
    }

    /** Leaves the intro if it shows, moves to a row and picks it. */
    static void choose(int index) {
        // A key press while the intro shows only clears it, as t1 checks, so that press is spent
        // first.
        if (Boolean.TRUE.equals(Phone.get(title(), "introShown"))) {
            Phone.press(Phone.FIRE);
        }
        while (row() != index) {
            // Steps one row at a time toward the target, for example two DOWN presses to go from
            // row 0 to SETTINGS.
            Phone.press(row() < index ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        // Gives the picked screen time to come on top before the caller checks it.
        Phone.sleep(200);
    }

    @Test
    public void t1_startsOnThePressAnyKeyTitleAndMovesInItsMenu() {
        Phone.start();
        Object title = title();
        assertEquals(Boolean.TRUE, Phone.get(title, "introShown"));
        Phone.press(Phone.DOWN);
        assertEquals(Boolean.FALSE, Phone.get(title, "introShown"));
        int first = row();
        Phone.press(Phone.DOWN);
        assertEquals(first + 1, row());
        Phone.press(Phone.UP);
        assertEquals(first, row());
    }

    @Test
    public void t2_settingsAreSavedOnBackAndShownAfterARestart() {
        choose(SETTINGS);
        assertEquals("app.ui.ItemList", Phone.topName());
        // The last press, SOFT_RIGHT, backs out of settings, and that is when the values reach
        // saveHeader.
        Phone.press(Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.SOFT_RIGHT);
        title();
        byte[] header = (byte[]) Phone.get("app.battle.GameState", "saveHeader");
        // Byte 0 matches the volume that the first item shows after the restart.
        assertEquals(70, header[0]);
        assertEquals(8, header[2]);
        Phone.restart();
        Object[] items = (Object[]) Phone.get(title(), "items");
        assertEquals(70, ((Number) Phone.get(items[0], "volume")).intValue());
        // The value is read again after the restart, so it must have come back from the record
        // store.
        assertEquals(8, ((byte[]) Phone.get("app.battle.GameState", "saveHeader"))[2]);
    }

    @Test
    public void t3_helpAndAboutWithTheDescriptorVersionAndBackReturns() throws Exception {
        choose(HELP);
        assertEquals("app.ui.TabbedPanel", Phone.topName());
        Phone.press(Phone.SOFT_RIGHT);
        title();
        choose(ABOUT);
        assertEquals("app.ui.TabbedPanel", Phone.topName());
        Properties jad = new Properties();
        // A descriptor's "Key: Value" lines load as properties because Properties also splits keys
        // from values on ':'.
        jad.load(new FileInputStream(System.getProperty("game.jad", "target/game.jad")));
        String about = (String) Phone.get("app.battle.GameStrings", "aboutText");
        // The version must follow the phrase with no space between them.
        assertTrue(about, about.indexOf("phiên bản" + jad.getProperty("MIDlet-Version")) >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        title();
    }

    @Test
    public void t4_continueWithNoSaveCannotStartFromAnEmptySlot() {
        choose(CONTINUE);
        assertEquals("app.ui.ItemList", Phone.topName());
        Phone.press(Phone.FIRE);
        title();
        // Firing on an empty slot returns to the title without setting a slot.
        assertEquals(-1, ((Number) Phone.get("app.battle.GameState", "currentSlot")).intValue());
        choose(CONTINUE);
        Phone.press(Phone.SOFT_RIGHT);
        title();
    }

    @Test
    public void t5_exitAndMoreGamesCancelStayOnTheTitle() {
        choose(EXIT);
        // Two DOWN presses land on the choice that cancels, unlike the single DOWN in t7, which
        // confirms.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        title();
        choose(MORE_GAMES);
        Phone.press(Phone.DOWN, Phone.FIRE);
        title();
        // The loop still runs, so neither dialog ended the MIDlet.
        assertEquals(Boolean.TRUE, Phone.get(Phone.get("app.sprite.Game2", "canvas"), "running"));
    }

    @Test
    public void t6_moreGamesConfirmAsksForTheDownloadPageAndExits() {
        final Object canvas = Phone.get("app.sprite.Game2", "canvas");
        choose(MORE_GAMES);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loop to end", new Phone.Check() {
            public boolean ok() {
                return Boolean.FALSE.equals(Phone.get(canvas, "running"));
            }
        }, 3000);
        // The phone logs the page the MIDlet asked it to open, and the loop has already stopped by
        // then.
        assertTrue(Phone.log().indexOf("handle the following URL: http://download.example/games/") >= 0);
    }

    @Test
    public void t7_exitEndsTheMidlet() {
        // t6 ended the loop, so the MIDlet starts again, and the canvas is read only after the
        // restart.
        Phone.restart();
        final Object canvas = Phone.get("app.sprite.Game2", "canvas");
        choose(EXIT);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the loop to end", new Phone.Check() {
            public boolean ok() {
                return Boolean.FALSE.equals(Phone.get(canvas, "running"));
            }
        }, 3000);
        assertFalse(Phone.log().indexOf("notifyDestroyed") < 0);
    }
}
