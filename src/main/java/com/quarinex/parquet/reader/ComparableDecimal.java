package com.quarinex.parquet.reader;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.vector.util.ByteFunctionHelpers;

/**
 * Comparable Decimal value.
 */
public class ComparableDecimal implements Comparable<ComparableDecimal> {

  public final int offset;
  public final int end;
  public final ArrowBuf buf;

  /**
   * The value takes 16 bytes starting at offset.
   */
  public ComparableDecimal(int offset, ArrowBuf buf) {
    this.offset = offset;
    this.end = offset + 16;
    this.buf = buf;
  }

  @Override
  public int compareTo(ComparableDecimal o) {
    if (o == null) {
      return 1;
    }

    // Orders first by the signed long in the first 8 bytes, then by the remaining 8 bytes.
    long l1 = buf.getLong(offset);
    long l2 = o.buf.getLong(o.offset);
    int c = Long.compare(l1, l2);
    if (c != 0) {
      return c;
    }
    return ByteFunctionHelpers.compare(buf, offset + 8, end, o.buf, o.offset + 8, o.end);
  }
}
