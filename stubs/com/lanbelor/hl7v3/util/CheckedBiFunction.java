/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.util;

/** A two-argument function that may throw. */
@FunctionalInterface
public interface CheckedBiFunction<A, B, R> {
	R apply(A a, B b) throws Exception;
}
