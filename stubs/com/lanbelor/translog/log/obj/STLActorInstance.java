/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.obj;

/** The instance of an actor. */
public class STLActorInstance {
	private final String name;

	public STLActorInstance(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
