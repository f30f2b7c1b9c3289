package com.dorberen.platform.sdk;

public class Configuration {

	/**
	 * Only 0 selects the test hosts; every other value, including this 1, selects the production
	 * hosts.
	 */
	private static int mode = 1;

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
		return url;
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
		return url;
	}

}
