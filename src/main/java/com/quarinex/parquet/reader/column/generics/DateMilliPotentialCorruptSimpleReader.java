/*
 * Reads a date-millisecond column into an Arrow vector one batch at a time, handing each page to a
 * page reader chosen by that page's encoding. For dictionary-encoded columns, the constructor
 * takes the dictionary page's buffer and builds an offset lookup buffer once; both are passed to
 * every dictionary page reader. evalNextBatch keeps calling read on the current page reader with
 * the index reached so far, and replaces that reader with one for the next page once it stops
 * advancing. close releases the current page reader, the page iterator and the lookup buffer.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.parquet.format.Encoding;

public class DateMilliPotentialCorruptSimpleReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;

  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Allocated from the output vector's allocator and released by this reader in close; null when
   * the column is not dictionary encoded.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Reader for the page in progress. It is kept between batches so a page can span several of
   * them, and is null when a new page must be opened.
   */
  private PageReader currentPageReader;

  public DateMilliPotentialCorruptSimpleReader(PageIterator pageIterator, NullableDateMilliVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    if(pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        // The dictionary's entry count comes from the dictionary page metadata and sizes the
        // lookup buffer.
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      // Clear validity so that skipped positions stay null.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Fills until maxEvalCount slots are produced or no page remains; a shorter count means the
      // pages ran out.
      while(maxEvalCount - outputIndex > 0) {
        if(currentPageReader == null) {

          if(!pageIterator.hasNextPage(0)){
            break;
          }
          currentPageReader = newPageReader();
        }
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        if(oldOutputIndex == outputIndex) {
          // If the index has not advanced, then this reader has nothing left.
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // A reader that advanced must not have passed the batch limit.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // The value count is the number of slots produced, nulls included.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer attaches decoding status, including the current page reader's state, to the
      // exception it returns.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page decides for itself whether it is dictionary encoded, so one column can mix
    // dictionary and plain page readers.
    if(pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliPotentialCorruptSimpleDictionaryPageReader(
          pageBlockIterator,
          dictionaryBuffer,
          dictionaryLookupBuffer,
          output,
          maxEvalCount,
          metrics,
          tracer
      );
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new DateMilliPotentialCorruptSimplePageReader(
        pageBlockIterator,
        output,
        maxEvalCount,
        metrics,
        tracer
    );
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The finally block clears both fields even when closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
