/*
 * Strict less-than filter on date-millisecond values, reading buffers through
 * ValueReaders.getDateMilliPotentialCorrupt and checking statistics with DateBehavior.DETECT.
 * evaluate either copies passing values into a NullableDateMilliVector mutator or only counts
 * them. matches and mayMatch test decoded values and row-group statistics against the same open
 * upper bound. Instances hold no buffers, so withAllocator returns this and close does nothing.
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

@JsonTypeName("DateMilliLtPotentialCorrupt")
public class DateMilliLtPotentialCorruptFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @JsonCreator
  public DateMilliLtPotentialCorruptFilter(
          @JsonProperty("value") long rangeStart
  ) {
    // rangeEnd mirrors rangeStart because this filter has only one bound.
    this.rangeStart = this.rangeEnd = rangeStart;
    // Called for its side effects only; Range.lessThan cannot fail for a long bound.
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
    // With bound 50, actual 49 passes and is written, returning 4. Actual 50 or more returns -4.
    if (actual < expected1) {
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
    // Same strict comparison as the writing overload, returning 1 or 0.
    return (actual < expected1) ? 1 : 0;
  }

  public void close() {}

  public ParquetFilter toCorrupt() { return new DateMilliLtCorruptFilter(rangeStart); }

  public ParquetFilter toPotentialCorrupt() {
    // Builds a new instance with the same bound rather than returning this.
    return new DateMilliLtPotentialCorruptFilter(rangeStart);
  }

  public ParquetFilter to96() {
    // Returns this unchanged.
    return this;
  }


  @JsonIgnore
  public Range<Long> getRange() {
    return Range.lessThan(rangeStart);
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
    // The DETECT constant is what separates this statistics check from the other Lt filters.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.DETECT);
  }

}
