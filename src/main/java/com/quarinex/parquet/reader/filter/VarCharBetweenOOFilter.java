/*
 * Keeps text values strictly between two bounds, for statistics-based pruning and per-value
 * evaluation. The constructor stores the bounds and builds the open Guava range once to reject bad
 * input; matches and mayMatch rebuild that range per call. The static evaluate methods compare
 * length-prefixed bytes from a buffer against expected1 as the exclusive lower bound and expected2
 * as the exclusive upper bound. close releases both bounds, and withAllocator returns a new filter
 * whose bounds are rebound to the given allocator.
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

@JsonTypeName("VarCharBetweenOO")
public class VarCharBetweenOOFilter implements ParquetFilter {

  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarCharBetweenOOFilter(@JsonProperty("start") ComparableBinary rangeStart, @JsonProperty("end") ComparableBinary rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;

    // Range.open throws IllegalArgumentException unless the start sorts strictly before the end,
    // so, unlike the other between filters, equal bounds are rejected. A null bound throws
    // NullPointerException.
    getRange(); // validate
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarCharBetweenOOFilter(rangeStart.withAllocator(allocator), rangeEnd.withAllocator(allocator));
  }

  @Override
  public void close() {
    rangeStart.close();
    rangeEnd.close();
  }


  /**
   * Both tests are strict: the value must compare above expected1 and below expected2. With bounds
   * "b" and "d", only "c" among "b", "c" and "d" is copied to outputIndex and returns len + 4; the
   * other two return -(len + 4). Example: length 1 at inOffset 0 gives data from 4 to 5 and a
   * result of 5 or -5.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarCharVector.Mutator mutator, int outputIndex) {
    final int len = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + len;
    int ret = ByteFunctionHelpers.compare(in, start, end, expected1.buf, expected1.offset, expected1.end);
    if (0 < ret) {
      ret = ByteFunctionHelpers.compare(in, start, end, expected2.buf, expected2.offset, expected2.end);
      if (0 > ret) {
        mutator.setSafe(outputIndex, 1, start, end, in);
        return len + 4;
      }
    }
    return -(len + 4);
  }

  /**
   * Boolean variant: returns 1 for expected1 < value < expected2 in byte order, and 0 otherwise,
   * with no output written.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarCharVector.Mutator mutator) {
    final int len = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + len;
    int ret = ByteFunctionHelpers.compare(in, start, end, expected1.buf, expected1.offset, expected1.end);
    if (0 < ret) {
      ret = ByteFunctionHelpers.compare(in, start, end, expected2.buf, expected2.offset, expected2.end);
      return (0 > ret) ? 1 : 0;
    }
    return 0;
  }

  public ComparableBinary getStart() {
    return rangeStart;
  }

  public ComparableBinary getEnd() {
    return rangeEnd;
  }

  /**
   * Returns the same instance, as toPotentialCorrupt and to96 do.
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

  /**
   * Open at both ends, matching the strict 0 < and 0 > tests in evaluate.
   */
  @JsonIgnore
  public Range<ComparableBinary> getRange() {
    return Range.open(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object object) {
    // Values other than ComparableBinary throw UnsupportedOperationException; null fails on
    // getClass while the message is built.
    if (object instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary)object);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", object.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // The open range is passed to Stats.intersects as VARCHAR with NORMAL date behavior.
    return stats.intersects(getRange(), CompleteType.VARCHAR, DateBehavior.NORMAL);
  }
}
