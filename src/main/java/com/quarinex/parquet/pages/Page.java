/*
 * Pairs one data page's metadata with its values reader and definition-level decoder, and owns the
 * buffer both read from; closing the page releases that buffer.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.metadata.PageMetadata;

public final class Page implements AutoCloseable{
  private final PageMetadata metadata;
  private final ValuesReader values;
  private final RLEBPDecoder definitionLevels;
  private final AutoCloseable underlyingBuffer;
  public Page(PageMetadata metadata, ValuesReader values, RLEBPDecoder definitionLevels,
      AutoCloseable underlyingBuffer) {
    super();
    this.metadata = metadata;
    this.values = values;
    this.definitionLevels = definitionLevels;
    this.underlyingBuffer = underlyingBuffer;
  }
  public PageMetadata getMetadata() {
    return metadata;
  }
  public ValuesReader getValues() {
    return values;
  }
  public RLEBPDecoder getDefinitionLevels() {
    return definitionLevels;
  }
  @Override
  public void close() {
    // close declares no checked exception, so any failure from the buffer is rethrown as a
    // RuntimeException.
    try {
      this.underlyingBuffer.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
