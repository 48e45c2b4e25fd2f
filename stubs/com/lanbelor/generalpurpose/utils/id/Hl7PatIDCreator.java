/* Stand-in for the maker's general purpose library. */
package com.lanbelor.generalpurpose.utils.id;

/** Creates ids that are unique in the JVM. */
public final class Hl7PatIDCreator {
	private static final Hl7PatIDCreator INSTANCE = new Hl7PatIDCreator();

	private long lastTime;
	private long counter;

	private Hl7PatIDCreator() {
	}

	public static Hl7PatIDCreator instance() {
		return INSTANCE;
	}

	/**
	 * A new id from a pattern {@code HEXTIME,<prefix>,<counter digits>,<time digits>}: the prefix, then the current
	 * time in milliseconds as hex padded to the time digits, then a hex counter of the counter digits that tells apart
	 * the ids of one millisecond (when it runs out, the time is moved on by one). E.g. {@code "HEXTIME,RES.,2,15"}
	 * gives {@code RES.0000195f3a2b1c400}. Valid as a FHIR id when the prefix is.
	 */
	public synchronized String createNewPatID(String pattern) {
		String[] parts = pattern.split(",");
		if (parts.length != 4 || !"HEXTIME".equals(parts[0].trim())) {
			throw new IllegalArgumentException("Unsupported id pattern: " + pattern);
		}
		int counterDigits = Integer.parseInt(parts[2].trim());
		long now = System.currentTimeMillis();
		if (now > lastTime) {
			lastTime = now;
			counter = 0;
		} else if (++counter == 1L << 4 * counterDigits) {
			lastTime++;
			counter = 0;
		}
		return parts[1].trim() + String.format("%0" + parts[3].trim() + "x%0" + counterDigits + "x", lastTime, counter);
	}
}
