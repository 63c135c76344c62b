/*
 * Callback handed an OTDataRequest so the implementer can set it up.
 */
package com.drarador.request;

import com.drarador.data.OTDataRequest;

public interface PrepareRequestHandler {
	public void prepareRequest(OTDataRequest request);
}
