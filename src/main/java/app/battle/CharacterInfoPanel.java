/*
 * Shows one party member's face row and a scrollable list of fifteen label/value stat lines. The
 * constructor loads the faces and arrows, works out where the list starts and how many rows fit,
 * and fills the list from the first party member. Left/right keys change the selected member and
 * refill the values. Up/down keys scroll the rows. Pointer taps in the two bottom corners are
 * turned into canvas key states.
 */
package app.battle;

import app.sprite.Component;
import app.sprite.Game2;
import app.sprite.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterInfoPanel extends Component
{

	private Image[]	faceImages;
	private String[]	infoValues;
	private String[]	infoLabels;
	private int			selectedIndex;
	private int			contentTop;
	private int			visibleRows;
	private int			scrollOffset;
	private Sprite		upArrow;
	private Sprite		downArrow;

	public CharacterInfoPanel( int panelWidth, int panelHeight )
	{
		this.faceImages = Game2.splitImage(Game2.loadImage("/system_face.png"), 40, 44);
		setSize(panelWidth, panelHeight);
		if (this.faceImages == null)
			this.faceImages = Game2.splitImage(Game2.loadImage("/system_face.png"), 40, 44);
		Sprite.load("allgui", null, false);
		this.upArrow = Sprite.getSprite("r-2_3", false);
		this.downArrow = Sprite.getSprite("r-2_2", false);
		// The list starts below two 3-pixel border widths, the face height and 3 more pixels. A
		// 44-pixel face gives 6+44+3 = 53.
		this.contentTop = 3 * 2 + this.faceImages[0].getHeight() + 2 + 1;
		fillInfo(GameState.party[0]);
		// This depends on contentTop being set first. For example, a height of 200 with a font
		// height of 14 gives (200-53-6)/15 = 9 rows out of 15.
		this.visibleRows = ((panelHeight - this.contentTop - 3 * 2) / (Game2.fontHeight + 1));
	}

	public final void update()
	{
	}

	/**
	 * infoValues and infoLabels are parallel arrays of 15 entries that paintContent reads by the
	 * same index. unitType must be 0 or 1 to index genders.
	 */
	private void fillInfo( BattleUnit unit )
	{
		String[] genders = {
				"Nam", "N\u1EEF"
		};
		this.infoValues = new String[] {
				unit.displayName + "", genders[unit.unitType] + "", unit.level + "",
				unit.expPoints + "/" + unit.getLevelCost() + "", unit.hp + "/" + unit.getMaxHp() + "",
				unit.mp + "/" + unit.getMaxMp() + "", unit.getAttack() + "", unit.getDefense() + "",
				unit.getResist() + "", unit.getSpeed() + "", unit.getAgility() + "",
				unit.getAccuracy() + "", unit.getMagic() + "", unit.getEvasion() + "",
				unit.getCrit() + ""
		};
		this.infoLabels = new String[] {
				"T\u00EAn:", "Gi\u1EDBi T\u00EDnh :", "C\u1EA5p:", "Exp:", "Hp:", "Mp:", "V\u1EADt c\u00F4ng:",
				"T.c\u00F4ng:", "V\u1EADt ph\u00F2ng:", "T.ph\u00F2ng:", "L\u1EF1c l\u01B0\u1EE3g:",
				"Th\u1EC3 ch\u1EA5t:", "Tr\u00ED l\u1EF1c:", "Kh\u00E1ng:", "Ch\u00ED:"
		};
	}

	public final void dispose()
	{
	}

	public final boolean onPointerPressed( int pointerX, int pointerY )
	{
		// Each corner area is 60 pixels square at the bottom of the panel. A tap there sets the
		// canvas key state and reports the press as handled.
		if ((pointerX > 0) && (pointerX < 60) && (pointerY > this.height - 60))
		{
			Game2.canvas.keyState = 32;
			return true;
		}
		if ((pointerX > this.width - 60) && (pointerX < this.width) && (pointerY > this.height - 60))
		{
			Game2.canvas.keyState = 64;
			return true;
		}
		return false;
	}

	public final void onKeyPressed( int key )
	{
		// Keys that throttleKey rejects are ignored.
		if (throttleKey(key))
			return;
		if (key == 1)
		{
			if (this.scrollOffset > 0)
				this.scrollOffset -= 1;
		}
		else if (key == 2)
		{
			// The offset is capped at length minus visibleRows. When every row already fits, the
			// list cannot scroll down.
			if (this.scrollOffset < this.infoValues.length - this.visibleRows)
				this.scrollOffset += 1;
		}
		else if (key == 4)
		{
			if (this.selectedIndex > 0)
			{
				this.selectedIndex -= 1;
				// scrollOffset is kept when switching members, since every member fills the same
				// 15 rows.
				fillInfo(GameState.party[this.selectedIndex]);
			}
		}
		else if (key == 8)
			if (this.selectedIndex < GameState.partyCount - 1)
			{
				this.selectedIndex += 1;
				fillInfo(GameState.party[this.selectedIndex]);
			}
	}

	public final void paintContent( Graphics graphics )
	{
		Component.drawFrame(this.x, this.y, this.width, this.height, graphics);
		for (int i = 0; i < GameState.partyCount; i++)
		{
			// Faces are picked by each member's side value and laid out left to right with a
			// 2-pixel gap.
			int faceX = this.x + 3 + 2 + i * (this.faceImages[GameState.party[i].side].getWidth() + 2);
			int faceY = this.y + 3 + 2;
			if (this.selectedIndex == i)
			{
				graphics.setColor(14930355);
				graphics.fillRect(faceX, faceY, this.faceImages[GameState.party[i].side].getWidth(),
						this.faceImages[GameState.party[i].side].getHeight());
			}
			graphics.drawImage(this.faceImages[GameState.party[i].side], faceX, faceY, Graphics.TOP | Graphics.LEFT);
		}
		int top = this.contentTop;
		graphics.setColor(16777215);
		int index = this.scrollOffset;
		// Draws up to visibleRows entries starting at scrollOffset. Labels go at x = 5 and values
		// at a quarter of the width.
		for (int row = 0; (index < this.scrollOffset + this.visibleRows) && (index < this.infoValues.length); row++)
		{
			graphics.setColor(16777215);
			graphics.drawString(this.infoLabels[index], 5, top + row * (Game2.fontHeight + 1) + 3, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(16113179);
			graphics.drawString(this.infoValues[index], this.width >> 2, top + row * (Game2.fontHeight + 1) + 3, Graphics.TOP | Graphics.LEFT);
			index++;
		}
		// The arrows appear only when rows are hidden above or below. Each paint advances their
		// animation by one frame.
		if (this.scrollOffset != 0)
		{
			this.upArrow.paint((this.width >> 1) - 6, top, graphics);
			this.upArrow.nextFrame();
		}
		if (this.scrollOffset + this.visibleRows < this.infoValues.length)
		{
			this.downArrow.paint((this.width >> 1) - 6, this.height - 12, graphics);
			this.downArrow.nextFrame();
		}
	}
}
