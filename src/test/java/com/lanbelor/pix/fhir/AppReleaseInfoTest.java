/*
 * Runs the release-info main with the "-t" option while System.out is redirected into a buffer,
 * then checks that the captured lines include the project, version and build-number entries.
 */
package com.lanbelor.pix.fhir;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.releaseinfo.spiritpixfhir.AppReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {
	@Test
	void textShowsTheRelease() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(out);
		}
		List<String> lines = captured.toString().lines().toList();
		// containsAll ignores order and any other printed lines, so only these three exact "Name:
		// value" lines must be present.
		assertTrue(lines.containsAll(List.of("Project: SpiritPIXFhir", "Version: 6.0.0", "BuildNumber: 191")), lines.toString());
	}
}
