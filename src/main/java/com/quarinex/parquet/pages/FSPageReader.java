/*
 * Opens per-column page iterators over one Parquet file on a Hadoop file system. Each iterator is
 * a chain: a raw reader chosen by whether page headers are already known, an optional statistics
 * filter, a memoizing layer, and a PageIterator that owns the chain. In single-stream mode every
 * chain shares one stream, opened here and closed by close. Otherwise each chain opens its own
 * stream and closes it itself.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.PageReader;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.metadata.ColumnMetadata;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.CodecFactory;

/**
 * Creates page oriented information using the backing filesystem.
 */
public class FSPageReader implements PageReader {

  private final BufferAllocator allocator;
  private final Metrics metrics;
  private final CodecFactory codec;
  private final Path file;
  private final FileSystem fs;
  private final boolean useSingleStream;
  private final FSDataInputStream in;

  public FSPageReader(BufferAllocator allocator, FileSystem fs, Path file, Metrics metrics, CodecFactory codec, boolean useSingleStream){
    this.allocator = allocator;
    this.codec = codec;
    this.metrics = metrics;
    this.file = file;
    this.fs = fs;
    this.useSingleStream = useSingleStream;
    // The constructor declares no checked exceptions, so a failure to open the shared stream
    // surfaces as a RuntimeException.
    if(useSingleStream){
      try {
        this.in = fs.open(file);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }else{
      this.in = null;
    }
  }

  @Override
  public PageIterator openPageIterator(ColumnMetadata chunkMetadata, ParquetFilter filter) throws IOException {

    final FullColumnDescriptor colDescriptor = chunkMetadata.getDescriptor();
    final Metrics.ColMetrics colMetrics = metrics.getMetricsForCol(colDescriptor);
    final boolean dicEncoded = chunkMetadata.isDictionaryEncoded();

    final PageReaderIterator pri;
    // When page headers are already in the metadata, the page list and dictionary page can be
    // passed up front. Otherwise headers are parsed from the stream one page at a time.
    if(chunkMetadata.hasPageHeaders()){
      pri = new SmartPRI(
          chunkMetadata.getChunk(),
          colDescriptor,
          codec,
          allocator,
          getStream(),
          chunkMetadata.getPages(),
          chunkMetadata.getDictionaryPage(),
          useSingleStream
          );
    }else{
      pri = new IncrementalPageReaderIterator(
          chunkMetadata.getChunk(),
          dicEncoded,
          colDescriptor,
          codec,
          allocator,
          getStream(),
          useSingleStream);
    }

    final PageReaderIterator filteringReader = filter == null ? pri : new FilteringPageReaderIterator(filter, pri, colMetrics);
    // The memoizing layer is outermost, so PageIterator's repeated metadata, page and dictionary
    // requests reach the lower layers once per page.
    final PageReaderIterator memoized = new MemoizingPageIterator(filteringReader);
    return new PageIterator(
        colDescriptor,
        memoized,
        dicEncoded,
        colMetrics);
  }

  private FSDataInputStream getStream() throws IOException{
    if(useSingleStream){
      return in;
    } else {
      // Each call opens a new stream, which the iterator receiving it closes in its own close.
      return fs.open(file);
    }

  }

  @Override
  public void close() throws Exception {
    if(in != null){
      in.close();
    }
  }

}
