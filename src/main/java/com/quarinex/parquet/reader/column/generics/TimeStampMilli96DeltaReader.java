/*
 * Fills a nullable millisecond timestamp vector one batch at a time from a Parquet column's pages,
 * picking a dictionary or plain page reader for each page. For a dictionary-encoded column, the
 * constructor builds one offset lookup over the dictionary, and every dictionary page reader it
 * creates shares it. evalNextBatch drives the current page reader until the batch size is reached
 * or pages run out, and it carries the running delta between the page readers and the page
 * iterator. The batch size is the deltas vector's value count.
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
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilli96DeltaReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Allocated from the output vector's allocator, so this reader owns it and close releases it.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Null between pages; a page reader whose read does not advance the output index is treated as
   * exhausted.
   */
  private PageReader currentPageReader;
  /**
   * Handed to each page reader and read back after every read, so the next page reader continues
   * the same count.
   */
  private int currentDelta;

  public TimeStampMilli96DeltaReader(PageIterator pageIterator, NullableTimeStampMilliVector output, SimpleIntVector deltas, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    if(pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // All validity bits are cleared first, so any slot that no page reader writes stays null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = deltas.get(outputIndex);
      final int maxEvalCount = deltas.getValueCount();
      while(maxEvalCount - outputIndex > 0) {
        if(currentPageReader == null) {
          // Values the iterator passes over are reported by skippedValues and taken off the delta
          // before a new page reader starts.
          if(!pageIterator.hasNextPage(currentDelta)) {
            // we have exhausted our input buffers, must be at end of batch
            break;
          }
          accountForSkippedValues();
          currentPageReader = newPageReader();
        }
        // Set again on every pass, because a page reader can outlive the batch in which it was
        // opened.
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);

        // Update the delta / current item count
        currentDelta = currentPageReader.getCurrentDelta();

        // No progress means the page is used up; clearing the reader makes the next pass open the
        // following page, or end the batch if there is none.
        if(oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // Shouldn't read more than the batch
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
    return outputIndex;
  }

  private void accountForSkippedValues() {
    long valuesToSkip = pageIterator.skippedValues();
    // Example: a delta of 10 with 4 skipped values leaves 6; a skip larger than the delta would
    // make it negative, so the check rejects it.
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is decided per page, and the tracer is told which encoding and the page's size.
    if(pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilli96DeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilli96DeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
    }
  }

  private void setValueCount(final int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are nulled in finally, so no reference is kept even if a close fails;
      // dictionaryBuffer comes from the decoder and is not released here.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
