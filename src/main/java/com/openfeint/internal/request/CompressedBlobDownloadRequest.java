/*
 * Decodes a downloaded blob according to CompressedBlobPostRequest.compressionMethod() and passes
 * the result to the subclass through onSuccessDecompress. An IOException during inflation is
 * reported through onFailure instead.
 */
package com.openfeint.internal.request;

import com.openfeint.internal.OpenFeintInternal;
import com.openfeint.internal.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import alrorio.egggz.R;

public abstract class CompressedBlobDownloadRequest extends DownloadRequest {
  @Override
  protected final void onSuccess(byte[] data) {
    try {
      switch (CompressedBlobPostRequest.compressionMethod()) {
      case LegacyHeaderless:
        data = Util.toByteArray(new InflaterInputStream(new ByteArrayInputStream(data)));
        break;
      case Default:
        int matchingMagic = 0;
        // Data no longer than the magic header is treated as a mismatch and passed through
        // uncompressed.
        if(CompressedBlobPostRequest.MagicHeader.length >= data.length) {
          matchingMagic = 0;
        } else {
          for(; matchingMagic < CompressedBlobPostRequest.MagicHeader.length && CompressedBlobPostRequest.MagicHeader[matchingMagic] == data[matchingMagic]; ++matchingMagic) {}
        }
  
        // skip the magic header and the 4-byte size field before inflating
        if(matchingMagic == CompressedBlobPostRequest.MagicHeader.length) {
          // The inflated stream starts after the header and a 4-byte size field. That size is not
          // read; inflation runs to the end of the data.
          int sizePos = CompressedBlobPostRequest.MagicHeader.length+4;
          ByteArrayInputStream inputStream = new ByteArrayInputStream(data, sizePos, data.length - sizePos);
          InputStream uncompressedStream = new InflaterInputStream(inputStream);
          data = Util.toByteArray(uncompressedStream);
        }
        break;
      default:
        break;
      }

      // Reached for every method, so data without a matching header reaches the subclass
      // unchanged.
      onSuccessDecompress(data);
    } catch (IOException e) {
      onFailure(OpenFeintInternal.getRString(R.string.of_io_exception_on_download));
    }
  }
  
  protected abstract void onSuccessDecompress(byte[] data);
}
