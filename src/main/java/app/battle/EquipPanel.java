package app.battle;

import app.menu.item.ImageLabelItem;
import app.sprite.Component;
import app.sprite.Game2;
import app.ui.ItemList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equipment screen: party avatars across the top, six base stats with the selected item's bonuses
 * beside them, and the list of equipment slots below.
 */
public final class EquipPanel extends Component {
	private Image[] avatars = Game2.splitImage(Game2.loadImage("/system_face.png"), 40, 44);
	private Image[] moves = Game2.splitImage(Game2.loadImage("/attributes.png"), 32, 11);
	private Image numeric1 = Game2.loadImage("/num1.png");	
	private Image numeric2 = Game2.loadImage("/num2.png");	
	/**
	 * num1.png holds 11 glyphs in one row, so a 110-pixel-wide strip gives glyphs 10 pixels wide.
	 */
	private int glyphW = numeric1.getWidth() / 11, glyphH = numeric1.getHeight();;
	private int selected;// selected party member

	private int menuY, menuH;
	private int FX, menuW;
	
	ItemList list; 
	private ImageLabelItem[] props;
	
	private	Image platmorm = Game2.loadImage("/ui/equip.png");	
	private int platmorm_h = platmorm.getHeight(); 
	/**
	 * Slot icons are square tiles as wide as the strip is tall; the tile count sets how many slots
	 * each member has.
	 */
	private Image[] platforms = Game2.splitImage(platmorm, platmorm_h, platmorm_h);
	
	BattleUnit current;	
	private String[] msg1;
	private String[] msg2;
	
	private ItemData props1;

	public EquipPanel(){
		int	h = avatars[0].getHeight();
		h = platforms[0].getHeight();
	}
	/**
	 * Lays out the slot list 100 pixels below the panel top and shows the first party member.
	 */
	public final void update() {
		int screenW = GameState.screenWidth;
		FX = x;
		menuW = width;
		menuY = y + 100; 
		menuH = height - 100;
		list = new ItemList(FX, menuY, menuW, menuH, (byte) 1);

		showItem(GameState.party[0]);
	} 

	public final void dispose() {

	}

	public final boolean onPointerPressed(int cx, int cy) {
		// The bottom-left 60-pixel corner acts as soft key 32; the bottom-right corner below acts
		// as 64.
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
		// Key 4 and 8 move between party members, stopping at either end; every key is then passed
		// to the slot list.
		if (throttleKey(key)) return;
		if ( key == 4) {
			if ( selected > 0) {
				selected--;	
			    current = GameState.party[selected];
				showItem(current);
			}
		} else if ( key == 8) {			
			if ( selected < GameState.partyCount - 1) {
				selected++;
			    current = GameState.party[selected];
				showItem(current);
			}
		}
		list.onKeyPressed(key);
		// The selected slot may have changed, so the bonus column is recomputed after each key.
		updateBonus(list.getSelected());
	}
	
