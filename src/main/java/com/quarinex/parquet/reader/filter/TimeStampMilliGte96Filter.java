/*
 * Keeps a timestamp read through the 96 reader of ValueReaders when it is greater than or equal to
 * a given value. The static evaluate methods compare each read value with expected using >=.
 * getRange builds a Guava atLeast range for matches. mayMatch always answers true, so statistics
 * never rule out data for this filter. to96 returns the same instance.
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

@JsonTypeName("TimeStampMilliGte96")
public class TimeStampMilliGte96Filter implements ParquetFilter {
  public final long rangeStart;
  /**
   * Mirrors rangeStart; only the lower bound is used.
   */
  public final long rangeEnd;

  @JsonCreator
  public TimeStampMilliGte96Filter(@JsonProperty("value") long value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    // Range.atLeast accepts any long value, so this call cannot throw.
    getRange(); // Validate this created range.
  }

  public long getValue() {
    return rangeStart;
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * The fourth argument is ignored. Returns 12 after writing the value at outputIndex when it is
   * at least expected, and -12 otherwise; with expected 100, a stored 100 gives 12 and 99 gives
   * -12.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long unused, NullableTimeStampMilliVector.Mutator mutator, int outputIndex) {
    final long actual = ValueReaders.getTimeStampMilli96(in, inOffset);
    if(actual >= expected) {
      mutator.set(outputIndex, actual);
      return 12;
    } else {
      return -12;
    }
  }

  /**
   * Performs the same inclusive test and returns 1 or 0 without writing.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long unused, NullableTimeStampMilliVector.Mutator mutator) {
    final long actual = ValueReaders.getTimeStampMilli96(in, inOffset);
    return (actual >= expected) ? 1 : 0;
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
    // Already the 96 form, so the same instance is returned.
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.atLeast(rangeStart);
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
    // Statistics are not consulted; every block is reported as possibly matching.
    return true;
  }
}
