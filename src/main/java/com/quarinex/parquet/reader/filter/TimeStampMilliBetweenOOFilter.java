/*
 * Keeps a millisecond timestamp when it lies strictly between start and end, excluding both
 * bounds. The static evaluate methods read one 8-byte-reader value at an offset and test it with
 * strict comparisons against the two bounds. The instance side builds an equivalent Guava open
 * Range for matches and for the statistics check in mayMatch. to96 hands the same bounds to the
 * 96-reader variant. withAllocator and close leave the object unchanged because it holds only two
 * longs.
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
import org.apache.arrow.vector.NullableTimeStampMilliVector;

@JsonTypeName("TimeStampMilliBetweenOO")
public class TimeStampMilliBetweenOOFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public TimeStampMilliBetweenOOFilter(
    @JsonProperty("start") long rangeStart,
    @JsonProperty("end") long rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Range.open throws IllegalArgumentException when start is greater than or equal to end, so a
    // payload with equal or reversed bounds fails here.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * Writes the value at outputIndex and returns 8 on a match, otherwise returns -8. With bounds
   * 100 and 200, a stored 150 returns 8, and 100 or 200 return -8.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator, int outputIndex) {
    final long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    if(expected1 < actual && expected2 > actual) {
      mutator.set(outputIndex, actual);
      return 8;
    } else {
      return -8;
    }
  }

  /**
   * Count-only form: the mutator is ignored and the result is 1 for a match or 0.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator) {
    final long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    return (expected1 < actual && expected2 > actual)? 1 : 0;
  }

  public long getStart() {
    return rangeStart;
  }

  public long getEnd() {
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
    // Carries the same bounds into the variant that reads values with getTimeStampMilli96.
    return new TimeStampMilliBetweenOO96Filter(rangeStart, rangeEnd);
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.open(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object obj) {
    if (obj instanceof Long) {
      return getRange().contains((Long) obj);
    } else {
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // Passes the open interval, the TIMESTAMP type and NORMAL date behavior to the statistics and
    // returns their answer.
    return stats.intersects(getRange(), CompleteType.TIMESTAMP, DateBehavior.NORMAL);
  }
}
