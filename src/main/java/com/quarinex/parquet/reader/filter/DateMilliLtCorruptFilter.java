/*
 * Strict less-than filter on date-millisecond values. The static evaluate overloads test raw
 * buffer entries, while matches and mayMatch test decoded values and column statistics against the
 * same bound. Buffer values are read with ValueReaders.getDateMilliCorrupt, and statistics are
 * checked with DateBehavior.FIX. The other two Lt classes in this package differ only in the
 * reader call and the DateBehavior constant.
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

@JsonTypeName("DateMilliLtCorrupt")
public class DateMilliLtCorruptFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @JsonCreator
  public DateMilliLtCorruptFilter(
          @JsonProperty("value") long rangeStart
  ) {
    // rangeEnd gets the same bound, so this single-value filter exposes the same pair of fields as
    // the range filters.
    this.rangeStart = this.rangeEnd = rangeStart;
    // The result is discarded; Range.lessThan accepts any long, so no bound is rejected here.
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
    // With bound 100, an actual value of 99 is written at outputIndex and returns 4. A value of
    // 100 returns -4 and writes nothing. The sign tells the caller whether the value was kept.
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
    long actual = ValueReaders.getDateMilliCorrupt(in, inOffset);
    // Counting form that writes nothing: it returns 1 for a passing value and 0 otherwise.
    return (actual < expected1) ? 1 : 0;
  }

  public void close() {}

  /**
   * Builds a fresh instance with the same bound instead of returning this.
   */
  public ParquetFilter toCorrupt() { return new DateMilliLtCorruptFilter(rangeStart);  }

  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliLtPotentialCorruptFilter(rangeStart);
  }

  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.lessThan(rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof  Long) {
      // A Long equal to rangeStart is rejected, as in evaluate. A null value fails instanceof and
      // reaches getClass, which throws NullPointerException.
      return getRange().contains((Long)value);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.FIX);
  }

}
