/*
 * Keeps a static on-screen log of wrapped text lines, each with the time it was added.
 * drawMessages removes lines older than 5000 ms from the front, then stacks the rest upward from
 * 32 pixels above the bottom.
 */
package app.battle;

import app.sprite.Game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBoard
{

	private static Vector	messages	= new Vector();
	private static Vector	timestamps	= new Vector();

	static void addMessage( String text )
	{
		Vector lines = new Vector();
		Game2.wrapText(lines, text, GameState.screenWidth - 4);
		int count = lines.size();
		for (int i = 0; i < count; i++)
		{
			messages.addElement(lines.elementAt(i));
			// Each wrapped line gets its own timestamp, so the lines of one message can expire at
			// slightly different times.
			timestamps.addElement(new Long(System.currentTimeMillis()));
		}
	}

	static boolean hasMessages()
	{
		return messages.size() > 0;
	}

	static void drawMessages( Graphics graphics )
	{
		int count = messages.size();
		// Expired messages are only dropped from the front of the list.
		boolean checkExpiry = true;
		int drawn = 0;
		for (int index = 0; index < count;)
		{
			if ((checkExpiry) && (System.currentTimeMillis() - ((Long) timestamps.elementAt(index)).longValue() >= 5000L))
			{
				messages.removeElementAt(index);
				timestamps.removeElementAt(index);
				count--;
			}
			else
			{
				checkExpiry = false;
				// Removals only happen before the first drawn line, so drawn equals index here.
				// The last line sits one row above the 32-pixel margin.
				Game2.drawText((String) messages.elementAt(drawn), 1,
						GameState.screenHeight - (Game2.fontHeight + 2) * (count - drawn) - 32, 16777215, 0, Graphics.TOP | Graphics.LEFT, graphics);
				drawn++;
				index++;
			}
		}
	}
}
