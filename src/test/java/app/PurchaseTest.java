/*
 * Drives the map's paid store in one shared emulator, in JUnit's fixed name order: test a starts a
 * new game and sends every offer unpaid, then b and c reuse the map it leaves and turn the paid
 * answer on around a single send. Each send finds its row by tag, opens the purchase screen,
 * sends, waits for the answer and backs out to the store tabs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paid store on the map: every offer opens its purchase screen and, with the billing
 * stand-in, ends unpaid; only the test's own paid answer grants a permanent unlock or goods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    static final String GS = "app.battle.GameState";

    /**
     * BattleScreen keeps its live instance in a static field, so the map screen must already
     * exist.
     */
    static Object screen() {
        return Phone.get("app.battle.BattleScreen", "instance");
    }

    /** The store's rows, by their purchase codes. */
    static String codes() {
        // Each row holds its purchase code in tag; the codes are joined with spaces and the last
        // space is trimmed, so an empty store gives an empty string.
        Vector rows = (Vector) Phone.get(Phone.get(screen(), "cheatList"), "items");
        StringBuffer codes = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            codes.append(Phone.num(rows.elementAt(i), "tag")).append(' ');
        }
        return codes.toString().trim();
    }

    static void openStore() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitTop("TabbedPanel");
    }

    /** Moves to the store row of a code, opens its purchase screen and sends once. */
    static String send(int code) {
        Object list = Phone.get(screen(), "cheatList");
        // The row is the code's place in the current list, which shrinks once a permanent unlock
        // is bought, so it is found again on every send.
        int row = Arrays.asList(codes().split(" ")).indexOf(String.valueOf(code));
        while (Phone.num(list, "selected") != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitTop("SmsSendScreen");
        String text = (String) Phone.get(Phone.get(Phone.top(), "sender"), "text");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the send's answer", new Phone.Check() {
            public boolean ok() {
                // This label on the screen's static right command marks that the answer is shown;
                // the wait gives up after 10 s.
                return "Ly khai".equals(Phone.get("app.sms.SmsSendScreen", "rightCommand"));
            }
        }, 10000);
        String answer = (String) Phone.get(Phone.get(Phone.top(), "sender"), "text");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitTop("TabbedPanel");
        // An unpaid send returns the prompt, then "|Gửi thất bại!".
        return text + "|" + answer;
    }

    static void paid(boolean on) {
        // setPaid is private; Phone.call finds it by name and argument count and makes it
        // accessible.
        Phone.call("app.sms.SmsSender", "setPaid", Boolean.valueOf(on));
    }

    @Test
    public void a_everyStoreOfferOpensItsScreenAndEndsUnpaid() {
        Phone.start();
        Phone.newGame();
        // The array is cloned so the later check compares against the counts from before the
        // sends, not against the same array after they change it.
        int[] before = (int[]) ((int[]) Phone.get(GS, "itemCounts")).clone();
        openStore();
        assertEquals("10 11 24 12 13 14 22 23", codes());
        String[] all = codes().split(" ");
        for (int i = 0; i < all.length; i++) {
            String shown = send(Integer.parseInt(all[i]));
            assertTrue(shown, shown.indexOf("#") < 0 && shown.endsWith("|Gửi thất bại!"));
        }
        assertEquals("10 11 24 12 13 14 22 23", codes());
        assertEquals(Arrays.toString(before), Arrays.toString((int[]) Phone.get(GS, "itemCounts")));
        assertEquals(0, Phone.num(GS, "doubleExp") + Phone.num(GS, "doubleDropRate") + Phone.num(GS, "showEnemyHp"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitTop("BattleScreen");
    }

    @Test
    public void b_aPaidConsumableGivesItsGoodsAndStaysOnSale() {
        int money = ((int[]) Phone.get(GS, "itemCounts"))[0];
        openStore();
        paid(true);
        // The finally block turns paid off even if the assertion fails, so no later send is
        // granted.
        try {
            assertTrue(send(12).endsWith("|Gửi đi thành công!"));
        } finally {
            paid(false);
        }
        // Code 12 adds 25000 to the first count and keeps its row.
        assertEquals(money + 25000, ((int[]) Phone.get(GS, "itemCounts"))[0]);
        assertEquals("10 11 24 12 13 14 22 23", codes());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitTop("BattleScreen");
    }

    @Test
    public void c_aPaidPermanentUnlockIsHiddenAndReadBackByTheNextNewGame() {
        openStore();
        paid(true);
        try {
            send(10);
        } finally {
            paid(false);
        }
        assertEquals(1, Phone.num(GS, "doubleExp"));
        assertEquals("11 24 12 13 14 22 23", codes());
        // The restart loads the game's classes again, so the flag reads 0, but the record stores
        // stay and the next new game reads the unlock back.
        Phone.restart();
        assertEquals(0, Phone.num(GS, "doubleExp"));
        Phone.newGame();
        assertEquals(1, Phone.num(GS, "doubleExp"));
        openStore();
        assertFalse(codes().startsWith("10"));
    }
}
