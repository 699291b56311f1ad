/*
 * Carries a result code back to the game's JavaScript, with optional error, external and
 * order-number text. Setting a code through the one-argument constructor or setCode also sets
 * humanTip from the fixed table in tipOf, and setHumanTip can replace that tip afterwards.
 */
package com.brasalia.mjq.lib;

import java.io.Serializable;

/**
 * 回调结果：返回给js的结果码和提示文字
 */
public class Result implements Serializable {
	private int code;
	private String error;
	private String external;
	private String humanTip;
	private String orderno;

	public Result() {
	}

	public Result(int code) {
		this.code = code;
		this.humanTip = tipOf(code);
	}

	// the tip shown to the player for each code the SDK sends
	private static String tipOf(int code) {
		// Codes 0, 1 and 101 share one success tip. Any code not listed, such as 3 or -1, yields
		// null, so humanTip stays null unless it is set by hand.
		switch (code) {
		case 0:
		case 1:
		case 101:
			return "成功";
		case 2:
			return "支付成功";
		case 51:
			return "操作失败，请重试";
		case 202:
			return "正在录音";
		case 203:
			return "没有在录音";
		case 1001:
			return "尚未登录";
		case 1002:
			return "网络不可用，请检查网络";
		case 1008:
			return "支付失败";
		case 1010:
			return "支付已取消";
		default:
			return null;
		}
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
		// This also resets humanTip, so a custom tip set earlier is lost whenever the code
		// changes.
		this.humanTip = tipOf(code);
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getExternal() {
		return external;
	}

	public void setExternal(String external) {
		this.external = external;
	}

	public String getHumanTip() {
		return humanTip;
	}

	public void setHumanTip(String humanTip) {
		this.humanTip = humanTip;
	}

	public String getOrderno() {
		return orderno;
	}

	public void setOrderno(String orderno) {
		this.orderno = orderno;
	}

	@Override
	public String toString() {
		return "Result{code=" + code + ", error=" + error + ", external=" + external + ", humanTip=" + humanTip
				+ ", orderno=" + orderno + "}";
	}
}
