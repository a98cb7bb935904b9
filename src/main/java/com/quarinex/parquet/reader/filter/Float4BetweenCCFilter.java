/*
 * Closed-range filter on 4-byte floats, keeping values with start <= value <= end. The static
 * evaluate overloads read a float with ValueReaders.getFloat4, then either copy passing values
 * into a NullableFloat4Vector mutator or only count them. matches and mayMatch apply the same
 * bounds to decoded values and column statistics, which are checked as CompleteType.FLOAT with
 * DateBehavior.NORMAL.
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

@JsonTypeName("Float4BetweenCC")
public class Float4BetweenCCFilter implements ParquetFilter {
  public final float rangeStart;
  public final float rangeEnd;

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @JsonCreator
  public Float4BetweenCCFilter(
          @JsonProperty("start") float rangeStart,
          @JsonProperty("end") float rangeEnd
  ) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // The result is discarded, but Range.closed throws IllegalArgumentException when start is
    // greater than end. For example, start 3.0 with end 1.0 fails at construction.
    getRange();
  }


  // Let the filter do (fixed int) & mutate()
  // The filtered values will be directly written to the passed in mutator
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      float expected1,
      float expected2,
      NullableFloat4Vector.Mutator mutator,
      int outputIndex
  ) {
    float actual = ValueReaders.getFloat4(in, inOffset);
    // With start 1.5 and end 3.0, actual 3.0 is written and returns Float.BYTES (4). Actual 3.5
    // returns -4 and writes nothing.
    if (expected1 <= actual && expected2>=actual) {
      mutator.set(outputIndex, actual);
      return Float.BYTES;
    }
    return -Float.BYTES;
  }

  // Let filter do (fixed int)
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      float expected1,
      float expected2,
      NullableFloat4Vector.Mutator mutator
  ) {
    float actual = ValueReaders.getFloat4(in, inOffset);
    // Counting form of the same inclusive test: 1 when inside the range, 0 otherwise.
    return (expected1 <= actual && expected2>=actual) ? 1 : 0;
  }



  public float getStart() { return rangeStart; }
  public float getEnd() { return rangeEnd; }

  public void close() {}

  /**
   * toCorrupt, toPotentialCorrupt and to96 all return this unchanged.
   */
  public ParquetFilter toCorrupt() { return this; }

  public ParquetFilter toPotentialCorrupt() {
    return this;
  }

  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Float> getRange() {
    // Both ends are inclusive, matching the <= and >= in evaluate.
    return Range.closed(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof  Float) {
      // Only boxed Float values are accepted. A null value fails instanceof and reaches getClass,
      // which throws NullPointerException.
      return getRange().contains((Float)value);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.FLOAT, DateBehavior.NORMAL);
  }

}
