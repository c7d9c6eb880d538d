/*
 * Plain mutable holder for one payment order: merchant, order number, amount and two return
 * addresses, each with a getter and setter and no checks.
 */
package cn.alnoro.sdk.pay.entity;

/**
 * 支付订单
 */
public class PayOrder {
	private String mch;			//商户号
	private String order;		//订单号
	/**
	 * Whole fen only: 1990 here means 19.90 yuan, because an int holds no fraction.
	 */
	private int price;			//支付金额(分)
	private String notify;		//支付结果通知地址(服务器端)
	private String callback;	//支付完成后返回地址

	public String getMch() {
		return mch;
	}

	public void setMch(String mch) {
		this.mch = mch;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getNotify() {
		return notify;
	}

	public void setNotify(String notify) {
		this.notify = notify;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}
}
