/*
 * Keeps time-of-day values, read as int milliseconds, that satisfy start < value ≤ end. The static
 * evaluate overloads compare a value read from an ArrowBuf with the start and end arguments.
 * matches uses Range.openClosed on the stored bounds, and mayMatch passes that same range to
 * Stats.intersects as CompleteType.TIME. Allocator, close and conversion methods return the filter
 * unchanged because it holds nothing to release.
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

@JsonTypeName("TimeMilliBetweenOC")
public class TimeMilliBetweenOCFilter implements ParquetFilter {
  public final int rangeStart;
  public final int rangeEnd;

  @JsonCreator
  public TimeMilliBetweenOCFilter(@JsonProperty("start") int start, @JsonProperty("end") int end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Guava rejects start greater than end here with IllegalArgumentException. Equal bounds build
    // an empty range, so that filter accepts no value.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @Override
  public void close() {}

  /**
   * The lower bound is exclusive and the upper bound inclusive. With start 100 and end 200, 100
   * returns -4, while 200 is stored at index and returns 4.
   */
  public static int evaluate(ArrowBuf in, int offset, int start, int end, NullableTimeMilliVector.Mutator mutator, int index) {
    int val = ValueReaders.getTimeMilli(in, offset);
    if(start < val && end >= val) {
      mutator.set(index, val);
      return 4;
    }
    return -4;
  }

  /**
   * Returns 1 for a value in the open-closed interval and 0 otherwise, leaving the mutator
   * untouched.
   */
  public static int evaluate(ArrowBuf in, int offset, int start, int end, NullableTimeMilliVector.Mutator mutator) {
    int val = ValueReaders.getTimeMilli(in, offset);
    if(start < val && end >= val) {
      return 1;
    }
    return 0;
  }

  public int getStart() {
    return rangeStart;
  }

  public int getEnd() {
    return rangeEnd;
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
    return Range.openClosed(rangeStart, rangeEnd);
  }

  /**
   * Non-Integer input throws UnsupportedOperationException, and null input throws
   * NullPointerException when getClass() is reached.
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
