/*
 * Draws a three-column list row: the label on the left, the value centred and the count with a
 * fixed unit suffix on the right. The shadowed bar's selected background blinks through the
 * inherited palette; left and right keys do nothing, and value and handler are public for callers
 * to read.
 */
package app.menu.item;

import app.battle.ItemData;
import app.sprite.Game2;
import app.ui.ListItem;

import javax.microedition.lcdui.Graphics;

/** 三列列表项：名称、数值、以"两"计的数量。 */
public final class ScoreItem extends ListItem {

	private String label;   // 名称
    private int count;      // 右列数量（两）
    private int rowHeight;
    public int value;      // 中列数值
    public ItemData handler;
    private int blinkTick;

    public ScoreItem(String label, int value, int count, ItemData handler) {
        this.label = label;
        this.value = value;
        this.count = count;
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

        // 背景
        if (selected) {
            blinkTick++;
            if (blinkTick == 16) blinkTick = 0;
            // The 16-step tick maps to palette indexes 0..3 through >> 2.
            g.setColor(palette[blinkTick >> 2]);
        } else {
            g.setColor(0x323455);
        }
        g.fillRect(x, y, width, h);

        // 绘制文字
        g.setColor(0xFFFFFF);
        g.drawString(label, x, y + 1, Graphics.TOP | Graphics.LEFT);
        // The middle column is centred on half of the width left after the 2-pixel margin.
        g.drawString(value + "", x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(count + "" + "两", x + width, y, Graphics.TOP | Graphics.RIGHT);

        return y + h + 4;
    }
}
