package com.dorberen.platform.sdk;

public class Configuration {

	/**
	 * Only 0 selects the test hosts; every other value, including this 1, selects the production
	 * hosts.
	 */
	private static int mode = 1;

	// The system properties dorberen.apiBaseUrl and dorberen.webUrl, when set, take the place of
	// the mode's URLs (e.g. to point the SDK at a server on this machine).
	static String getAPIBaseURL(){
		String url = "";
		switch (mode){
			case 0:
				url = "https://test-api.platform.example/api/";
				break;
			default:
				url = "https://api.platform.example/";
				break;
		}
		return System.getProperty("dorberen.apiBaseUrl", url);
	}

	static String getWebUrl(){
		String url = "";
		switch (mode){
			case 0:
				url = "https://livet.platform.example/";
				break;
			default:
				url = "https://live.platform.example/";
				break;
		}
		return System.getProperty("dorberen.webUrl", url);
	}

}
