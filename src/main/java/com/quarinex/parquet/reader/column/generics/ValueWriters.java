/*
 * Static helpers that decode one value at a byte offset in an ArrowBuf and store it at indexToSet
 * through the matching Arrow nullable mutator. Each returns the offset just past the value, so
 * callers can chain reads. Overloads are chosen by mutator type, and fixed widths are 4, 8, 12 or
 * 16 bytes. VarChar and VarBinary values carry a 4-byte length prefix and are bounds-checked
 * before copying. The generic readWriteValue and setNull serve callers holding only a
 * ValueVector.Mutator, and the date constants here are shared with ValueReaders and
 * ValueWritersBulk.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.NanoTimeUtils;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.NullableDecimalVector;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.NullableIntervalDayVector;
import org.apache.arrow.vector.NullableIntervalYearVector;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.ValueVector;
import org.joda.time.Chronology;
import org.joda.time.chrono.ISOChronology;

public class ValueWriters {
  final public static long JULIAN_DAY_NUMBER_FOR_UNIX_EPOCH = 2440588;
  /**
   * Twice 2,440,588, which is 4,881,176 days, subtracted from stored day counts that are treated
   * as shifted.
   */
  final public static long CORRECT_CORRUPT_DATE_SHIFT = 2 * JULIAN_DAY_NUMBER_FOR_UNIX_EPOCH;
  private static final Chronology UTC = ISOChronology.getInstanceUTC();
  // day number of 5000-01-01; stored dates above it are treated as shifted
  public static final int DATE_CORRUPTION_THRESHOLD = (int) (UTC.getDateTimeMillis(5000, 1, 1, 0) / 86_400_000);

  public static int readWriteValue(BooleanValuesReader reader, int offset, NullableBitVector.Mutator mutator, int indexToSet) {
    mutator.set(indexToSet, reader.readInteger());
    // Returns the reader's position rather than a value computed from the offset argument, so the
    // caller continues from wherever the reader stands.
    return reader.getOffset();
  }

  public static int readWriteValueCorrupt(ArrowBuf in, int offset, NullableDateMilliVector.Mutator mutator, int indexToSet) {
    long readValue = in.getInt(offset);
    // readValue is a long, so the product stays in long; a stored 4,881,177 yields 1 * 86,400,000
    // = 86,400,000 ms.
    long value = (readValue - ValueWriters.CORRECT_CORRUPT_DATE_SHIFT) * 86_400_000;
    mutator.set(indexToSet, value);
    return offset + 4;
  }

  public static int readWriteValuePotentialCorrupt(ArrowBuf in, int offset, NullableDateMilliVector.Mutator mutator, int indexToSet) {
    long value = in.getInt(offset);
    // Counts above the threshold are shifted back before scaling; counts at or below it are scaled
    // as they are.
    if (value > DATE_CORRUPTION_THRESHOLD) {
      value = (value - ValueWriters.CORRECT_CORRUPT_DATE_SHIFT) * 86_400_000;
    } else {
      value = value * 86_400_000;
    }
    mutator.set(indexToSet, value);
    return offset + 4;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableDateMilliVector.Mutator mutator, int indexToSet) {
    long readValue = in.getInt(offset);
    long value = readValue * 86_400_000;
    mutator.set(indexToSet, value);
    return offset + 4;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableFloat4Vector.Mutator mutator, int indexToSet) {
    float value = in.getFloat(offset);
    mutator.set(indexToSet, value);
    return offset + 4;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableDecimalVector.Mutator mutator, int indexToSet) {
    // Copies a 16-byte entry from in at offset; the 1 is the set flag that marks the slot
    // non-null.
    mutator.set(indexToSet, 1, offset, in);
    return offset + 16;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableFloat8Vector.Mutator mutator, int indexToSet) {
    double value = in.getDouble(offset);
    mutator.set(indexToSet, value);
    return offset + 8;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableIntervalDayVector.Mutator mutator, int indexToSet) {
    // An interval-day value is two 4-byte ints, days then milliseconds, hence the 8-byte advance.
    int days = in.getInt(offset);
    int millis = in.getInt(offset + 4);
    mutator.set(indexToSet, 1, days, millis);
    return offset + 8;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableIntervalYearVector.Mutator mutator, int indexToSet) {
    int months = in.getInt(offset);
    mutator.set(indexToSet, months);
    return offset + 4;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableIntVector.Mutator mutator, int indexToSet) {
    int value = in.getInt(offset);
    mutator.set(indexToSet, value);
    return offset + 4;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableBigIntVector.Mutator mutator, int indexToSet) {
    long value = in.getLong(offset);
    mutator.set(indexToSet, value);
    return offset + 8;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableTimeMilliVector.Mutator mutator, int indexToSet) {
    int value = in.getInt(offset);
    mutator.set(indexToSet, value);
    return offset + 4;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableTimeStampMilliVector.Mutator mutator, int indexToSet) {
    long value = in.getLong(offset);
    mutator.set(indexToSet, value);
    return offset + 8;
  }

  public static int readWriteValue96(ArrowBuf in, int offset, NullableTimeStampMilliVector.Mutator mutator, int indexToSet) {
    // The 12-byte INT96 timestamp is converted by NanoTimeUtils before being stored in the milli
    // vector.
    long value = NanoTimeUtils.getDateTimeValueFromBinary(in, offset);
    mutator.set(indexToSet, value);
    return offset + 12;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableVarCharVector.Mutator mutator, int indexToSet) {
    // The layout is a 4-byte length followed by that many bytes, and both the prefix and the body
    // are checked against capacity. Example: a length of 3 at offset 0 gives start 4 and a
    // returned offset of 7.
    checkBounds(in, offset, 4);
    int length = in.getInt(offset);
    int start = offset + 4;
    checkBounds(in, start, length);
    offset = start + length;
    // Copies the bytes from start up to offset, and setSafe may grow the vector to fit them.
    mutator.setSafe(indexToSet, 1, start , offset, in);

    return offset;
  }

  /**
   * Uses the same length-prefixed layout and checks as the VarChar overload.
   */
  public static int readWriteValue(ArrowBuf in, int offset, NullableVarBinaryVector.Mutator mutator, int indexToSet) {
    checkBounds(in, offset, 4);
    int length = in.getInt(offset);
    int start = offset + 4;
    checkBounds(in, start, length);
    offset = start + length;
    mutator.setSafe(indexToSet, 1, start, offset, in);
    return offset;
  }

  private static void checkBounds(ArrowBuf buf, long index, long length) {
    // Written as index > capacity - length so that no index + length sum is formed. With capacity
    // 10, index 8 and length 4 fail because 8 > 6, while index 6 passes.
    if (index < 0 || length < 0 || index > buf.capacity() - length) {
      throw new IndexOutOfBoundsException(String.format("index: %d, length: %d (expected: range(0, %d))",
          index, length, buf.capacity()));
    }
  }


  public static void setNull(NullableVarCharVector.Mutator mutator, int indexToSetNull, ArrowBuf in) {
    // Fills offsets for entries skipped up to indexToSetNull, so the offset buffer has no gaps
    // before the next value.
    mutator.fillEmpties(indexToSetNull);
  }

  public static void setNull(NullableVarBinaryVector.Mutator mutator, int indexToSetNull, ArrowBuf in) {
    mutator.fillEmpties(indexToSetNull);
  }

  /**
   * Fallback for mutators other than VarChar and VarBinary; it changes nothing.
   */
  public static void setNull(ValueVector.Mutator mutator, int indexToSetNull, ArrowBuf in) {

  }


  /**
   * Dispatches on the mutator's runtime class to the VarChar, BigInt, Int or VarBinary overload;
   * any other mutator throws UnsupportedOperationException.
   */
  public static int readWriteValue(ArrowBuf in, int offset, ValueVector.Mutator mutator, int indexToSet) {
    if(mutator instanceof NullableVarCharVector.Mutator) {
      return readWriteValue(in, offset,(NullableVarCharVector.Mutator) mutator, indexToSet);
    } else if(mutator instanceof NullableBigIntVector.Mutator) {
      return readWriteValue(in, offset,(NullableBigIntVector.Mutator) mutator, indexToSet);
    }
    else if(mutator instanceof NullableIntVector.Mutator) {
      return readWriteValue(in, offset,(NullableIntVector.Mutator) mutator, indexToSet);
    }
    else if(mutator instanceof NullableVarBinaryVector.Mutator) {
      return readWriteValue(in, offset,(NullableVarBinaryVector.Mutator) mutator, indexToSet);
    } else {
      throw new UnsupportedOperationException();
    }
  }
}
