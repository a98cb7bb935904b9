/*
 * Tests date-millisecond values, read with ValueReaders.getDateMilliPotentialCorrupt, against a
 * range that excludes its start and includes its end. The static evaluate methods test buffer
 * entries against bounds passed as expected1 and expected2, matches tests boxed Longs through
 * getRange, and mayMatch checks statistics with DateBehavior.DETECT. Conversions keep the bounds
 * and switch only to the corrupt-reading sibling or a fresh copy of this class.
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

@JsonTypeName("DateMilliBetweenOCPotentialCorrupt")
public class DateMilliBetweenOCPotentialCorruptFilter implements ParquetFilter {

  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliBetweenOCPotentialCorruptFilter(@JsonProperty("start") long start, @JsonProperty("end") long end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Discarded Range built only so Guava's openClosed throws IllegalArgumentException for start
    // greater than end; equal bounds pass and give an empty range.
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
   * Returns 4 and writes the value at outputIndex when expected1 < value <= expected2, otherwise
   * -4. With bounds -3 and 3, a value of 3 scores 4 and -3 scores -4.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output, int outputIndex) {
    final long candidate = ValueReaders.getDateMilliPotentialCorrupt(in, readOffset);
    final int scoreInc;
    if (expected1 < candidate && expected2 >= candidate) {
      scoreInc = 4;
      output.set(outputIndex, candidate);
    } else {
      scoreInc = -4;
    }
    return scoreInc;
  }

  /**
   * Counting form of the same test: 1 or 0, output never written.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output) {
    final long candidate = ValueReaders.getDateMilliPotentialCorrupt(in, readOffset);
    final int scoreInc;
    if (expected1 < candidate && expected2 >= candidate) {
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
    return new DateMilliBetweenOCCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    // Builds a fresh equal instance rather than returning this.
    return new DateMilliBetweenOCPotentialCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter to96() {
    // Returns this unchanged, as the other variants do.
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.openClosed(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof Long) {
      return getRange().contains((Long) value);
    }
    // A null value throws NullPointerException here rather than UnsupportedOperationException.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // DETECT here; the corrupt sibling uses FIX and the plain one NORMAL.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.DETECT);
  }
}
