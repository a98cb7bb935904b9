/*
 * Selects single-precision float values strictly between start and end. The static evaluate
 * methods read one float from an Arrow buffer and either copy a match into a float vector or
 * return 1 or 0. The matches and mayMatch methods test a boxed Float or column statistics through
 * the same open Guava range. Because both ends are open, the constructor requires start to be
 * strictly below end.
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
import org.apache.arrow.vector.NullableFloat4Vector;

@JsonTypeName("Float4BetweenOO")
public class Float4BetweenOOFilter implements ParquetFilter {

  public final float rangeStart;
  public final float rangeEnd;

  @JsonCreator
  public Float4BetweenOOFilter(@JsonProperty("start") float rangeStart, @JsonProperty("end") float rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Guava's open range rejects equal bounds as well as reversed ones, so start must be strictly
    // less than end, or construction throws IllegalArgumentException.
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
   * Both comparisons are strict: with start 1.0 and end 2.0, inputs of 1.0 and 2.0 each return -4,
   * while 1.5 returns 4 and is written at outputIndex.
   */
  public static int evaluate(ArrowBuf in, int inOffset, float expected1, float expected2, NullableFloat4Vector.Mutator mutator, int outputIndex) {
    float actual = ValueReaders.getFloat4(in, inOffset);
    if (expected1 < actual && expected2 > actual) {
      mutator.set(outputIndex, actual);
      return 4;
    }
    return -4;
  }

  /**
   * Gives 1 or 0 by the same strict test without writing.
   */
  public static int evaluate(ArrowBuf in, int inOffset, float expected1, float expected2, NullableFloat4Vector.Mutator mutator) {
    final float actual = ValueReaders.getFloat4(in, inOffset);
    return expected1 < actual && expected2 > actual ? 1 : 0;
  }

  public float getStart() {
    return rangeStart;
  }

  public float getEnd() {
    return rangeEnd;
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
  public Range<Float> getRange() {
    return Range.open(rangeStart, rangeEnd);
  }


  @Override
  public boolean matches(Object object) {
    if (object instanceof Float) {
      return getRange().contains((Float) object);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", object.getClass()));
  }

  /**
   * Passes the open range to Stats.intersects with the FLOAT type and DateBehavior.NORMAL and
   * returns its answer unchanged.
   */
  @Override
  public boolean mayMatch(final Stats stats) {
    return stats.intersects(getRange(), CompleteType.FLOAT, DateBehavior.NORMAL);
  }
}
