/*
 * Public contract of the SDK, implemented by Dorberen: lifecycle events, free-form event logging,
 * the token-based login flow with its web view, class code validation and user lookup, with
 * results delivered asynchronously through ZZCallback.
 */
package com.dorberen.platform.sdk;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;

public interface DorberenService {
	public void start(final ZZCallback callback);
	public void stop(final ZZCallback callback);
	public void logEvent(String event, HashMap<String, String> item, final ZZCallback callback);
	public void reset();
	public void dorberenLogin(final ZZCallback callback);
	public String getTokenId();
	public void setTokenId(String tokenId);	
	public void getToken(final ZZCallback callback);
	public WebView initWebView(Context context, final ZZCallback callback);
	public String getClassCode();
	void setClassCode(String classCode);
	
	void validateClassCode(String classCode, ZZCallback callback);
	ZZUser getUser(String uniqueIdentifier);

}
