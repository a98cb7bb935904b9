/*
 * Stores ints in one buffer at four bytes each, with index i at byte i*4. allocateNew releases any
 * earlier buffer before taking a new one, and close releases it and resets the count. get and set
 * work only between the two. valueCount is whatever the caller sets and does not bound get or set.
 */
package org.apache.arrow.vector;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;

/**
 * A plain vector of non-null ints with no validity buffer. The filtering readers keep their deltas
 * here: entry i is how many rows were passed over before the i-th matching row.
 */
public class SimpleIntVector implements AutoCloseable {

  private final String name;
  private final BufferAllocator allocator;
  private ArrowBuf data;
  private int valueCount;

  public SimpleIntVector(String name, BufferAllocator allocator) {
    this.name = name;
    this.allocator = allocator;
  }

  /**
   * Drops what the vector held and makes room for valueCount entries.
   */
  public void allocateNew(int valueCount) {
    close();
    data = allocator.buffer(valueCount * 4);
  }

  public int get(int index) {
    return data.getInt(index * 4);
  }

  public void set(int index, int value) {
    data.setInt(index * 4, value);
  }

  public void setValueCount(int valueCount) {
    this.valueCount = valueCount;
  }

  public int getValueCount() {
    return valueCount;
  }

  @Override
  public void close() {
    if (data != null) {
      data.release();
      data = null;
    }
    // The count resets even when no buffer was held.
    valueCount = 0;
  }

  @Override
  public String toString() {
    return "SimpleIntVector [name=" + name + ", valueCount=" + valueCount + "]";
  }
}
