package app.ui;

import app.sprite.Component;
import app.sprite.Game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text box that wraps its text to its own width and scrolls one line per up or down key.
 */
public final class ScrollingText extends Component {
    private String text;
    private Vector lines;
    private int wrapWidth;
    private int firstLine;
    private int lineHeight;
    private int marginX;
    private byte background;

    public ScrollingText(int x, int y, int w, int h)
    {
        setPosition(x, y);
        setSize(w, h);
        lines = new Vector();
        // Keeps 2 px between lines.
        lineHeight = Game2.fontHeight + 2;
        marginX = 3;
    }

    /**
     * A non-zero value makes the box draw its own panel behind the text, for boxes that stand
     * alone rather than inside a frame.
     */
    public final void requestBackground(byte background)
    {
        this.background = background;
    }

    /**
     * Replaces the text and goes back to the first line. The text is wrapped when next painted,
     * since a tab gets its size only after it is made.
     */
    public final void setText(String text)
    {
        this.text = text;
        // -1 never equals a real width, so the next paint wraps the text again.
        wrapWidth = -1;
        firstLine = 0;
    }

    private int visibleLines()
    {
        // Leaves 2 px at the top and bottom. With height 60 and font height 12, this gives 56 / 14
        // = 4 lines.
        return (height - 4) / lineHeight;
    }

    public final void onKeyPressed(int key)
    {
        if(throttleKey(key))
            return;
        if(key == 1 && firstLine > 0)
            firstLine--;
        else
        if(key == 2 && firstLine < lines.size() - visibleLines())
            firstLine++;
    }

    public final void paintContent(Graphics g)
    {
        if(background != 0)
            drawPanel(x, y, width, height, g);
        if(text == null)
            return;
        // The text is wrapped again whenever the width changes, as well as after setText.
        if(wrapWidth != width)
        {
            lines.removeAllElements();
            // Encoding 0, so '&' stays in the text as a character.
            TextLayout.layoutText(text, 0xffffff, marginX, width, lines, (byte)0);
            wrapWidth = width;
        }
        int clip_x = g.getClipX();
        int clip_y = g.getClipY();
        int clip_w = g.getClipWidth();
        int clip_h = g.getClipHeight();
        // Only whole lines show; the one after them would be cut through.
        g.clipRect(x, y + 2, width, visibleLines() * lineHeight);
        TextLayout.drawLines(x + marginX, y + 2, firstLine, visibleLines(), lineHeight, lines, g);
        // The caller's clip is put back, since hosts draw more after this box.
        g.setClip(clip_x, clip_y, clip_w, clip_h);
    }

    public final void update()
    {
    }

    public final boolean onPointerPressed(int x, int y)
    {
        return false;
    }

    public final void dispose()
    {
    }
}
