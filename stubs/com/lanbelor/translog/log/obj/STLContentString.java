/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.obj;

/** A named piece of content, such as a message, added to a log record. */
public class STLContentString {
	private final String content;
	private final String name;

	public STLContentString(String content, String name) {
		this.content = content;
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public String getName() {
		return name;
	}
}
