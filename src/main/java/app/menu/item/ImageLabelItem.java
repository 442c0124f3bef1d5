/*
 * Draws a list row holding an icon with a caption to its right, using the same shadowed bar and
 * blinking selected background as the other item types; left and right keys do nothing.
 */
package app.menu.item;

import app.sprite.Game2;
import app.ui.ListItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 图片+文字标签项。 */
public final class ImageLabelItem extends ListItem {

	public String caption;
    private Image icon;              // 图标
    private int rowHeight;
    private int blinkTick;

    public ImageLabelItem(String caption, Image icon) {
        this.caption = caption;
        this.icon = icon;
        // icon must not be null, since its height is read here and its width in drawItem.
        int iconH = icon.getHeight();
        // Example with a 16-pixel font: a 20-pixel icon gives 20, while a 12- or 16-pixel icon
        // gives 18.
        this.rowHeight = iconH > Game2.fontHeight ? iconH : Game2.fontHeight + 2;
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

        if (selected) {
            blinkTick++;
            if (blinkTick == 16) blinkTick = 0;
            g.setColor(palette[blinkTick >> 2]);
        } else {
            g.setColor(0x323455);
        }
        g.fillRect(x, y, width, h);

        // 绘制图标（左侧）
        g.drawImage(icon, x + 2, y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);

        // 绘制文字
        g.setColor(0xFFFFFF);
        // The caption starts 2 pixels after the icon's right edge, so a 24-pixel icon at x = 0
        // puts it at 28.
        g.drawString(caption, x + 2 + icon.getWidth() + 2, y + 1, Graphics.TOP | Graphics.LEFT);

        return y + h + 4;
    }
}
