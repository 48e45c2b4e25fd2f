/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.obj;

/** The level of a line of a log record. */
public enum STLLevel {
	DEBUG, INFO, WARN, ERROR
}
