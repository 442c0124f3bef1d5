/*
 * Carries the result of PaymentCodes.createPayment; the setters are package-private, so only code
 * in app.sms fills it and other callers read it through the getters.
 */
package app.sms;

//支付信息
public final class PaymentInfo {
	/**
	 * Only 1 or 2 when set by createPayment.
	 */
	private int kind; //所用收费代码的编号
	private String textGame; //短信内容
    private String destination; //短信目标号码
    private String description; //描述
    /**
     * Null, like freeText, unless createPayment found the free flag set.
     */
    private String freeDest; //免费目标号码
    private String freeText; //免费短信内容

	public final String getText() {
        return textGame;
    }
    
    final void setText(String text) {
        this.textGame = text;
    }

    public final String getDestination() {
        return destination;
    }

    final void setDestination(String destination) {
        this.destination = destination;
    }

    public final int getKind() {
        return kind;
    }

    final void setKind(int kind) {
        this.kind = kind;
    }

    final void setDescription(String description) {
        this.description = description;
    }
    public final String getDescription() {
        return this.description;
    }
    
    public final String getFreeText() {
        return freeText;
    }
    
    final void setFreeText(String freeText) {
        this.freeText = freeText;
    }
    public final String getFreeDest() {
        return freeDest;
    }
    
    final void setFreeDest(String freeDest) {
        this.freeDest = freeDest;
    }

}
