/*
 * Tests date-millisecond values, read with ValueReaders.getDateMilli, against a range that
 * excludes both its start and its end. Buffer scans use the static evaluate methods with the
 * bounds as expected1 and expected2, boxed values go through matches, and mayMatch tests
 * statistics with DateBehavior.NORMAL. toCorrupt and toPotentialCorrupt hand the same exclusive
 * bounds to the siblings that read values differently, and to96 returns this.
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

@JsonTypeName("DateMilliBetweenOO")
public class DateMilliBetweenOOFilter implements ParquetFilter {

  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliBetweenOOFilter(@JsonProperty("start") long start, @JsonProperty("end") long end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Guava's Range.open rejects start >= end with IllegalArgumentException, so equal bounds
    // cannot be built; the Range itself is dropped.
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
   * Scoring form: 4 and a write at outputIndex when expected1 < value < expected2, otherwise -4.
   * With bounds 1 and 3, only a stored 2 scores 4.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output, int outputIndex) {
    final long candidate = ValueReaders.getDateMilli(in, readOffset);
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
   * Same exclusive test returning 1 or 0, leaving output untouched.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output) {
    final long candidate = ValueReaders.getDateMilli(in, readOffset);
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
    // Switches the reader to getDateMilliCorrupt and the statistics handling to FIX while keeping
    // both bounds exclusive.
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
    // A null value reaches getClass() and throws NullPointerException.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // NORMAL here; the corrupt sibling passes FIX and the potential-corrupt one DETECT.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.NORMAL);
  }
}
