/*
 * Static helpers that turn users, activities and actions into JSON requests and send them with
 * WebAsyncTask. Statement and profile requests go through the Dorberen request store: each new
 * request is saved, whatever the store hands back is sent, and after every successful response the
 * next stored request is sent until none remain. Only then, or after the first failed send, does
 * the caller's callback run. Token requests bypass the store and pass the raw response text back
 * for Dorberen to parse.
 */
package com.dorberen.platform.sdk;

import com.google.gson.Gson;
import com.dorberen.platform.sdk.util.SDKUtil;
import com.dorberen.platform.sdk.util.ZZWebRequest;
import com.dorberen.platform.sdk.util.DorberenCallback;
import com.dorberen.platform.sdk.util.DorberenResponse;

import java.util.HashMap;

public class DorberenAPI {
	
	/**
	 * Overload with no action; the verb is used as given.
	 */
	public static void sendMessage(Dorberen dorberen, ZZActivity zzActivity, String verb, final DorberenCallback callback) {
		sendMessage(dorberen, zzActivity, verb, null, callback);
	}

	/**
	 * Overload with a null verb, which the full overload turns into START_VERB.
	 */
	public static void sendMessage(final Dorberen dorberen, final ZZAction zzAction, final DorberenCallback callback) {
		sendMessage(dorberen, zzAction.getActivity(), null, zzAction, callback);
	}
	
	// Stores the request, sends the oldest stored one, then drains any further stored requests
	public static void sendMessage(final Dorberen dorberen, ZZWebRequest request, final DorberenCallback callback) {
		ZZWebRequest saved = dorberen.saveRequest(request);
		send(dorberen, saved, callback);
	}

	// Sends a request already taken off the queue, so it is not stored again behind newer ones
	private static void send(final Dorberen dorberen, ZZWebRequest saved, final DorberenCallback callback) {
		// Recurses through the stored requests one at a time, so the caller sees only the response
		// of the last one sent.
		new WebAsyncTask(dorberen, saved.getPath(), saved.getJson(), new DorberenCallback(){
			public void callback(Dorberen service, String response) {
				if (response != null) {
					ZZWebRequest next = service.nextRequest();
					if (next != null)
						send(dorberen, next, callback);
					else
						if (callback != null)
							callback.callback(dorberen, response);
				} else {
					// A null response stops the draining; the remaining stored requests stay for a
					// later send.
					if (callback != null)
						callback.callback(dorberen, response);
				}
			}}).execute();	
	}
		
	public static void saveUser(Dorberen dorberen, ZZUser zzUser, DorberenCallback callback) {
		HashMap<String, Object> zzUserHashMap = new HashMap<String, Object>();
		// The profile body carries only uuid and name.
		zzUserHashMap.put("uuid", zzUser.getUuid());
		zzUserHashMap.put("name", zzUser.getName());
		
		DorberenAPI.sendMessage(dorberen, new ZZWebRequest("profiles", new Gson().toJson(zzUserHashMap)), callback);
	}
	
	// Builds a statement for the activity (and optional action) and sends it
	public static void sendMessage(final Dorberen dorberen, ZZActivity zzActivity, String verb, final ZZAction zzAction,final DorberenCallback callback) {
		ZZUser zzUser = zzActivity.getUser();

		HashMap<String, Object> statementMap = new HashMap<String, Object>();
		statementMap.put("actor", zzUser.getActor());

		// A null or empty verb defaults to starting the activity.
		if (SDKUtil.isEmpty(verb)) verb = ZZActivity.START_VERB;
		
		HashMap<String, Object> verbMap = new HashMap<String, Object>();
		
		verbMap.put("id", verb);
		statementMap.put("verb", verbMap);
		// The activity uuid is the statement id, so start, complete, cancel and action statements
		// for one activity share it.
		statementMap.put("id", zzActivity.getUuid());
		
		statementMap.put("object", zzActivity.getObject());
		
		if(zzAction != null) {
			// Wrapped in a one-element array because the statement field holds a list of actions.
			Object[] actions = {zzAction.getTincanAction()};
			statementMap.put("actions", actions);
		}
		
		HashMap<String, Object> context = new HashMap<String, Object>();
		HashMap<String, Object> extensions = new HashMap<String, Object>();
		
		// Group code, device id and session id go into every statement; getDeviceId may generate
		// and persist an id on first use.
		extensions.put("http://www.dorberen.com/context/extension/groupCode", zzActivity.getGroupCode());
		extensions.put("http://www.dorberen.com/context/extension/deviceId", dorberen.getDeviceId());
		extensions.put("http://www.dorberen.com/context/extension/sessionId", dorberen.getSessionId());

		//Assignment Id exists??
		String assignmentId = zzActivity.getAssignmentId();
		// Omitted entirely when the activity has no assignment id.
		if(assignmentId != null)
			extensions.put("http://www.dorberen.com/context/extension/assignmentId", assignmentId);
		
		context.put("extensions", extensions);
		statementMap.put("context", context);

		DorberenAPI.sendMessage(dorberen, new ZZWebRequest("statements",new Gson().toJson(statementMap)), callback);
	
	}

	public static void saveToken(final Dorberen dorberen, ZZWebRequest request, final DorberenCallback callback) {
		new WebAsyncTask(dorberen, request.getPath(), request.getJson(), new DorberenCallback(){

			public void callback(Dorberen service, String response) {
				if (response != null) {					
					DorberenResponse zresponse = new Gson().fromJson(response, DorberenResponse.class);
					// Both branches pass the raw response on, so Dorberen's callers make the
					// status decision.
					if (callback != null)
						if(zresponse.getStatus() == Dorberen.STATUS_OK)
							callback.callback(dorberen, response);
						else
							callback.callback(dorberen, response);						
				} else {
					if (callback != null)
						callback.callback(dorberen, null);
				}			
			}
		}).execute();		
	}
	
	public static void getToken(final Dorberen dorberen, String url,final DorberenCallback callback) {
		// GET with no body; url is a path such as "profiles/tokens/" plus the token id.
		new WebAsyncTask(dorberen, url, null, "GET", new DorberenCallback(){
			public void callback(Dorberen service, String response) {
				if (response != null) {				
					DorberenResponse zresponse = new Gson().fromJson(response, DorberenResponse.class);
					if (callback != null)
						if(zresponse.getStatus() == Dorberen.STATUS_OK)
							callback.callback(dorberen, response);
						else
							callback.callback(dorberen, response);						
				} else {
					if (callback != null)
						callback.callback(dorberen, null);
				}			
			}}).execute();		
	}
}
