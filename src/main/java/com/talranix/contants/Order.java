/*
 * Serializable payment order passed in an Intent extra; its price and order id are read back to
 * build the payment request.
 */
package com.talranix.contants;

import java.io.Serializable;

/**
 * 支付订单，经 Intent/Bundle 传给支付界面
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;//订单名
	private String details;//订单说明
	/**
	 * Kept as text; the payment screen builds it with two decimals, so 12.5 becomes "12.50".
	 */
	private String price;//订单金额，两位小数
	private String orderId;//订单号

	public Order() {
	}

	public Order(String title, String details, String price, String orderId) {
		this.title = title;
		this.details = details;
		this.price = price;
		this.orderId = orderId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
