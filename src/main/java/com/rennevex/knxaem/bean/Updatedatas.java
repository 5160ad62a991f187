/*
 * Receives an update answer's version name and APK address; Gson fills both fields by reflection
 * from the keys version_name and url, so the code has no setters.
 */
package com.rennevex.knxaem.bean;

/**
 * The "datas" of an update answer: the released version name and its APK address.
 */
public class Updatedatas {
	private String version_name;
	private String url;

	public String getVersion_name() {
		return version_name;
	}

	public String getUrl() {
		return url;
	}
}
