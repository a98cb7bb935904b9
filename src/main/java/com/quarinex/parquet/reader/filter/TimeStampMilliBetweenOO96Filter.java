/*
 * Keeps a timestamp when it lies strictly between start and end, for values read through the 96
 * reader of ValueReaders. The static evaluate methods read one value at an offset and test it
 * against both bounds with strict comparisons. getRange builds the matching Guava open Range,
 * which matches uses for single Long values. mayMatch always returns true, so statistics never
 * exclude data for this filter. to96 returns a new instance with the same bounds.
 */
package com.quarinex.parquet.reader.filter;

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

@JsonTypeName("TimeStampMilliBetweenOO96")
public class TimeStampMilliBetweenOO96Filter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public TimeStampMilliBetweenOO96Filter(
    @JsonProperty("start") long rangeStart,
    @JsonProperty("end") long rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Guava's Range.open throws IllegalArgumentException when start is not below end, so equal
    // bounds such as 5 and 5 fail here.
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
   * Returns 12 after writing the value at outputIndex, or -12 when the value is rejected. With
   * bounds 100 and 200, both 100 and 200 are rejected because both comparisons are strict, while
   * 101 and 199 pass.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator, int outputIndex) {
    final long actual = ValueReaders.getTimeStampMilli96(in, inOffset);
    if(expected1 < actual && expected2 > actual) {
      mutator.set(outputIndex, actual);
      return 12;
    } else {
      return -12;
    }
  }

  /**
   * Performs the same test without writing anything and returns 1 or 0.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableTimeStampMilliVector.Mutator mutator) {
    final long actual = ValueReaders.getTimeStampMilli96(in, inOffset);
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
      // Any argument that is not a Long throws UnsupportedOperationException naming its class.
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // Statistics are not consulted; every data block is reported as possibly matching.
    return true;
  }
}
