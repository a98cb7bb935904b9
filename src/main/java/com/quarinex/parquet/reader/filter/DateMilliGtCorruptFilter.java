/*
 * Keeps date-in-milliseconds values strictly greater than a fixed bound, with each value decoded
 * through ValueReaders.getDateMilliCorrupt. The static evaluate overloads do the row-level
 * comparison against rangeStart. matches and mayMatch use the open-ended range from getRange, and
 * mayMatch passes DateBehavior.FIX when asking Stats whether a block can hold matches. toCorrupt
 * returns a fresh copy of this class, and toPotentialCorrupt moves the bound into the Gt class
 * built on the potential-corrupt reader.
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

@JsonTypeName("DateMilliGtCorrupt")
public class DateMilliGtCorruptFilter implements ParquetFilter {

  /**
   * rangeEnd receives the same value, but getRange builds its range from rangeStart alone.
   */
  public final long rangeStart;
  public final long rangeEnd;

  /**
   * Jackson supplies the bound as the "value" property, and getValue returns it under the same
   * name.
   */
  @JsonCreator
  public DateMilliGtCorruptFilter(@JsonProperty("value") long value) {
    this.rangeStart = value;
    this.rangeEnd = value;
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
   * The comparison is strict: with bound 5, a decoded 5 returns -4 and leaves out untouched, while
   * 6 is written to out at outIndex and returns 4.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long rangeStart, long rangeEnd, NullableDateMilliVector.Mutator out, int outIndex) {
    long value = ValueReaders.getDateMilliCorrupt(in, inOffset);
    if (value > rangeStart) {
      out.set(outIndex, value);
      return 4;
    }
    return -4;
  }

  /**
   * Returns 1 or 0 under the same strict test, without touching out.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long rangeStart, long rangeEnd, NullableDateMilliVector.Mutator out) {
    long value = ValueReaders.getDateMilliCorrupt(in, inOffset);
    return value > rangeStart ? 1 : 0;
  }

  @Override
  public ParquetFilter toCorrupt() {
    return new DateMilliGtCorruptFilter(rangeStart);
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliGtPotentialCorruptFilter(rangeStart);
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.greaterThan(rangeStart);
  }

  /**
   * Range.greaterThan(5) excludes 5 and includes 6, so matches(5L) is false; non-Long arguments
   * throw.
   */
  @Override
  public boolean matches(Object o) {
    if (o instanceof Long) {
      return getRange().contains((Long)o);
    } else {
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", o.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.FIX);
  }
}
