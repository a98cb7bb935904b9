/*
 * Keeps length-prefixed binary values strictly between rangeStart and rangeEnd, with both ends
 * excluded. Each static evaluate overload reads one value from a raw Arrow buffer and compares it
 * to both bounds. The six-argument form copies a match into a vector and returns a signed byte
 * count; the five-argument form returns 1 or 0. The same open interval, built by getRange, serves
 * matches for single values and mayMatch against Stats. Both bounds are rebound by withAllocator
 * and released together by close.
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

@JsonTypeName("VarBinaryBetweenOO")
public class VarBinaryBetweenOOFilter implements ParquetFilter {

  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarBinaryBetweenOOFilter(
      @JsonProperty("start") ComparableBinary rangeStart, @JsonProperty("end") ComparableBinary rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Range.open throws IllegalArgumentException unless rangeStart sorts strictly below rangeEnd.
    // Equal bounds are therefore rejected here, unlike the open-closed filter.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarBinaryBetweenOOFilter(this.rangeStart.withAllocator(allocator), this.rangeEnd.withAllocator(allocator));
  }

  @Override
  public void close() {
    rangeStart.close();
    rangeEnd.close();
  }

  /**
   * With bounds b and d, a one-byte value c at offset 100 is read from bytes 104 to 105, copied to
   * outputIndex, and 5 is returned. The values b and d each return -5. The magnitude is always the
   * prefix plus the value length, so the caller can advance either way.
   */
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      ComparableBinary expected1,
      ComparableBinary expected2,
      NullableVarBinaryVector.Mutator mutator,
      int outputIndex) {
    // each value is preceded by a 4-byte length
    int length = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + length;
    int comparison1 = ByteFunctionHelpers.compare(
        in, start, end, expected1.buf, expected1.offset, expected1.end);
    // A value at or below rangeStart is rejected without comparing it to rangeEnd.
    if (0 < comparison1) {
      int comparison2 = ByteFunctionHelpers.compare(
          in, start, end, expected2.buf, expected2.offset, expected2.end);
      // The comparison must be strictly negative, so a value equal to rangeEnd is excluded.
      if (0 > comparison2) {
        mutator.setSafe(outputIndex, 1, start, end, in);
        return length + 4;
      }
    }
    return -(length + 4);
  }


  /**
   * Gives only the match decision as 1 or 0. It does not touch mutator or report how far the value
   * extends.
   */
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      ComparableBinary expected1,
      ComparableBinary expected2,
      NullableVarBinaryVector.Mutator mutator) {
    int length = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + length;

    int comparison1 = ByteFunctionHelpers.compare(
        in, start, end, expected1.buf, expected1.offset, expected1.end);
    if (0 < comparison1) {
      int comparison2 = ByteFunctionHelpers.compare(
          in, start, end, expected2.buf, expected2.offset, expected2.end);
      if (0 > comparison2) {
        return 1;
      }
    }
    return 0;
  }

  public ComparableBinary getStart() { return this.rangeStart; }

  public ComparableBinary getEnd() { return this.rangeEnd; }

  /**
   * None of the three conversions alters a binary range, so each returns this instance.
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

  @JsonIgnore
  public Range<ComparableBinary> getRange() {
    return Range.open(rangeStart, rangeEnd);
  }

  /**
   * A ComparableBinary is tested with Range.contains. Other types throw
   * UnsupportedOperationException, and a null argument throws NullPointerException from getClass.
   */
  @Override
  public boolean matches(Object obj) {
    if(obj instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary) obj);
    }else{
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }
  }

  /**
   * Passes the open range to Stats.intersects with the VARBINARY type and DateBehavior.NORMAL.
   */
  @Override
  public boolean mayMatch(Stats statistics) {
    return statistics.intersects(getRange(), CompleteType.VARBINARY, DateBehavior.NORMAL);
  }
}
