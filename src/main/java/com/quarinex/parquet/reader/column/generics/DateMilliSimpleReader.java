/*
 * Fills batches of up to maxEvalCount rows of a nullable millisecond-date column by walking the
 * column's pages. When the column is dictionary encoded, the constructor builds the dictionary
 * offset lookup buffer once. newPageReader then gives each page a dictionary or plain page reader,
 * depending on that page's own encoding. evalNextBatch calls read on the current page reader until
 * it makes no progress, then closes it and moves to the next page. A page reader can therefore
 * span batches and carry its position into the next one.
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

public class DateMilliSimpleReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Owned by this reader and released in close.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Kept across evalNextBatch calls, so a page left unfinished when a batch fills is resumed in
   * the next batch.
   */
  private PageReader currentPageReader;

  public DateMilliSimpleReader(PageIterator pageIterator, NullableDateMilliVector output, final int maxEvalCount, Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    // The dictionary is decoded once per column and shared by every dictionary-encoded page.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());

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
    // Each batch is written from slot 0 of the same output vector.
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Marks every slot null up front; the plain page reader relies on this for null runs, which
      // it skips without touching validity.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            this.currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // An unchanged index means the page has nothing left. For example, with maxEvalCount 4000,
        // page one returns 2500, a second read returns 2500 again and the page is closed, then
        // page two supplies the remaining 1500.
        if (oldOutputIndex == outputIndex) {
          // next page
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);

      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer adds the current page reader's state to the failure before it is rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
      final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
      // Each page can be dictionary or plain encoded, so the reader type is chosen per page rather
      // than per column.
      if (pageBlockIterator.isPageDictionaryEncoded()) {
        tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
        return
            new DateMilliSimpleDictionaryPageReader(
                pageBlockIterator,
                dictionaryBuffer,
                dictionaryLookupBuffer,
                output,
                maxEvalCount,
                metrics,
                tracer);
      } else {
        tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
        return
            new DateMilliSimplePageReader(
                pageBlockIterator,
                output,
                maxEvalCount,
                metrics,
                tracer);
      }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Closes the page reader, page iterator and lookup buffer; the finally clears the fields
      // even if closing fails, so a second close does not release them again.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
