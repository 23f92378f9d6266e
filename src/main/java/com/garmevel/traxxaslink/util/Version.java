/*
 * Holds a three-part version with a board type and orders versions by their numbers. It can be
 * built from numbers, another instance, a dotted string or a four-byte array; the board type plays
 * no part in comparison or in toString.
 */
package com.garmevel.traxxaslink.util;

import com.garmevel.traxxaslink.bart.message.GarmevelMessage;

import java.util.Locale;

public class Version {
	public int major;
	public int minor;
	public int inc;
	public GarmevelMessage.BoardType brd_type = GarmevelMessage.BoardType.BRD_NONE;

	public Version(int major, int minor, int inc) {
		this.major = major;
		this.minor = minor;
		this.inc = inc;
		this.brd_type = GarmevelMessage.BoardType.BRD_NONE;
	}

	public Version(Version v) {
		this.major = v.major;
		this.minor = v.minor;
		this.inc = v.inc;
		this.brd_type = v.brd_type;

		if(brd_type == null)
			brd_type = GarmevelMessage.BoardType.BRD_NONE;
	}

	public Version(String version) {
		// Missing parts stay 0 and parts after the third are ignored, so 1.2 becomes 1.2.0; any
		// non-numeric part resets all three to 0.
		String[] vals = version.split("\\.");
		inc = minor = major = 0;

		try {
			major = vals.length > 0 ? Integer.parseInt(vals[0]) : 0;
			minor = vals.length > 1 ? Integer.parseInt(vals[1]) : 0;
			inc = vals.length > 2 ? Integer.parseInt(vals[2]) : 0;
		}
		catch (NumberFormatException e) {
			major = minor = inc = 0;
		}

		brd_type = GarmevelMessage.BoardType.BRD_NONE;
	}

	public Version(byte[] array) {
		// The array needs at least four bytes. The first three are read unsigned, and the fourth
		// is mapped to a board type, with unmatched values falling back to BRD_NONE.
		major = array[0] & 0xFF;
		minor = array[1] & 0xFF;
		inc = array[2] & 0xFF;

		brd_type = GarmevelMessage.BoardType.fromVal(array[3]);
		if(brd_type == null)
			brd_type = GarmevelMessage.BoardType.BRD_NONE;
	}

	public Version() {
		this(0, 0, 0);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d.%d.%d", major, minor, inc);
	}

	// -1 = less than
	//  0 = equal to
	//  1 = greater than
	public int compare(Version other) {
		int[] v1 = { major, minor, inc };
		int[] v2 = { other.major, other.minor, other.inc };

		// Compares major, then minor, then inc, and returns at the first difference, so 1.10.0 is
		// greater than 1.9.5.
		for (int i = 0; i < 3; i++) {
			if (v1[i] < v2[i])
				return -1;

			if (v1[i] > v2[i])
				return 1;
		}

		return 0;
	}

	public int compare(String other) {
		Version v = new Version(other);
		return compare(v);
	}
}
