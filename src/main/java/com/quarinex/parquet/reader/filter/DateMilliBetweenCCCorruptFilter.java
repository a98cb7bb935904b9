/*
 * Keeps date values, held as longs, that fall inside a range closed at both ends, reading each
 * value with ValueReaders.getDateMilliCorrupt. The six-argument evaluate copies a passing value
 * into the output date vector. The five-argument form runs the same test and returns 1 or 0
 * without writing anything. mayMatch passes the same closed range to Stats with DateBehavior.FIX.
 * toPotentialCorrupt switches to the sibling that reads with getDateMilliPotentialCorrupt and
 * checks statistics with DETECT.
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

/**
 * Filters on long values.
 */
@JsonTypeName("DateMilliBetweenCCCorrupt")
public class DateMilliBetweenCCCorruptFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliBetweenCCCorruptFilter(@JsonProperty("start") long rangeStart, @JsonProperty("end") long rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Range.closed throws IllegalArgumentException when start is above end, so this call makes
    // construction fail on reversed bounds; equal bounds are accepted and match exactly one value.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(final BufferAllocator newAllocator) {
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * Both bounds inclusive. On a match the value is written at outIndex and 4 is returned; otherwise
   * -4 and the mutator is not called. Only the sign differs.
   */
  public static int evaluate(final ArrowBuf in, int inOffset, final long testValueStart, final long testValueEnd, final NullableDateMilliVector.Mutator mutator, int outIndex) {
    final long inValue = ValueReaders.getDateMilliCorrupt(in, inOffset);
    if (testValueStart <= inValue && testValueEnd >= inValue) {
      mutator.set(outIndex, inValue);
      return 4;
    }
    return -4;
  }

  public static int evaluate(final ArrowBuf in, int inOffset, final long testValueStart, final long testValueEnd, final NullableDateMilliVector.Mutator mutator) {
    final long inValue = ValueReaders.getDateMilliCorrupt(in, inOffset);
    // Same inclusive test as above: with bounds 10 and 20, inputs 10 and 20 give 1 and 21 gives 0.
    return (testValueStart <= inValue && testValueEnd >= inValue) ? 1 : 0;
  }

  public long getStart() {
    return rangeStart;
  }

  public long getEnd() {
    return rangeEnd;
  }

  @Override
  public ParquetFilter toCorrupt() {
    // Builds a new instance with equal bounds instead of returning this.
    return new DateMilliBetweenCCCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliBetweenCCPotentialCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.closed(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof Long) {
      return getRange().contains((Long)value);
    }

    // A Long of any value is handled above; every other type throws here, and null throws
    // NullPointerException from getClass.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.FIX);
  }
}
