/*
 * Keeps length-prefixed binary values that sort at or after a given value. Each static evaluate
 * overload reads one value from an Arrow buffer and compares its bytes with the bound. The
 * six-argument form copies a match into a vector and returns a signed byte count; the
 * five-argument form returns 1 or 0. getRange gives the same test as a Guava atLeast range, which
 * matches and mayMatch use.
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

@JsonTypeName("VarBinaryGte")
public class VarBinaryGteFilter implements ParquetFilter {

  /**
   * rangeEnd is the same reference as rangeStart. Since close releases only rangeStart, the value
   * is not released twice.
   */
  public final ComparableBinary rangeStart;
  public final ComparableBinary rangeEnd;

  @JsonCreator
  public VarBinaryGteFilter(@JsonProperty("value") ComparableBinary value) {
    this.rangeStart = value;
    this.rangeEnd = value;
    getRange();
  }

  public ComparableBinary getValue() { return this.rangeStart; }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return new VarBinaryGteFilter(this.rangeStart.withAllocator(allocator));
  }

  @Override
  public void close() {
    rangeStart.close();
  }

  /**
   * The second bound parameter is ignored. With bound b, a one-byte value b at offset 0 spans
   * bytes 4 to 5, is copied to outputIndex, and 5 is returned. A value a returns -5. The caller
   * advances by the absolute value either way.
   */
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      ComparableBinary expected,
      ComparableBinary unused,
      NullableVarBinaryVector.Mutator mutator,
      int outputIndex) {
    // each value is preceded by a 4-byte length
    int length = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + length;

    int comparison = ByteFunctionHelpers.compare(
        in, start, end, expected.buf, expected.offset, expected.end);
    // Zero passes here, which makes the bound inclusive.
    if (comparison >= 0) {
      mutator.setSafe(outputIndex, 1, start, end, in);
      return length + 4;
    } else {
      return -(length + 4);
    }
  }

  /**
   * Reports only 1 or 0. Nothing is written to mutator and the value's size is not returned.
   */
  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      ComparableBinary expected,
      ComparableBinary unused,
      NullableVarBinaryVector.Mutator mutator) {
    int length = in.getInt(inOffset);
    final int start = inOffset + 4;
    final int end = start + length;

    int comparison = ByteFunctionHelpers.compare(
        in, start, end, expected.buf, expected.offset, expected.end);
    if (comparison >= 0) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * All three conversions hand back this instance unchanged.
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
    // atLeast includes the bound, matching the comparison of at least zero in evaluate.
    return Range.atLeast(rangeStart);
  }

  /**
   * Non-binary arguments throw UnsupportedOperationException. A null argument throws
   * NullPointerException from getClass.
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
