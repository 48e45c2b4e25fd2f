/* Stand-in for the maker's transaction logging library (translog). */
package com.lanbelor.translog.log.obj;

/** The device a log record comes from. */
public enum STLDevice {
	SpiritGateway, SpiritPIXFhir, SGW
}
