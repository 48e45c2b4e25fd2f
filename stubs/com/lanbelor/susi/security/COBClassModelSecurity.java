/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.security;

/** Registers the class defs of the security area. */
public final class COBClassModelSecurity {
	private COBClassModelSecurity() {
	}

	public static void init() {
		// the stand-in has no security models to register
	}
}
