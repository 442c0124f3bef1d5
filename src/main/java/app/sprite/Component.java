/*
 * Base for screen components that chain through the child field. setChild appends to the end of
 * the chain, and handleKey, handlePointer and render pass down it, so the last component gets
 * input and paints over the ones before it. Subclasses supply paintContent, onKeyPressed,
 * onPointerPressed, update and dispose, and can call throttleKey. The base sends three key values
 * to a ComponentListener and runs a slide-in panel animation that setSize starts and each
 * paintSlide call advances.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Component {
    private static Image bgImage;
    private static Image cursorIcon;
    protected static Image cursorIconAlt;
    private static int cursorWidth;
    private static int cursorHeight;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private int slideX;
    private int slideY;
    /**
     * Pixels taken off the inset on each paintSlide call. setSize rescales the shorter side's step
     * so that side takes about as many calls as the longer one.
     */
    private int slideStepX = 12;
    private int slideStepY = 12;
    private boolean repaintAlways = false;
    private ComponentListener listener;
    byte leftKey = -1;
    byte rightKey = -1;
    /**
     * Next component in the chain, or null when this one is the last and takes input itself.
     */
    Component child;
    private boolean needsRedraw;
    private boolean locked;
    private int lastKey;
    private long lastKeyTime;
    private long lastRepeatTime;

    /**
     * Starts the slide with half the size as the inset. Example: width 100 and height 200 give
     * slideY 100 and slideStepX 100/(100/12) = 100/8 = 12. When the longer half is below 12, the
     * inner quotient is 0 and the division throws ArithmeticException.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.slideX = width >> 1;
        this.slideY = height >> 1;
        if(height > width) {
            this.slideStepX = width / (this.slideY / this.slideStepY);
        }

        if(width > height) {
            this.slideStepY = height / (this.slideX / this.slideStepX);
        }

        this.slideX = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final byte getLeftKey() {
        return this.leftKey;
    }

    public final byte getRightKey() {
        return this.rightKey;
    }

    /**
     * Returns true when the caller should ignore key, meaning the same nonzero key came again
     * within 300 ms of its first press. Example: a press at 0 ms records the key, repeats at 100
     * and 250 ms return true, and one at 400 ms returns false. Passing 0 forgets the key, so the
     * next press starts a new window.
     */
    protected final boolean throttleKey(int key) {
        if(key == 0) {
            if(this.lastKey != 0) {
                this.lastKey = 0;
            }
        } else if(this.lastKey != 0 && this.lastKey == key) {
            long now = System.currentTimeMillis();
            if(now - this.lastKeyTime < 300L) {
                return true;
            }

            if(now - this.lastRepeatTime >= 0L) {
                this.lastRepeatTime = now;
            }
        } else {
            this.lastKey = key;
            this.lastKeyTime = System.currentTimeMillis();
        }

        return false;
    }

    public final void setRepaintAlways(boolean repaintAlways) {
        this.repaintAlways = repaintAlways;
    }

    public final void lock() {
        this.locked = true;
    }

    /**
     * With a child, the key goes down the chain, and a repaintAlways parent first gets
     * onKeyPressed(0). The last component clears the canvas keys and then sends 32, 64 and 16 to
     * its listener as next, previous and confirm. Other keys, and every key when there is no
     * listener, go to onKeyPressed.
     */
    public final void handleKey(int key) {
        if(this.child != null) {
            if(this.repaintAlways) {
                this.onKeyPressed(0);
            }

            this.child.handleKey(key);
        } else if(this.listener != null) {
            if(key == 32) {
                Game2.canvas.clearKeys();
                this.listener.onNext(this);
            } else if(key == 64) {
                Game2.canvas.clearKeys();
                this.listener.onPrevious(this);
            } else if(!this.locked && key == 16) {
                Game2.canvas.clearKeys();
                this.listener.onConfirm(this);
            } else {
                this.onKeyPressed(key);
            }
        } else {
            this.onKeyPressed(key);
        }
    }

    public final void setListener(ComponentListener listener) {
        this.listener = listener;
    }

    public final void setKeys(byte leftKey, byte rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    public final void requestRedraw(boolean redraw) {
        this.needsRedraw = true;
    }

    /**
     * Appends to the end of the chain rather than replacing an existing child, and flags each
     * component it passes through so that component repaints once beneath the new one.
     */
    public final void setChild(Component component) {
        this.needsRedraw = true;
        if(this.child != null) {
            this.child.setChild(component);
        } else {
            this.child = component;
        }
    }

    /**
     * A component paints when it is last in the chain, has repaintAlways set or is flagged, and
     * its child then paints over it, so ancestors are drawn before descendants.
     */
    public final void render(Graphics graphics) {
        if(this.child == null || this.repaintAlways || this.needsRedraw) {
            this.paintContent(graphics);
            this.needsRedraw = false;
        }

        if(this.child != null) {
            this.child.render(graphics);
        }

    }

    public final boolean handlePointer(int pointerX, int pointerY) {
        if(this.child != null) {
            return this.child.handlePointer(pointerX, pointerY);
        } else {
            return this.onPointerPressed(pointerX, pointerY);
        }
    }

    public abstract void update();

    public abstract boolean onPointerPressed(int pointerX, int pointerY);

    public abstract void onKeyPressed(int key);

    public abstract void paintContent(Graphics graphics);

    public abstract void dispose();

    public final boolean isSliding() {
        return this.slideX != 0 || this.slideY != 0;
    }

    /**
     * Draws the panel centred, with the inset split over both sides, then shrinks the inset.
     * Example: height 200 with step 12 draws heights 100, 112 and so on up to 196, then 200 once
     * the inset clamps to 0. True comes back only from a call that drew the full size.
     */
    public final boolean paintSlide(Graphics graphics) {
        drawPanel(this.x + (this.slideX >> 1), this.y + (this.slideY >> 1), this.width - this.slideX, this.height - this.slideY, graphics);
        if(this.slideX == 0 && this.slideY == 0) {
            return true;
        } else {
            if(this.slideX != 0) {
                this.slideX -= this.slideStepX;
                if(this.slideX < 0) {
                    this.slideX = 0;
                }
            }

            if(this.slideY != 0) {
                this.slideY -= this.slideStepY;
                if(this.slideY < 0) {
                    this.slideY = 0;
                }
            }

            return false;
        }
    }

    public static void drawPanel(int left, int top, int width, int height, Graphics graphics) {
        graphics.setColor(2376246);
        Game2.drawBox(1186079, 2376246, left, top, width, height, false, graphics);
        graphics.setColor(529953);
        graphics.drawRect(left, top, width, height);
    }

    /**
     * Draws two nested outlines, then tiles bgImage every 36 pixels inside the area inset by 2.
     * The clip set here stays on graphics after return, so later drawing stays clipped until it is
     * reset.
     */
    public static void drawFrame(int left, int top, int width, int height, Graphics graphics) {
        graphics.setColor(2236962);
        graphics.drawRect(left, top, width - 1, height - 1);
        graphics.setColor(13880759);
        graphics.drawRect(left + 1, top + 1, width - 3, height - 3);
        int tileX = 0;
        int tileY = 0;
        graphics.setClip(left + 2, top + 2, width - 4, height - 4);

        for(tileY = top + 2; tileY <= top + height - 2; tileY += 36) {
            for(tileX = left + 2; tileX <= left + width - 2; tileX += 36) {
                graphics.drawImage(bgImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public static final void drawCursorLeft(int x, int y, int unused, Graphics graphics) {
        graphics.drawRegion(cursorIcon, 0, 0, cursorWidth, cursorHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawCursorRight(int x, int y, int unused, Graphics graphics) {
        graphics.drawRegion(cursorIcon, 0, 0, cursorWidth, cursorHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT270, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void drawImageRotated90(Image image, int x, int y, int width, int height, int unused, Graphics graphics) {
        graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    public static void drawImageRotated270(Image image, int x, int y, int width, int height, int unused, Graphics graphics) {
        graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT270, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    public static void drawImageRotated180(Image image, int x, int y, int width, int height, int unused, Graphics graphics) {
        graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    static {
        bgImage = Game2.loadImage("/ui/ui_bg.png");
        Image[] cursorFrames = Game2.loadImageArray("/ui/cursor_0.png", 15, 10);
        cursorFrames = Game2.loadImageArray("/ui/cursor_1.png", 10, 15);
        cursorIcon = cursorFrames[0];
        cursorIconAlt = cursorFrames[1];
        cursorWidth = cursorIcon.getWidth();
        cursorHeight = cursorIcon.getHeight();
    }
}
