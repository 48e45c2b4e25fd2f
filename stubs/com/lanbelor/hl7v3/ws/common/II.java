/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.Objects;

/** Instance identifier: the root (an OID) and the extension within it. */
public class II {
	private String root;
	private String extension;

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof II && Objects.equals(root, ((II) o).root) && Objects.equals(extension, ((II) o).extension);
	}

	@Override
	public int hashCode() {
		return Objects.hash(root, extension);
	}

	@Override
	public String toString() {
		return root + "^" + extension;
	}
}
