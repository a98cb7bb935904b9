/*
 * Skips byte array values by walking their length prefixes.
 */
package com.quarinex.parquet.reader.column.decoding;

/**
 * Plain encoded BYTE_ARRAY values: each is a 4-byte little-endian length followed by that many
 * bytes. The offset is the byte offset of the next value's length.
 */
public class BinaryPlainValuesReader extends ValuesReader {

  @Override
  public void skip(int count) {
    for (int i = 0; i < count; i++) {
      // E.g. lengths 3 and 5 move the offset by 7, then 9.
      offset += 4 + buffer.getInt(offset);
    }
  }
}
