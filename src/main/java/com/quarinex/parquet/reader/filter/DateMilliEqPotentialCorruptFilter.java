/*
 * Equality filter on date-in-milliseconds values that are decoded with
 * ValueReaders.getDateMilliPotentialCorrupt rather than the plain reader. The static evaluate
 * overloads compare each decoded value with rangeStart. mayMatch checks statistics against the
 * single-point range, passing DateBehavior.DETECT to Stats.intersects. toCorrupt switches to the
 * Eq class built on the corrupt reader, while toPotentialCorrupt returns a fresh copy of this
 * class.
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

@JsonTypeName("DateMilliEqPotentialCorrupt")
public class DateMilliEqPotentialCorruptFilter implements ParquetFilter {

  /**
   * Both bounds get the same value; the closed range they form contains exactly one point.
   */
  public final long rangeStart;
  public final long rangeEnd;

  /**
   * Deserialization reads a single "value" property, which getValue exposes again for
   * serialization.
   */
  @JsonCreator
  public DateMilliEqPotentialCorruptFilter(@JsonProperty("value") long value) {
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
   * A match writes the decoded value, not the raw input, into out at outIndex and returns 4; a
   * miss returns -4 and leaves out unchanged.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long rangeStart, long rangeEnd, NullableDateMilliVector.Mutator out, int outIndex) {
    long value = ValueReaders.getDateMilliPotentialCorrupt(in, inOffset);
    if (value == rangeStart) {
      out.set(outIndex, value);
      return 4;
    }
    return -4;
  }

  /**
   * Counting variant: 1 when the decoded value equals rangeStart, otherwise 0, with no write to
   * out.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long rangeStart, long rangeEnd, NullableDateMilliVector.Mutator out) {
    long value = ValueReaders.getDateMilliPotentialCorrupt(in, inOffset);
    return value == rangeStart ? 1 : 0;
  }

  @Override
  public ParquetFilter toCorrupt() {
    return new DateMilliEqCorruptFilter(rangeStart);
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    return new DateMilliEqPotentialCorruptFilter(rangeStart);
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.closed(rangeStart, rangeEnd);
  }

  /**
   * With value 10, matches(10L) is true and matches(11L) is false; a non-Long argument throws
   * UnsupportedOperationException.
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
    return stats.intersects(getRange(), CompleteType.DATE, DateBehavior.DETECT);
  }
}
