/*
 * Lets keys drive the owning item screen's list. After an up or down key on a non-empty list, it
 * shows the selected item's description in the info panel. Painting draws the list and then the
 * info panel.
 */
package app.battle;

import app.sprite.Component;
import app.menu.item.CounterItem;

import javax.microedition.lcdui.Graphics;

final class OwnerPanel extends Component
{

	private final ItemScreen	owner;

	OwnerPanel( ItemScreen screen )
	{
		this.owner = screen;
	}

	public final void update()
	{
	}

	public final void dispose()
	{
	}

	public final boolean onPointerPressed( int pointerX, int pointerY )
	{
		return false;
	}

	public final void onKeyPressed( int key )
	{
		this.owner.itemList.onKeyPressed(key);
		if (((key == 1) || (key == 2)) && (this.owner.itemList.items.size() > 0))
		{
			// The selected entry must be a CounterItem.
			ItemData item = ((CounterItem) this.owner.itemList.getSelectedItem()).handler;
			this.owner.infoPanel.setText(item.getDescription());
		}
	}

	public final void paintContent( Graphics graphics )
	{
		this.owner.itemList.paintContent(graphics);
		this.owner.infoPanel.paintContent(graphics);
	}
}
