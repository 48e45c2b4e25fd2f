/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CommandUtils {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/** The current local time, as the prefix of a log line (ending in a space). */
	public static String currentTime() {
		return LocalDateTime.now().format(FORMAT) + " ";
	}
}
