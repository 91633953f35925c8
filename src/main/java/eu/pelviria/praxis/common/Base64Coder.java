package eu.pelviria.praxis.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of strings (as UTF-8) and bytes. Decoding bad input throws
 * IllegalArgumentException.
 */
public class Base64Coder {

	public static String encodeString(String s) {
		// The output is padded Base64 on a single line.
		return new String(encode(s.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decodeString(String s) {
		return new String(decode(s), StandardCharsets.UTF_8);
	}

	public static char[] encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes).toCharArray();
	}

	public static byte[] decode(String s) {
		// Blanks and line breaks are removed first, so wrapped input decodes.
		return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
	}
}
