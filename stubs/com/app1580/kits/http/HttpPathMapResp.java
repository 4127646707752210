/*
 * Stand-in for the com.app1580 kit's HttpPathMapResp: the callbacks of one API request, called on
 * the main thread.
 */
package com.app1580.kits.http;

import com.app1580.util.PathMap;

public interface HttpPathMapResp {
	void success(PathMap result);

	void fail(HttpError result);
}
