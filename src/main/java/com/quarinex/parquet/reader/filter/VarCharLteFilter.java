/*
 * Selects VARCHAR values less than or equal to one binary bound. A Guava range ending at the bound
 * drives statistics pruning in mayMatch and single-value checks in matches. The static evaluate
 * methods test length-prefixed entries read from an Arrow buffer. Jackson creates the filter from
 * its "value" property.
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

@JsonTypeName("VarCharLte")
public class VarCharLteFilter implements ParquetFilter {
  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarCharLteFilter(@JsonProperty("value") ComparableBinary value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    // The range is built only to trigger any construction error now; its result is dropped.
    getRange();
  }

  public ComparableBinary getValue() {
    return rangeStart;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    // Makes a new filter from the bound's withAllocator result and leaves this one as it is.
    return new VarCharLteFilter(rangeStart.withAllocator(allocator));
  }

  /** {@inheritDoc} */
    @Override
    public void close() {
        // Closing rangeStart covers rangeEnd too, since both fields refer to one object.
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
    // With bound "abc", the entry "abc" gives 0 and "abb" gives a negative result. Both pass, and
    // each writes 3 bytes at index i and returns 7.
    if (result <= 0) {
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
    // A flag-only form: it returns 1 for a pass and 0 otherwise, and does not give back the
    // entry's size.
    return result <= 0 ? 1 : 0;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter toCorrupt() {
    // The same instance is returned; toPotentialCorrupt and to96 do the same.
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
    // The range is closed at the bound. With bound "b", "b" and "a" match but "c" does not.
    return Range.atMost(rangeStart);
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
    // The range goes to the statistics with VARCHAR and normal date handling, and their answer is
    // returned as is.
    return minMax.intersects(getRange(), CompleteType.VARCHAR, DateBehavior.NORMAL);
  }
}
