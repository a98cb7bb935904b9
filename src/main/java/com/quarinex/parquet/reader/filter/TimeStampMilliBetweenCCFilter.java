/*
 * Keeps millisecond timestamps within the closed range [start, end], read with
 * ValueReaders.getTimeStampMilli. The evaluate overloads test one buffer value at a time.
 * getRange() gives the same bounds as a Guava Range for matches(). mayMatch() offers that range to
 * Stats.intersects with the TIMESTAMP type so blocks can be tested against statistics. to96()
 * converts to TimeStampMilliBetweenCC96Filter with identical bounds.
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

@JsonTypeName("TimeStampMilliBetweenCC")
public class TimeStampMilliBetweenCCFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public TimeStampMilliBetweenCCFilter(@JsonProperty("start") long start,
                       @JsonProperty("end") long end) {
    this.rangeStart = start;
    this.rangeEnd = end;

    // Range.closed throws IllegalArgumentException if start > end. This call, whose result is
    // dropped, makes construction and JSON deserialization reject an inverted range.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator alloc) {
    return this;
  }

  @Override
  public void close() {}

  /**
   * The check is inclusive at both ends. With bounds 10 and 20, actual 10 or 20 is set at
   * outputIndex and returns 8, while 9 returns -8 and writes nothing.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator, int outputIndex) {
    long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    if(expected1 <= actual && expected2 >= actual) {
      mutator.set(outputIndex, actual);
      return 8;
    }
    return -8;
  }

  /**
   * Performs the same test without touching the vector and returns 1 or 0.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator) {
    long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    if(expected1 <= actual && expected2 >= actual) {
      return 1;
    }
    return 0;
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

  /**
   * Only the reader changes: the bounds carry over unchanged to the variant that reads with
   * getTimeStampMilli96.
   */
  @Override
  public ParquetFilter to96() {
    return new TimeStampMilliBetweenCC96Filter(rangeStart, rangeEnd);
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.closed(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object value) {
    // Non-Long input throws UnsupportedOperationException, and a null value throws
    // NullPointerException at getClass().
    if(value instanceof Long) {
      return getRange().contains((Long) value);
    }

    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(),
      CompleteType.TIMESTAMP,
      DateBehavior.NORMAL);
  }
}
