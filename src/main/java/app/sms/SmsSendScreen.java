/*
 * Runs the purchase screen for one registered item. The constructor starts an SmsSender session,
 * works out how many messages the price needs and how many remain from the saved count, then fills
 * the text placeholders. openSendScreen shows the screen and polls soft keys every 33 ms until a
 * status is set. The left key starts run on a new thread, which sends one message, saves the count
 * and stages new labels through setCommands for the loop to publish. The result is 1 for back,
 * leave or exit after failure, and 2 for exit after success.
 */
package app.sms;

import app.sprite.Game2;
import app.ui.ScrollingText;
import app.ui.TabbedPanel;
import app.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SmsSendScreen extends TabbedPanel implements Runnable {
    /**
     * Substituted for #phone in the item text.
     */
    static String phoneNumber = "13800138000";

    /**
     * Price units per message: an item's message count is its price divided by this, e.g. default
     * price 2 over divisor 2 gives one message.
     */
    static byte divisor = 2;
    private static Hashtable itemsById = new Hashtable();
    private static Hashtable itemsByCode = new Hashtable();
    private static Vector itemCodes = new Vector();
    /**
     * 0 while the screen is open; openSendScreen sets 1 or 2 to end its loop.
     */
    private byte status;
   private String infoText = "";
    private SmsItem item;
   private byte sentCount;
    private ScrollingText sender;
    private static String sendLabel;
    private static String backLabel;
    private static String exitLabel;
    private static String confirmLabel;
    private static String leaveLabel;

    private SmsSendScreen(byte code, MIDlet midlet) {
        super(0, 0, Game2.canvas.getWidth(), Game2.canvas.getHeight());
        this.status = 0;
        byte itemCode = code;
        SmsSendScreen screen = this;
        int remaining = 0;
        String label = sendLabel = "Gửi";
        backLabel = "Trở về";

        exitLabel = "Ly khai";
        confirmLabel = label;
        leaveLabel = "Rời khỏi";
        SmsItem source;
        String description;
        this.infoText = "";
        SmsSender.initSession(0, itemCode);
        SmsSender.confirmPending = SmsSender.introShown;
        description = SmsSender.session.getDescription();
        this.infoText = "\n\n" + description;
        // remaining is total minus the saved count, so sentCount ends up equal to the stored byte.
        int total = (source = (SmsItem) itemsByCode.get(new Byte(itemCode))).divideBy(divisor);
        remaining = getRemaining(source.itemId);
        this.sentCount = (byte) (total - remaining); //已经发送了多少条短信
        if (total == 1) {
            //只需发送一条
            this.item = new SmsItem(source.channel, source.itemId, source.autoRetry, source.defaultPrice, (byte) 0, source.title, "        " + source.text + screen.infoText + "\n你已成功发送了" + (total - remaining) + "Đầu tin nhắn , còn cần gửi đi" + remaining + "Đầu tin nhắn .");
        } else if (total == remaining) {
            //一条都还没发送时进这里
            this.item = new SmsItem(source.channel, source.itemId, source.autoRetry, source.defaultPrice, (byte) 0, source.title, "        " + source.text + screen.infoText + "\n你已成功发送了" + (total - remaining) + "Đầu tin nhắn , còn cần gửi đi" + remaining + "Đầu tin nhắn ." + SmsSender.statusMessage);
        } else {

            //按剩余条数重新计算默认价格
            this.item = new SmsItem(source.channel, source.itemId, source.autoRetry, (byte) (remaining * divisor), source.defaultPrice, source.title, "        " + source.text + screen.infoText + "\n你已成功发送了" + (total - remaining) + "Đầu tin nhắn , còn cần gửi đi" + remaining + "Đầu tin nhắn ." + SmsSender.statusMessage);
        }
        this.addTabWithInset(this.item.title, this.sender = new ScrollingText(0, 0, 0, 0));
        SmsItem shown = this.item;
        byte perMessage = divisor;
        SmsItem current = shown;
        byte times = current.divideBy(perMessage);
        String content = new String(current.text);
        // #money shows the price, or the default price when price is 0, the same choice divideBy
        // makes.
        if (current.price != 0) {
            content = StringUtil.replaceAll(content, "#money", current.price + "", true);
        } else {
            content = StringUtil.replaceAll(content, "#money", current.defaultPrice + "", true);
        }
        // #time gets the message count and #onetimemoney the divisor.
        content = StringUtil.replaceAll(content, "#time", times + "", true);
        content = StringUtil.replaceAll(content, "#onetimemoney", perMessage + "", true);
        content = StringUtil.replaceAll(content, "#phone", phoneNumber, true);
        this.showText(content);
        // These labels appear only after openSendScreen's loop publishes them.
        this.setCommands(sendLabel, backLabel);
    }
    
    private synchronized void showText(String text) {
        sender.setText(text);
    }

    /**
     * Set with a status by the right soft key; the loop also breaks on it when a non-soft key
     * arrives.
     */
    private boolean finished;
    /**
     * True while labels staged by setCommands wait to be published; read and written under the
     * screen's lock.
     */
    private boolean hasPending;
    private static String leftCommand;
    private static String rightCommand;
    private static String nextLeft;
    private static String nextRight;
    private synchronized void setCommands(String left, String right) {
        nextLeft    = left;
        nextRight   = right;
        hasPending = true;
    }

    /**
     * Draws the published labels in white at the bottom corners, left and right, over the tabbed
     * content.
     */
    public final void paintContent(Graphics g) {
        super.paintContent(g);
        g.setColor(16777215);
        if (leftCommand != null) {
            Game2.drawText(leftCommand, 2,  height-2, 16777215, 0, 36, g);
        }
        if (rightCommand != null) {
            Game2.drawText(rightCommand, width-2, height-2, 16777215, 0, 40, g);
        }

    }

    /**
     * A result of 0 from sendPayload counts as sent; the new count is saved before choosing the
     * next step, so a later screen resumes from it.
     */
    public final void run() {
        byte total = item.divideBy(divisor);
        byte result;
        if ((result = SmsSender.sendPayload(this.item.channel, (byte) 1)) == 0) {
            //发送成功
            this.sentCount++;
            RecordStorage.saveRecord(item.itemId, this.sentCount, divisor);
            String message;
            if (this.sentCount >= total) {
                // autoRetry items reset their saved count to 0, so the next purchase needs every
                // message again.
                if (this.item.autoRetry) {
                    RecordStorage.saveRecord(item.itemId, 0, divisor); //条数存0
                }
                message = SmsSender.successMessage;
                this.showText(message); //显示购买成功
                this.setCommands(null, exitLabel); //只保留退出键
                return;
            } else {
                //还有未发送的条数
                message = "G\u1eedi \u0111i th\u00e0nh c\u00f4ng" + this.sentCount + "Đầu , còn cần gửi đi" + (total - this.sentCount) + "Đầu tin nhắn (" + divisor + "G\u1eedi \u0111i?" + this.infoText;
                //显示发送成功 开启confirm 确认键有效
                this.showText(message);
                // confirmLabel equals sendLabel, so the left key sends the next message the same
                // way.
                this.setCommands(confirmLabel, leaveLabel);
                return;
            }
        } else {
            //发送失败
            this.sender.setText(SmsSender.failureMessage); //显示发送失败
            this.setCommands(null, exitLabel); //只保留退出键
            return;
        }
    }

    private synchronized void setStatus(byte value) {
        this.status = value;
    }

    private synchronized byte getStatus() {
        return this.status;
    }

    /**
     * Reads the saved count from the record whose id equals the item code, opening and closing the
     * store around it, e.g. total 3 with 1 saved gives 2.
     */
    public static int getRemaining(byte code) {
        byte total  = ((SmsItem) itemsByCode.get(new Byte(code))).divideBy(divisor);
        byte recordId = code;
        RecordStorage.openStore("sanguo_uc_91", 36, null);
        byte[] record = RecordStorage.readRecord(recordId);
        RecordStorage.closeStore();
        return total - record[0];
    }

    /**
     * Synchronized on the class, so only one send screen runs its loop at a time; the caller
     * blocks until a status is set.
     */
    public static synchronized byte openSendScreen(byte code, MIDlet midlet) {
        SmsSendScreen screen = new SmsSendScreen(code, midlet);
        Game2.canvas.show(screen);

        while (screen.getStatus() == 0) {
            int key;
            //32为左软键，64为右软键
            if ((key = Game2.canvas.getPressedKeys()) != 32 && key != 64) {
                if (screen.finished) {
                    break;
                }
                screen.onKeyPressed(key);
            } else {
                try {
                    if (key == 32 && leftCommand != null) {
                        if (leftCommand.equals(sendLabel)) {
                            // Clearing the labels before starting the thread leaves the left key
                            // dead until run stages new ones, so one press starts one send.
                            screen.setCommands(null, null);
                            screen.showText("Đang gửi, xin đợi !");
                            (new Thread(screen)).start();
                        } else if (leftCommand.equals(confirmLabel)) {
                            screen.setCommands(null, null);
                            screen.showText("Đang gửi, xin đợi !");
                            (new Thread(screen)).start();
                        }
                    } else if ((key == 64 && rightCommand != null)) {
                        if (rightCommand.equals(backLabel)) {
                            screen.setStatus((byte) 1);
                            screen.finished = true;
                        } else if (rightCommand.equals(exitLabel)) {
                            // Status 2 only when SmsSender.getResultCode() is 0, otherwise 1.
                            if (SmsSender.getResultCode() == 0) {
                                screen.setStatus((byte) 2);
                                screen.finished = true;
                            } else {
                                screen.setStatus((byte) 1);
                                screen.finished = true;
                            }
                        } else if (rightCommand.equals(leaveLabel)) {
                            screen.setStatus((byte) 1);
                            screen.finished = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keys are cleared after a soft-key press so the same press is not handled again
                // on the next frame.
                Game2.canvas.clearKeys();
            }
            // Publishes the labels staged by setCommands on this thread, keeping every command
            // comparison on one thread; the screen's lock keeps a send thread's setCommands out
            // while they are taken.
            synchronized (screen) {
                if (screen.hasPending) {
                    leftCommand = nextLeft;
                    rightCommand = nextRight;
                    screen.hasPending = false;
                    nextLeft = null;
                    nextRight = null;
                }
            }
            Game2.canvas.flushGraphics();
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The labels are static, so they are cleared here to keep them off the next screen.
        leftCommand = null;
        rightCommand = null;
        screen.hasPending = false;
        screen.finished = false;
        Game2.canvas.popScreen();
        return screen.getStatus();
    }

    /**
     * code is not read; divisor returns to 2 and SmsSender's state is reset.
     */
    public static void resetDivisor(byte code) {
        divisor = 2;
        SmsSender.resetState();
    }

    /**
     * channel and itemId are both code, default price 2 and price 0; the entry goes into both
     * tables and the code list, so registering a code twice leaves duplicate list entries.
     */
    public static void register(byte code, boolean autoRetry, byte price, String title, String message) {
        SmsItem entry = new SmsItem(code, code, autoRetry, (byte) 2, (byte) 0, title, message);
        itemsById.put(new Byte(code), entry);
        itemsByCode.put(new Byte(code), entry);
        itemCodes.addElement(new Byte(code));

    }

    /**
     * An unregistered code makes the lookup null, and the field access then throws
     * NullPointerException.
     */
    public static String getTitle(byte code) {
        SmsItem entry;
        return (entry = (SmsItem) itemsByCode.get(new Byte(code))).title;
    }

}
