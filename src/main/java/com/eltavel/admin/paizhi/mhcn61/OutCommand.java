/*
 * Hex strings for the coin-out serial protocol: S_ values are compared with reply text, and the
 * test activity sends CMD_QUERY, CMD_WITHOUT_RESPONSE and CMD_RESET. CMD_QUERY and CMD_RESET hold
 * the same strings that MH125GAOutCoin.query and reset build.
 */
package com.eltavel.admin.paizhi.mhcn61;

public class OutCommand {
	public static final String S_RESET="00";//reset
	/**接收完成 */
	public static final String S_RECEIVE_CLEAR="050103090012";//receive finished
	/**	接收CLEAR完成 */
	public static final String S_CLEAR_FINISH="05010304020F";// finish clear
	/**预备 */
	public static final String S_RESERVE="05010304020F";
	/**按键和极端传感器被拉出来 */
	public static final String S_INSUFFICIENT_COIN="05010304010E";
	/**缺币状态 */
	public static final String S_LACK_COIN="05010304222F";
	/**
	 * Holds the same string as S_GIVE_FINISH. S_CLEAR_FINISH, S_RESERVE and CMD_LACK also share
	 * one value, so a text match cannot tell such constants apart.
	 */
	public static final String S_PAYOUT_SUCCEED_FINISHED="050103080011";
	/**出币成功或结束 */
	public static final String S_GIVE_SUCCESS="050103070010";
	
	/**数据错误或非法 */
	public static final String S_RE_NAK="050103BB";

	public static final String S_GIVE_FINISH="050103080011";
	//single cmd
	public static final String CMD_RESET="05100312002A";
	/**正常 */
	public static final String CMD_NORMAL="05010304000D";
	/**按键和极端传感器被拉出来 */
	public static final String CMD_BUTTON_POLE_SENSOR="05010304010E";
	/**缺币状态 */
	public static final String CMD_LACK="05010304020F";
	/**两个出币传感器触发，缺币或有币卡住 */
	public static final String CMD_OUT_SENSOR ="050103040815";
	/**
	 * 不带应答-51031310（10为出币数量53）
	 * 带应答   -51031410（10为出币数量53）
	 */
	public static final String CMD_WITHOUT_RESPONSE ="051003101038";
	/**
	 * 查询-    51031100（00为币盘空1，有币0）
	 */
	public static final String CMD_QUERY =  "051003110029";
	/**出币应答 */
	public static final String CMD_ANWSER =  "050103AA10C3";
}
