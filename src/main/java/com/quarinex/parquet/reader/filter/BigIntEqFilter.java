/*
 * Filters BIGINT values equal to one value, which is stored in both rangeStart and rangeEnd. The
 * static evaluate methods compare one long from an ArrowBuf with the expected argument and ignore
 * the second bound, while matches and mayMatch use a closed Range whose two ends are both
 * rangeStart.
 */
package com.quarinex.parquet.reader.filter;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.column.generics.ValueReaders;
import com.quarinex.parquet.reader.metadata.Stats;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Range;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;

@JsonTypeName("BigIntEq")
public class BigIntEqFilter implements ParquetFilter {

  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public BigIntEqFilter(@JsonProperty("value") long value) {
    // With equal ends Range.closed is always valid, so the constructor's getRange call cannot
    // fail.
    this.rangeStart = value;
    this.rangeEnd = value;

    // Ensure we are properly initialized.
    this.getRange();
  }

  public long getValue() {
    return this.rangeStart;
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * On equality the value is set in the mutator at outputIndex and 8 is returned; otherwise -8
   * with nothing written. With expected 42, only 42 matches.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long ignored, NullableBigIntVector.Mutator mutator, int outputIndex) {
    final long actual = ValueReaders.getBigInt(in, inOffset);
    if (actual == expected) {
      mutator.set(outputIndex, actual);
      return 8;
    } else {
      return -8;
    }
  }

  /**
   * Same test without writing: the mutator and the second bound are unused, and the result is 1 or
   * 0.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected, long ignored, NullableBigIntVector.Mutator mutator) {
    final long actual = ValueReaders.getBigInt(in, inOffset);
    if (actual == expected) {
      return 1;
    } else {
      return 0;
    }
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
    return this;
  }

  /**
   * Built from rangeStart alone, so rangeEnd never affects matching in this class.
   */
  @JsonIgnore
  public Range<Long> getRange(){
    return Range.closed(rangeStart, rangeStart);
  }

  /**
   * Only Long arguments are accepted; any other type throws UnsupportedOperationException.
   */
  @Override
  public boolean matches(Object obj) {
    if (obj instanceof Long){
      return getRange().contains((Long)obj);
    }else{
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.BIGINT, DateBehavior.NORMAL);
  }
}
