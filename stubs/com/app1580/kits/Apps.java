/*
 * Stand-in for the com.app1580 kit's Apps: where the API lives. The setting is the system
 * property "etravel.api"; it always ends in "/".
 */
package com.app1580.kits;

public class Apps {
	public static String apiUrl() {
		String url = System.getProperty("etravel.api", "http://127.0.0.1:8080/");
		return url.endsWith("/") ? url : url + "/";
	}
}
