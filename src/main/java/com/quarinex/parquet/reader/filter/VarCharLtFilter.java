/*
 * Selects VARCHAR values strictly less than one binary bound. A Guava range below the bound
 * answers both statistics pruning (mayMatch) and single-value checks (matches). The static
 * evaluate methods read one length-prefixed entry from an Arrow buffer, compare it with the bound,
 * and report the verdict along with the entry's size.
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

@JsonTypeName("VarCharLt")
public class VarCharLtFilter implements ParquetFilter {
  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarCharLtFilter(@JsonProperty("value") ComparableBinary value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    getRange();
  }

  public ComparableBinary getValue() {
    return rangeStart;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarCharLtFilter(rangeStart.withAllocator(allocator));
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
    // An entry is a 4-byte length followed by that many bytes, and inOffset points at the length.
    final int length = in.getInt(inOffset);
    inOffset += 4;
    final int end = inOffset + length;
    final int result = ByteFunctionHelpers.compare(in, inOffset, end, expected.buf, expected
      .offset, expected.end);
    // With bound "abc", the entry "ab" is a prefix of the bound, so it sorts first and passes.
    // Index i gets 2 bytes and 6 is returned.
    if (result < 0) {
      mutator.setSafe(i, 1, inOffset, end, in);
      return length + 4;
    } else {
      // A failing entry returns its size negated, so the caller still learns how many bytes it
      // covered.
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
    // Gives 1 when the entry sorts before the bound and 0 otherwise, without writing to the
    // mutator.
    return result < 0 ? 1 : 0;
  }

  /** {@inheritDoc} */
  @Override
  public ParquetFilter toCorrupt() {
    // No conversion takes place; the same instance is returned.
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
    // The range is open at the bound, so a value equal to the bound does not match.
    return Range.lessThan(rangeStart);
  }

  /** {@inheritDoc} */
  @Override
  public boolean matches(Object value) {
    if (value instanceof ComparableBinary) {
      // Uses the same range as mayMatch, so decoded values and statistics are judged by one rule.
      return getRange().contains((ComparableBinary) value);
    } else {
      // A null value also lands here and throws NullPointerException.
      throw new UnsupportedOperationException(String.format("The type %s is not supported.",
        value.getClass()));
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean mayMatch(Stats minMax) {
    // The statistics are asked about the range with VARCHAR as the type and normal date handling.
    return minMax.intersects(getRange(), CompleteType.VARCHAR, DateBehavior.NORMAL);
  }
}
