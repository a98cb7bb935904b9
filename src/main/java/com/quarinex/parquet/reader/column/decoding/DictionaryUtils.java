/*
 * Dictionary lookups work in two steps: createDictionaryOffsetLookup walks the dictionary page
 * once and records where each value starts, then each getDictionaryValueOffset variant reads that
 * table in constant time. All four variants return the same entry.
 */
package com.quarinex.parquet.reader.column.decoding;

import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.ValueVector;

/**
 * Finds the values of a dictionary page by id. The lookup buffer holds, for each id, the 4-byte
 * offset of its value in the dictionary buffer: of the value itself for fixed width types, of its
 * 4-byte length for BYTE_ARRAY. Value writers and filters read the value from the dictionary
 * buffer at that offset. The mutator only stands for the column's type: one lookup serves all.
 */
public final class DictionaryUtils {

  private DictionaryUtils() {
  }

  /**
   * Builds the lookup buffer of the size values of a plain dictionary page. The caller releases it.
   */
  public static ArrowBuf createDictionaryOffsetLookup(ArrowBuf dictionary, int size, FullColumnDescriptor column,
      BufferAllocator allocator) {
    final int valueWidth;
    switch (column.getSchemaElement().getType()) {
    case BYTE_ARRAY:
      // -1 marks variable width: each step reads the value's length prefix instead.
      valueWidth = -1;
      break;
    case INT32:
    case FLOAT:
      valueWidth = 4;
      break;
    case INT64:
    case DOUBLE:
      valueWidth = 8;
      break;
    case INT96:
      valueWidth = 12;
      break;
    default:
      // E.g. BOOLEAN or FIXED_LEN_BYTE_ARRAY dictionaries throw here.
      throw new UnsupportedOperationException("Unsupported dictionary of type " + column.getSchemaElement().getType());
    }

    // 4 bytes per id; size 0 gives an empty lookup.
    final ArrowBuf lookup = allocator.buffer(size * 4);
    boolean success = false;
    try {
      int offset = 0;
      for (int id = 0; id < size; id++) {
        lookup.setInt(id * 4, offset);
        // E.g. byte arrays of lengths 2 and 5 give offsets 0 and 6, the next would be 15; INT64
        // values give 0, 8, 16.
        offset += valueWidth < 0 ? 4 + dictionary.getInt(offset) : valueWidth;
      }
      success = true;
      return lookup;
    } finally {
      // Frees the new buffer if walking the dictionary throws, so the caller only ever releases a
      // returned buffer.
      if (!success) {
        lookup.release();
      }
    }
  }

  public static int getDictionaryValueOffset(ArrowBuf lookup, int id, ValueVector.Mutator mutator) {
    return offsetOf(lookup, id);
  }

  /**
   * For INT96 timestamps, 12 bytes each.
   */
  public static int getDictionaryValueOffset96(ArrowBuf lookup, int id, NullableTimeStampMilliVector.Mutator mutator) {
    return offsetOf(lookup, id);
  }

  public static int getDictionaryValueOffsetCorrupt(ArrowBuf lookup, int id, NullableDateMilliVector.Mutator mutator) {
    return offsetOf(lookup, id);
  }

  public static int getDictionaryValueOffsetPotentialCorrupt(ArrowBuf lookup, int id,
      NullableDateMilliVector.Mutator mutator) {
    return offsetOf(lookup, id);
  }

  private static int offsetOf(ArrowBuf lookup, int id) {
    // There is no range check: id must be below the size the lookup was built with.
    return lookup.getInt(id * 4);
  }
}
