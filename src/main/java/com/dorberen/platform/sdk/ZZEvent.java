/*
 * Builds an event through chained setters, each returning this same object. getObject then copies
 * the inherited uuid and the four fields into a new map.
 */
package com.dorberen.platform.sdk;

import java.util.HashMap;

public class ZZEvent extends ZZObject {
	private String action;
	private String platform;
	private String appId;
	private HashMap<String, String> meta;

	public ZZEvent(Dorberen service, String uuid) {
		super(service, uuid);
	}

	public ZZEvent action(String action) {
		this.action = action;
		return this;
	}

	public ZZEvent platform(String platform) {
		this.platform = platform;
		return this;
	}

	public ZZEvent appId(String appId) {
		this.appId = appId;
		return this;
	}

	/**
	 * The map is kept as given and not copied, so later changes to the caller's map show in what
	 * getObject returns.
	 */
	public ZZEvent meta(HashMap<String, String> meta) {
		this.meta = meta;
		return this;
	}

	/**
	 * The event as it is posted: fields that are not set (null) are left out by Gson.
	 */
	public HashMap<String, Object> getObject() {
		// A fresh map on every call, so editing it never changes the event, although meta inside
		// it is the same object.
		HashMap<String, Object> event = new HashMap<>();
		event.put("uuid", getUuid());
		event.put("action", this.action);
		event.put("platform", this.platform);
		event.put("appId", this.appId);
		event.put("meta", this.meta);
		return event;
	}
}
