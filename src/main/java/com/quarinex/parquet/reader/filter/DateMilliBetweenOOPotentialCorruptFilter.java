/*
 * Tests date-millisecond values, read with ValueReaders.getDateMilliPotentialCorrupt, against a
 * range that excludes both bounds. The static evaluate methods score raw buffer entries, matches
 * tests boxed Longs through Range.open, and mayMatch checks statistics with DateBehavior.DETECT.
 * toCorrupt moves the bounds to the corrupt-reading sibling, and toPotentialCorrupt returns a
 * fresh copy of this class.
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

@JsonTypeName("DateMilliBetweenOOPotentialCorrupt")
public class DateMilliBetweenOOPotentialCorruptFilter implements ParquetFilter {

  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliBetweenOOPotentialCorruptFilter(@JsonProperty("start") long start, @JsonProperty("end") long end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Discarded Range whose construction throws IllegalArgumentException when start is not
    // strictly below end.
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
   * Returns 4 and sets output at outputIndex when expected1 < value < expected2, otherwise -4.
   * With bounds -5 and 5, a value of 0 scores 4 and a value of 5 scores -4.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output, int outputIndex) {
    final long candidate = ValueReaders.getDateMilliPotentialCorrupt(in, readOffset);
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
   * Counting form: 1 for a value strictly between the bounds, else 0; output is unused.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output) {
    final long candidate = ValueReaders.getDateMilliPotentialCorrupt(in, readOffset);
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
    return new DateMilliBetweenOOCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    // New equal instance instead of this.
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
    // Non-Long values, such as an in-range Integer, throw UnsupportedOperationException.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // DETECT, matching the potential-corrupt reader used by evaluate.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.DETECT);
  }
}
