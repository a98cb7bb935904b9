/*
 * Tests date-millisecond values, read with getDateMilliCorrupt, for equality with one value held
 * as both rangeStart and rangeEnd. The static evaluate methods compare buffer entries directly,
 * matches compares boxed Longs through a single-point closed Range, and mayMatch checks statistics
 * against that point with DateBehavior.FIX. Serialization uses a single value property, read back
 * through getValue.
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
 * Selects date millis equal to the predicate value, reading them as corrupt dates.
 */
@JsonTypeName("DateMilliEqCorrupt")
public class DateMilliEqCorruptFilter implements ParquetFilter {

  /**
   * Both fields hold the same value, keeping the shape of the between filters, but only rangeStart
   * is read.
   */
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliEqCorruptFilter(@JsonProperty("value") long value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    // Range.closed with equal bounds is always valid, so this discarded call cannot throw.
    getRange();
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
   * expected2 is ignored. On equality returns 4 and writes the value at outputIndex, otherwise -4;
   * with expected 7, a stored 7 gives 4 and a stored 8 gives -4.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected, long expected2, NullableDateMilliVector.Mutator output, int outputIndex) {
    final long candidate = ValueReaders.getDateMilliCorrupt(in, readOffset);
    final int scoreInc;
    if (candidate == expected) {
      scoreInc = 4;
      output.set(outputIndex, candidate);
    } else {
      scoreInc = -4;
    }
    return scoreInc;
  }

  /**
   * Counting form: 1 on equality, 0 otherwise, with output and expected2 unused.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected, long expected2, NullableDateMilliVector.Mutator output) {
    final long candidate = ValueReaders.getDateMilliCorrupt(in, readOffset);
    final int scoreInc;
    if (candidate == expected) {
      scoreInc = 1;
    } else {
      scoreInc = 0;
    }
    return scoreInc;
  }

  @Override
  public ParquetFilter toCorrupt() {
    return new DateMilliEqCorruptFilter(rangeStart);
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    // Only the reader changes; the single value carries over.
    return new DateMilliEqPotentialCorruptFilter(rangeStart);
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    // A closed single-point range contains exactly rangeStart, so matches reduces to equality on
    // Long.
    return Range.closed(rangeStart, rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof Long) {
      return getRange().contains((Long) value);
    }
    // A null value throws NullPointerException from getClass().
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // FIX, as in the other corrupt-reading filters.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.FIX);
  }
}
