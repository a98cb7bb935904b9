/*
 * Stand-in for org.apache.parquet.hadoop.util.CompatibilityUtil.getBuf(FSDataInputStream,
 * ByteBuffer, int), which parquet-hadoop 1.9.0 lacks; only the member this project calls.
 */
package org.apache.parquet.hadoop.util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.ByteBufferReadable;
import org.apache.hadoop.fs.FSDataInputStream;

/**
 * Reads from a Hadoop stream into a ByteBuffer, whether or not the stream can read into a
 * ByteBuffer itself.
 */
public final class CompatibilityUtil {

  private CompatibilityUtil() {
  }

  /**
   * Reads at most maxSize bytes (and at most what the buffer has room for) from the stream into
   * the buffer at its position, advancing the position.
   *
   * @return the number of bytes read, at least one when the buffer has room
   * @throws EOFException when the stream ends before any byte is read
   */
  public static int getBuf(FSDataInputStream f, ByteBuffer buf, int maxSize) throws IOException {
    final int len = Math.min(maxSize, buf.remaining());
    if (len <= 0) {
      return 0;
    }
    final int read;
    if (f.getWrappedStream() instanceof ByteBufferReadable) {
      final int oldLimit = buf.limit();
      buf.limit(buf.position() + len);
      try {
        read = f.read(buf);
      } finally {
        buf.limit(oldLimit);
      }
    } else if (buf.hasArray()) {
      read = f.read(buf.array(), buf.arrayOffset() + buf.position(), len);
      if (read > 0) {
        buf.position(buf.position() + read);
      }
    } else {
      final byte[] bytes = new byte[len];
      read = f.read(bytes, 0, len);
      if (read > 0) {
        buf.put(bytes, 0, read);
      }
    }
    if (read < 0) {
      throw new EOFException("Reached the end of stream with " + len + " bytes left to read");
    }
    return read;
  }
}
