/*
 * Draws a ring of five action icons around a point near the battle camera, with a pointer over the
 * top position and a label for the selected action. Key codes 4 and 8 turn the selection, and the
 * ring's icon images rotate so the selected one always sits under the pointer. The same key
 * handler also slides the ring in from the right until it reaches the camera position. Painting
 * draws the scene, a header line with the acting unit's name, and the unit panels, using GameState
 * and BattleScreen.
 */
package app.battle;

import app.sprite.Game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionSelectScreen extends app.sprite.Component {
	private Image[] fontImages = Game2.loadImageArray("/uifont.png", 32, 33);
	private Image pointerImage = Game2.loadImage("/uipoint.png");
	private Image[] iconImages = Game2.loadImageArray("/ui.png", 32, 33);
	private int pointerOffset = 36;
	int selectedSlot;
	private int[][] slotOffsets;
	private boolean dirty;
	private int scrollStep;
	byte[] slotOrder;
	public ActionSelectScreen() {
		// Offsets are relative to (x, y); entry 0 at (0, -36) sits exactly where the pointer is
		// drawn, at y - pointerOffset.
		slotOffsets = new int[][] { { 0, 0 }, { 0, -26 }, { -26, 0 }, { 26, 0 }, { 0, 26 } };
		slotOffsets = new int[][] { { 0, -36 }, { 36, -10 }, { 25, 30 }, { -25, 30 }, { -36, -10 } };
		dirty = true;
		scrollStep = 36;
		// Starting 40 pixels right of cameraX gives the slide in onKeyPressed its distance to
		// cover.
		setPosition(GameState.cameraX + 40, GameState.cameraY - 20);
		slotOrder = new byte[] { 27, 26, 30, 28, 31 };
		GameState.resetActionCounter();
	}
	public final void update() {
	}
	public final boolean onPointerPressed(final int pointerX, final int pointerY) {
		return true;
	}
	/**
	 * Key 4 steps the selection forward and key 8 steps it back, each wrapping within 0..4; any
	 * other code skips straight to the slide step and actor notification.
	 */
	public final void onKeyPressed(final int keyCode) {
		if(keyCode == 4) {
			if(this.selectedSlot >= 4)
				this.selectedSlot = 0;
			else
				++this.selectedSlot;
			dirty = true;
		}
		else if(keyCode == 8) {
			if(this.selectedSlot <= 0)
				this.selectedSlot = 4;
			else
				--this.selectedSlot;
			dirty = true;
		}
		Game2.canvas.clearKeys();
		// Slide in from the right, slowing down until the camera position is reached.
		if(x != GameState.cameraX) {
			// From x = cameraX + 40 with step 36: first call gives x = cameraX + 4 and step 33;
			// the second overshoots to cameraX - 29 and is clamped, ending the slide.
			x -= scrollStep;
			if(scrollStep > 5) {
				scrollStep -= 3;
				if(scrollStep < 5) {
					scrollStep = 5;
				}
			}
			if(x < GameState.cameraX)
			{
				x = GameState.cameraX;
			}
		}
		GameState.notifyActors(0);
	}
	public final void dispose() {
	}
	public final void paintContent(final Graphics g) {
		if(dirty) {
			GameState.paintBackground(g);
			GameState.paintActors(g);
			g.setColor(4277589);
			g.fillRect(0, 0, GameState.screenWidth, Game2.fontHeight + 2);
			g.setColor(723988);
			g.drawLine(0, Game2.fontHeight + 2, GameState.screenWidth, Game2.fontHeight + 2);
			Game2.drawText(BattleScreen.instance.currentActor.displayName + "Đang hành động", 1, 0, 16777215, 0, Graphics.TOP | Graphics.LEFT, g);
		}
		g.drawImage(pointerImage, x, y - pointerOffset, Graphics.VCENTER | Graphics.HCENTER);
		for(int i = 0; i < 5; ++i) {
			// Rotates the icon index into 0..4; for example selectedSlot 3 and i 2 give 5, which
			// wraps to 0. Ring position 0 therefore always shows the selected icon.
			int index = i + selectedSlot;
			if(i + selectedSlot > 4)
				index = i + selectedSlot - 5;
			g.drawImage(iconImages[index], x + slotOffsets[i][0], y + slotOffsets[i][1], Graphics.VCENTER | Graphics.HCENTER);
		}
		for(int i = 0; i < 5; ++i) {
			// Only the selected slot's label is drawn; checkActionTurn(16) picks between the first
			// five label images and the next five.
			if(i == selectedSlot) {
				if(GameState.checkActionTurn(16)) {
					g.drawImage(fontImages[i], x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
				else {
					g.drawImage(fontImages[i + 5], x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
		BattleScreen.instance.drawUnitPanels(g);
	}
}
