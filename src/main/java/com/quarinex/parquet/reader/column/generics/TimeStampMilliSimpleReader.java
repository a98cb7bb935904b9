/*
 * Produces batches of up to maxEvalCount millisecond timestamps for one Parquet column, moving
 * from page to page as each runs out. For dictionary-encoded columns, the constructor prepares the
 * dictionary values buffer and an id-to-offset lookup buffer, and hands both to every dictionary
 * page reader. evalNextBatch clears validity, then calls read on the current page reader until the
 * batch is full or pages end. A read that makes no progress marks its page finished and closes
 * that reader. newPageReader picks the dictionary or plain reader page by page.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.parquet.format.Encoding;

/**
 * Reads timestamp (millisecond) values from columns with plain or dictionary encoded pages.
 */
public class TimeStampMilliSimpleReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;

  /**
   * Not final so close can clear it after releasing it.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Kept across batches, so a page only partly read continues in the next batch.
   */
  private PageReader currentPageReader;

  public TimeStampMilliSimpleReader(PageIterator pageIterator, NullableTimeStampMilliVector output, int maxEvalCount,
                                    Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    if(pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // The lookup buffer is allocated from the output vector's allocator and is released in
        // close.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing validity makes every position null until a value is written, which is what lets
      // the page readers skip null positions without touching them.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break; // ran out of pages
          }
          currentPageReader = newPageReader();
        }

        final int oldOutputIndex = outputIndex;
        // The page reader returns the new end index, starting from the index passed in.
        outputIndex = currentPageReader.read(outputIndex);
        // No progress means the page is exhausted, so its reader is closed and the next page is
        // opened on the next pass.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // The vector's value count becomes the number of positions filled, which can be below
      // maxEvalCount when pages run out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The exception is enriched with the field and the current page reader, which may be null.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // Chosen per page, since pages of a single column may differ in encoding.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      // Note: Dictionary page may exist and some data pages may not be dictionary encoded
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliSimpleDictionaryPageReader(
        pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        output,
        maxEvalCount,
        metrics,
        tracer);
    }

    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new TimeStampMilliSimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are cleared in the finally block even if closing one of them throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }

}
