/*
 * Holds a decoded dictionary page: its header metadata, the values reader built over its bytes,
 * and the buffer holding those bytes, which stays allocated until a caller releases it.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.metadata.DictionaryPageMetadata;

import io.netty.buffer.ArrowBuf;

public class DictionaryPage{

  private DictionaryPageMetadata metadata;
  private final ValuesReader valuesReader;
  private final ArrowBuf buffer;


  public DictionaryPage(DictionaryPageMetadata metadata, ValuesReader valuesReader, ArrowBuf buffer) {
    super();
    this.metadata = metadata;
    this.valuesReader = valuesReader;
    this.buffer = buffer;
  }

  public DictionaryPageMetadata getMetadata() {
    return metadata;
  }

  public ValuesReader getValuesReader() {
    return valuesReader;
  }

  public ArrowBuf getBuffer() {
    return buffer;
  }



}
