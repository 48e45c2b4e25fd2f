/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A configured part of a service: it holds the attributes the configuration file gives it. */
public abstract class SusiResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> attributes = new HashMap<>();

	public void setAttrVal(String name, String value) {
		attributes.put(name, value);
	}

	/** The attribute's value, or null when it is not configured. */
	public String getAttrVal(String name) {
		return attributes.get(name);
	}

	public boolean getAttrValBool(String name) {
		return getAttrValBool(name, false);
	}

	public boolean getAttrValBool(String name, boolean defaultValue) {
		String value = getAttrVal(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getAttrValInt(String name, int defaultValue) {
		String value = getAttrVal(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
