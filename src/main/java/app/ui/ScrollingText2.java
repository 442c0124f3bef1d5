/*
 * Shows laid-out text in a speech-bubble panel of at most three lines that scrolls up one line at
 * a time. addText lays the text out into lines and sizes the panel, and setArrowPoint sets where
 * the bubble's pointer aims. Key 2 or startScroll starts a scroll. The scroll advances only inside
 * paintContent, which moves the text up by scrollStep on each call and bumps topLine once a full
 * line has passed; isFinished reports when the last line is in view.
 */
package app.ui;

import app.sprite.Component;
import app.sprite.Game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText2 extends Component {
    private int textWidth;
    private int lineHeight;
    private Vector lines;
    private int visibleLines;
    private int lineCount;
    private boolean scrolling;
    private int scrollOffset;
    private int scrollStep;
    private int topLine;
    private int touchX;
    private int touchY;
    private byte arrowSide;
    private int marginX;
    private int marginY;
    private boolean showArrows;

    public ScrollingText2(byte style)
    {
        lineHeight = Game2.fontHeight + 2;
        // A line scrolls in four steps of a quarter line height each; lineHeight 16 gives a step
        // of 4.
        scrollStep = lineHeight >> 2;
        // The text width is three quarters of the canvas: 240 gives 120 + 60 = 180.
        textWidth = (Game2.canvas.getWidth() >> 1) + (Game2.canvas.getWidth() >> 2);
        showArrows = true;
        marginX = 2;
        marginY = 2;
    }

    public final boolean onPointerPressed(int x, int y)
    {
        return false;
    }

    public final void setArrowPoint(int x, int y, byte side)
    {
        // Stores the point the pointer tip aims at and which edge and end the pointer leaves from;
        // paintContent reads these.
        touchX = x;
        touchY = y;
        arrowSide = side;
    }

    public final void onKeyPressed(int key)
    {
        // When throttleKey returns true, the key is dropped.
        if(throttleKey(key))
            return;
        if(key == 2)
            startScroll();
    }

    public final void update()
    {
    }

    public final void startScroll()
    {
        // Only starts when lines remain below the visible page, so topLine never passes
        // lineCount - visibleLines.
        if(topLine < lineCount - visibleLines)
            scrolling = true;
    }

    public final boolean isFinished()
    {
        // True once topLine reaches lineCount - visibleLines, which also holds when every line
        // fits at once.
        if(topLine >= lineCount - visibleLines)
            return true;
        else
            return false;
    }

    public final void addText(String text, byte encoding)
    {
        int line_w = textWidth;
        TextLayout lastLayout = null;
        // Reuses the vector, clearing the lines of earlier text before layout.
        if(lines == null)
            lines = new Vector();
        else
            lines.removeAllElements();
        lineCount = TextLayout.layoutText(text, 0xffffff, marginX, line_w, lines, encoding);
        if(lineCount > 0)
            lastLayout = (TextLayout)lines.elementAt(lines.size() - 1);
        // At most three lines show at once, fewer when the text is shorter, and each new text
        // starts at its first line.
        visibleLines = 3;
        topLine = 0;
        if(lineCount < visibleLines)
            visibleLines = lineCount;
        // A single line shrinks the panel to that layout's lineWidth plus both margins;
        // lastLayout is set here because lineCount is 1.
        if(lineCount == 1 && lastLayout.lineWidth != 0)
            line_w = lastLayout.lineWidth + (marginX << 1);
        // Three lines of height 16 with 2-pixel margins give 48 + 4 = 52.
        int panel_h = visibleLines * lineHeight + (marginY << 1);
        // With a nonzero encoding and a font under 20 pixels, the height is padded as if the font
        // were 20 tall: font 14 adds 6.
        if(encoding != 0 && Game2.fontHeight < 20)
            panel_h += 20 - Game2.fontHeight;
        setSize(line_w, panel_h);
    }

    public final void paintContent(Graphics g)
    {
        if(showArrows)
        {
            int base_x2 = 0;
            int base_x1 = 0;
            int base_y2 = 0;
            int base_y1 = 0;
            if(!isSliding())
            {
                // bubble pointer from the panel edge toward (touchX, touchY)
                g.setColor(0x244236);
                int tip_x = 0;
                int tip_y = 0;
                // Sides 2 and 3 send the pointer up from the top edge, with its tip 12 pixels
                // above the point. Sides 0 and 1 send it down from the bottom edge, with its tip
                // 12 below. Sides 3 and 1 put the base near the right end; the others put it near
                // the left.
                if(arrowSide > 1)
                {
                    // The base is an eighth of the width: width 180 gives 22, so the base starts
                    // 44 from the left, or 114 with the right placement (180 - 66).
                    int arrow_s = width >> 3;
                    base_x1 = x + (arrow_s << 1);
                    if(arrowSide == 3)
                        base_x1 = x + width - arrow_s - arrow_s - arrow_s;
                    base_y1 = y;
                    base_x2 = base_x1 + arrow_s;
                    base_y2 = base_y1;
                    tip_x = touchX - 6;
                    tip_y = touchY - 12;
                    g.fillTriangle(tip_x, tip_y, base_x1, base_y1, base_x2, base_y2);
                    g.setColor(0x081621);
                    g.drawLine(base_x1, base_y1, tip_x, tip_y);
                    g.drawLine(base_x2, base_y2, tip_x, tip_y);
                } else
                {
                    int arrow_s = width >> 3;
                    base_x1 = x + (arrow_s << 1);
                    if(arrowSide == 1)
                        base_x1 = x + width - arrow_s - arrow_s - arrow_s;
                    base_y1 = y + height;
                    base_x2 = base_x1 + arrow_s;
                    base_y2 = base_y1;
                    tip_x = touchX - 6;
                    tip_y = touchY + 12;
                    g.fillTriangle(tip_x, tip_y, base_x1, base_y1, base_x2, base_y2);
                    g.setColor(0x081621);
                    g.drawLine(base_x1, base_y1, tip_x, tip_y);
                    g.drawLine(base_x2, base_y2, tip_x, tip_y);
                }
            }
            // When paintSlide returns false, the text is not drawn this frame.
            if(!paintSlide(g))
                return;
            // This is drawn after paintSlide, so it sits on top of the panel painted there.
            g.setColor(0x244236);
            g.drawLine(base_x1, base_y1, base_x2, base_y2);
        } else
        {
            drawPanel(x, y, width, height, g);
        }
        int draw_x = x + 1 + marginX;
        int draw_y = y + 1 + marginY;
        // Clips to the text area inside the vertical margins, so text shifted by scrollOffset does
        // not spill past the panel.
        g.setClip(draw_x, draw_y, width, height - (marginY << 1));
        draw_y -= scrollOffset;
        TextLayout.drawLines(draw_x, draw_y, topLine, visibleLines, lineHeight, lines, g);
        if(scrolling)
        {
            // Each paint advances the scroll. At a full lineHeight the offset resets and topLine
            // moves down one, which ends the scroll.
            scrollOffset += scrollStep;
            if(scrollOffset >= lineHeight)
            {
                scrollOffset = 0;
                scrolling = false;
                topLine++;
            }
        }
    }

    public final void dispose()
    {
    }
}
