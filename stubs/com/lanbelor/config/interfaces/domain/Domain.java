/* Stand-in for the maker's configuration library. */
package com.lanbelor.config.interfaces.domain;

/** An identity domain: a name space and its OID. */
public interface Domain {
	String nameSpace();

	/** The OID. */
	String domain();
}
