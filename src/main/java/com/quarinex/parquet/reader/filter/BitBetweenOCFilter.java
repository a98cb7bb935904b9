/*
 * Keeps boolean column values, read as integers, above start and up to end inclusive. Jackson
 * builds the filter from "start" and "end" and reads them back through getStart and getEnd.
 * evaluate decodes values one at a time, matches checks a boxed Integer, and mayMatch checks
 * column statistics, all using this range that is open below and closed above.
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
@JsonTypeName("BitBetweenOC")
public class BitBetweenOCFilter implements ParquetFilter {
  public final int rangeStart;
  public final int rangeEnd;

  @JsonCreator
  public BitBetweenOCFilter(@JsonProperty("start") final int start, @JsonProperty("end") final int end) {
    rangeStart = start;
    rangeEnd = end;
    // Range.openClosed throws when start exceeds end. Equal bounds yield an empty range and are
    // accepted.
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
   * Consumes the next value and writes it to out only when start < value <= end, returning 1 or
   * -1. With start 0 and end 1, only 1 passes.
   */
  public static int evaluate(BooleanValuesReader in, int inIndex, int rangeStart, int rangeEnd, NullableBitVector.Mutator out, int outIndex) {
    int value = in.readInteger();
    if (rangeStart < value && rangeEnd >= value) {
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
    return Range.openClosed(rangeStart, rangeEnd);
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
