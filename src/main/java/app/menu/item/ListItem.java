/*
 * Draws a plain list row with a label on the left and a value on the right; it extends
 * app.ui.ListItem under the same simple name, so that base type has to be written fully qualified.
 * Unlike the blinking items, its selected background is a fixed light colour, and the target skill
 * is only stored.
 */
package app.menu.item;

import app.battle.Skill;
import app.sprite.Game2;

import javax.microedition.lcdui.Graphics;

/** 普通列表项：显示名称和数值。 */
public final class ListItem extends app.ui.ListItem {

	private String label;   // 名称
    private int value;      // 数值
    private int rowHeight;
    public Skill target;

    public ListItem(String label, int value, Skill target) {
        this.label = label;
        this.value = value;
        this.target = target;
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
            g.setColor(0x9195E0);
        } else {
            g.setColor(0x323455);
        }
        g.fillRect(x, y, width, h);

        // 绘制文字
        g.setColor(0xFFFFFF);
        g.drawString(label, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(value + "", x + width, y, Graphics.TOP | Graphics.RIGHT);

        // Returns y + rowHeight + 4, the same step getHeight() reports.
        return y + h + 4;
    }
}
