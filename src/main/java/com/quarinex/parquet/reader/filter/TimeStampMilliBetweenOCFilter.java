/*
 * Keeps a row's millisecond timestamp when it lies in the half-open interval (start, end], which
 * excludes start and includes end. The static evaluate methods read one value from the page buffer
 * at an offset and compare it with the two bounds they are given. The instance methods build a
 * Guava open-closed Range from the same bounds; matches uses it for single values and mayMatch
 * uses it against column statistics. The object holds only two longs, so withAllocator and close
 * leave it unchanged.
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

@JsonTypeName("TimeStampMilliBetweenOC")
public class TimeStampMilliBetweenOCFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public TimeStampMilliBetweenOCFilter(
    @JsonProperty("start") long rangeStart,
    @JsonProperty("end") long rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Building the range here makes Guava throw IllegalArgumentException when start is greater
    // than end, so a bad JSON payload fails at construction. Equal bounds give an empty range and
    // are accepted.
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
   * On a match, writes the value into the output vector at outputIndex and returns 8; otherwise
   * returns -8, so the sign tells the caller whether the row was kept. With bounds 100 and 200, a
   * stored 100 gives -8 and a stored 200 gives 8.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator, int outputIndex) {
    final long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    if(expected1 < actual && expected2 >= actual) {
      mutator.set(outputIndex, actual);
      return 8;
    } else {
      return -8;
    }
  }

  /**
   * Count-only variant: the mutator is not touched and the result is 1 for a match, 0 otherwise.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator) {
    final long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    return (expected1 < actual && expected2 >= actual)? 1 : 0;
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
    return new TimeStampMilliBetweenOC96Filter(rangeStart, rangeEnd);
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.openClosed(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object obj) {
    if (obj instanceof Long) {
      return getRange().contains((Long) obj);
    } else {
      // Only Long arguments are checked; any other type throws, naming its class.
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // Hands the interval to the statistics along with the TIMESTAMP type and NORMAL date behavior,
    // and returns their intersection answer unchanged.
    return stats.intersects(getRange(), CompleteType.TIMESTAMP, DateBehavior.NORMAL);
  }
}
