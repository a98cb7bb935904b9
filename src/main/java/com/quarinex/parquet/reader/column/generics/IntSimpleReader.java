/*
 * Reads one column chunk of a nullable int column into a NullableIntVector, one batch per call, by
 * handing each page to a page reader. For a dictionary-encoded chunk, the constructor builds an
 * offset lookup over the dictionary page once and shares both buffers with every dictionary page
 * reader. evalNextBatch clears the validity bits, then calls read() on the current page reader and
 * continues from the index it returns. A call that makes no progress means the page is exhausted,
 * so that reader is closed and the next page is opened. A page reader that still holds data when
 * the batch fills is kept for the next batch.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.parquet.format.Encoding;

public class IntSimpleReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Not final, because close() clears it after releasing it.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Page reader kept across batches; it is null until a page is opened and again after a page is
   * exhausted.
   */
  private PageReader currentPageReader;

  public IntSimpleReader(PageIterator pageIterator, NullableIntVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;
    // Dictionary data is prepared once per chunk; a failure to read it is rethrown unchecked with
    // the column descriptor.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // The lookup buffer is allocated from the output vector's allocator and released in
        // close().
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(this.dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Zeroing the whole validity buffer makes every position start as null, so page readers only
      // set the defined ones.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      while (this.maxEvalCount - outputIndex > 0) {
        if (this.currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          this.currentPageReader = newPageReader();
        }
        final int oldOutputIndex = outputIndex;
        // outputIndex carries over from page to page, so one batch can be filled from several
        // pages.
        outputIndex = this.currentPageReader.read(outputIndex);

        // No progress means this page is exhausted; close it and move on to the next page
        if (oldOutputIndex == outputIndex) {
          this.currentPageReader.close();
          this.currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // The value count is the number of positions produced, which can be below maxEvalCount when
      // the chunk runs out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer adds the current page reader's state to the exception before it is rethrown.
      throw tracer.addStatusAndPrepareException(ex, this.output.getField(), this.currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = this.pageIterator.getNextPageBlockIterator();
    // Each page picks its reader from its own encoding, so dictionary and plain pages can
    // alternate within one chunk.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new IntSimpleDictionaryPageReader(pageBlockIterator, this.dictionaryBuffer, this.dictionaryLookupBuffer, this.output, this.maxEvalCount, this.metrics,
        this.tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new IntSimplePageReader(pageBlockIterator, this.output, this.maxEvalCount, this.metrics, this.tracer);
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Closes the open page reader, the page iterator and the lookup buffer; the fields are
      // cleared in finally even if closing fails.
      AutoCloseables.close(currentPageReader, pageIterator, this.dictionaryLookupBuffer);
    } finally {
      this.currentPageReader = null;
      this.dictionaryLookupBuffer = null;
    }
  }
}
