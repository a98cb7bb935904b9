/*
 * Lets code written for stored levels handle required columns unchanged: one readHeader yields
 * every value as defined.
 */
package com.quarinex.parquet.reader.column;

/**
 * Definition levels of a required column, which stores none: every value is defined, so the page
 * is one RLE run of level 1 over all its values.
 */
public class RLEBPDecoderRequired extends RLEBPDecoder {

  private int remaining;
  private int count;

  public RLEBPDecoderRequired(int valueCount) {
    this.remaining = valueCount;
  }

  @Override
  public int readHeader() {
    count = remaining;
    // Later headers give count 0, e.g. valueCount 100 yields a run of 100, then 0.
    remaining = 0;
    return MODE_RLE;
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public int getRLEValue() {
    return 1;
  }

  @Override
  public int unpack(int[] values) {
    throw new UnsupportedOperationException("A required column has no bit-packed levels");
  }

  @Override
  public void read8PackedValues(int[] values, int offset) {
    throw new UnsupportedOperationException("A required column has no bit-packed levels");
  }

  @Override
  public int getValueBitWidth() {
    // Reports one bit per level.
    return 1;
  }
}
