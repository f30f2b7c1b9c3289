/*
 * Adds a name to the base object. save and createActivity only hand this user to the service it
 * was built with, which does the work.
 */
package com.dorberen.platform.sdk;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ZZUser extends ZZObject {
	private String name;

	public ZZUser(Dorberen service, String uuid) {
		super(service, uuid);
	}

	/**
	 * The statement's actor: the same uuid and name that a saved profile holds.
	 */
	public HashMap<String, Object> getActor() {
		// The name is put even when it is null, so the map always has both keys, matching the body
		// of a saved profile.
		HashMap<String, Object> actor = new HashMap<>();
		actor.put("uuid", getUuid());
		actor.put("name", this.name);
		return actor;
	}

	public void save(ZZCallback callback) {
		this.service.saveUser(this, callback);
	}

	public ZZActivity createActivity(String name) {
		return this.service.createActivity(this, name);
	}
}
