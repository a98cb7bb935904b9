package com.quarinex.parquet.reader.filter;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.metadata.Stats;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Range;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBitVector;

/**
 * A simple filter that is a predicate on the value at offset.
 */
@JsonTypeName("BitLt")
public class BitLtFilter implements ParquetFilter {
  /**
   * rangeEnd always equals rangeStart here; getRange reads only rangeStart.
   */
  public final int rangeStart;
  public final int rangeEnd;

  @JsonCreator
  public BitLtFilter(@JsonProperty("value") int rangeStart) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeStart;
    // Range.lessThan accepts any int, so this call never rejects a value.
    getRange();
  }

  public int getValue() {
    return rangeStart;
  }

  /**
   * Only primitive fields, so there is no allocator to swap and close has nothing to release.
   */
  @Override
  public ParquetFilter withAllocator(final BufferAllocator newAllocator) {
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * Reads the next value from the reader and ignores inOffset. A value below testValue is written
   * at outIndex and 1 is returned; otherwise -1 is returned and the mutator is not called. With
   * testValue 1 only 0 passes, with 0 nothing passes.
   */
  public static int evaluate(final BooleanValuesReader in, int inOffset, final int testValue, final int rangeEnd, final NullableBitVector.Mutator mutator, int outIndex) {
    final int inValue = in.readInteger();
    if (inValue < testValue) {
      mutator.set(outIndex, inValue);
      return 1;
    }
    return -1;
  }

  /**
   * Range evaluation is not supported for BIT columns and always throws.
   */
  public static int evaluate(final BooleanValuesReader in, int inOffset, final int start, final int end, final NullableBitVector.Mutator mutator) {
    throw new UnsupportedOperationException("not valid on BIT type column");
  }

  /**
   * These conversions do not change a BIT filter and return this same instance.
   */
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
  public Range<Integer> getRange() {
    return Range.lessThan(rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    // generic filter based on the value
    if (value instanceof Integer) {
      return getRange().contains((Integer)value);
    }

    // A null value is not an Integer and reaches value.getClass(), which throws
    // NullPointerException.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.BIT, DateBehavior.NORMAL);
  }
}
