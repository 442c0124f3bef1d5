/*
 * Shows the equipment screen for one party member: a row of party portraits, six base stats with
 * optional bonus figures, and a list of equipment slots below. `update` fixes the layout and
 * builds the slot list, then calls `showMember`, which fills the slot rows and base texts and
 * finally `updateBonus`. `onKeyPressed` moves the selection, rebuilds the rows through
 * `showMember`, forwards the key to the list and refreshes the bonuses from the selected slot.
 * `paintContent` reads the `baseTexts` and `bonusTexts` those calls leave behind, so `update` must
 * run before the first paint or key press.
 */
package app.battle;

import app.menu.item.ImageLabelItem;
import app.sprite.Component;
import app.sprite.Game2;
import app.ui.ItemList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipPanel extends Component {
	private Image[] avatars = Game2.splitImage(Game2.loadImage("/system_face.png"), 40, 44);
	private Image[] statIcons = Game2.splitImage(Game2.loadImage("/attributes.png"), 32, 11);
	private Image baseDigits = Game2.loadImage("/num1.png");	
	private Image bonusDigits = Game2.loadImage("/num2.png");	
	/**
	 * The base digit strip is cut into 11 equal-width glyphs; both digit fonts are drawn with this
	 * one glyph size.
	 */
	private int glyphW = baseDigits.getWidth() / 11, glyphH = baseDigits.getHeight();
	private int selected;// selected party member

	private int menuY, menuH;
	private int listX, menuW;
	
	ItemList list; 
	private ImageLabelItem[] slotRows;
	
	private	Image slotStrip = Game2.loadImage("/ui/equip.png");	
	private int slotSize = slotStrip.getHeight(); 
	private Image[] slotIcons = Game2.splitImage(slotStrip, slotSize, slotSize);
	
	BattleUnit current;	
	private String[] baseTexts;
	private String[] bonusTexts;
	
	private ItemData equippedItem;

	public EquipPanel(){
	}
	public final void update() {
		listX = x;
		menuW = width;
		// The slot list starts 100 pixels below the panel top and fills the rest, leaving the top
		// band for portraits and stats.
		menuY = y + 100; 
		menuH = height - 100;
		list = new ItemList(listX, menuY, menuW, menuH, (byte) 1);

		showMember(GameState.party[0]);
	} 

	public final void dispose() {

	}

	public final boolean onPointerPressed(int cx, int cy) {
		// A tap within 60 pixels of the left edge and 60 of the bottom is stored in the canvas key
		// state as code 32, and the same bottom-right corner as code 64, so the key polling treats
		// taps like soft keys.
		if ( cx > 0 && cx < 60 && cy > height - 60) {
			Game2.canvas.keyState = 32;
			return true;
		}
		if ( cx > width - 60 && cx < width && cy > height - 60) {
			
			Game2.canvas.keyState = 64;
			return true;
		}	
		return false;
	}

	public final void onKeyPressed(int key) {
		// A key that `throttleKey` holds back is dropped here, before it changes the member or
		// reaches the list.
		if (throttleKey(key)) return;
		if ( key == 4) {
			if ( selected > 0) {
				selected--;	
			    current = GameState.party[selected];
				// The member change rebuilds the list before the key reaches it below, so the key
				// acts on the new rows.
				showMember(current);
			}
		} else if ( key == 8) {			
			if ( selected < GameState.partyCount - 1) {
				selected++;
			    current = GameState.party[selected];
				showMember(current);
			}
		}
		list.onKeyPressed(key);
		updateBonus(list.getSelected());
	}
	
	public final void paintContent(Graphics g) { 
		Component.drawFrame(x, y, width, height, g);//< ve khung>
		
		for (int i = 0; i < GameState.partyCount; i++) {
			// Portraits start 5 pixels inside the frame and step by their width plus 2; with
			// 40-pixel portraits the second one sits at x + 47.
			int cx = 2 + (3 + x) + i * (avatars[GameState.party[i].side].getWidth() + 2), cy = 1 + (3 + y);

			if (selected == i) {
				// Packs RGB 227, 209, 179 into one int to fill a block behind the selected
				// portrait.
				g.setColor((227 << 16) + (209 << 8) + 179);
				g.fillRect(cx, cy, avatars[GameState.party[i].side].getWidth(), avatars[GameState.party[i].side].getHeight());
			}
			g.drawImage(avatars[GameState.party[i].side], cx, cy, Graphics.LEFT | Graphics.TOP);
		}

		int left = x,
			rowY = 1 + (3 + y) + avatars[0].getHeight();
		int iconsPerRow = 2;
		// Three rows of two stats each; i steps by 2, so statIcons must hold at least six icons.
		for (int i = 0; i < 6; i += iconsPerRow) {
			int mx = left + 3;
			int my = rowY + 5;			
			g.drawImage(statIcons[i], mx, my, Graphics.LEFT | Graphics.TOP);
			
			// `drawDigits` returns the x just past the last glyph drawn, so the bonus text starts
			// right after the base value; `(iconHeight - 8) >> 1` centres 8-pixel digits on the
			// icon, which is 1 pixel for an 11-pixel icon.
			int leftBonusX = GameState.drawDigits(baseTexts[i],baseDigits,  mx + statIcons[i].getWidth() + 2, my + ((statIcons[i].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			if (bonusTexts != null && bonusTexts[i] != null) {
				GameState.drawDigits(bonusTexts[i], bonusDigits,leftBonusX, my + ((statIcons[i].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			}
			
			// The second stat of each row is drawn half the panel width to the right of the first.
			mx = mx + (width >> 1);
			g.drawImage(statIcons[i + 1], mx, my, Graphics.LEFT | Graphics.TOP);
			int rightBonusX = GameState.drawDigits(baseTexts[i + 1],baseDigits,  mx + statIcons[i].getWidth() + 2, my + ((statIcons[i + 1].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			if (bonusTexts != null && bonusTexts[i + 1] != null) {
				GameState.drawDigits(bonusTexts[i + 1], bonusDigits,rightBonusX, my + ((statIcons[i].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			}

			rowY = rowY + statIcons[i].getHeight();
		}
		list.paintContent(g);
		
	}

	/**
	 * Lays out the slot rows and base stats for `spec` and makes it the current member.
	 */
	final void showMember(BattleUnit spec) {
		this.current = spec;

	    ItemList itemList = list;
		//< Xóa UI>
		itemList.items.removeAllElements(); 
		// An id of 0 marks an empty slot and gets an empty label instead of an item lookup.
		String[] names = new String[GameState.equippedItems.length]; 
		for ( int i = 0; i < names .length  ; i++ ) {
			
			if (GameState.equippedItems[i] != 0) {
				names[i] =   ItemData.get(GameState.equippedItems[i]).name;
			} else names[i]= "";
		}
		//< Thêm UI >
		slotRows = new ImageLabelItem[slotIcons.length];
		for (int i = 0; i < slotRows.length; i++) {
			// `equippedItems` keeps eight slots per side, so the slot index is side * 8 + row;
			// side 1, row 2 reads entry 10.
			slotRows[i] = new ImageLabelItem( names[(current.side << 3) + i], slotIcons[i]);
		}
	  
	    itemList.addItems(slotRows);
	    // base stats as text
	    baseTexts = new String[6] ;
	    baseTexts [0]= new StringBuffer().append(current.maxHpBase).append("").toString(); 
	    baseTexts[1]= new StringBuffer().append( current.maxMpBase).append("").toString(); 
	    baseTexts[2]=new StringBuffer().append( current.baseAttack).append("").toString(); 
	    baseTexts[3]=new StringBuffer().append( current.baseDefense).append("").toString(); 
	    baseTexts[4]=new StringBuffer().append( current.magicBase).append("").toString(); 
	    baseTexts[5]=new StringBuffer().append( current.baseSpeed).append("").toString();
	    
		updateBonus(list.getSelected());		
	}
	
	private void updateBonus(int pos){
		// Uses the same side * 8 + row index as `showMember`; when the lookup gives null,
		// `bonusTexts` is cleared and only base values are painted.
		equippedItem = ItemData.get(GameState.equippedItems[(current.side << 3) + pos]);
		if ( equippedItem != null){
			
			bonusTexts = new String[6];
			// A zero bonus is stored as null, so `paintContent` skips it; a bonus of 5 is shown as
			// "+5".
			bonusTexts[0]=equippedItem.getCountValue()!= 0 ? new StringBuffer().append("+").append(equippedItem.getCountValue()).toString() : null;
			bonusTexts[1]=equippedItem.getHpBonus() != 0 ? new StringBuffer().append("+").append(equippedItem.getHpBonus()).toString() : null;		
			bonusTexts[2]=equippedItem.getDefenseBonus() != 0 ? new StringBuffer().append("+").append(equippedItem.getDefenseBonus()).toString() : null;
			bonusTexts[3]=equippedItem.getSpeedBonus() != 0 ?  new StringBuffer().append("+").append(equippedItem.getSpeedBonus()).toString() : null;
			bonusTexts[4]=equippedItem.getCritBonus() != 0 ?  new StringBuffer().append("+").append(equippedItem.getCritBonus()).toString() : null;
			bonusTexts[5]=equippedItem.getDamageBonus() != 0 ? new StringBuffer().append("+").append(equippedItem.getDamageBonus()).toString() : null;
		}else { bonusTexts = null; }
	}
}
