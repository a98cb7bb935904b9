/*
 * Maps Parquet encodings and physical types to the reader classes of the decoding package; both
 * methods return a reader of the matching layout, but only initDictionary also starts it.
 */
package com.quarinex.parquet.reader.column.decoding;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.parquet.reader.metadata.DictionaryPageMetadata;
import com.quarinex.parquet.reader.metadata.PageMetadata;

import io.netty.buffer.ArrowBuf;

import org.apache.parquet.format.Encoding;
import org.apache.parquet.format.Type;

/**
 * Picks the values reader of a data page (version 1) by its encoding and the column's physical
 * type, and the reader of a column's dictionary page.
 */
public final class ValuesReaderCreator {

  private ValuesReaderCreator() {
  }

  /**
   * The reader is started by the caller with initFromPage.
   */
  public static ValuesReader newValuesReader(CompleteType type, PageMetadata pageMetadata, Type parquetType) {
    // Only the version 1 data page header is read; PLAIN_DICTIONARY pages get the id reader
    // whatever the physical type.
    final Encoding encoding = pageMetadata.getPageHeader().getData_page_header().getEncoding();
    switch (encoding) {
    case PLAIN_DICTIONARY:
      return new DictionaryIdsValuesReader();
    case PLAIN:
      switch (parquetType) {
      case BOOLEAN:
        return new BooleanValuesReader();
      case BYTE_ARRAY:
        return new BinaryPlainValuesReader();
      case INT32:
      case FLOAT:
        return new PlainValuesReader(4);
      case INT64:
      case DOUBLE:
        return new PlainValuesReader(8);
      case INT96:
        return new PlainValuesReader(12);
      default:
        throw new UnsupportedOperationException("Unsupported physical type " + parquetType + " of type " + type);
      }
    default:
      // Any other encoding, e.g. RLE_DICTIONARY or DELTA_BINARY_PACKED, is rejected.
      throw new UnsupportedOperationException("Unsupported data page encoding " + encoding + " of type " + type);
    }
  }

  /**
   * A reader over the plain values of a dictionary page, started at its first value. Values of a
   * fixed width take the page's size over its value count, which tells 12-byte INT96 timestamps
   * from 8-byte ones of the same type.
   */
  public static ValuesReader initDictionary(CompleteType type, DictionaryPageMetadata pageMetadata, ArrowBuf dictionary) {
    final int valueCount = pageMetadata.getValueCount();
    final ValuesReader reader;
    // Types are compared by their Arrow type, so any UTF-8 or binary column gets length-prefixed
    // reading.
    if (type.equals(CompleteType.VARCHAR) || type.equals(CompleteType.VARBINARY)) {
      reader = new BinaryPlainValuesReader();
    } else if (type.equals(CompleteType.BIT)) {
      reader = new BooleanValuesReader();
    } else {
      // E.g. 1200 bytes for 100 values gives width 12 and 800 gives 8; an empty dictionary gets
      // width 0 so nothing divides by zero.
      reader = new PlainValuesReader(valueCount == 0 ? 0 : pageMetadata.getPageHeader().getUncompressed_page_size() / valueCount);
    }
    reader.initFromPage(valueCount, dictionary, 0);
    return reader;
  }
}
