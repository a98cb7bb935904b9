/*
 * Selects single-precision float values strictly below one given value. The static evaluate
 * methods read one float from an Arrow buffer and either copy a match into a float vector or
 * return 1 or 0. The matches and mayMatch methods test a boxed Float or column statistics against
 * a Guava range open at the value and unbounded below.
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

@JsonTypeName("Float4Lt")
public class Float4LtFilter implements ParquetFilter {

  public final float rangeStart;
  public final float rangeEnd;

  @JsonCreator
  public Float4LtFilter(@JsonProperty("value") float value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    getRange();
  }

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
   * With expected 10.0, an input of 9.5 gives 4 and is written at outputIndex, while 10.0 gives
   * -4. The second float is not read, and NaN never passes.
   */
  public static int evaluate(ArrowBuf in, int inOffset, float expected, float unused, NullableFloat4Vector.Mutator mutator, int outputIndex) {
    float actual = ValueReaders.getFloat4(in, inOffset);
    if (actual < expected) {
      mutator.set(outputIndex, actual);
      return 4;
    }
    return -4;
  }

  /**
   * The same test without writing: 1 on a match, 0 otherwise.
   */
  public static int evaluate(ArrowBuf in, int inOffset, float expected, float unused, NullableFloat4Vector.Mutator mutator) {
    final float actual = ValueReaders.getFloat4(in, inOffset);
    return actual < expected ? 1 : 0;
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

  /**
   * The range is open above at the value and has no lower end.
   */
  @JsonIgnore
  public Range<Float> getRange() {
    return Range.lessThan(rangeStart);
  }


  /**
   * Only a Float is accepted. Any other type throws UnsupportedOperationException, and null throws
   * NullPointerException when the message calls getClass().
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
