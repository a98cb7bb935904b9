/*
 * Less-than-or-equal filter on date-millisecond values. Buffers are read through
 * ValueReaders.getDateMilliCorrupt, and statistics are checked with DateBehavior.FIX. The static
 * evaluate overloads either copy passing entries into a mutator or only count them. matches and
 * mayMatch use the closed upper bound from getRange, so a value equal to the bound is kept
 * everywhere.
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
import org.apache.arrow.vector.NullableDateMilliVector;

@JsonTypeName("DateMilliLteCorrupt")
public class DateMilliLteCorruptFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @JsonCreator
  public DateMilliLteCorruptFilter(
          @JsonProperty("value") long rangeStart
  ) {
    // rangeEnd is set equal to rangeStart; only one bound exists.
    this.rangeStart = this.rangeEnd = rangeStart;
    // The result is discarded; Range.atMost accepts any long.
    getRange();
  }

  public long getValue() { return rangeStart; }

  // Let the filter do (fixed int) & mutate()
  // The filtered values will be directly written to the passed in mutator
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      long expected1,
      long expected2,
      NullableDateMilliVector.Mutator mutator,
      int outputIndex
  ) {
    long actual = ValueReaders.getDateMilliCorrupt(in, inOffset);
    // Inclusive test with bound 100: actual 100 is written at outputIndex and returns 4. Actual
    // 101 returns -4 and writes nothing.
    if (actual <= expected1) {
      mutator.set(outputIndex, actual);
      return 4;
    }
    return -4;
  }

  // Let filter do (fixed int)
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      long expected1,
      long expected2,
      NullableDateMilliVector.Mutator mutator
  ) {
    long actual = ValueReaders.getDateMilliCorrupt(in, inOffset);
    // Returns 1 when the value is at most the bound, 0 otherwise, without writing.
    return (actual <= expected1) ? 1 : 0;
  }

  public void close() {}

  /**
   * Builds a new instance with the same bound rather than returning this.
   */
  public ParquetFilter toCorrupt() { return new DateMilliLteCorruptFilter(rangeStart);  }

  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliLtePotentialCorruptFilter(rangeStart);
  }

  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    // Closed upper bound matching the <= test in evaluate.
    return Range.atMost(rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof  Long) {
      // A null value fails instanceof and reaches getClass, which throws NullPointerException.
      // Non-Long values throw UnsupportedOperationException.
      return getRange().contains((Long)value);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.FIX);
  }

}
