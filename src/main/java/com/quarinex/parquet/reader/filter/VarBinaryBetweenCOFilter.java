/*
 * Keeps variable-length binary values in a half-open range: at or above the start bound and
 * strictly below the end bound, compared byte by byte. Each input value is a 4-byte length
 * followed by its bytes. evaluate tests it against start and then end, both held as
 * ComparableBinary buffers. Because the bounds hold buffers, withAllocator rebuilds the filter
 * from each bound's withAllocator result, and close closes both. getRange gives the same interval
 * to matches and mayMatch.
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

@JsonTypeName("VarBinaryBetweenCO")
public class VarBinaryBetweenCOFilter implements ParquetFilter {
  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarBinaryBetweenCOFilter(@JsonProperty("start") ComparableBinary start, @JsonProperty("end") ComparableBinary end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Guava's Range.closedOpen throws IllegalArgumentException when start compares greater than
    // end; equal bounds are accepted and give an empty range.
    getRange();// ensures valid range
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarBinaryBetweenCOFilter(rangeStart.withAllocator(allocator), rangeEnd.withAllocator(allocator));
  }

  @Override
  public void close() {
    rangeStart.close();
    rangeEnd.close();
  }

  /**
   * Returns 4 + length after copying a match into outIndex, and -(4 + length) otherwise. With
   * bounds b and d, b matches and returns 5. A value of d passes the start test but fails the end
   * test and returns -5.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarBinaryVector.Mutator mutator, int outIndex) {
    int actualLength = in.getInt(inOffset);
    int c1 = ByteFunctionHelpers.compare(in, inOffset + 4, inOffset + actualLength + 4,
      expected1.buf, expected1.offset, expected1.end);
    if(0 <= c1) {
      int c2 = ByteFunctionHelpers.compare(in, inOffset + 4, inOffset + actualLength + 4,
        expected2.buf, expected2.offset, expected2.end);
      // The test is strict, so a value equal to the end bound is rejected.
      if(0 > c2){
        mutator.setSafe(outIndex, 1, inOffset + 4, actualLength + inOffset + 4, in);
        return actualLength + 4;
      }
    }
    return -(4 + actualLength);
  }

  /**
   * Returns 1 on a match and 0 otherwise, without writing to the mutator.
   */
  public static int evaluate(ArrowBuf in, int inOffset, ComparableBinary expected1, ComparableBinary expected2, NullableVarBinaryVector.Mutator mutator) {
    int actualLength = in.getInt(inOffset);
    int c1 = ByteFunctionHelpers.compare(in, inOffset + 4, inOffset + actualLength + 4,
      expected1.buf, expected1.offset, expected1.end);
    if(0 <= c1) {
      int c2 = ByteFunctionHelpers.compare(in, inOffset + 4, inOffset + actualLength + 4,
        expected2.buf, expected2.offset, expected2.end);
      if(0 > c2){
        return 1;
      }
    }
    return 0;
  }

  public ComparableBinary getStart() {
    return rangeStart;
  }

  public ComparableBinary getEnd() {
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
    return this;// no op
  }

  @JsonIgnore
  public Range<ComparableBinary> getRange(){
    // With start b and end d, it contains b and c but not d.
    return Range.closedOpen(rangeStart, rangeEnd);
  }

  @Override
  public boolean matches(Object input) {
    if (input instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary) input);
    } else {
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", input.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats){
    return stats.intersects(getRange(), CompleteType.VARBINARY, DateBehavior.NORMAL);

  }
}
