/*
 * Tests date-millisecond values, read with ValueReaders.getDateMilliCorrupt, against a range that
 * excludes its start and includes its end. The same bounds serve three paths: the static evaluate
 * methods test raw buffer entries, matches tests boxed Long values, and mayMatch tests column
 * statistics through getRange with DateBehavior.FIX. toCorrupt and toPotentialCorrupt rebuild the
 * bounds into sibling classes that share this start and end shape.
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

@JsonTypeName("DateMilliBetweenOCCorrupt")
public class DateMilliBetweenOCCorruptFilter implements ParquetFilter {

  /**
   * Exclusive lower bound: a value equal to it fails in every path.
   */
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public DateMilliBetweenOCCorruptFilter(@JsonProperty("start") long start, @JsonProperty("end") long end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // The built Range is discarded; Guava's openClosed throws IllegalArgumentException when start
    // exceeds end, so bad bounds fail at construction or deserialization. Equal bounds give an
    // empty range that matches nothing.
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
   * Scoring form: returns 4 and writes the value to output at outputIndex on a match, otherwise -4
   * with output untouched. With bounds 10 and 20, a stored 20 scores 4 while a stored 10 scores
   * -4.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output, int outputIndex) {
    final long candidate = ValueReaders.getDateMilliCorrupt(in, readOffset);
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
   * Counting form: returns 1 or 0 and never writes to output.
   */
  public static int evaluate(ArrowBuf in, int readOffset, long expected1, long expected2, NullableDateMilliVector.Mutator output) {
    final long candidate = ValueReaders.getDateMilliCorrupt(in, readOffset);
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
    if (value instanceof Long) {
      return getRange().contains((Long) value);
    }
    // A null value fails at getClass() with NullPointerException instead.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // Passes FIX, where the plain class passes NORMAL and the potential-corrupt class passes
    // DETECT.
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.FIX);
  }
}
