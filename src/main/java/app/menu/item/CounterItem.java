/*
 * Draws one list row with a label on the left and a number on the right over a shadowed bar. The
 * selected row's bar cycles through the inherited palette, while unselected rows use a fixed dark
 * colour; left and right keys do nothing, and handler is only stored for callers.
 */
package app.menu.item;

import app.battle.ItemData;
import app.sprite.Game2;
import app.ui.ListItem;

import javax.microedition.lcdui.Graphics;

/** 名称+数量项 — 带颜色闪烁动画 */
public final class CounterItem extends ListItem {

	private String label;   // 名称
    private int value;      // 数量
    private int rowHeight;
    public ItemData handler;
    private int blinkTick;

    public CounterItem(String label, int value, ItemData handler) {
        this.label = label;
        this.value = value;
        this.handler = handler;
        this.rowHeight = Game2.fontHeight;
    }

    public void onLeftKey() { }
    public void onRightKey() { }

    public int getHeight() {
        return rowHeight + 4;
    }

    public int drawItem(int x, int y, int width, boolean selected, Graphics g) {
        width -= 2;
        int h = rowHeight;

        // 阴影
        g.setColor(0x000000);
        g.fillRect(x + 3, y + 3, width, h);

        // 背景 (闪烁动画)
        if (selected) {
            // blinkTick runs 0..15, and >> 2 maps it to palette indexes 0..3, each held for four
            // draws of the selected row.
            blinkTick++;
            if (blinkTick == 16) blinkTick = 0;
            g.setColor(palette[blinkTick >> 2]);
        } else {
            g.setColor(0x323455);
        }
        g.fillRect(x, y, width, h);

        // 绘制文字
        g.setColor(0xFFFFFF);
        g.drawString(label, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(value + "", x + width, y, Graphics.TOP | Graphics.RIGHT);

        // Returns the next row's y, for example 10 + 16 + 4 = 30 for a 16-pixel font, matching
        // getHeight().
        return y + h + 4;
    }
}
