package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsTheCanvasAndItsLoop() {
        Phone.start();
        Object canvas = Phone.get("app.sprite.Game2", "AppCore");
        assertNotNull(canvas);
        assertEquals(Boolean.TRUE, Phone.get(canvas, "running"));
        assertTrue(Phone.get(canvas, "midlet") == Phone.get("app.core.game.AppCore", "instance"));
    }
}
