/*
 * Keeps millisecond timestamp values strictly below one bound, the range (−∞, value). The static
 * evaluate methods test one value read from a buffer. One copies a match into an output vector and
 * returns a signed 8-byte width, and the other returns 1 or 0. getRange feeds both matches and the
 * statistics check in mayMatch. to96 converts to TimeStampMilliLt96Filter with the same bound.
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
import org.apache.arrow.vector.NullableTimeStampMilliVector;

@JsonTypeName("TimeStampMilliLt")
public class TimeStampMilliLtFilter
    implements ParquetFilter
{
  /**
   * The exclusive upper bound, read by getRange and getValue; rangeEnd holds the same value.
   */
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public TimeStampMilliLtFilter(@JsonProperty("value") long value) {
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
   * On a match, writes the value at outputIndex and returns 8; otherwise writes nothing and returns
   * -8. With a bound of 1000, 999 matches and 1000 does not.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long end, NullableTimeStampMilliVector.Mutator mutator, int outputIndex) {
    long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    if (actual < expected) {
      mutator.set(outputIndex, actual);
      return 8;
    }
    return -8;
  }

  /**
   * Returns 1 on a match and 0 otherwise, and writes nothing.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long end, NullableTimeStampMilliVector.Mutator mutator) {
    long actual = ValueReaders.getTimeStampMilli(in, inOffset);
    if (actual < expected) {
      return 1;
    }
    return 0;
  }

  @Override
  public ParquetFilter toCorrupt() {
    return this;
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    return this;
  }

  @Override
  public ParquetFilter to96() {
    return new TimeStampMilliLt96Filter(rangeStart);
  }

  @JsonIgnore
  public Range<Long> getRange(){
      return Range.lessThan(rangeStart);
  }

  @Override
  public boolean matches(Object input) {
    if (input instanceof Long) {
      return getRange().contains((Long) input);
    } else {
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", input.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats){
    return stats.intersects(getRange(), CompleteType.TIMESTAMP, DateBehavior.NORMAL);
  }
}
