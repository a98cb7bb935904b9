/*
 * Immutable pair of a long start position and an int byte count, with no check that either is
 * non-negative.
 */
package com.quarinex.parquet.reader.metadata;

/**
 * A byte range of the file: where it starts and how many bytes it holds.
 */
public final class Interval {

  private final long offset;
  /**
   * Being an int, the length caps one interval at Integer.MAX_VALUE bytes.
   */
  private final int length;

  public Interval(long offset, int length) {
    this.offset = offset;
    this.length = length;
  }

  public long getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  @Override
  public String toString() {
    return "Interval [offset=" + offset + ", length=" + length + "]";
  }
}
