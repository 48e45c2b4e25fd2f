/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.obj;

/** The action a log record tells of. */
public class STLAction {
	private final String name;

	public STLAction(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
