/*
 * Shared base for page iterators that turns raw page bytes read from a Hadoop stream into pages
 * that can be decoded. Subclasses position the stream and supply buffers. This class decompresses
 * them when the chunk has a codec, wraps dictionary bytes in a dictionary values reader, and
 * splits data pages into definition levels and values. A null decompressor marks an uncompressed
 * chunk and selects the direct path everywhere. Each method either passes its buffer on to the
 * returned page or releases it before throwing.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.RLEBPDecoderReal;
import com.quarinex.parquet.reader.column.RLEBPDecoderRequired;
import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.column.decoding.ValuesReaderCreator;
import com.quarinex.parquet.reader.metadata.DictionaryPageMetadata;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.PageMetadata;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.hadoop.CodecFactory;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.CompatibilityUtil;

abstract class BaseReaderIterator implements PageReaderIterator {

  protected final BufferAllocator allocator;
  protected final ColumnChunkMetaData metadata;
  protected final FullColumnDescriptor columnDescriptor;
  protected final FSDataInputStream in;
  /**
   * When true the stream is shared and owned by the caller, so close leaves it open.
   */
  protected final boolean useSingleStream;

  protected CodecFactory.BytesDecompressor decompressor;

  public BaseReaderIterator(
      ColumnChunkMetaData metadata,
      FullColumnDescriptor descriptor,
      CodecFactory codecFactory,
      BufferAllocator allocator,
      FSDataInputStream in,
      boolean useSingleStream) throws IOException {
    super();
    this.allocator = allocator;
    this.metadata = metadata;
    this.columnDescriptor = descriptor;
    // Uncompressed chunks get no decompressor. The null is what the render methods and subclasses
    // test to decide whether a separate compressed buffer exists.
    this.decompressor = metadata.getCodec() == CompressionCodecName.UNCOMPRESSED ? null : codecFactory.getDecompressor(metadata.getCodec());
    this.in = in;
    this.useSingleStream = useSingleStream;
  }

  /**
   * Reads the dictionary body from wherever the stream currently sits, so the caller must already
   * have consumed the page header. On success the decompressed buffer belongs to the returned
   * page; on any failure it is released here.
   */
  protected DictionaryPage renderDictionaryAtCurrentPosition(DictionaryPageMetadata pageMetadata) throws IOException {
    final PageHeader pageHeader = pageMetadata.getPageHeader();
    final int uncompressedSize = pageMetadata.getPageHeader().getUncompressed_page_size();
    final int compressedSize = pageMetadata.getPageHeader().getCompressed_page_size();
    checkPageSizes(compressedSize, uncompressedSize);
    final ArrowBuf decompressedData = allocator.buffer(uncompressedSize);
    boolean success = false;
    try {
      if (decompressor != null) {
        // The compressed bytes are needed only until decompression finishes and are released in
        // the finally either way.
        ArrowBuf compressedPage = allocator.buffer(pageHeader.getCompressed_page_size());
        try {
          readFully(compressedPage, pageHeader.getCompressed_page_size());
          decompress(compressedPage, compressedSize, decompressedData, uncompressedSize);
        } finally {
          compressedPage.release();
        }
      } else {
        readFully(decompressedData, uncompressedSize);
      }
      ValuesReader reader = ValuesReaderCreator.initDictionary(columnDescriptor.getType(), pageMetadata, decompressedData);
      final DictionaryPage page = new DictionaryPage(pageMetadata, reader, decompressedData);
      success = true;
      return page;
    } finally {
      if (!success) {
        decompressedData.release();
      }
    }

  }

  /**
   * Takes ownership of compressedPage. It is released once decompressed or when the sizes are
   * invalid, and without a codec it becomes the page data itself.
   */
  protected Page renderDataPage(final ArrowBuf compressedPage, final PageMetadata pageMetadata) throws IOException {
    ArrowBuf data;
    if (decompressor != null) {
      final int uncompressedSize = pageMetadata.getPageHeader().getUncompressed_page_size();
      final int compressedSize = pageMetadata.getPageHeader().getCompressed_page_size();

      try {
        checkPageSizes(compressedSize, uncompressedSize);
      } catch (IOException e) {
        compressedPage.release();
        throw e;
      }
      final ArrowBuf uncompressedPage = allocator.buffer(uncompressedSize);
      boolean success = false;
      try {
        decompress(compressedPage, compressedSize, uncompressedPage, uncompressedSize);
        data = uncompressedPage;
        success = true;
      } finally {
        compressedPage.release();
        if (!success) {
          uncompressedPage.release();
        }
      }
    } else {
      data = compressedPage;
    }

    int startOffset;
    RLEBPDecoder dls;
    if (columnDescriptor.isOptional()) {
      // Optional columns prefix the page with a 4-byte length, then that many bytes of definition
      // levels, with the values after them.
      if (data.readableBytes() < 4) {
        throw new IOException("Data page is too short to hold definition levels length");
      }
      int dlLength = data.getInt(0);
      // The length must fit in the bytes after the prefix; for a 20-byte page any value from 0 to
      // 16 passes.
      if (dlLength < 0 || dlLength > data.readableBytes() - 4) {
        throw new IOException("Invalid definition levels length " + dlLength + " for page of " + data.readableBytes() + " bytes");
      }
      // For example, a 10-byte level block puts the first value at offset 14.
      startOffset = 4 + dlLength;
      // The slice starts just after the length prefix, so the level decoder sees the level bytes
      // from position 0.
      ByteBuffer dlData = ((ByteBuffer) data.nioBuffer().asReadOnlyBuffer().position(4)).slice();
      dls = new RLEBPDecoderReal(1, dlData, pageMetadata.getValueCount());
    } else {
      startOffset = 0;
      // No definition-level bytes are stored for a required column, so the values begin at offset
      // 0.
      dls = new RLEBPDecoderRequired(pageMetadata.getValueCount());
    }

    ValuesReader reader = ValuesReaderCreator.newValuesReader(columnDescriptor.getType(), pageMetadata,
        columnDescriptor.getSchemaElement().getType());
    reader.initFromPage(pageMetadata.getValueCount(), data, startOffset);

    return new Page(pageMetadata, reader, dls, data);
  }

  /**
   * Rejects negative header sizes before they reach the allocator; zero passes.
   */
  private static void checkPageSizes(final int compressedSize, final int uncompressedSize) throws IOException {
    if (compressedSize < 0 || uncompressedSize < 0) {
      throw new IOException("Invalid page sizes: compressed " + compressedSize + ", uncompressed " + uncompressedSize);
    }
  }

  protected void decompress(final ArrowBuf incomingData, final int compressedSize, final ArrowBuf outgoing, final int uncompressedSize) throws IOException {
    decompressor.decompress(incomingData.nioBuffer(), compressedSize, outgoing.nioBuffer(0, uncompressedSize), uncompressedSize);
    // Marking the written bytes makes readableBytes equal the uncompressed size, which the
    // definition-level length check in renderDataPage depends on.
    outgoing.writerIndex(uncompressedSize);
  }

  /**
   * Appends exactly length bytes at the buffer's writer index. It loops because one stream read
   * may return fewer bytes than asked, then advances the writer index past them.
   */
  protected void readFully(final ArrowBuf buffer, final int length) throws IOException {
    final int initialWriterIndex = buffer.writerIndex();
    final ByteBuffer bb = buffer.nioBuffer(buffer.writerIndex(), length);
    for (int lengthLeftToRead = length; lengthLeftToRead > 0;) {
      lengthLeftToRead -= CompatibilityUtil.getBuf(in, bb, lengthLeftToRead);
    }
    buffer.writerIndex(initialWriterIndex + length);
  }

  @Override
  public void close() throws Exception {
    // A shared stream belongs to the page reader that opened it, so only a per-iterator stream is
    // closed here.
    if(!useSingleStream && in != null) {
      in.close();
    }
  }

}
