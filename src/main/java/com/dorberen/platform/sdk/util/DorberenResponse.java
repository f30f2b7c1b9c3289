/*
 * @Data gives it accessors; status stays 0 and the other fields null when Gson finds no such keys.
 */
package com.dorberen.platform.sdk.util;

import lombok.Data;

/**
 * The platform's answer: a status, and a payload when it is 200 or a message when it is not.
 */
@Data
public class DorberenResponse {
	private int status;
	private Object payload;
	private String message;
}
