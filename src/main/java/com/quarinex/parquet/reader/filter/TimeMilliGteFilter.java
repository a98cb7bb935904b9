/*
 * Keeps time-of-day millisecond values at or above one int bound. The static evaluate overloads
 * test a single value read at a buffer offset against expected1. getRange() states the same test
 * as a Guava Range, which matches() uses and which mayMatch() passes to Stats.intersects with the
 * TIME type. The filter holds only ints, so the allocator and conversion hooks return this
 * instance.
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

@JsonTypeName("TimeMilliGte")
public class TimeMilliGteFilter implements ParquetFilter {
  public final int rangeStart;
  public final int rangeEnd;

  /**
   * Jackson builds the filter from property "value", and getValue() writes it back under the same
   * name.
   */
  @JsonCreator
  public TimeMilliGteFilter(@JsonProperty("value") int value) {
    this.rangeStart = value;
    this.rangeEnd = value;

    getRange();
  }

  public int getValue() {
    return rangeStart;
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator alloc) {
    return this;
  }

  @Override
  public void close() {}

  /**
   * The bound is inclusive. With expected1 = 1000, actual 1000 is set at outputIndex and 4 is
   * returned, while 999 writes nothing and returns -4.
   */
  public static int evaluate(ArrowBuf in, int inOffset, int expected1, int expected2, NullableTimeMilliVector.Mutator mutator, int outputIndex) {
    final int actual = ValueReaders.getTimeMilli(in, inOffset);
    if(actual >= expected1) {
      mutator.set(outputIndex, actual);
      return Integer.BYTES;
    }
    return -Integer.BYTES;
  }

  /**
   * Runs the same comparison without writing output and returns 1 on a match, 0 otherwise.
   */
  public static int evaluate(ArrowBuf in, int inOffset, int expected1, int expected2, NullableTimeMilliVector.Mutator mutator) {
    final int actual = ValueReaders.getTimeMilli(in, inOffset);
    if(actual >= expected1) {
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

  @JsonIgnore
  public Range<Integer> getRange() {
    return Range.atLeast(rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    // Values that are not Integer throw UnsupportedOperationException, and a null reaches
    // getClass() and throws NullPointerException.
    if(value instanceof Integer) {
      return getRange().contains((Integer) value);
    }

    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(),
      CompleteType.TIME,
      DateBehavior.NORMAL);
  }
}
