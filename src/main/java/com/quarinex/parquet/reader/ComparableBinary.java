/*
 * Holds a binary value either as a Java byte array (the form Jackson builds from JSON) or as a
 * range of an ArrowBuf, and orders values as unsigned bytes. withAllocator turns the array form
 * into the buffer form. close releases the buffer of a buffer-backed instance, so whoever holds
 * one owns that buffer.
 */
package com.quarinex.parquet.reader;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.util.ByteFunctionHelpers;

/**
 * Comparable binary value, backed either by a byte array or by a region of an {@link ArrowBuf}.
 */
public class ComparableBinary implements Comparable<ComparableBinary>, AutoCloseable {

  private final byte[] bytes;
  public final int offset;
  public final int length;
  public final int end;
  public final ArrowBuf buf;

  @JsonCreator
  public ComparableBinary(@JsonProperty("bytes") byte[] bytes) {
    this.bytes = Preconditions.checkNotNull(bytes);
    // In the array form, the comparison code never reads offset, length or end; it tests bytes and
    // buf instead.
    this.offset = -666;
    this.length = -666;
    this.end = -666;
    this.buf = null;
  }

  public ComparableBinary(int offset, int length, ArrowBuf buf) {
    this.offset = offset;
    this.length = length;
    this.end = offset + length;
    this.buf = Preconditions.checkNotNull(buf);
    this.bytes = null;
  }

  /**
   * Returns this when the value is already buffer-backed. Otherwise it copies the bytes into a new
   * buffer of the same length, which the caller must close.
   */
  public ComparableBinary withAllocator(BufferAllocator allocator) {
    if (this.buf != null) {
      return this;
    }

    Preconditions.checkNotNull(bytes);
    ArrowBuf buf = allocator.buffer(bytes.length);
    buf.writeBytes(bytes);
    return new ComparableBinary(0, bytes.length, buf);
  }

  @Override
  public void close() {
    if (buf != null) {
      buf.release();
    }
  }

  public byte[] getBytes() {
    Preconditions.checkNotNull(bytes, "Cannot get bytes unless Comparable binary was constructed using a byte array.");
    return bytes;
  }

  @Override
  public int compareTo(ComparableBinary o) {
    if (o == null) {
      return 1;
    }

    // When both sides are buffer-backed, the ranges are compared in place without copying.
    // Otherwise each buffer-backed side is copied into a new array first.
    if (buf != null && o.buf != null) {
      return ByteFunctionHelpers.compare(buf, this.offset, this.end, o.buf, o.offset, o.end);
    }

    byte[] left = this.bytes;
    if (left == null) {
      left = new byte[length];
      buf.getBytes(offset, left);
    }
    byte[] right = o.bytes;
    if (right == null) {
      right = new byte[o.length];
      o.buf.getBytes(o.offset, right);
    }

    return compare(left, right);
  }

  /**
   * Unsigned lexicographic order: {0x01,0x80} vs {0x01,0x7F} gives 128 - 127 = 1. If one array is
   * a prefix of the other, the shorter is smaller, so {1,2} vs {1,2,3} gives -1.
   */
  public int compare(byte[] left, byte[] right) {
    for (int i = 0, j = 0; i < left.length && j < right.length; i++, j++) {
      int a = left[i] & 0xFF;
      int b = right[j] & 0xFF;
      if (a != b) {
        return a - b;
      }
    }
    return left.length - right.length;
  }
}
