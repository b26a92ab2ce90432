/*
 * Read-only holder of one message's fields, all strings. There are no setters, so values arrive
 * only through JSON deserialization.
 */
package com.fenrinix.autorescue.driver.api;

/**
 * A message's details as message_shop sends them (read by Gson; field names are the JSON keys).
 */
public class MessageInfo {
	/**
	 * Renaming any of these snake_case fields breaks its match with the JSON key, and that value
	 * would then silently stay null.
	 */
	private String create_time;
	private String bao_number;
	private String remark;
	private String title;
	private String content;
	private String jytype;
	private String name;
	private String license;
	private String mobile;
	private String mdd_site;

	public String getCreate_time() {
		return create_time;
	}

	public String getBao_number() {
		return bao_number;
	}

	public String getRemark() {
		return remark;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getJytype() {
		return jytype;
	}

	public String getName() {
		return name;
	}

	public String getLicense() {
		return license;
	}

	public String getMobile() {
		return mobile;
	}

	public String getMdd_site() {
		return mdd_site;
	}
}
