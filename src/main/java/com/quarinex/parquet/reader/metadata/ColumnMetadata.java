/*
 * Holds what the reader knows about one column chunk in one row group: its descriptor, the
 * library's chunk metadata, codec and statistics, and optionally per-page metadata. RowGroups.from
 * builds each instance. Pages and the dictionary page are present only when the footer supplied
 * page headers, so callers should check hasPageHeaders before asking for them. Byte size and value
 * count are read through to the wrapped chunk rather than stored.
 */
package com.quarinex.parquet.reader.metadata;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.PrimitiveType;

/**
 * Metadata for a given column.
 */
public final class ColumnMetadata {

  private final Path parquetFile;
  private final Interval columnChunkData;
  private final int pageCount;
  private final Stats columnStats;
  private final ColumnChunkMetaData chunk;
  private final CompressionCodecName codec;
  /**
   * May be null even when pages are present, if no dictionary page header was seen among them.
   */
  private final DictionaryPageMetadata dictionaryPage;
  /**
   * Null when the chunk carried no page headers; this null is the flag that hasPageHeaders
   * reports.
   */
  private final ImmutableList<PageMetadata> pages;

  public boolean hasPageHeaders() {
    return pages != null;
  }

  private final FullColumnDescriptor descriptor;

  /**
   * Comes from the chunk-level encoding list containing PLAIN_DICTIONARY, not from scanning the
   * pages.
   */
  private final boolean dicEncoded;

  public ColumnMetadata(FullColumnDescriptor descriptor, Path parquetFile, Interval columnChunkData, int pageCount, Stats columnStats, ColumnChunkMetaData chunk,
      CompressionCodecName codec, ImmutableList<PageMetadata> pages, DictionaryPageMetadata dictionaryPage, boolean dicEncoded) {
    super();
    this.descriptor = descriptor;
    this.parquetFile = parquetFile;
    this.columnChunkData = columnChunkData;
    this.pageCount = pageCount;
    this.columnStats = columnStats;
    this.chunk = chunk;
    this.dicEncoded = dicEncoded;
    this.codec = codec;
    this.pages = pages;
    this.dictionaryPage = dictionaryPage;
  }

  public boolean isTimeStamp96() {
    // Compares the physical type, so this is true for any INT96 column, whichever engine type it
    // was mapped to.
    return chunk.getType() == PrimitiveType.PrimitiveTypeName.INT96;
  }

  public CompressionCodecName getCodec() {
    return codec;
  }

  public ColumnChunkMetaData getChunk() {
    return chunk;
  }

  public Iterator<PageMetadata> getPages() {
    // Throws IllegalArgumentException when page headers were not loaded, instead of failing on the
    // null list.
    Preconditions.checkArgument(hasPageHeaders());
    return pages.iterator();
  }

  public DictionaryPageMetadata getDictionaryPage() {
    Preconditions.checkArgument(hasPageHeaders());
    return dictionaryPage;
  }

  public FullColumnDescriptor getDescriptor() {
    return descriptor;
  }

  public Stats getColumnStats() {
    return columnStats;
  }

  public boolean isDictionaryEncoded() {
    return dicEncoded;
  }

  public long getByteSize() {
    return chunk.getTotalSize();
  }

  public int getPageCount() {
    return pageCount;
  }

  public long getValueCount() {
    return chunk.getValueCount();
  }

}
