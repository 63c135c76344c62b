/*
 * Callback invoked with a success flag and the JSON data a request returned.
 */
package com.drarador.request;

import com.drarador.base.OTJson;

public interface AfterRequestHandler {
	public void afterRequest(Boolean success, OTJson retData);
}
