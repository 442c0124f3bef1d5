/*
 * Runs a single full-screen MIDP canvas whose own thread ticks about every 20 ms, driving a chain
 * of Component screens linked through child fields. Key callbacks turn presses into one value in
 * keyState, which the loop hands to the root screen; setScreen queues a screen that the loop shows
 * on its next tick. Each frame renders the root, draws the soft-key button images and flushes the
 * buffer. Static helpers load and slice images, wrap text and draw outlined text and gradient
 * boxes with the shared small font.
 */
package app.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class Game2 extends GameCanvas implements Runnable
{
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static final int fontHeight = font.getHeight();
    public static final int halfFontHeight = fontHeight >>1;

    /**
     * Splits the sheet into 14x12 cells, indexed row by row. splitImage is called directly here,
     * so a missing file shows up as an exception while the class initialises, not as a null array.
     */
    private static Image [] buttonImages = splitImage( loadImage("/ui/button.png" ), 14, 12 );

    /**
     * Root of the screen chain; popScreen and getTopScreen treat the last screen reached through
     * child links as the top.
     */
    private Component screenStack;
    /**
     * Written by setScreen and consumed and cleared by the run loop, so screen changes happen
     * between frames.
     */
    private Component pendingScreen;
    private boolean running;
    private int width;
    private int height;

    /**
     * Holds one value at a time: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 soft keys, or a
     * raw key code.
     */
    public int keyState;
    private int lastKeyCode;

    public MIDlet midlet;
    private Graphics graphics;
    private boolean paused; 

    public static Game2 canvas;
    private int frameCounter;
    /**
     * Indexes into buttonImages; -1 hides that button.
     */
    private byte leftButtonFrame;
    private byte rightButtonFrame;

    /**
     * Only the first call creates the canvas and starts its thread; later calls ignore the midlet
     * argument.
     */
    public static Game2 getInstance( MIDlet midlet )
    {
        if( canvas == null )
        {
            canvas = new Game2( midlet );
        }
        return canvas;
    }

    private Game2(MIDlet midlet ){
        super(false);
        this.midlet = midlet;
        // The buffer is taken after the switch to full screen, which makes a new one.
        setFullScreenMode(true);
        graphics = super.getGraphics();
        graphics.setFont( font );
        updateSize();
        // The loop starts at once and runs until exit clears running or an exception ends it.
        new Thread(this).start();
    }

    public final Graphics getBufferGraphics(){
        return graphics;
    }

    public final void updateSize(){
        width = getWidth();
        height = getHeight();
    }

    /**
     * The first screen becomes the root; later ones go to the root's setChild. Keys are cleared so
     * a press meant for the old screen does not reach the new one.
     */
    public final void show(Component screen){
        if( screenStack == null ){
            screenStack = screen;
        }
        else {
            screenStack.setChild(screen);
        }
        clearKeys();
        restoreKeys();
        setButtonFrames(screen.leftKey, screen.rightKey);
    }

    public final void setScreen(Component screen){
        pendingScreen = screen;
    }

    public final void popAllScreens(){
        while( screenStack != null ){
            popScreen();
        }
    }

    /**
     * Walks to the deepest screen, asking each ancestor to redraw, then disposes the deepest one;
     * with only the root left, the whole stack becomes empty. After a pop the right button is
     * hidden and the left one comes from the new top.
     */
    public final void popScreen(){
        if( screenStack == null ){
            return;
        }
        Component prev = null;
        Component curr = screenStack;
        while( curr.child != null ){
            prev = curr;
            curr.requestRedraw(true);
            curr = curr.child;
        }
        clearKeys();
        restoreKeys();
        if( prev == null ){
            screenStack.dispose();
            screenStack = null;
        }
        else {
            curr.dispose();
            prev.child = null;
            setButtonFrames(prev.leftKey, (byte)-1);
        }
        System.gc();
    }

    public final Component getTopScreen(){
        if( screenStack == null ){
            return null;
        }
        Component curr = screenStack;
        while( curr.child != null ){
            curr = curr.child;
        }
        return curr;
    }

    /**
     * Returns true for the first half of a val-frame cycle; with val 10, calls 1 to 5 return true,
     * 6 to 10 return false, and the counter resets on the tenth.
     */
    public final boolean frameTick(int val){
        frameCounter++;
        if( frameCounter > (val >>1) ){
            if( frameCounter == val ){
                frameCounter = 0;
            }
            return false;
        }
        return true;
    }

    public final void exit(){
        running = false;
    }

    public final void run(){
        running = true;
        while( running ){
            try {
                long t0 = System.currentTimeMillis();
                if( !paused ){
                    // show runs before update so the new screen is already in the chain when it
                    // first updates.
                    if( pendingScreen != null ){
                        show(pendingScreen);
                        pendingScreen.update();
                        pendingScreen = null;
                    }
                    else if( screenStack != null ){
                        screenStack.handleKey(keyState);
                        flushGraphics();
                    }
                }
                long t1 = System.currentTimeMillis();
                // Pads each frame to 20 ms; a slower frame still sleeps 2 ms to yield.
                if( (t1-t0) < 20 ){
                    Thread.sleep( 20-(t1-t0) );
                }
                else {
                    Thread.sleep( 2 );
                }
            }
            catch( Exception ex ){
                // Any exception ends the thread here, so notifyDestroyed is not called on this
                // path.
                ex.printStackTrace();
                return;
            }
        }
        // Reached only after exit clears running.
        midlet.notifyDestroyed();
    }

    public final int getPressedKeys(){
        return keyState;
    }

    public final int getLastKeyCode(){
        return lastKeyCode;
    }

    public final void setLastKeyCode(int keyCode){
        lastKeyCode = keyCode;
    }

    public final void clearKeys(){
        keyState = 0;
        lastKeyCode = 0;
    }

    /**
     * Number keys and soft keys map straight to keyState values; other codes go through
     * getGameAction, and a code with no known action stays in keyState as it is.
     */
    public final void keyPressed(int keyCode){
        lastKeyCode = keyCode;
        if( keyCode == 0 ){
            keyState = 0;
        }
        else if( keyCode == Canvas.KEY_NUM2 ){
            keyState = 1;
        }
        else if( keyCode == Canvas.KEY_NUM8 ){
            keyState = 2;
        }
        else if( keyCode == Canvas.KEY_NUM4 ){
            keyState = 4;
        }
        else if( keyCode == Canvas.KEY_NUM6 ){
            keyState = 8;
        }
        else if( keyCode == Canvas.KEY_NUM5 ){
            keyState = 16;
        }
        else if( keyCode == -6 ){
            // left soft key
            keyState = 32;
        }
        else if( keyCode == -7 ){
            // right soft key
            keyState = 64;
        }
        else {
            try {
                int act = getGameAction(keyCode);
                if( act == Canvas.UP ){
                    keyState = 1;
                }
                else if( act == Canvas.DOWN ){
                    keyState = 2;
                }
                else if( act == Canvas.LEFT ){
                    keyState = 4;
                }
                else if( act == Canvas.RIGHT ){
                    keyState = 8;
                }
                else if( act == Canvas.FIRE ){
                    keyState = 16;
                }
                else {
                    keyState = keyCode;
                }
            }
            catch( Exception ex ){
                ex.printStackTrace();
                keyState = keyCode;
            }
        }
    }

    /**
     * Taps go only to the root screen and leave keyState unchanged.
     */
    public final void pointerPressed(int x, int y){
    	if(  screenStack != null ){
            screenStack.handlePointer(x, y);
        }
    }

    /**
     * Unlike keyReleased, a pointer release also clears lastKeyCode.
     */
    public final void pointerReleased(int x, int y){
    	keyState = 0;
        lastKeyCode = 0;
    }

    public final void keyReleased(int keyCode){
        keyState = 0;
    }

    public final void setButtonFrames( byte left, byte right ){
        leftButtonFrame = left;
        rightButtonFrame = right;
    }

    public final void restoreKeys(){
        leftButtonFrame = -1;
        rightButtonFrame = -1;
    }

    /**
     * Leftover pixels beyond whole cells are ignored; a 70x24 sheet cut into 14x12 cells gives 5
     * columns, 2 rows and 10 images, numbered row by row.
     */
    public static Image[] splitImage( Image img, int w, int h ){
        int cols = img.getWidth()/w;
        int rows = img.getHeight()/h;
        Image[] imgs = new Image[cols*rows];
        int y = 0;
        int counter = 0;
        for( int j=0; j<rows; j++ ){
            int x = 0;
            for( int k=0; k<cols; k++ ){
                imgs[counter++] = Image.createImage( img, x, y, w, h, 0 );
                x+=w;
            }
            y+=h;
        }
        return imgs;
    }

    /**
     * Returns null if loading or slicing fails, since loadImage's null makes splitImage throw and
     * the exception is caught.
     */
    public static Image[] loadImageArray( String file, int w, int h ){
        Image[] imgs = null;
        try {
            imgs = splitImage( loadImage(file), w, h );
        }
        catch( Exception ex ){
            ex.printStackTrace();
        }
        return imgs;
    }

    public static int textWidth(String string){
        return font.stringWidth(string);
    }

    /**
     * Returns null on failure after printing the file name.
     */
    public static Image loadImage(String file){
        try {
            return Image.createImage(file);
        }
        catch( Exception ex ){
            System.out.println("=====Error on loadImage======");
            System.out.println("image file is: " + file);
            ex.printStackTrace();
            return null;
        }
    }

    // Always drawn at a fixed top-left position; x and y are not used.
    public static void drawOutlineText( String text, int x, int y, int color, int anchor, int anchor2, Graphics g ){
        // Black copies offset one and two pixels right and down form a shadow under the coloured
        // copy drawn last at (1,1).
        g.setColor( 0 );
        g.drawString( text, 2, 1, Graphics.TOP|Graphics.LEFT );
        g.drawString( text, 3, 1, Graphics.TOP|Graphics.LEFT );
        g.drawString( text, 1, 2, Graphics.TOP|Graphics.LEFT );
        g.drawString( text, 1, 3, Graphics.TOP|Graphics.LEFT );
        g.drawString( text, 2, 2, Graphics.TOP|Graphics.LEFT );
        g.drawString( text, 3, 3, Graphics.TOP|Graphics.LEFT );
        g.setColor( color );
        g.drawString( text, 1, 1, Graphics.TOP|Graphics.LEFT );
    }

    /**
     * Colours are split into 8-bit red, green and blue parts, and the per-pixel step is kept times
     * 100 for precision; black to 0xFF0000 over width 100 gives rr 255, so column 50 gets red 127.
     * Each rectangle reaches the far edge and later ones overdraw earlier ones, and a zero width
     * or height draws nothing.
     */
    public static void drawBox(int startColor, int endColor, int x, int y, int width, int height, boolean horizontal, Graphics g) {
        int r1 = startColor / 256 / 256;
        int g1 = startColor / 256 % 256;
        int b1 = startColor & 0xff;
        int r2 = endColor / 256 / 256;
        int g2 = endColor / 256 % 256;
        int b2 = endColor & 0xff;
        if (horizontal && width != 0) {
            int rr = 100 * (r2 - r1) / width;
            int rg = 100 * (g2 - g1) / width;
            int rb = 100 * (b2 - b1) / width;
            for( int i=0; i<width; i++ ){
                g.setColor(r1 + i * rr / 100, g1 + i * rg / 100, b1 + i * rb / 100);
                g.drawRect(x + i, y, width - i, height);
            }
        }
        else if (height != 0 && width != 0) {
            int rr = 100 * (r2 - r1) / height;
            int rg = 100 * (g2 - g1) / height;
            int rb = 100 * (b2 - b1) / height;
            for( int i=0; i<height; i++ ){
                g.setColor(r1 + i * rr / 100, g1 + i * rg / 100, b1 + i * rb / 100);
                g.drawRect(x, y + i, width, height - i);
            }
        }
    }

    /**
     * Four one-pixel offsets in color2 make an outline around the color1 text.
     */
    public static void drawText(String text, int x, int y, int color1, int color2, int anchor, Graphics g) {
        g.setColor(color2);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color1);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The paused flag makes SoundPlayer calls happen only on real changes. While paused, the loop
     * skips work but keeps sleeping.
     */
    public final void showNotify(){
        if( !paused ){
            return ;
        }
        SoundPlayer.resume();
        paused = false;
    }

    public final void hideNotify(){
        if( paused ){
            return ;
        }
        SoundPlayer.pause();
        paused = true;
    }

    /**
     * Breaks by character width, not at spaces: token_end is the last index that fit, so overflow
     * at index i cuts before i, and a newline at i cuts after it, then the newline is stripped.
     * When the first character alone is too wide it is still taken, so the loop always advances.
     * With room for three characters, "abcde" gives "abc" and "de", and "ab\ncd" gives "ab" and
     * "cd". The remainder that fits, even an empty string, is added last.
     */
    public static void wrapText(Vector v, String s, int width) {
        try {
            while (true) {
                int token_end = 0;
                int line_length = 0;
                int end;
                int i = 0;
                while (true) {
                    if( i >= s.length() ){
                        end = 0;
                        break;
                    }
                    if( s.charAt(i) == '\n' ){
                        end = i == 0 ? token_end + 1 : token_end + 2;
                        break;
                    }
                    if( (line_length += font.charWidth( s.charAt(i) )) > width ){
                        end = token_end + 1;
                        break;
                    }
                    token_end = i;
                    i++;
                }
                int line_end = end;
                if( end == 0 ){
                    v.addElement(s);
                    return;
                }
                String lineText;
                if( s.charAt(line_end-1) == '\n' ){
                    lineText = s.substring(0, line_end-1);
                }
                else {
                    lineText = s.substring(0, line_end);
                }
                v.addElement( lineText );
                s = s.substring( line_end, s.length() );
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Array form of the wrapping above, using the shared font.
     */
    public static String[] wrapText( String s, int w ){
        Vector v = new Vector();
        wrapText( v, s, w );
        String[] strings = new String[v.size()];
        v.copyInto( strings );
        return strings;
    }

    public static int measureWidth(String string){
        return font.stringWidth(string);
    }

    public final void flushGraphics(){
        Graphics g = graphics;
        if( screenStack != null ){
            screenStack.render(g);
            // Clip is reset after the screens render so the buttons can be drawn anywhere on the
            // canvas.
            g.setClip( 0, 0, width, height );

            if( leftButtonFrame != -1 ){
                // Buttons sit one pixel in from the bottom corners.
                g.drawImage( buttonImages[leftButtonFrame], 
                             1, height-1, 
                             Graphics.LEFT|Graphics.BOTTOM );
            }

            if( rightButtonFrame != -1){
                g.drawImage( buttonImages[rightButtonFrame], 
                             width-1,
                             height-1, 
                             Graphics.RIGHT|Graphics.BOTTOM );
            }
        }
        super.flushGraphics();
    }

}
