/*
 * Tests date-millisecond values, read with ValueReaders.getDateMilliCorrupt, against a range that
 * excludes both bounds. The static evaluate methods test buffer entries, matches tests boxed Longs
 * through Range.open, and mayMatch checks statistics with DateBehavior.FIX, so all three paths
 * agree on which values fall inside. toCorrupt and toPotentialCorrupt move the same bounds into a
 * fresh copy or the potential-corrupt sibling.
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

@JsonTypeName("DateMilliBetweenOOCorrupt")
public class DateMilliBetweenOOCorruptFilter implements ParquetFilter {

  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliBetweenOOCorruptFilter(@JsonProperty("start") long start, @JsonProperty("end") long end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Range.open throws IllegalArgumentException when start is greater than or equal to end, so
    // this discarded call requires start strictly below end.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    // No allocator-owned state exists, so the same instance serves any allocator and close has
    // nothing to release.
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * Returns 4 and writes the value at outputIndex when expected1 < value < expected2, else -4.
   * With bounds 10 and 20, a value of 15 scores 4 and a value of 20 scores -4.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output, int outputIndex) {
    final long candidate = ValueReaders.getDateMilliCorrupt(in, readOffset);
    final int scoreInc;
    if (expected1 < candidate && expected2 > candidate) {
      scoreInc = 4;
      output.set(outputIndex, candidate);
    } else {
      scoreInc = -4;
    }
    return scoreInc;
  }

  /**
   * Counting form: 1 inside the open interval, 0 otherwise; output is unused.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output) {
    final long candidate = ValueReaders.getDateMilliCorrupt(in, readOffset);
    final int scoreInc;
    if (expected1 < candidate && expected2 > candidate) {
      scoreInc = 1;
    } else {
      scoreInc = 0;
    }
    return scoreInc;
  }

  public long getStart() {
    return rangeStart;
  }

  public long getEnd() {
    return rangeEnd;
  }

  @Override
  public ParquetFilter toCorrupt() {
    // A fresh instance with identical bounds, not this one.
    return new DateMilliBetweenOOCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliBetweenOOPotentialCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.open(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof Long) {
      return getRange().contains((Long) value);
    }
    // Any non-Long, including an Integer of the same number, throws UnsupportedOperationException.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.FIX);
  }
}
