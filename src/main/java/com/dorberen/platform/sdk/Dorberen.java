/*
 * Client for a remote statements and profiles service: it builds users, activities, actions and
 * events, turns them into JSON requests and sends them through WebAsyncTask or DorberenAPI,
 * reporting results through ZZCallback as STATUS_OK or STATUS_ERROR. The device id persists in
 * private shared preferences, the user id is both cached and persisted, and the session id lives
 * only in memory and is renewed when the user changes. Login takes two steps: dorberenLogin
 * obtains a token id, then initWebView loads the login page with it; on the redirect, getToken
 * fetches the token, the user is saved and the class code is recorded.
 */
package com.dorberen.platform.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.dorberen.platform.sdk.util.SDKUtil;
import com.dorberen.platform.sdk.util.ZZJsonService;
import com.dorberen.platform.sdk.util.ZZWebRequest;
import com.dorberen.platform.sdk.util.DorberenCallback;
import com.dorberen.platform.sdk.util.DorberenResponse;

import java.util.HashMap;
import java.util.UUID;

/**
 * Dorberen main class.
 * 
 */
public class Dorberen implements DorberenService {
	
	// Fields in User preferences file
	private static final String DORBEREN_PREFERENCE_FILE = "DORBEREN_PREFERENCES";
	/**
	 * Keys inside DORBEREN_PREFERENCE_FILE; a missing key reads back as null, which callers treat
	 * as "not stored yet".
	 */
	private static final String DEVICE_ID = "DEVICE_ID";
	private static final String USER_ID = "USER_ID";	

	/**
	 * Used both for shared preferences and to build the ZZJsonService request store, so it is held
	 * for the life of this object.
	 */
	private Context context;
	
	// These are response status
	public static final int STATUS_OK = 200;
	/**
	 * Compared against the status field parsed from response bodies, and also passed to callers as
	 * the outcome code.
	 */
	public static final int STATUS_ERROR = 400;
	
	// Application Id
	private String appId;
	
	// Cached identifiers for the current user, device and session (in memory only)
	private String userId = null;
	/**
	 * deviceId mirrors the stored preference once read, while sessionId is never persisted and is
	 * recreated lazily after a user switch.
	 */
	private String deviceId = null;
	private String sessionId = null;
	
	// Stores and buffers outgoing requests
	private ZZJsonService service;
	
	/**
	 * Being private, the no-argument constructor leaves the three-argument constructor as the only
	 * way to get an instance.
	 */
	private Dorberen() {
	}
	
	/**
	 * tokenId is set by dorberenLogin or setTokenId and read by getToken and initWebView; token
	 * and classCode are filled in during the login redirect.
	 */
	private String tokenId;	
	private ZZToken token;
	private String classCode;
	
	/**
	 * Rejects an empty id or the placeholder id with a NullPointerException before any state is
	 * set.
	 */
	Dorberen(Context context, String app_id, final ZZCallback callback)
	{
		// Throws execption if you try to pass bad app_ids
		if (SDKUtil.isEmpty(app_id) || ("YOUR_APP_ID".equals(app_id)))
			throw new NullPointerException("APP_ID is not set in DorberenFactory.getInstance method");
		
		this.context = context;
		this.appId = app_id;
		// One store per instance; saveRequest, bufferRequest and nextRequest all go through it,
		// and DorberenAPI drains it.
		this.service = new ZZJsonService(context);	

		if (callback != null)
		{
			// Runs synchronously before the constructor returns, always with STATUS_OK and null
			// data.
			callback.processResponse(STATUS_OK, null);
		}	
		
	}

