/*
 * Static helpers that read one value at a byte offset of an ArrowBuf and return it, leaving the
 * offset where it was, whereas ValueWriters stores the value and returns the next offset. Date
 * readers turn a 4-byte day count into milliseconds at 86,400,000 per day. One variant always
 * undoes a fixed day shift, and another undoes it only above
 * ValueWriters.DATE_CORRUPTION_THRESHOLD. The generic readValue picks a mutator-typed overload
 * from the mutator's runtime class, and that overload returns the int at the offset without
 * writing anything.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.NanoTimeUtils;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.ValueVector;

public class ValueReaders {

  public static int readValue(ArrowBuf in, int offset, NullableVarBinaryVector.Mutator mutator, int indexToSet) {
    return in.getInt(offset);
  }

  public static int readValue(ArrowBuf in, int offset, NullableVarCharVector.Mutator mutator, int indexToSet) {
    return in.getInt(offset);
  }

  public static int readValue(ArrowBuf in, int offset, NullableBigIntVector.Mutator mutator, int indexToSet) {
    return in.getInt(offset);
  }


  public static long getDateMilliCorrupt(ArrowBuf in, int offset) {
    long readValue = in.getInt(offset);
    return convertToDateMilliCorrupt(readValue);
  }

  public static long convertToDateMilliCorrupt(long value) {
    // Example: a stored 4,881,177 minus the shift of 4,881,176 gives day 1, which is 86,400,000
    // ms.
    return (value - ValueWriters.CORRECT_CORRUPT_DATE_SHIFT) * 86_400_000L;
  }

  public static long getDateMilliPotentialCorrupt(ArrowBuf in, int offset) {
    long readValue = in.getInt(offset);
    return convertToDateMilliPotentialCorrupt(readValue);
  }

  public static long convertToDateMilliPotentialCorrupt(long value) {
    // Counts at or below the threshold are taken as plain day counts, so 10 becomes 864,000,000
    // ms.
    if (value > ValueWriters.DATE_CORRUPTION_THRESHOLD) {
      return (value - ValueWriters.CORRECT_CORRUPT_DATE_SHIFT) * 86_400_000L;
    } else {
      return value * 86_400_000L;
    }
  }

  public static long getDateMilli(ArrowBuf in, int offset) {
    // The long literal comes first, so the multiplication is done in long and cannot overflow int.
    return 86_400_000L * in.getInt(offset);
  }

  public static float getFloat4(ArrowBuf in, int offset) {
    return in.getFloat(offset);
  }

  public static ComparableDecimal getComparableDecimal(ArrowBuf in, int offset) {
    return new ComparableDecimal(offset, in);
  }

  public static double getFloat8(ArrowBuf in, int offset) {
    return in.getDouble(offset);
  }

  public static int getInt(ArrowBuf in, int offset) {
    return in.getInt(offset);
  }

  public static long getBigInt(ArrowBuf in, int offset) {
    return in.getLong(offset);
  }

  public static int getTimeMilli(ArrowBuf in, int offset) {
    return in.getInt(offset);
  }

  public static long getTimeStampMilli(ArrowBuf in, int offset) {
    return in.getLong(offset);
  }

  public static long getTimeStampMilli96(ArrowBuf in, int offset) {
    // The timestamp is decoded by NanoTimeUtils from the bytes at offset;
    // ValueWriters.readWriteValue96 advances 12 bytes for the same layout.
    return NanoTimeUtils.getDateTimeValueFromBinary(in, offset);
  }

  /**
   * Only VarChar and BigInt mutators are dispatched; any other mutator type throws
   * UnsupportedOperationException.
   */
  public static int readValue(ArrowBuf in, int offset, ValueVector.Mutator mutator, int indexToSet) {
    if(mutator instanceof NullableVarCharVector.Mutator) {
      return readValue(in, offset,(NullableVarCharVector.Mutator) mutator, indexToSet);
    } else if(mutator instanceof NullableBigIntVector.Mutator) {
      return readValue(in, offset,(NullableBigIntVector.Mutator) mutator, indexToSet);
    } else {
      throw new UnsupportedOperationException();
    }
  }
}
