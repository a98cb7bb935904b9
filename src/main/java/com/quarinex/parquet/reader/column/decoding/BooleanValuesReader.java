/*
 * Lets page readers take booleans one at a time or eight per byte, with the position kept by value
 * rather than by byte.
 */
package com.quarinex.parquet.reader.column.decoding;

import io.netty.buffer.ArrowBuf;

/**
 * Plain encoded booleans, bit-packed one bit a value, least significant bit first. Values are read
 * through the reader itself; the offset is the index of the next value among the page's values.
 */
public class BooleanValuesReader extends ValuesReader {

  // byte offset of the first value in the page
  private int start;

  @Override
  public void initFromPage(int valueCount, ArrowBuf page, int offset) {
    this.buffer = page;
    this.start = offset;
    this.offset = 0;
  }

  /**
   * Reads the next value, 0 or 1.
   */
  public int readInteger() {
    // E.g. offset 10 reads bit 2 of the byte at start + 1.
    final int value = (buffer.getByte(start + (offset >>> 3)) >>> (offset & 7)) & 1;
    offset++;
    return value;
  }

  /**
   * Reads the next 8 * count values as count bytes, the first value in the lowest bit of the first
   * byte.
   */
  public byte[] readBytes(int count) {
    final byte[] bytes = new byte[count];
    final int shift = offset & 7;
    final int first = start + (offset >>> 3);
    if (shift == 0) {
      buffer.getBytes(first, bytes);
    } else {
      // Each byte takes the high bits of one stored byte and the low bits of the next.
      for (int i = 0; i < count; i++) {
        // With shift 3, byte i gets stored bits 3 to 7 of one byte and bits 0 to 2 of the next, so
        // it reads one byte past the last whole one.
        final int low = (buffer.getByte(first + i) & 0xFF) >>> shift;
        // The stored byte is sign-extended, but the cast to byte keeps only the low 8 bits.
        final int high = buffer.getByte(first + i + 1) << (8 - shift);
        bytes[i] = (byte) (low | high);
      }
    }
    offset += count * 8;
    return bytes;
  }

  @Override
  public void skip(int count) {
    offset += count;
  }
}
