/*
 * Selects VARCHAR values strictly greater than one binary bound. The bound sits in a Guava range:
 * mayMatch tests column statistics against it, and matches tests one ComparableBinary. The static
 * evaluate methods compare length-prefixed bytes read straight from an Arrow buffer. Jackson
 * rebuilds the filter from its "value" property.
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

@JsonTypeName("VarCharGt")
public class VarCharGtFilter implements ParquetFilter {
  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarCharGtFilter(@JsonProperty("value") ComparableBinary value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    // The range is built and then thrown away, so any exception from building it is raised while
    // the filter is being constructed.
    getRange();
  }

  public ComparableBinary getValue() {
    return rangeStart;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarCharGtFilter(rangeStart.withAllocator(allocator));
  }

  /** {@inheritDoc} */
    @Override
    public void close() {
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
    // Compares the bytes one at a time. When one value is a prefix of the other, the shorter one
    // sorts first, so "ab" is less than "abc".
    final int result = ByteFunctionHelpers.compare(in, inOffset, end, expected.buf, expected
      .offset, expected.end);
    // With bound "abc" and entry "abd" of length 3, result is positive. Index i is set to those 3
    // bytes and 7 is returned.
    if (result > 0) {
      mutator.setSafe(i, 1, inOffset, end, in);
      return length + 4;
    } else {
      // The sign of the return value says whether the entry matched, and its size says how far to
      // move past it. An empty entry still gives 4 or -4, never 0.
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
    return result > 0 ? 1 : 0;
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
    // The range is open at the bound. With bound "b", the value "b" falls outside and "c" falls
    // inside, ordered by ComparableBinary's compareTo.
    return Range.greaterThan(rangeStart);
  }

  /** {@inheritDoc} */
  @Override
  public boolean matches(Object value) {
    if (value instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary) value);
    } else {
      // A null value also reaches this branch and throws NullPointerException from getClass.
      throw new UnsupportedOperationException(String.format("The type %s is not supported.",
        value.getClass()));
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean mayMatch(Stats minMax) {
    // Passes the range to the statistics with VARCHAR as the type and normal date handling.
    return minMax.intersects(getRange(), CompleteType.VARCHAR, DateBehavior.NORMAL);
  }
}
