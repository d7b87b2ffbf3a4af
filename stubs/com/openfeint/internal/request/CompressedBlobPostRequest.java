// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.internal.request;

public class CompressedBlobPostRequest {

	public enum CompressionMethod {
		Default, Uncompressed, LegacyHeaderless
	}

	/** Header in front of a Default-compressed body, followed by a 4-byte size field. */
	public static final byte[] MagicHeader = { 'O', 'F', 'Z', 'L', 'I', 'B', '0', '1' };

	/** Set by a test to choose the method compressionMethod() reports. */
	public static CompressionMethod method = CompressionMethod.Default;

	public static CompressionMethod compressionMethod() {
		return method;
	}
}
