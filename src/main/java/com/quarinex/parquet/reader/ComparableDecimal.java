package com.quarinex.parquet.reader;

import io.netty.buffer.ArrowBuf;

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

    // Orders first by the signed long in the last 8 bytes, then by the unsigned long in the first 8 bytes.
    long l1 = buf.getLong(offset + 8);
    long l2 = o.buf.getLong(o.offset + 8);
    int c = Long.compare(l1, l2);
    if (c != 0) {
      return c;
    }
    return Long.compareUnsigned(buf.getLong(offset), o.buf.getLong(o.offset));
  }
}
