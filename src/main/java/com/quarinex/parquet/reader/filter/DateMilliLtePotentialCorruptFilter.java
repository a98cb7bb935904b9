/*
 * Less-than-or-equal filter on date-millisecond values. Buffers are read through
 * ValueReaders.getDateMilliPotentialCorrupt, and statistics are checked with DateBehavior.DETECT.
 * The static evaluate overloads either write each passing value into a mutator at outputIndex or
 * only report whether it passes. matches and mayMatch use the same inclusive bound. Instances own
 * no buffers, so withAllocator returns this and close is empty.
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

@JsonTypeName("DateMilliLtePotentialCorrupt")
public class DateMilliLtePotentialCorruptFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @JsonCreator
  public DateMilliLtePotentialCorruptFilter(
          @JsonProperty("value") long rangeStart
  ) {
    // rangeEnd mirrors rangeStart because the filter has one bound.
    this.rangeStart = this.rangeEnd = rangeStart;
    // Called only for its side effects; Range.atMost accepts any long.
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
    long actual = ValueReaders.getDateMilliPotentialCorrupt(in, inOffset);
    // With bound 50, actual 50 passes, is written, and returns 4. Actual 51 returns -4 and leaves
    // the mutator unchanged.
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
    long actual = ValueReaders.getDateMilliPotentialCorrupt(in, inOffset);
    // Same inclusive comparison, returning 1 or 0 instead of writing.
    return (actual <= expected1) ? 1 : 0;
  }

  public void close() {}

  /**
   * Keeps the bound while switching to the variant that reads with getDateMilliCorrupt.
   */
  public ParquetFilter toCorrupt() { return new DateMilliLteCorruptFilter(rangeStart); }

  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliLtePotentialCorruptFilter(rangeStart);
  }

  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    // Inclusive, so matches(50L) is true for bound 50, consistent with evaluate.
    return Range.atMost(rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof  Long) {
      return getRange().contains((Long)value);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // The DETECT constant is what separates this statistics check from the other Lte filters.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.DETECT);
  }

}
