/*
 * Keeps length-prefixed binary values that lie strictly above rangeStart and at or below rangeEnd,
 * the interval (start, end]. The static evaluate overloads test one value in a raw Arrow buffer.
 * One copies a match into an output vector and returns a signed byte count; the other returns only
 * 1 or 0. getRange builds the same interval as a Guava Range, which matches uses for single values
 * and mayMatch passes to Stats with the VARBINARY type. withAllocator rebinds both bounds to a new
 * allocator, and close releases both.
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

@JsonTypeName("VarBinaryBetweenOC")
public class VarBinaryBetweenOCFilter implements ParquetFilter {

  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarBinaryBetweenOCFilter(
      @JsonProperty("start") ComparableBinary rangeStart, @JsonProperty("end") ComparableBinary rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Building the range here makes construction throw IllegalArgumentException when rangeStart
    // sorts after rangeEnd. Equal bounds give an empty range and are accepted.
    getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarBinaryBetweenOCFilter(this.rangeStart.withAllocator(allocator), this.rangeEnd.withAllocator(allocator));
  }

  @Override
  public void close() {
    rangeStart.close();
    rangeEnd.close();
  }

  /**
   * The signed result lets the caller step past the value whether or not it matched. With bounds b
   * and d, a value c of length 1 at offset 100 spans bytes 104 to 105, is copied to outputIndex,
   * and 5 is returned. A value b returns -5. The count includes the 4 prefix bytes, so for a
   * non-negative length it is never zero and its sign is always meaningful.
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
    // The lower bound is checked first. A value equal to or below rangeStart skips the second
    // comparison.
    if (0 < comparison1) {
      int comparison2 = ByteFunctionHelpers.compare(
          in, start, end, expected2.buf, expected2.offset, expected2.end);
      // A result of zero counts as a match, which makes rangeEnd inclusive.
      if (0 >= comparison2) {
        mutator.setSafe(outputIndex, 1, start, end, in);
        return length + 4;
      }
    }
    return -(length + 4);
  }


  /**
   * Runs the same test but writes nothing to mutator and does not report the value's size. The
   * caller must advance over the prefix and bytes itself.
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
      if (0 >= comparison2) {
        return 1;
      }
    }
    return 0;
  }

  public ComparableBinary getStart() { return this.rangeStart; }

  public ComparableBinary getEnd() { return this.rangeEnd; }

  /**
   * All three conversions return this same instance, so a binary range filter passes through them
   * unchanged.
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
    return Range.openClosed(rangeStart, rangeEnd);
  }

  /**
   * Containment follows ComparableBinary ordering through Range.contains. Any other type throws. A
   * null argument fails the instanceof test and then throws NullPointerException from getClass.
   */
  @Override
  public boolean matches(Object obj) {
    if(obj instanceof ComparableBinary) {
      return getRange().contains((ComparableBinary) obj);
    }else{
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats statistics) {
    return statistics.intersects(getRange(), CompleteType.VARBINARY, DateBehavior.NORMAL);
  }
}
