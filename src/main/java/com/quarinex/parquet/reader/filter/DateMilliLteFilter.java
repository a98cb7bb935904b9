/*
 * Less-than-or-equal filter on date-millisecond values, read from buffers with
 * ValueReaders.getDateMilli and checked against statistics with DateBehavior.NORMAL. evaluate
 * copies passing entries into a NullableDateMilliVector mutator or just counts them. matches and
 * mayMatch share the inclusive Range from getRange. toCorrupt and toPotentialCorrupt switch to the
 * other Lte variants, keeping the bound.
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

@JsonTypeName("DateMilliLte")
public class DateMilliLteFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @JsonCreator
  public DateMilliLteFilter(
          @JsonProperty("value") long rangeStart
  ) {
    // Both fields carry the single JSON "value" bound.
    this.rangeStart = this.rangeEnd = rangeStart;
    // The result is discarded; this cannot throw for a long bound.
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
    // With bound 0, actual 0 is stored and returns 4. Actual 1 returns -4. The sign tells the
    // caller whether the value was kept.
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
    long actual = ValueReaders.getDateMilli(in, inOffset);
    // Counting form with the same inclusive test: 1 when kept, 0 when dropped.
    return (actual <= expected1) ? 1 : 0;
  }

  public void close() {}

  public ParquetFilter toCorrupt() { return new DateMilliLteCorruptFilter(rangeStart);  }

  public ParquetFilter toPotentialCorrupt() {
    // The bound carries over, so the converted filter keeps exactly the same values.
    return new DateMilliLtePotentialCorruptFilter(rangeStart);
  }

  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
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
    // Only the DateBehavior constant separates this statistics check from the other Lte variants.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.NORMAL);
  }

}
