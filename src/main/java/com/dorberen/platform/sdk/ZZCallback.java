/*
 * Reports a call's outcome as a status code plus data whose type depends on the call.
 */
package com.dorberen.platform.sdk;

public interface ZZCallback {
	void processResponse(int status, Object data);
}
