/*
 * Builds blocking dialogs on the shared Game2 canvas: a choice list over the middle half of the
 * screen, and a scrolling-text box placed in one of four regions. showModal shows its box and then
 * polls keys itself at about 30 frames per second. It returns only when a confirm or cancel key
 * ends the dialog, popping the screen first.
 */
package app.ui;

import app.sprite.Game2;

public final class Dialogs {
    private static byte REGION_TOP = 0;
    public static byte REGION_MIDDLE = 1;
    private static byte REGION_BOTTOM = 2;
    public static byte REGION_FULL = 3;

    public static int showChoiceList(String title, String items[])
    {
        // The list spans the full width and the middle half of the height: on a 320-pixel canvas
        // it starts at y 80 and is 160 tall.
        ItemList itemList = new ItemList(0, Game2.canvas.getHeight() >> 2, Game2.canvas.getWidth(), Game2.canvas.getHeight() >> 1, (byte)0);
        itemList.setKeys((byte)0, (byte)-1);
        itemList.setHeader(title);
        itemList.addTextItems(items);
        itemList.layout(true);
        return ItemList.runMenu(itemList, false);
    }

    public static int showModal(String text, byte ok_button, byte cancel_button, byte region)
    {
        int dialog_h = 0;
        int dialog_y = 0;
        ScrollingText dialog = null;
        if(region == REGION_TOP)
        {
            // The top, middle and bottom boxes are four font lines tall; only the full region
            // covers the whole canvas.
            dialog_h = Game2.fontHeight << 2;
            dialog = new ScrollingText(0, 0, Game2.canvas.getWidth(), dialog_h);
        } else
        if(region == REGION_MIDDLE)
        {
            dialog_h = Game2.fontHeight << 2;
            // Subtraction binds before the shift, so this centers the box: canvas 320 and font
            // height 15 give height 60 and y 130.
            dialog_y = Game2.canvas.getHeight() - dialog_h >> 1;
            dialog = new ScrollingText(0, dialog_y, Game2.canvas.getWidth(), dialog_h);
        } else
        if(region == REGION_BOTTOM)
        {
            dialog_h = Game2.fontHeight << 2;
            dialog_y = Game2.canvas.getHeight() - dialog_h;
            dialog = new ScrollingText(0, dialog_y, Game2.canvas.getWidth(), dialog_h);
        } else
        if(region == REGION_FULL)
            dialog = new ScrollingText(0, 0, Game2.canvas.getWidth(), Game2.canvas.getHeight());
        dialog.requestBackground((byte)1);
        dialog.setText(text);
        dialog.setKeys(ok_button, cancel_button);
        Game2.canvas.show(dialog);
        // blocks until a confirm or cancel key is pressed
        while(true)
        {
            int key = Game2.canvas.getPressedKeys();
            // Keys 32 and 16 confirm and key 64 cancels. Passing -1 for a button turns that exit
            // off, and the key then goes to the dialog instead.
            if((key == 32 || key == 16) && ok_button != -1)
            {
                Game2.canvas.popScreen();
                return 1;
            }
            if(key == 64 && cancel_button != -1)
            {
                Game2.canvas.popScreen();
                return -1;
            }
            // Any other key goes to the dialog; then the frame is flushed and the thread sleeps 33
            // ms.
            dialog.onKeyPressed(key);
            Game2.canvas.flushGraphics();
            try
            {
                Thread.sleep(33L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

}
