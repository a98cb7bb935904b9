/*
 * Tests date-millisecond values read with ValueReaders.getDateMilli against a range open at its
 * start and closed at its end. Buffer scans call the static evaluate methods with the bounds as
 * expected1 and expected2, boxed values go through matches, and mayMatch checks statistics with
 * DateBehavior.NORMAL. toCorrupt and toPotentialCorrupt carry the same bounds into the two sibling
 * classes that read values differently, while to96 keeps this instance.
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

@JsonTypeName("DateMilliBetweenOC")
public class DateMilliBetweenOCFilter implements ParquetFilter {

  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliBetweenOCFilter(@JsonProperty("start") long start, @JsonProperty("end") long end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Guava's openClosed throws IllegalArgumentException if start is greater than end, which makes
    // this call a bounds check; the Range itself is dropped.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    // Returns itself because no buffers are held, which is also why close does nothing.
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * Scoring form: 4 plus a write of the value at outputIndex when expected1 < value <= expected2,
   * else -4. With bounds 0 and 5, a value of 5 gives 4 and a value of 0 gives -4.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output, int outputIndex) {
    final long candidate = ValueReaders.getDateMilli(in, readOffset);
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
   * Same test, returning 1 or 0, with output unused.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output) {
    final long candidate = ValueReaders.getDateMilli(in, readOffset);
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
    return new DateMilliBetweenOCPotentialCorruptFilter(rangeStart, rangeEnd);
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.openClosed(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object value) {
    // Only Long is accepted; an Integer with an in-range value still throws
    // UnsupportedOperationException.
    if (value instanceof Long) {
      return getRange().contains((Long) value);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.NORMAL);
  }
}