	// Some methods to write into User Preferences
	private String getPreferenceValue(String key)
	{
		SharedPreferences settings = context.getSharedPreferences(DORBEREN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}
	
	private void setPreferenceValue(String key, String value)
	{
		SharedPreferences settings = context.getSharedPreferences(DORBEREN_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// commit writes synchronously, so a newly generated device id is on disk before it is
		// first sent.
		settings.edit().putString(key, value).commit();
	}
	
	String getSessionId() {
		// Null at start and after getUser switches user, so the next statement gets a fresh random
		// session id.
		if (sessionId == null)
			sessionId = generateUUID();
		return sessionId;
	}

	/**
	 * Looks in memory, then preferences, and only generates and stores a new UUID when both are
	 * empty, so the id survives app restarts.
	 */
	String getDeviceId() {
		// Get the last deviceused from local data file
		if (deviceId == null)
		{
			//DeviceId by default UUID is created and stored locally. It is not based on device id given by android.
			deviceId = getPreferenceValue(DEVICE_ID);
		}

		if (deviceId == null)
		{
			// Generate new device id
			deviceId = generateUUID();			
			
			// Store it in preferences
			setPreferenceValue(DEVICE_ID, deviceId);
		}
		
		return deviceId;
	}

	public String generateUUID()
	{
		return UUID.randomUUID().toString();
	}

	public String getAppId()
	{
		return this.appId;
	}

	// Validate Class Code
	public void validateClassCode(String activityCode, final ZZCallback callback) {
		// Null codes and codes of length 0 or 1 go straight to the "Invalid Class Code" error.
		if (activityCode != null && activityCode.length() > 1)
		{
			//If it's only 1 length then might not have gone through the algorithem and is random.
			try {
				// The last digit is a checksum: sum of the preceding characters modulo 10
				int checkDigit = Integer.parseInt(activityCode.substring(activityCode.length() - 1));
				int checksum = 0; 
				for(int i = 0;i < activityCode.length() -  1;i++) {
					checksum += activityCode.charAt(i);
				}
				// For example, "AB1": 'A' (65) plus 'B' (66) is 131, and 131 % 10 is 1, which
				// matches the last digit. "AB3" would fail.
				checksum = checksum % 10;
				if (checkDigit == checksum) {
					// GET with no body; the code itself travels in the path, and the server's
					// status field decides between payload and message.
					new WebAsyncTask(this, "statements/groups/validate/" + activityCode, null, "GET",  
								new DorberenCallback() {
						public void callback(Dorberen dorberen, String response) {
							
							if (response != null)
							{							
								DorberenResponse zresponse = new Gson().fromJson(response, DorberenResponse.class);
								
								if (callback != null)
									if(zresponse.getStatus() == STATUS_OK)
										callback.processResponse(STATUS_OK, zresponse.getPayload());
									else
										callback.processResponse(STATUS_ERROR, zresponse.getMessage());
								
							}
							else
							{
								if (callback != null)
									callback.processResponse(STATUS_OK, null);
							}
							
						}}).execute();

					
				} else {
					if (callback != null)
						callback.processResponse(STATUS_ERROR, "Invalid Class Code");
					return;
				}
			} catch (Exception e) {
				// A last character that is not a digit makes parseInt throw, which lands here with
				// the same error message.
				if (callback != null)
					callback.processResponse(STATUS_ERROR, "Invalid Class Code");
			}
		} else {
			if (callback != null)
				callback.processResponse(STATUS_ERROR, "Invalid Class Code");
		}
	}

	// User side API's
	public ZZUser getUser(String uuid) {
		// Switching to a different uuid clears the session, so statements from the new user carry
		// a new session id.
		ZZUser user = new ZZUser(this, uuid);
		// Reset Session Id when new user login
		if (!uuid.equals(this.userId))
		{
			sessionId = null;
		}

		this.userId = uuid;
		
		// Persisted so that getCurrentUser can rebuild the user after a restart.
		setPreferenceValue(USER_ID, this.userId);
		return user;
	}

	public ZZUser getCurrentUser() {
		// Reads preferences, not the userId field, and leaves the session untouched; returns null
		// if getUser was never called.
		String userId = getPreferenceValue(USER_ID);
		if (userId != null)
			return new ZZUser(this, userId);
		
		return null;
	}
	
	// User side API's
	void saveUser(ZZUser zzUser, final ZZCallback callback) {
		// Any non-null response counts as success; the body is not parsed.
		DorberenAPI.saveUser(this, zzUser, new DorberenCallback()
		{
			public void callback(Dorberen dorberen, String response) {		
				if (callback != null)
				{
					if (response != null)
					{
						callback.processResponse(STATUS_OK, null);
					}
					else
					{
						callback.processResponse(STATUS_ERROR, "Error");
					}
				}
			}
			
		});
		
	}

	// Activity side API's
	ZZActivity createActivity(ZZUser user, String activityName) {
		// Each activity gets a fresh random UUID, which DorberenAPI later uses as the statement
		// id.
		ZZActivity zzActivity = new ZZActivity(this, this.generateUUID());
		zzActivity.setUser(user);
		zzActivity.setName(activityName);
		return zzActivity;
	}

	void startActivity(ZZActivity zzActivity, final ZZCallback callback) {
		// Start, stop and cancel differ only in the verb sent; success means any non-null response
		// after the request queue has drained.
		DorberenAPI.sendMessage(this, zzActivity, ZZActivity.START_VERB, null, new DorberenCallback(){

			public void callback(Dorberen dorberen, String response) {
				if (callback != null)
				{
					if (response != null)
					{
						callback.processResponse(STATUS_OK, null);
					}
					else
					{
						callback.processResponse(STATUS_ERROR, "Error");
					}
				}				
			}});
		
	}
	
	void stopActivity(ZZActivity zzActivity, final ZZCallback callback)
	{
		DorberenAPI.sendMessage(this, zzActivity, ZZActivity.COMPLETE_VERB, null, new DorberenCallback(){

			public void callback(Dorberen dorberen, String response) {

				if (callback != null)
				{
					if (response != null)
					{
						callback.processResponse(STATUS_OK, null);
					}
					else
					{
						callback.processResponse(STATUS_ERROR, "Error");
					}
				}				
			}});
		
	}
	
	void cancelActivity(ZZActivity zzActivity, final ZZCallback callback)
	{
		DorberenAPI.sendMessage(this, zzActivity, ZZActivity.CANCEL_VERB, null, new DorberenCallback(){
			public void callback(Dorberen dorberen, String response) {
				
				if (callback != null)
				{
					if (response != null)
					{
						callback.processResponse(STATUS_OK, null);
					}
					else
					{
						callback.processResponse(STATUS_ERROR, "Error");
					}
				}				
			}});
		
	}

	// Action side API's
	ZZAction createAction(ZZActivity zzActivity, String actionName) {
		Log.d("Zzsih creationAction", "Creating Action");

		ZZAction action = new ZZAction(this, this.generateUUID());
		action.setActivity(zzActivity);
		action.setName(actionName);
		return action;
	}
	
	// Sends the action as part of a statement for its activity
	void saveAction(ZZAction action, final ZZCallback callback) {
		// Sends a START_VERB statement for the parent activity with this action attached; callback
		// is called without a null check, so it must be non-null.
		DorberenAPI.sendMessage(this, action.getActivity(), ZZActivity.START_VERB, action, new DorberenCallback(){
			public void callback(Dorberen dorberen, String response) {
				if (response != null)
					callback.processResponse(STATUS_OK, null);
				else
					callback.processResponse(STATUS_ERROR, "Error");
			}
			
			});
	}

	// Other side API's
	public ZZEvent createEvent(String action, String platform, String projectName, HashMap<String,String> item)
	{
		// projectName is stored in the event's appId field; start, stop and logEvent all pass this
		// instance's appId.
		ZZEvent zzevent = new ZZEvent(this, this.generateUUID());
		zzevent.action(action);
		zzevent.platform(platform);
		zzevent.appId(projectName);
		zzevent.meta(item);
		
		return zzevent;
	}
	

	public void saveEvent(ZZEvent event, final ZZCallback cb) {
		// Goes straight to WebAsyncTask rather than through the request store, so events are not
		// queued with statements.
		new WebAsyncTask(this, "statements/events", event.getObject(), new DorberenCallback(){
			public void callback(Dorberen dorberen, String response) {
				if (response != null) {
					DorberenResponse zresponse = new Gson().fromJson(response, DorberenResponse.class);
					if (cb != null)
						if(zresponse.getStatus() == STATUS_OK)
							cb.processResponse(STATUS_OK, zresponse.getPayload());
						else
							cb.processResponse(STATUS_ERROR, zresponse.getMessage());						
				} else {
					if (cb != null)
						cb.processResponse(STATUS_OK, null);
				}			
			}
		}).execute();		
	}

	public ZZWebRequest saveRequest(ZZWebRequest request) {
		// The request returned by the store, not necessarily the one passed in, is what
		// DorberenAPI sends.
		return service.save(request);
	}
	
	public void bufferRequest(ZZWebRequest request) {
		service.buffer(request);
	}
	
	public ZZWebRequest nextRequest() {
		// Passing null asks the store for its next pending request without adding one.
		return service.save(null);
	}
	
	public void start(final ZZCallback callback) {
		// Start, stop and logEvent differ only in the event action and item map.
		ZZEvent start = createEvent("START", "ANDROID", appId, null);
		saveEvent(start, new ZZCallback() {
			public void processResponse(int status, Object data) {
				if (callback != null)
					callback.processResponse(STATUS_OK, this);		
			}
		});
	}
	
	public void stop(final ZZCallback callback) {
		ZZEvent end = createEvent("END", "ANDROID", appId, null);
		saveEvent(end, new ZZCallback() {
			public void processResponse(int status, Object data) {
				if (callback != null)
					callback.processResponse(STATUS_OK, this);		
			}
		});		
	}
	
	public void logEvent(String event, HashMap<String, String> item, final ZZCallback callback) {
		ZZEvent e = createEvent(event, "ANDROID", appId, item);
		saveEvent(e, new ZZCallback() {
			public void processResponse(int status, Object data) {
				if (callback != null)
					callback.processResponse(STATUS_OK, this);		
			}
		});
	}

	public void reset() {
		ZZJsonService.reset();
	}

	public void dorberenLogin(final ZZCallback callback) {
		
		// Builds the body {appId, options: {redirectURL}}; the redirect here is the one
		// shouldOverrideUrlLoading watches for.
		HashMap<String, Object> fields = new HashMap<String, Object>();
		HashMap<String, String> options = new HashMap<String, String>();
		
		fields.put("appId", "3234963d-edb8-40ba-ab86-e3773ad09a94");
		options.put("redirectURL", "dorberen://login");
		fields.put("options",options);
		
		ZZWebRequest request = new ZZWebRequest("profiles/tokens", new Gson().toJson(fields));
		
		DorberenAPI.saveToken(this, request, new DorberenCallback(){
			public void callback(Dorberen dorberen, String response) {								
				// Gson returns null for a null string, so a failed request takes the error branch
				// with "Error".
				DorberenResponse zresponse = new Gson().fromJson(response, DorberenResponse.class);
				if (zresponse == null || zresponse.getStatus() != STATUS_OK) {
					if (callback != null)
						callback.processResponse(STATUS_ERROR, zresponse == null ? "Error" : zresponse.getMessage());
					return;
				}
				// The payload's string form becomes the token id used by getToken and initWebView.
				tokenId = zresponse.getPayload().toString();
				
				if (callback != null)
					callback.processResponse(STATUS_OK, tokenId);
			}
		});
	}
	
	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}


	public void getToken(final ZZCallback callback) {
		// Requires tokenId from dorberenLogin or setTokenId; otherwise the path ends in "null".
		DorberenAPI.getToken(this, "profiles/tokens/" + tokenId, new DorberenCallback() {
			public void callback(Dorberen dorberen, String response) {
				DorberenResponse zresponse = new Gson().fromJson(response, DorberenResponse.class);
				if (zresponse == null || zresponse.getStatus() != STATUS_OK) {
					if (callback != null)
						callback.processResponse(STATUS_ERROR, zresponse == null ? "Error" : zresponse.getMessage());
					return;
				}
				// Re-serialising the payload and parsing it again turns the generic structure Gson
				// built for the Object field into a ZZToken.
				token = new Gson().fromJson(new Gson().toJson(zresponse.getPayload()), ZZToken.class);							
				if (callback != null)
					callback.processResponse(STATUS_OK, token);		
			}			
		});
	}

	public WebView initWebView(Context context, final ZZCallback callback) {
		final WebView webview = new WebView(context);
		
		// Together with the overview mode and wide viewport settings, this makes the page start
		// zoomed out to fit its width.
		webview.setInitialScale(1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setScrollbarFadingEnabled(false);
		// Must already hold the id from dorberenLogin, since it goes into the login page query.
		String tokenId = getTokenId();
		final String url = Configuration.getWebUrl();
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// On the login redirect, the chain is getToken, then getUser, then a setName and
				// user.save; callback is used without a null check here and must be non-null.
				if (url.contains("dorberen://login")) {
					// Login redirect: fetch the token and save the logged-in user
					getToken(new ZZCallback() {
						public void processResponse(int status, Object data) {
							if (status != STATUS_OK) {
								callback.processResponse(status, data);
								return;
							}
							ZZToken token = (ZZToken)data;
							final ZZUser user = getUser(token.getUuid());
							user.setName(token.getName());							
							// The token's groupCode attribute is cast to String and becomes the
							// value returned by getClassCode.
							classCode = (String)token.getAttributes().get("groupCode");						
							// The caller receives STATUS_OK and the user whatever the save
							// reports.
							user.save(new ZZCallback(){
								public void processResponse(int status, Object data) {
									callback.processResponse(STATUS_OK, user);										
								}});
						}
					});

					// false leaves the redirect to the WebView; any other URL is loaded explicitly
					// and true is returned.
					return false;
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		// The student flag and token id are sent as query parameters on the web URL from
		// Configuration.
		webview.loadUrl(url + "account/applogin?token=" + tokenId + "&student=true");
		return webview;
	}

	public String getClassCode() {
		return classCode;
	}

	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}	
}
