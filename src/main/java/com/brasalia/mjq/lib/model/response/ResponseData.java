package com.brasalia.mjq.lib.model.response;

import java.io.Serializable;

/**
 * 服务器应答：status 为 0 表示成功，statusnote 为说明
 */
public class ResponseData implements Serializable {
	/**
	 * Starts at -1, so an answer without a status is not a success.
	 */
	public int status = -1;
	public String statusnote;
	/** the answer as received */
	public transient String rawJson;

	public boolean isSuccess() {
		return status == 0;
	}
}
