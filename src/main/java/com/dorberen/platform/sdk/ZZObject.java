/*
 * Lombok's @Data derives accessors, equals and hashCode from all three fields, so equality
 * includes the service. attributes starts empty, so subclasses can put into it without a null
 * check.
 */
package com.dorberen.platform.sdk;

import java.util.HashMap;

import lombok.Data;

/**
 * Base of the objects the SDK hands out: the service they report through, their id and their
 * attributes, sent as state attributes. Subclasses narrow equality with canEqual.
 */
@Data
public class ZZObject {
	protected Dorberen service;
	private String uuid;
	private HashMap<String, Object> attributes = new HashMap<>();

	public ZZObject(Dorberen service, String uuid) {
		this.service = service;
		this.uuid = uuid;
	}
}
