/*
 * Fills a millisecond timestamp vector from 96-bit timestamp pages without filtering, with up to
 * maxEvalCount rows per evalNextBatch call. When the column is dictionary encoded, the constructor
 * builds a dictionary lookup buffer once. newPageReader then hands each page to a dictionary or
 * plain page reader, and both write into the same output vector. evalNextBatch keeps calling the
 * current page reader with the running output index, moves to the next page once a reader makes no
 * progress, and finally sets the vector's value count. Errors are rewrapped by the tracer together
 * with the current page reader's state.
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
 * This reader is meant to be simple and lean.
 * It reads plain and dictionary encoded pages without filtering.
 */
public class TimeStampMilli96SimpleReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Dictionary values taken from the page iterator's decoder; null for a column without a
   * dictionary.
   */
  private final ArrowBuf dictionaryBuffer;

  /**
   * Lookup buffer built from the dictionary values, shared by every dictionary page reader and
   * released in close.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Reader for the page in progress; kept across batches so one page can span several of them.
   */
  private PageReader currentPageReader;

  public TimeStampMilli96SimpleReader(final PageIterator pageIterator,
                                   NullableTimeStampMilliVector output,
                                   int maxEvalCount,
                                   Metrics.ColMetrics metrics,
                                   ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          output.getAllocator()
        );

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
      // we are using a simple page reader which does not nullify. So nullify before hand.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          currentPageReader = newPageReader();
        }

        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // A read that adds no rows means the page is exhausted, so it is closed and the next page
        // is tried; the loop ends when no page is left or the batch is full.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }
      // The count can be below maxEvalCount only when the pages ran out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
      // Encoding is decided per page, so plain and dictionary pages may alternate within one
      // column.
      if (pageBlockIterator.isPageDictionaryEncoded()) {
        tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
        return new TimeStampMilli96SimpleDictionaryPageReader(
          pageBlockIterator,
          dictionaryBuffer,
          dictionaryLookupBuffer,
          output,
          maxEvalCount,
          metrics,
          tracer
        );
      } else {
        tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
        return new TimeStampMilli96SimplePageReader(
          pageBlockIterator,
          output,
          maxEvalCount,
          metrics,
          tracer
        );
      }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Only the lookup buffer built by this class is closed, not the dictionary buffer taken from
      // the decoder; the fields are cleared in finally even when a close fails.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
