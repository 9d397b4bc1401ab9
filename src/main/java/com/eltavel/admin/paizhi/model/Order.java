package com.eltavel.admin.paizhi.model;

public class Order {

	 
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


	private int status;

	private long time;
}
