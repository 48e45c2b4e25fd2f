/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.obj;

/** The kind of a log record. */
public enum STLType {
	Backend
}
