/*
 * Keeps rows whose variable-length binary value sorts at or before a single bound, for
 * statistics-based pruning and for per-value evaluation. The bound is stored in both rangeStart
 * and rangeEnd. matches and mayMatch use it through an upper-bounded Guava range rebuilt on each
 * call. The static evaluate methods instead compare length-prefixed bytes read straight from a
 * buffer against expected1. Jackson can rebuild the filter from its "value" property, and
 * withAllocator returns a new filter around a bound rebound to another allocator.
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
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.util.ByteFunctionHelpers;

@JsonTypeName("VarBinaryLte")
public class VarBinaryLteFilter implements ParquetFilter {

  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarBinaryLteFilter(@JsonProperty("value") ComparableBinary value) {
    // Both fields refer to the same object, which is why close releases only rangeStart.
    this.rangeStart = value;
    this.rangeEnd = value;

    // Range.atMost rejects a null bound with NullPointerException, so a missing value fails here
    // rather than at first use.
    getRange(); // validate
  }

  public ComparableBinary getValue() {
    return rangeStart;
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarBinaryLteFilter(rangeStart.withAllocator(allocator));
  }

  @Override
  public void close() {
    rangeStart.close();
  }


  /**
   * Each entry is a 4-byte length followed by that many bytes. When the bytes compare at or below
   * expected1, they are copied to outputIndex and marked set. The sign of the result tells match
   * from miss, and its size is the bytes the entry occupies. Example: length 3 at inOffset 10
   * gives data from 14 to 17 and a result of 7 on a match, -7 otherwise.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarBinaryVector.Mutator mutator, int outputIndex) {
    final int len = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + len;
    int ret = ByteFunctionHelpers.compare(in, start, end, expected1.buf, expected1.offset, expected1.end);
    if (ret <= 0) {
      mutator.setSafe(outputIndex, 1, start, end, in);
      return len + 4;
    } else {
      return -(len + 4);
    }
  }

  /**
   * Same comparison as above without writing anything. Returns 1 for a match and 0 otherwise, so
   * it does not report how many bytes the entry takes.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarBinaryVector.Mutator mutator) {
    final int len = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + len;
    int ret = ByteFunctionHelpers.compare(in, start, end, expected1.buf, expected1.offset, expected1.end);
    if (ret <= 0) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Returns this instance unchanged; toPotentialCorrupt and to96 do the same.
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
   * Kept out of JSON and derived from rangeStart on every call, so it cannot drift from the stored
   * bound.
   */
  @JsonIgnore
  public Range<ComparableBinary> getRange() {
    return Range.atMost(rangeStart);
  }

  /**
   * Only ComparableBinary is accepted. Any other type throws UnsupportedOperationException, and a
   * null argument fails with NullPointerException when getClass is called while building the
   * message.
   */
  @Override
  public boolean matches(Object object) {
    if (object instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary)object);
    }
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", object.getClass()));
  }

  /**
   * Hands the upper-bounded range to Stats.intersects, typed as VARBINARY with NORMAL date
   * behavior.
   */
  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.VARBINARY, DateBehavior.NORMAL);
  }
}
