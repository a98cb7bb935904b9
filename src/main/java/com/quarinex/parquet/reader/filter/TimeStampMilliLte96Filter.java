/*
 * Keeps values at or below one bound, the range (−∞, value], reading each value with
 * getTimeStampMilli96 from 12 bytes of input. TimeStampMilliLteFilter.to96 produces this form, and
 * its own to96 returns it unchanged. mayMatch does not look at statistics.
 */
package com.quarinex.parquet.reader.filter;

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

@JsonTypeName("TimeStampMilliLte96")
public class TimeStampMilliLte96Filter
    implements ParquetFilter
{
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public TimeStampMilliLte96Filter(@JsonProperty("value") long value) {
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
   * On a match, writes the value at outputIndex and returns 12; otherwise it writes nothing and
   * returns -12, so only the sign differs. With a bound of 1000, 1000 matches and 1001 does not.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long end, NullableTimeStampMilliVector.Mutator mutator, int outputIndex) {
    long actual = ValueReaders.getTimeStampMilli96(in, inOffset);
    if (actual <= expected) {
      mutator.set(outputIndex, actual);
      return 12;
    }
    return -12;
  }

  /**
   * Returns 1 on a match and 0 otherwise, without writing.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long end, NullableTimeStampMilliVector.Mutator mutator) {
    long actual = ValueReaders.getTimeStampMilli96(in, inOffset);
    if (actual <= expected) {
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
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange(){
      return Range.atMost(rangeStart);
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
    return true;
  }
}
