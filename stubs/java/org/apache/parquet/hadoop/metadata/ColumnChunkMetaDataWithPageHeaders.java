/*
 * Stand-in for ColumnChunkMetaData.getPageHeaders() of a parquet build that listed each chunk's
 * page headers in the footer, which parquet-hadoop 1.9.0 lacks.
 */
package org.apache.parquet.hadoop.metadata;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.Util;
import org.apache.parquet.hadoop.PageHeaderWithOffset;

/**
 * A column chunk that delegates to the footer's own chunk and also lists the chunk's page headers,
 * each with the offset where its data starts. {@link #withPageHeaders} turns a file's footer into
 * a footer of such chunks.
 */
public final class ColumnChunkMetaDataWithPageHeaders extends ColumnChunkMetaData {

  private final ColumnChunkMetaData delegate;
  private final List<PageHeaderWithOffset> pageHeaders;

  private ColumnChunkMetaDataWithPageHeaders(ColumnChunkMetaData delegate, List<PageHeaderWithOffset> pageHeaders) {
    super(delegate.getEncodingStats(), ColumnChunkProperties.get(delegate.getPath(), delegate.getType(),
        delegate.getCodec(), delegate.getEncodings()));
    this.delegate = delegate;
    this.pageHeaders = pageHeaders;
  }

  /**
   * Reads the page headers of every chunk of the footer from the file and returns the footer with
   * chunks that list them, in file order.
   */
  public static ParquetMetadata withPageHeaders(FileSystem fs, Path path, ParquetMetadata footer) throws IOException {
    List<BlockMetaData> blocks = new ArrayList<>();
    try (FSDataInputStream in = fs.open(path)) {
      for (BlockMetaData block : footer.getBlocks()) {
        BlockMetaData newBlock = new BlockMetaData();
        newBlock.setPath(block.getPath());
        newBlock.setRowCount(block.getRowCount());
        newBlock.setTotalByteSize(block.getTotalByteSize());
        for (ColumnChunkMetaData chunk : block.getColumns()) {
          newBlock.addColumn(new ColumnChunkMetaDataWithPageHeaders(chunk, readPageHeaders(in, chunk)));
        }
        blocks.add(newBlock);
      }
    }
    return new ParquetMetadata(footer.getFileMetaData(), blocks);
  }

  /**
   * Walks the chunk from its first page (the dictionary page when there is one) to its end, header
   * by header, skipping each page's data.
   */
  private static List<PageHeaderWithOffset> readPageHeaders(FSDataInputStream in, ColumnChunkMetaData chunk)
      throws IOException {
    ImmutableList.Builder<PageHeaderWithOffset> headers = ImmutableList.builder();
    long end = chunk.getStartingPos() + chunk.getTotalSize();
    in.seek(chunk.getStartingPos());
    while (in.getPos() < end) {
      PageHeader header = Util.readPageHeader(in);
      long dataOffset = in.getPos();
      headers.add(new PageHeaderWithOffset(header, dataOffset));
      in.seek(dataOffset + header.getCompressed_page_size());
    }
    return headers.build();
  }

  public List<PageHeaderWithOffset> getPageHeaders() {
    return pageHeaders;
  }

  @Override
  public long getFirstDataPageOffset() {
    return delegate.getFirstDataPageOffset();
  }

  @Override
  public long getDictionaryPageOffset() {
    return delegate.getDictionaryPageOffset();
  }

  @Override
  public long getValueCount() {
    return delegate.getValueCount();
  }

  @Override
  public long getTotalUncompressedSize() {
    return delegate.getTotalUncompressedSize();
  }

  @Override
  public long getTotalSize() {
    return delegate.getTotalSize();
  }

  @Override
  public Statistics getStatistics() {
    return delegate.getStatistics();
  }
}
