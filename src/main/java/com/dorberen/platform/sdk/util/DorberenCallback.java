/*
 * Receives the service a request ran for, together with the response as a string.
 */
package com.dorberen.platform.sdk.util;

import com.dorberen.platform.sdk.Dorberen;

public interface DorberenCallback {
	void callback(Dorberen dorberen, String response);
}
