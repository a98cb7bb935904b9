/*
 * Keeps time-of-day values, read as int milliseconds, strictly above one bound. The static
 * evaluate overloads compare a value read from an ArrowBuf with the start argument. matches uses
 * Range.greaterThan on the stored value, and mayMatch passes that range to Stats.intersects as
 * CompleteType.TIME. Nothing is allocated, so allocator, close and conversion methods return the
 * same instance.
 */
package com.quarinex.parquet.reader.filter;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.column.generics.ValueReaders;
import com.quarinex.parquet.reader.metadata.Stats;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Range;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;

@JsonTypeName("TimeMilliGt")
public class TimeMilliGtFilter implements ParquetFilter {
  public final int rangeStart;
  public final int rangeEnd;

  @JsonCreator
  public TimeMilliGtFilter(@JsonProperty("value") int value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    getRange();
  }

  public int getValue() {
    return rangeStart;
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @Override
  public void close() {}

  /**
   * Reads the time value at offset; when it exceeds start, it is stored at index and 4 is
   * returned, otherwise -4. With start 1000, 1001 passes and 1000 fails.
   */
  public static int evaluate(ArrowBuf in, int offset, int start, int end, NullableTimeMilliVector.Mutator mutator, int index) {
    int val = ValueReaders.getTimeMilli(in, offset);
    if(val > start) {
      mutator.set(index, val);
      return 4;
    }
    return -4;
  }

  /**
   * Gives the same strict comparison as 1 or 0, with no write.
   */
  public static int evaluate(ArrowBuf in, int offset, int start, int end, NullableTimeMilliVector.Mutator mutator) {
    int val = ValueReaders.getTimeMilli(in, offset);
    if(val > start) {
      return 1;
    }
    return 0;
  }

  @Override
  public ParquetFilter toCorrupt() {
    return this;
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    return this;
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  /**
   * With Integer.MAX_VALUE as the bound, this range and both evaluate overloads accept no int
   * value.
   */
  @JsonIgnore
  public Range<Integer> getRange() {
    return Range.greaterThan(rangeStart);
  }

  /**
   * Only Integer passes the type check. Other types throw UnsupportedOperationException, and null
   * throws NullPointerException from getClass().
   */
  @Override
  public boolean matches(Object val) {
    if (val instanceof Integer) {
      return getRange().contains((Integer) val);
    } else {
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", val.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.TIME, DateBehavior.NORMAL);
  }
}
