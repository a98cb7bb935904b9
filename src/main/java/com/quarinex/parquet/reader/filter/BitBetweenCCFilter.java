/*
 * Keeps boolean column values, read as integers, that lie in the closed range from start to end.
 * Jackson builds the filter from "start" and "end" and reads them back through getStart and
 * getEnd. evaluate decodes values one at a time, matches checks a boxed Integer, and mayMatch
 * checks column statistics, all against the same range.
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
@JsonTypeName("BitBetweenCC")
public class BitBetweenCCFilter implements ParquetFilter {
  public final int rangeStart;
  public final int rangeEnd;

  @JsonCreator
  public BitBetweenCCFilter(@JsonProperty("start") final int start, @JsonProperty("end") final int end) {
    rangeStart = start;
    rangeEnd = end;
    // Guava's Range.closed rejects a start greater than end. Building the range here makes an
    // inverted filter fail at construction rather than at first use.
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
   * Consumes the next value from the reader, which tracks its own position, and writes it to out
   * when both bounds hold. Returns 1 when the value is kept and -1 when it is dropped. With start
   * 0 and end 1, both 0 and 1 pass.
   */
  public static int evaluate(BooleanValuesReader in, int inIndex, int rangeStart, int rangeEnd, NullableBitVector.Mutator out, int outIndex) {
    int value = in.readInteger();
    if (rangeStart <= value && rangeEnd >= value) {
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
    return Range.closed(rangeStart, rangeEnd);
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
