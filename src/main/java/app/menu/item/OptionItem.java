/*
 * Shows a label on one line and the current choice centred below it. Left and right keys cycle
 * through the options with wraparound and at once write the matching value to
 * GameState.setStepSize. options and values are parallel arrays indexed by optionIndex, so they
 * need the same length, and selectValue sets the starting index from a current value before the
 * item is shown.
 */
package app.menu.item;

import app.battle.GameState;
import app.sprite.Game2;
import app.ui.ListItem;

import javax.microedition.lcdui.Graphics;

/** 可左右切换的选项项，带左右箭头 */
public final class OptionItem extends ListItem {
	private String label;        // 选项名称
	private String[] options;     // 各选项显示文字
	private int[] values;  // 各选项对应的实际值
	private int optionIndex;       // 当前选中索引
	/**
	 * Two text lines of fontHeight + 1 each; the return value of drawItem uses the same sum.
	 */
	private int rowHeight = (Game2.fontHeight + 1) << 1; // 两行高度

	public OptionItem(String label, String[] options, int[] values) {
		this.label = label;
		this.options = options;
		this.values = values;
	}

	/**
	 * Takes the first matching entry; a value not in the array leaves optionIndex as it was.
	 */
	public void selectValue(int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				optionIndex = i;
				return;
			}
		}
	}

	/**
	 * From index 0 this wraps to the last entry, so with values 4, 6, 8 the value goes from 4 to
	 * 8.
	 */
	public void onLeftKey() {
		optionIndex--;
		if (optionIndex < 0) {
			optionIndex = values.length - 1;
		}
		// The int value is cast to byte, so entries must stay within -128..127.
		GameState.setStepSize((byte) values[optionIndex], false);
	}

	public void onRightKey() {
		optionIndex++;
		if (optionIndex == values.length) {
			optionIndex = 0;
		}
		GameState.setStepSize((byte) values[optionIndex], false);
	}

	public int getHeight() {
		return rowHeight + 4;
	}

	public int drawItem(int x, int y, int width, boolean selected,
			Graphics g) {
		int h = rowHeight;
		width -= 2;

		// 阴影
		g.setColor(0x000000);
		g.fillRect(x + 3, y + 3, width, h);

		// 背景
		if (selected) {
			Game2.drawBox(0x9195E0, 0x333333, x, y, width, h, true, g);
		} else {
			Game2.drawBox(0x323455, 0x111111, x, y, width, h, true, g);
		}

		// 标签（白色）
		g.setColor(0xFFFFFF);
		g.drawString(label, x + 1, y, Graphics.TOP | Graphics.LEFT);

		// 选项值（白色, 居中）
		int optY = y + (Game2.fontHeight + 1);
		int optCX = x + (width >> 1);
		Game2.drawText(options[optionIndex], optCX, optY, 0xFFFFFF, 0x000000, Graphics.TOP | Graphics.HCENTER, g);

		if (selected) {
			// 左箭头 (<) — 尖端在左, 底边竖直
			int arrowCx = optCX - 64;
			int arrowCy = optY + Game2.halfFontHeight;
			int baseCx = arrowCx + 12;
			int topY = optY;
			int bottomY = optY + Game2.fontHeight;
			g.setColor(0x444444); // 箭头阴影
			g.fillTriangle(arrowCx + 1, arrowCy + 1, baseCx + 1, topY + 1, baseCx + 1, bottomY + 1);
			g.setColor(0x888888); // 箭头主体
			g.fillTriangle(arrowCx, arrowCy, baseCx, topY, baseCx, bottomY);

			// 右箭头 (>) — 尖端在右
			arrowCx = optCX + 64;
			baseCx = arrowCx - 12;
			g.setColor(0x444444); // 箭头阴影
			g.fillTriangle(arrowCx - 1, arrowCy + 1, baseCx - 1, topY + 1, baseCx - 1, bottomY + 1);
			g.setColor(0x888888); // 箭头主体
			g.fillTriangle(arrowCx, arrowCy, baseCx, topY, baseCx, bottomY);
		}

		// Equals y + rowHeight + 4, the height getHeight() reports.
		return optY + Game2.fontHeight + 1 + 4;
	}
}
