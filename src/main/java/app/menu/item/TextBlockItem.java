/*
 * Draws a three-line text row from five strings: the first string alone on top, then strings 2 and
 * 1 on the second line and strings 4 and 3 on the third, left then right. A null array becomes
 * five empty strings, which gives a blank row of the same height; keys do nothing, and selection
 * only changes the box colours.
 */
package app.menu.item;

import app.sprite.Game2;
import app.ui.ListItem;

import javax.microedition.lcdui.Graphics;

/** 三行文本项 — 第一行一段, 后两行左右各一段 */
public final class TextBlockItem extends ListItem {
    private String[] lines;  // 5 段文本
    /**
     * Three lines of fontHeight + 1 each, for example 51 for a 16-pixel font.
     */
    private int rowHeight = (Game2.fontHeight + 1) * 3; // 3行布局

    public TextBlockItem(String[] lines) {
        // A non-null array is kept as given and must hold at least five entries, since drawItem
        // reads indexes 0 to 4.
        if (lines == null) {
            this.lines = new String[5];
            this.lines[0] = "";
            this.lines[1] = "";
            this.lines[2] = "";
            this.lines[3] = "";
            this.lines[4] = "";
        } else {
            this.lines = lines;
        }
    }

    public void onLeftKey() { }
    public void onRightKey() { }

    public int getHeight() {
        return rowHeight + 4;
    }

    /**
     * Uses the full width given, without the 2-pixel margin the other item types subtract; the
     * right-column strings end 1 pixel inside the box.
     */
    public int drawItem(int x, int y, int width, boolean selected, Graphics g) {
        // 阴影
        g.setColor(0x000000);
        g.fillRect(x + 3, y + 3, width, rowHeight);

        if (selected) {
            Game2.drawBox(0x9195E0, 0x333333, x, y, width, rowHeight, true, g);
        } else {
            Game2.drawBox(0x323455, 0x111111, x, y, width, rowHeight, true, g);
        }

        // 第一行: lines[0] (左)
        g.setColor(0xFFFFFF);
        g.drawString(lines[0], x + 1, y, Graphics.TOP | Graphics.LEFT);

        // 第二行: lines[2] (左) + lines[1] (右)
        int midY = y + (Game2.fontHeight + 1);
        g.drawString(lines[2], x + 1, midY, Graphics.TOP | Graphics.LEFT);
        g.drawString(lines[1], x + width - 1, midY, Graphics.TOP | Graphics.RIGHT);

        // 第三行: lines[4] (左) + lines[3] (右)
        int botY = midY + (Game2.fontHeight + 1);
        g.drawString(lines[4], x + 1, botY, Graphics.TOP | Graphics.LEFT);
        g.drawString(lines[3], x + width - 1, botY, Graphics.TOP | Graphics.RIGHT);

        // Equals y + rowHeight + 4, so it agrees with getHeight().
        return botY + Game2.fontHeight + 1 + 4;
    }
}
