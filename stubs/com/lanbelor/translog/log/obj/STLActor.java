/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.obj;

/** The actor a log record speaks for. */
public enum STLActor {
	APP, MPI
}