	public final void paintContent(Graphics g) { 
		Component.drawFrame(x, y, width, height, g);//< ve khung>
		
		for (int i = 0; i < GameState.partyCount; i++) {
			// Avatars sit side by side with a 2-pixel gap, offset 5 pixels in from the frame; the
			// selected one gets a filled highlight behind it.
			int cx = 2 + (3 + x) + i * (avatars[GameState.party[i].side].getWidth() + 2), cy = 1 + (3 + y);

			if (selected == i) {
				g.setColor((227 << 16) + (209 << 8) + 179);
				g.fillRect(cx, cy, avatars[GameState.party[i].side].getWidth(), avatars[GameState.party[i].side].getHeight());
			}
			g.drawImage(avatars[GameState.party[i].side], cx, cy, Graphics.LEFT | Graphics.TOP);
		}

		int left = x,
			rowY = 1 + (3 + y) + avatars[0].getHeight();
		int iconsPerRow = 2;
		// Three rows of two stats each; i steps by 2, so moves must hold at least six icons.
		for (int i = 0; i < 6; i += iconsPerRow) {
			int mx = left + 3;
			int my = rowY + 5;			
			g.drawImage(moves[i], mx, my, Graphics.LEFT | Graphics.TOP);
			
			// The bonus text starts where the base value ends, so the base width decides where the
			// "+n" appears.
			int xOff1 = GameState.drawDigits(msg1[i],numeric1,  mx + moves[i].getWidth() + 2, my + ((moves[i].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			if (msg2 != null && msg2[i] != null) {
				GameState.drawDigits(msg2[i], numeric2,xOff1, my + ((moves[i].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			}
			
			mx = mx + (width >> 1);
			g.drawImage(moves[i + 1], mx, my, Graphics.LEFT | Graphics.TOP);
			int xOff2 = GameState.drawDigits(msg1[i + 1],numeric1,  mx + moves[i].getWidth() + 2, my + ((moves[i + 1].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			if (msg2 != null && msg2[i + 1] != null) {
				GameState.drawDigits(msg2[i + 1], numeric2,xOff2, my + ((moves[i].getHeight() - 8) >> 1), glyphW, glyphH, Graphics.LEFT | Graphics.TOP, g);
			}

			rowY = rowY + moves[i].getHeight();
		}
		list.paintContent(g);
		
	}

	final void showItem(BattleUnit spec) {
		this.current = spec;

	    ItemList itemList = list;
		//< Xóa UI>
		itemList.items.removeAllElements(); 
		String[] names = new String[GameState.equippedItems.length]; 
		for ( int i = 0; i < names .length  ; i++ ) {
			
			// Id 0 marks an empty slot and shows as a blank label.
			if (GameState.equippedItems[i] != 0) {
				names[i] =   ItemData.get(GameState.equippedItems[i]).name;
			} else names[i]= "";
		}
		//< Thêm UI >
		props = new ImageLabelItem[platforms.length];
		for (int i = 0; i < props.length; i++) {
			// equippedItems keeps 8 entries per side, so side 1 slots start at index 8; more than
			// 8 platform tiles would read into the next side's entries.
			props[i] = new ImageLabelItem( names[(current.side << 3) + i], platforms[i]);
		}
	  
	    itemList.addItems(props);
	    // base stats as text
	    msg1 = new String[6] ;
	    msg1 [0]= new StringBuffer().append(current.maxHpBase).append("").toString(); 
	    msg1[1]= new StringBuffer().append( current.maxMpBase).append("").toString(); 
	    msg1[2]=new StringBuffer().append( current.baseAttack).append("").toString(); 
	    msg1[3]=new StringBuffer().append( current.baseDefense).append("").toString(); 
	    msg1[4]=new StringBuffer().append( current.magicBase).append("").toString(); 
	    msg1[5]=new StringBuffer().append( current.baseSpeed).append("").toString();
	    
		updateBonus(list.getSelected());		
	}
	
	private void updateBonus(int pos){
		// An empty slot or an unknown id gives null, which clears the bonus column.
		props1 = ItemData.get(GameState.equippedItems[(current.side << 3) + pos]);
		if ( props1 != null){
			
			msg2 = new String[6];
			// Zero bonuses stay null so only non-zero values are drawn with a "+".
			msg2[0]=props1.getCountValue()!= 0 ? new StringBuffer().append("+").append(props1.getCountValue()).toString() : null;
			msg2[1]=props1.getHpBonus() != 0 ? new StringBuffer().append("+").append(props1.getHpBonus()).toString() : null;		
			msg2[2]=props1.getDefenseBonus() != 0 ? new StringBuffer().append("+").append(props1.getDefenseBonus()).toString() : null;
			msg2[3]=props1.getSpeedBonus() != 0 ?  new StringBuffer().append("+").append(props1.getSpeedBonus()).toString() : null;
			msg2[4]=props1.getCritBonus() != 0 ?  new StringBuffer().append("+").append(props1.getCritBonus()).toString() : null;
			msg2[5]=props1.getDamageBonus() != 0 ? new StringBuffer().append("+").append(props1.getDamageBonus()).toString() : null;
		}else { msg2 = null; }
	}
}
