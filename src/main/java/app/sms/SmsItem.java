package app.sms;

public final class SmsItem {
    /**
     * Identifies the payment channel. register always sets it equal to itemId.
     */
    public byte channel;//支付点的编号
    /**
     * Also the RecordStorage record id for this item's sent-message count.
     */
    public byte itemId;//商品的编号，也是存档记录的编号
    boolean autoRetry; //全部发送完后是否把已发送条数清零
    byte defaultPrice; //默认价格
    byte price; // 当前商品价格
    String title; //商品名称
    String text;//商品说明文字
    SmsItem(byte channel, byte itemId, boolean autoRetry, byte defaultPrice, byte price, String title, String text) {
        this.channel = channel;
        this.itemId = itemId;
        this.autoRetry = autoRetry;
        this.defaultPrice = defaultPrice;
        this.title = title;
        this.text = text;
        this.price = price;
    }
    //按当前价格（为0时用默认价格）计算需要发送的条数
    final byte divideBy(int value) {
        // A price of 0 means "use defaultPrice". For example, defaultPrice 6 with value 2 gives 3
        // messages. Integer division drops any remainder.
        return (byte) (price != 0 ? (price / value) : (defaultPrice / value));
    }
}
