/*
 * Keeps boolean column values, read as integers, that are strictly greater than one configured
 * value held in rangeStart. Jackson builds the filter from "value" and writes it back through
 * getValue. evaluate decodes values one at a time, matches checks a boxed Integer, and mayMatch
 * checks column statistics, all with the same strict bound.
 */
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
 * Filter on Bit type
 */
@JsonTypeName("BitGt")
public class BitGtFilter implements ParquetFilter {
  public final int rangeStart;
  public final int rangeEnd;

  @JsonCreator
  public BitGtFilter(@JsonProperty("value") final int value) {
    rangeStart = value;
    rangeEnd = value;
    getRange();
  }

  public int getValue() {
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
   * Consumes the next value and writes it to out only when it exceeds rangeStart, returning 1 or
   * -1. With value 0, only a decoded 1 passes.
   */
  public static int evaluate(BooleanValuesReader in, int inIndex, int rangeStart, int rangeEnd, NullableBitVector.Mutator out, int outIndex) {
    int value = in.readInteger();
    if (value > rangeStart) {
      out.set(outIndex, value);
      return 1;
    }
    return -1;
  }

  /**
   * Bit columns have no counting form, so this overload always throws.
   */
  public static int evaluate(BooleanValuesReader in, int inIndex, int rangeStart, int rangeEnd, NullableBitVector.Mutator out) {
    throw new UnsupportedOperationException("not valid on BIT type column");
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
  public Range<Integer> getRange() {
    // The range is open at rangeStart and unbounded above, which is the same strict test that
    // evaluate applies.
    return Range.greaterThan(rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof Integer) {
      return getRange().contains((Integer) value);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(final Stats stats) {
    return stats.intersects(getRange(), CompleteType.BIT, DateBehavior.NORMAL);
  }

}
