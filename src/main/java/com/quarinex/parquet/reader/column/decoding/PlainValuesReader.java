/*
 * Skips fixed-width values by byte arithmetic alone.
 */
package com.quarinex.parquet.reader.column.decoding;

/**
 * Plain encoded values of a fixed width, stored one after another in little-endian order: 4 bytes
 * for INT32 and FLOAT, 8 for INT64 and DOUBLE, 12 for INT96. The offset is a byte offset into the
 * page.
 */
public class PlainValuesReader extends ValuesReader {

  private final int valueWidth;

  public PlainValuesReader(int valueWidth) {
    this.valueWidth = valueWidth;
  }

  @Override
  public void skip(int count) {
    // E.g. width 12 and count 3 move the offset by 36 bytes.
    offset += count * valueWidth;
  }
}
