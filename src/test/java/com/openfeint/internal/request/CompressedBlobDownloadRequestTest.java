/*
 * Feeds CompressedBlobDownloadRequest's onSuccess with blobs and records what it hands to
 * onSuccessDecompress or whether it calls onFailure. A blob that starts with
 * CompressedBlobPostRequest's magic header must be inflated, one without it handed on as it came,
 * and one whose compressed data is broken reported as a failure with nothing handed on.
 */
package com.openfeint.internal.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class CompressedBlobDownloadRequestTest
{
	private byte[] handed;
	private boolean failed;

	private final CompressedBlobDownloadRequest request = new CompressedBlobDownloadRequest()
	{
		protected void onSuccessDecompress(byte[] data)
		{
			handed = data;
		}

		protected void onFailure(String message)
		{
			failed = true;
		}
	};

	private static byte[] withHeader(byte[] body) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(CompressedBlobPostRequest.MagicHeader);
		// A 4-byte big-endian length holding only the low byte, enough for bodies under 256 bytes.
		os.write(new byte[] { 0, 0, 0, (byte) body.length });
		DeflaterOutputStream z = new DeflaterOutputStream(os);
		z.write(body);
		z.close();
		return os.toByteArray();
	}

	@Test
	public void blobWithTheMagicHeaderIsInflatedOneWithoutPassesAsItCame() throws Exception
	{
		byte[] blob = "a saved game blob".getBytes("UTF-8");
		request.onSuccess(withHeader(blob));
		assertArrayEquals(blob, handed);
		request.onSuccess(blob);
		assertArrayEquals(blob, handed);
	}

	@Test
	public void brokenBlobIsReportedAsAFailure() throws Exception
	{
		byte[] broken = withHeader(new byte[100]);
		// Overwrites everything from byte 14 to the end with 0xFF, so the data after the header
		// cannot be inflated.
		for (int i = 14; i < broken.length; i++)
			broken[i] = (byte) 0xFF;
		request.onSuccess(broken);
		assertTrue(failed);
		assertNull(handed);
	}
}
