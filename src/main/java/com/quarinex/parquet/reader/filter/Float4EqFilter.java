/*
 * Selects single-precision float values equal to one given value. The static evaluate methods read
 * one float from an Arrow buffer and compare it with ==, either copying a match into a float
 * vector or returning 1 or 0. The matches and mayMatch methods test a boxed Float or column
 * statistics through a one-point Guava range built from the same value.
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

@JsonTypeName("Float4Eq")
public class Float4EqFilter implements ParquetFilter {

  public final float rangeStart;
  public final float rangeEnd;

  /**
   * Both bound fields hold the value; getRange reads only rangeStart.
   */
  @JsonCreator
  public Float4EqFilter(@JsonProperty("value") float value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    getRange();
  }

  /**
   * The getter's property name, value, matches the name the creator reads, so a written filter
   * reads back the same.
   */
  public float getValue() {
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
   * Its parameters are the same as the range filters' evaluate, but the second float is not read.
   * With expected 3.5, an input of 3.5 gives 4 and is written at outputIndex. Because == is used,
   * -0.0 equals 0.0 and NaN never matches.
   */
  public static int evaluate(ArrowBuf in, int inOffset, float expected, float unused, NullableFloat4Vector.Mutator mutator, int outputIndex) {
    float actual = ValueReaders.getFloat4(in, inOffset);
    if (actual == expected) {
      mutator.set(outputIndex, actual);
      return 4;
    }
    return -4;
  }

  public static int evaluate(ArrowBuf in, int inOffset, float expected, float unused, NullableFloat4Vector.Mutator mutator) {
    final float actual = ValueReaders.getFloat4(in, inOffset);
    return actual == expected ? 1 : 0;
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
    return Range.closed(rangeStart, rangeStart);
  }


  /**
   * Range.contains uses Float.compareTo, which orders -0.0 below 0.0 and treats NaN as equal to
   * itself, so its answers on those values follow compareTo rather than ==.
   */
  @Override
  public boolean matches(Object object) {
    if (object instanceof Float) {
      return getRange().contains((Float) object);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", object.getClass()));
  }

  @Override
  public boolean mayMatch(final Stats stats) {
    return stats.intersects(getRange(), CompleteType.FLOAT, DateBehavior.NORMAL);
  }
}
