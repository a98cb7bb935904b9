/*
 * Bulk counterparts of ValueWriters: each method writes count consecutive non-null values starting
 * at indexToSet into a nullable Arrow vector. It sets their validity bits to one and returns the
 * input offset just past the last value read. Fixed-width types move with one bounds-checked
 * memory copy through copyFixedWidth, while dates and INT96 timestamps are converted value by
 * value in a loop. VarChar and VarBinary read one length-prefixed entry at a time and then record
 * the last set index. The boolean writer aligns to a byte boundary so that whole bytes can be
 * copied from the reader.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.NanoTimeUtils;
import com.quarinex.parquet.reader.column.Bits;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;

import io.netty.buffer.ArrowBuf;
import io.netty.util.internal.PlatformDependent;

import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateMilliVector;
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
import org.apache.arrow.vector.TimeStampMilliVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;

public class ValueWritersBulk {

  public static int readWriteValue(BooleanValuesReader reader, int offset, NullableBitVector vector, int indexToSet, int count) {
    BitVector.Mutator inner = vector.getValuesVector().getMutator();
    // Every slot in the range is marked valid before any value is read.
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    int max = indexToSet + count;
    // set single bits until the index is byte aligned
    while((indexToSet & 7) != 0 && indexToSet < max) {
      inner.set(indexToSet, reader.readInteger());
      indexToSet++;
    }

    // copy whole bytes directly, then finish the remaining bits one by one
    int bytes = (max - indexToSet) >> 3;
    // Example: indexToSet 5 and count 20 give max 25. Bits 5 to 7 are set singly, bytes is (25 -
    // 8) >> 3 = 2, buffer bytes 1 and 2 are copied, indexToSet becomes 24, and bit 24 is set in
    // the last loop.
    if(bytes > 0) {
      checkBounds(vector.getBuffer(), indexToSet >> 3, bytes);
      byte[] byteArray = reader.readBytes(bytes);
      // Each byte from the reader is stored unchanged at byte indexToSet >> 3, so it must already
      // hold 8 consecutive values in the vector's bit order.
      PlatformDependent.copyMemory(byteArray, 0, vector.getBuffer().memoryAddress() + (indexToSet >> 3),  bytes);
      indexToSet += bytes << 3;
    }
    while(indexToSet < max) {
      inner.set(indexToSet, reader.readInteger());
      indexToSet++;
    }

    // Returns the reader's position, not a value derived from the offset argument.
    return reader.getOffset();
  }

  public static int readWriteValueCorrupt(ArrowBuf in, int offset, NullableDateMilliVector vector, int indexToSet,
      int count) {
    DateMilliVector.Mutator inner = vector.getValuesVector().getMutator();
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    int max = indexToSet + count;
    while (indexToSet < max) {
      long readValue = in.getInt(offset);
      // Uses the same shift as ValueWriters.readWriteValueCorrupt, so a stored 4,881,177 becomes
      // 86,400,000 ms; each value takes 4 bytes of input.
      long value = (readValue - ValueWriters.CORRECT_CORRUPT_DATE_SHIFT) * 86_400_000;
      offset += 4;
      // setSafe lets the values vector grow if the range passes its current capacity.
      inner.setSafe(indexToSet, value);
      indexToSet++;
    }
    return offset;
  }

  public static int readWriteValuePotentialCorrupt(ArrowBuf in, int offset, NullableDateMilliVector vector,
      int indexToSet, int count) {
    DateMilliVector.Mutator inner = vector.getValuesVector().getMutator();
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    int max = indexToSet + count;
    while (indexToSet < max) {
      long value = in.getInt(offset);
      // Above the threshold the day count is shifted back; otherwise it is scaled unchanged.
      if (value > ValueWriters.DATE_CORRUPTION_THRESHOLD) {
        value = (value - ValueWriters.CORRECT_CORRUPT_DATE_SHIFT) * 86_400_000;
      } else {
        value = value * 86_400_000;
      }
      offset += 4;
      inner.setSafe(indexToSet, value);
      indexToSet++;
    }
    return offset;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableDateMilliVector vector, int indexToSet, int count) {
    DateMilliVector.Mutator inner = vector.getValuesVector().getMutator();
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    int max = indexToSet + count;
    while(indexToSet < max) {
      long readValue = in.getInt(offset);
      long value = readValue * 86_400_000;
      offset +=4;
      inner.setSafe(indexToSet, value);
      indexToSet++;
    }
    return offset;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableIntervalDayVector vector, int indexToSet, int count) {
    // Interval-day entries are 8 bytes each. The copy runs before the validity bits are set, so a
    // failed bounds check leaves the validity buffer untouched.
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 8);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableFloat4Vector vector, int indexToSet, int count) {
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 4);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableDecimalVector vector, int indexToSet, int count) {
    // Decimals are copied as 16-byte entries without conversion.
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 16);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableFloat8Vector vector, int indexToSet, int count) {
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 8);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableIntervalYearVector vector, int indexToSet, int count) {
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 4);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableIntVector vector, int indexToSet, int count) {
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 4);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableBigIntVector vector, int indexToSet, int count) {
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 8);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableTimeMilliVector vector, int indexToSet, int count) {
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 4);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableTimeStampMilliVector vector, int indexToSet, int count) {
    int next = copyFixedWidth(in, offset, vector.getBuffer(), indexToSet, count, 8);
    Bits.setBitsToOne(vector.getValidityVector().getBuffer(), indexToSet, count);
    return next;
  }

  private static int copyFixedWidth(ArrowBuf in, int offset, ArrowBuf out, int indexToSet, int count, int width) {
    // Computed in long so count * width cannot overflow int; count 1,000 at width 8 copies 8,000
    // bytes to byte 8 * indexToSet of out.
    long length = (long) count * width;
    long outIndex = (long) indexToSet * width;
    // Both ranges are checked before the copy by raw address, which does no bounds checking of its
    // own.
    checkBounds(in, offset, length);
    checkBounds(out, outIndex, length);
    PlatformDependent.copyMemory(in.memoryAddress() + offset, out.memoryAddress() + outIndex, length);
    // Cast back to int, giving callers the input position after the last copied entry.
    return (int) (offset + length);
  }

  private static void checkBounds(ArrowBuf buf, long index, long length) {
    // Uses the same capacity - length comparison as ValueWriters.checkBounds.
    if (index < 0 || length < 0 || index > buf.capacity() - length) {
      throw new IndexOutOfBoundsException(String.format("index: %d, length: %d (expected: range(0, %d))",
          index, length, buf.capacity()));
    }
  }

  public static int readWriteValue96(ArrowBuf in, int offset, NullableTimeStampMilliVector vector, int indexToSet, int count) {
    TimeStampMilliVector.Mutator inner = vector.getValuesVector().getMutator();
    ArrowBuf bits = vector.getValidityVector().getBuffer();
    int max = indexToSet + count;
    Bits.setBitsToOne(bits, indexToSet, count);
    while(indexToSet < max) {
      long value = NanoTimeUtils.getDateTimeValueFromBinary(in, offset);
      // Uses set rather than setSafe, so the values vector must already have room up to max - 1;
      // each INT96 input value is 12 bytes.
      inner.set(indexToSet, value);
      indexToSet++;
      offset += 12;
    }
    return offset;
  }

  public static int readWriteValue(ArrowBuf in, int offset, NullableVarCharVector vector, int indexToSet, int count) {
    VarCharVector.Mutator inner = vector.getValuesVector().getMutator();
    BitVector bits = vector.getValidityVector();
    Bits.setBitsToOne(bits.getBuffer(), indexToSet, count);
    // Fills offsets for any entries before indexToSet that were left unset, so the new values
    // follow a continuous offset buffer.
    vector.getMutator().fillEmpties(indexToSet);
    int max = indexToSet + count;
    while(indexToSet < max) {
      // Each entry is a 4-byte length followed by its bytes, and both are checked against the
      // input capacity before reading.
      checkBounds(in, offset, 4);
      int length = in.getInt(offset);
      int start = offset + 4;
      checkBounds(in, start, length);
      offset = start + length;
      inner.setSafe(indexToSet, start, offset, in);
      indexToSet++;
    }
    // Records the last written index so later offset filling continues after this range; with
    // count 0 this is indexToSet - 1.
    vector.getMutator().setLastSet(indexToSet - 1);
    return offset;
  }

  /**
   * Follows the same steps as the VarChar overload: fill skipped offsets, read length-prefixed
   * entries, then record the last set index.
   */
  public static int readWriteValue(ArrowBuf in, int offset, NullableVarBinaryVector vector, int indexToSet, int count) {
    VarBinaryVector.Mutator inner = vector.getValuesVector().getMutator();
    BitVector bits = vector.getValidityVector();
    Bits.setBitsToOne(bits.getBuffer(), indexToSet, count);
    vector.getMutator().fillEmpties(indexToSet);
    int max = indexToSet + count;
    while(indexToSet < max) {
      checkBounds(in, offset, 4);
      int length = in.getInt(offset);
      int start = offset + 4;
      checkBounds(in, start, length);
      offset = start + length;
      inner.setSafe(indexToSet, start, offset, in);
      indexToSet++;
    }
    vector.getMutator().setLastSet(indexToSet - 1);
    return offset;
  }

  /**
   * Dispatches on the vector's runtime class; only VarChar, BigInt, Int and VarBinary are handled,
   * and others throw UnsupportedOperationException.
   */
  public static int readWriteValue(ArrowBuf in, int offset, ValueVector vector, int indexToSet, int count) {
    if(vector instanceof NullableVarCharVector) {
      return readWriteValue(in, offset,(NullableVarCharVector) vector, indexToSet, count);
    } else if(vector instanceof NullableBigIntVector) {
      return readWriteValue(in, offset,(NullableBigIntVector) vector, indexToSet, count);
    }
    else if(vector instanceof NullableIntVector) {
      return readWriteValue(in, offset,(NullableIntVector) vector, indexToSet, count);
    }
    else if(vector instanceof NullableVarBinaryVector) {
      return readWriteValue(in, offset,(NullableVarBinaryVector) vector, indexToSet, count);
    } else {
      throw new UnsupportedOperationException();
    }
  }
}
