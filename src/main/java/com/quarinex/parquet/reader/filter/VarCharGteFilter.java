/*
 * Selects VARCHAR values that are greater than or equal to one binary bound. The same closed range
 * serves statistics pruning in mayMatch and single-value checks in matches. The static evaluate
 * methods apply the test to length-prefixed entries in an Arrow buffer. The filter is built from,
 * and serialized as, the "value" property.
 */
package com.quarinex.parquet.reader.filter;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.metadata.Stats;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Range;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.util.ByteFunctionHelpers;

@JsonTypeName("VarCharGte")
public class VarCharGteFilter implements ParquetFilter {
  public final ComparableBinary rangeStart;
  /**
   * Holds the same object as rangeStart. Only rangeStart is read by the range, close and
   * withAllocator.
   */
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarCharGteFilter(@JsonProperty("value") ComparableBinary value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    // The result is discarded; building the range here makes any failure show up at construction.
    getRange();
  }

  public ComparableBinary getValue() {
    return rangeStart;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    // Returns a new filter around the value the bound gives back for this allocator. This instance
    // is not changed.
    return new VarCharGteFilter(rangeStart.withAllocator(allocator));
  }

  /** {@inheritDoc} */
    @Override
    public void close() {
        // One call is enough, because rangeEnd refers to the same object.
        rangeStart.close();
    }

  public static int evaluate(ArrowBuf in,
                             int inOffset,
                             ComparableBinary expected,
                             ComparableBinary unused,
                             NullableVarCharVector.Mutator mutator,
                             int i) {
    final int length = in.getInt(inOffset);
    inOffset += 4;
    final int end = inOffset + length;
    final int result = ByteFunctionHelpers.compare(in, inOffset, end, expected.buf, expected
      .offset, expected.end);
    // Equality counts as a match here. With bound "abc", the entry "abc" gives result 0, so it is
    // written and 7 is returned.
    if (result >= 0) {
      mutator.setSafe(i, 1, inOffset, end, in);
      return length + 4;
    } else {
      return -(length + 4);
    }
  }

  public static int evaluate(ArrowBuf in,
                             int inOffset,
                             ComparableBinary expected,
                             ComparableBinary unused,
                             NullableVarCharVector.Mutator mutator) {
    final int length = in.getInt(inOffset);
    inOffset += 4;
    final int end = inOffset + length;
    final int result = ByteFunctionHelpers.compare(in, inOffset, end, expected.buf, expected
      .offset, expected.end);
    // Only a 1 or 0 verdict is returned. The entry is not written, and its size is not reported.
    return result >= 0 ? 1 : 0;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter toCorrupt() {
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter toPotentialCorrupt() {
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<ComparableBinary> getRange() {
    // The range is closed at the bound, so the bound itself matches.
    return Range.atLeast(rangeStart);
  }

  /** {@inheritDoc} */
  @Override
  public boolean matches(Object value) {
    if (value instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary) value);
    } else {
      // A null value throws NullPointerException from getClass.
      throw new UnsupportedOperationException(String.format("The type %s is not supported.",
        value.getClass()));
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean mayMatch(Stats minMax) {
    return minMax.intersects(getRange(), CompleteType.VARCHAR, DateBehavior.NORMAL);
  }
}
