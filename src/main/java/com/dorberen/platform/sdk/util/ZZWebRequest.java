/*
 * The final fields make @Data generate a constructor taking path then json, and equality by both
 * fields, which the queue test relies on.
 */
package com.dorberen.platform.sdk.util;

import lombok.Data;

/**
 * A request as it is kept for sending: the path under the API base URL and its JSON body.
 */
@Data
public class ZZWebRequest {
	private final String path;
	private final String json;
}
