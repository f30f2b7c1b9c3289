/*
 * Plain data: @Data gives it accessors, and attributes stays null when the payload lacks it.
 */
package com.dorberen.platform.sdk;

import java.util.HashMap;

import lombok.Data;

/**
 * The signed-in user of a login token, as Gson reads it from the token's payload.
 */
@Data
public class ZZToken {
	private String uuid;
	private String name;
	private HashMap<String, Object> attributes;
}
