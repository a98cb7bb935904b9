/*
 * Keeps boolean column values, read as integers, from start inclusive up to end exclusive. Jackson
 * builds the filter from "start" and "end" and reads them back through getStart and getEnd.
 * evaluate decodes values one at a time, matches checks a boxed Integer, and mayMatch checks
 * column statistics, all using this half-open range.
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
@JsonTypeName("BitBetweenCO")
public class BitBetweenCOFilter implements ParquetFilter {
  public final int rangeStart;
  public final int rangeEnd;

  @JsonCreator
  public BitBetweenCOFilter(@JsonProperty("start") final int start, @JsonProperty("end") final int end) {
    rangeStart = start;
    rangeEnd = end;
    // Range.closedOpen rejects a start greater than end, so an inverted filter fails here. Equal
    // bounds give an empty range, which is accepted.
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
   * Consumes the next value and writes it to out only when start <= value < end, returning 1 or
   * -1. With start 0 and end 1, 0 passes and 1 is dropped.
   */
  public static int evaluate(BooleanValuesReader in, int inIndex, int rangeStart, int rangeEnd, NullableBitVector.Mutator out, int outIndex) {
    int value = in.readInteger();
    if (rangeStart <= value && rangeEnd > value) {
      out.set(outIndex, value);
      return 1;
    }
    return -1;
  }

  public static int evaluate(BooleanValuesReader in, int inIndex, int rangeStart, int rangeEnd, NullableBitVector.Mutator out) {
    throw new UnsupportedOperationException("not valid on BIT type column");
  }

  public int getStart() {
    return rangeStart;
  }

  public int getEnd() {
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
  public Range<Integer> getRange() {
    return Range.closedOpen(rangeStart, rangeEnd);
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
