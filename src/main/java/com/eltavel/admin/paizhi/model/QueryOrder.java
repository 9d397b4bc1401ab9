/*
 * Plain data object for an order: order, device and cabinet identifiers, the slot's row and column
 * as strings, the price, payment type, status, and the product details.
 */
package com.eltavel.admin.paizhi.model;

public class QueryOrder {

	 
	/**
	 * 订单号
	 */
	private String order_no;

	/**
	 * Row and col stay strings. CommandUtil turns them into a motor index only when both are
	 * digits.
	 */
	private String row;

	/**
	 * 设备编号
	 */
	private String dev_no;

	/**
	 * 商柜编号A,B,C,D...
	 */
	private String sev_no;

	/**
	 * 商柜 列
	 */
	private String col;

	/**
	 * 总价
	 *
	 */
	private float total_fee;

	/**
	 * 支付方式
	 */
	private int pay_type;


	/**
	 * No values for status are defined in this class. A new instance holds 0 here and 0 in time.
	 */
	private int status;

	private long time;

	private String true_name;

	private String goods_name;

	private String spec;

	private String edate;

	private String batch;

	private String vendor;

	public String getOrder_no() {
		return order_no;
	}

	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}

	/**
	 * total_fee is a float, so an amount such as 0.1 is not held exactly.
	 */
	public float getTotal_fee() {
		return total_fee;
	}

	public void setTotal_fee(float total_fee) {
		this.total_fee = total_fee;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPay_type() {
		return pay_type;
	}

	public void setPay_type(int pay_type) {
		this.pay_type = pay_type;
	}

	public String getDev_no() {
		return dev_no;
	}

	public void setDev_no(String dev_no) {
		this.dev_no = dev_no;
	}

	public String getSev_no() {
		return sev_no;
	}

	public void setSev_no(String sev_no) {
		this.sev_no = sev_no;
	}

	public String getRow() {
		return row;
	}

	public void setRow(String row) {
		this.row = row;
	}

	public String getCol() {
		return col;
	}

	public void setCol(String col) {
		this.col = col;
	}

	/**
	 * The last six fields have getters but no setters in this class, so code here never assigns
	 * them and they stay null unless filled in some other way.
	 */
	public String getTrue_name() {
		return true_name;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public String getSpec() {
		return spec;
	}

	public String getEdate() {
		return edate;
	}

	public String getBatch() {
		return batch;
	}

	public String getVendor() {
		return vendor;
	}
}
