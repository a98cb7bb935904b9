/*
 * Keeps text values equal to one given value, for statistics-based pruning and per-value
 * evaluation. The value is stored in both rangeStart and rangeEnd. matches and mayMatch see it as
 * a single-point closed Guava range rebuilt per call. The static evaluate methods test
 * length-prefixed bytes from a buffer with a byte-equality helper rather than an ordering
 * comparison. Jackson rebuilds the filter from its "value" property, and withAllocator returns a
 * new filter around the value rebound to the given allocator.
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

@JsonTypeName("VarCharEq")
public class VarCharEqFilter implements ParquetFilter {

  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarCharEqFilter(@JsonProperty("value") ComparableBinary value) {
    this.rangeStart = value;
    // Both fields refer to the same object, so close releases only rangeStart.
    this.rangeEnd = value;

    // Range.closed with a null value throws NullPointerException, so a missing value is caught at
    // construction.
    getRange(); // validate
  }

  public ComparableBinary getValue() {
    return rangeStart;
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarCharEqFilter(rangeStart.withAllocator(allocator));
  }

  @Override
  public void close() {
    rangeStart.close();
  }


  /**
   * ByteFunctionHelpers.equal returns 1 only when the entry's bytes match expected1 exactly. A
   * match copies the data to outputIndex and returns len + 4, and a miss returns -(len + 4).
   * Example: length 5 at inOffset 20 gives data from 24 to 29 and a result of 9 or -9.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarCharVector.Mutator mutator, int outputIndex) {
    final int len = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + len;
    int ret = ByteFunctionHelpers.equal(in, start, end, expected1.buf, expected1.offset, expected1.end);
    if (ret == 1) {
      mutator.setSafe(outputIndex, 1, start, end, in);
      return len + 4;
    } else {
      return -(len + 4);
    }
  }

  /**
   * Same equality test without writing: 1 on a match, 0 otherwise.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarCharVector.Mutator mutator) {
    final int len = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + len;
    int ret = ByteFunctionHelpers.equal(in, start, end, expected1.buf, expected1.offset, expected1.end);
    if (ret == 1) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Returns this instance unchanged; toPotentialCorrupt and to96 do likewise.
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
   * Closed at rangeStart on both ends, so the range contains exactly the one value.
   */
  @JsonIgnore
  public Range<ComparableBinary> getRange() {
    return Range.closed(rangeStart, rangeStart);
  }

  @Override
  public boolean matches(Object object) {
    // Only ComparableBinary is accepted; other types throw UnsupportedOperationException, and null
    // fails on getClass.
    if (object instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary)object);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", object.getClass()));
  }

  @Override
  public boolean mayMatch(Stats stats) {
    // The single-point range is passed to Stats.intersects as VARCHAR with NORMAL date behavior.
    return stats.intersects(getRange(), CompleteType.VARCHAR, DateBehavior.NORMAL);
  }
}
