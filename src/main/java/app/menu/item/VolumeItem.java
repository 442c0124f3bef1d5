/*
 * Shows a label and, below it, a bar of green ticks with the volume percentage centred over it.
 * Left and right keys step the volume by 10 and pass each new value to GameState.setVolume.
 * blinkTick advances on every draw and drives the yellow outlines shown while the row is selected.
 */
package app.menu.item;

import app.battle.GameState;
import app.sprite.Game2;
import app.ui.ListItem;

import javax.microedition.lcdui.Graphics;

/** 音量调节项，左右键以 10 为步长调节 */
public final class VolumeItem extends ListItem {
    private String label;
    private byte volume;     // 当前音量 (0-100)
    private int rowHeight = (Game2.fontHeight + 1) << 1; // 两行高度
    private int blinkTick;

    public VolumeItem(String label, byte volume) {
        this.label = label;
        this.volume = volume;
    }

    public void onLeftKey() {
        // Left lowers the volume; the new value is passed to GameState.setVolume at once.
        if (volume != 0) volume -= 10;
        GameState.setVolume(volume, false);
    }

    public void onRightKey() {
        // Raising stops at 100: 90 becomes 100, and a further press leaves it there.
        if (volume < 100) volume += 10;
        GameState.setVolume(volume, false);
    }

    public int getHeight() {
        return rowHeight + 4;
    }

    public int drawItem(int x, int y, int width, boolean selected, Graphics g) {
        int h = rowHeight;
        width -= 2; // margin

        // 阴影
        g.setColor(0x000000);
        g.fillRect(x + 3, y + 3, width, h);

        // 显示条目背景
        if (selected) {
            Game2.drawBox(0x9195E0, 0x333333, x, y, width, h, true, g);
        } else {
            Game2.drawBox(0x323455, 0x111111, x, y, width, h, true, g);
        }

        // 标签文字
        g.setColor(0xFFFFFF);
        g.drawString(label, x + 1, y, Graphics.TOP | Graphics.LEFT);

        // 第二行: 音量刻度 + 百分比
        int y2 = y + (Game2.fontHeight + 1);    // 第二行 Y 坐标

        // Example: volume 50 fills 10 ticks.
        int tickUnit = volume / 5;      // 已填充刻度数 (每 5% 一格, 最多 20)
        // 57 pixels are held back from the bar; with a width of 177 after the margin, each tick is
        // (177 - 57) / 20 = 6 pixels, and ticks sit tickW + 3 apart.
        int tickW = (width - 57) / 20;  // 每个刻度宽度
        int tickH = Game2.fontHeight + 1;

        g.setColor(0x00CC00);
        int tx = x;

        for (int i = 0; i < tickUnit; i++) {
            g.fillRect(tx, y2, tickW, tickH);
            // While the row is selected, ticks get a yellow outline during the low part of the
            // blink count, then the fill colour is restored for the next tick.
            if (selected && blinkTick < 8) {
                // 选中且闪烁: 给刻度加黄框
                g.setColor(0xFFFF00);
                g.drawRect(tx, y2, tickW - 1, tickH - 1);
                g.setColor(0x00CC00);
            }
            tx += tickW + 3;
        }

        // 更新闪烁计数器
        blinkTick++;
        // The counter takes the values 0..16 before wrapping, so outlines show on 8 of every 17
        // draws.
        if (blinkTick > 16) blinkTick = 0;

        // 当音量为 0 时 — 闪烁的第一格
        if (tickUnit == 0 && selected) {
            if (blinkTick < 8) {
                g.setColor(0xFFFF00);
                g.drawRect(tx, y2, tickW - 1, tickH - 1);
                g.drawRect(tx + 1, y2 + 1, tickW - 3, tickH - 3);
            }
            blinkTick++;
            if (blinkTick > 16) blinkTick = 0;
        }

        // 百分比文字 (居中, 白色)
        Game2.drawText(volume + "%", x + (width >> 1), y2, 0xFFFFFF, 0x000000, Graphics.TOP | Graphics.HCENTER, g);

        // Equals y + rowHeight + 4, matching getHeight().
        return y2 + Game2.fontHeight + 1 + 4;
    }
}
