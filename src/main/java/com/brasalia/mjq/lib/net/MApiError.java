/*
 * Volley error that carries a failed server response, with its status note as the error message.
 */
package com.brasalia.mjq.lib.net;

import com.android.volley.VolleyError;
import com.brasalia.mjq.lib.model.response.ResponseData;

public class MApiError extends VolleyError{
	public ResponseData data;
	
	public MApiError(ResponseData data) {
		super(data.statusnote);
		this.data = data;
	}
    
}
