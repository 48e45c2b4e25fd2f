/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.soap.base;

/** Registers the class defs of the SOAP area. */
public final class COBClassModelSoap {
	private COBClassModelSoap() {
	}

	public static void init() {
		// the stand-in has no SOAP models to register
	}
}
