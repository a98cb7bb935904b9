/*
 * Fills validity bits in bulk, marking a run of consecutive values as present.
 */
package com.quarinex.parquet.reader.column;

import io.netty.buffer.ArrowBuf;

/**
 * Sets runs of bits in an Arrow validity buffer, where bit i is bit i % 8 of byte i / 8.
 */
public final class Bits {

  private Bits() {
  }

  /**
   * Sets the count bits from index on to 1: single bits up to a byte boundary, whole bytes, then
   * single bits for the tail.
   */
  public static void setBitsToOne(ArrowBuf buffer, int index, int count) {
    // E.g. index 5, count 14: bits 5 to 7 one by one, byte 1 as 0xFF, then bits 16 to 18; count 0
    // changes nothing.
    final int end = index + count;
    while ((index & 7) != 0 && index < end) {
      setBit(buffer, index++);
    }
    for (; index + 8 <= end; index += 8) {
      buffer.setByte(index >>> 3, 0xFF);
    }
    while (index < end) {
      setBit(buffer, index++);
    }
  }

  private static void setBit(ArrowBuf buffer, int index) {
    final int byteIndex = index >>> 3;
    // ORs the bit in, so the byte's other bits are kept.
    buffer.setByte(byteIndex, buffer.getByte(byteIndex) | (1 << (index & 7)));
  }
}
