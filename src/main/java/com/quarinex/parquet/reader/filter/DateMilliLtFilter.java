/*
 * Strict less-than filter on date-millisecond values, read from buffers with
 * ValueReaders.getDateMilli and checked against statistics with DateBehavior.NORMAL. The static
 * evaluate overloads handle raw entries, either copying passing values into a mutator or only
 * counting them. matches and mayMatch share the Range from getRange. toCorrupt and
 * toPotentialCorrupt switch to the other Lt variants, keeping the bound.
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

@JsonTypeName("DateMilliLt")
public class DateMilliLtFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @JsonCreator
  public DateMilliLtFilter(
          @JsonProperty("value") long rangeStart
  ) {
    // Both fields hold the single bound taken from the JSON "value" property.
    this.rangeStart = this.rangeEnd = rangeStart;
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
    long actual = ValueReaders.getDateMilli(in, inOffset);
    // For a bound of 0, an actual value of -1 is stored at outputIndex and gives 4. An actual
    // value of 0 gives -4 and leaves the mutator untouched.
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
    long actual = ValueReaders.getDateMilli(in, inOffset);
    // Reports 1 or 0 without touching the mutator.
    return (actual < expected1) ? 1 : 0;
  }

  public void close() {}

  /**
   * The bound carries over unchanged, so the converted filter rejects exactly the same millisecond
   * values.
   */
  public ParquetFilter toCorrupt() { return new DateMilliLtCorruptFilter(rangeStart); }

  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliLtPotentialCorruptFilter(rangeStart);
  }

  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    // Open upper bound matching the strict < in evaluate, so matches and mayMatch agree with
    // buffer filtering.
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
    // Only the DateBehavior constant separates this check from the other Lt variants.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.NORMAL);
  }

}
