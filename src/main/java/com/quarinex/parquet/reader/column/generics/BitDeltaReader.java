/*
 * Fills a nullable bit vector one batch at a time by walking the column's pages and handing each
 * page to a page reader that decodes it from the output index reached so far. The deltas vector
 * supplies the starting delta and, through its value count, the batch size. The running delta is
 * passed into each page reader before a read and taken back after it. Dictionary pages share one
 * dictionary buffer and one offset lookup built in the constructor, while other pages get a reader
 * without them. The active page reader is kept across batches until a read adds nothing, then
 * closed and replaced by the next page's reader.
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

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BitDeltaReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Offset lookup allocated from the output's allocator when the column is dictionary encoded,
   * otherwise null; it is released in close, unlike dictionaryBuffer.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Kept between batches so that a page only partly consumed by one batch continues in the next.
   */
  private PageReader currentPageReader;
  /**
   * Running delta handed to each page reader and read back after each read; reduced by the values
   * the iterator skipped before a new page starts.
   */
  private int currentDelta;


  public BitDeltaReader(PageIterator pageIterator,
                        NullableBitVector output,
                        SimpleIntVector deltas,
                        int maxEvalCount,
                        Metrics.ColMetrics metrics,
                        ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Built once so that every dictionary page reader of this column shares the same lookup
        // instead of rebuilding it per page.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          output.getAllocator());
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
      // Clears the validity bits over the buffer's whole capacity, so any slot not written in this
      // batch reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = deltas.get(outputIndex);

      // A deltas value count of zero makes the loop exit at once and the batch return 0 without
      // touching any page.
      final int maxEvalCount = deltas.getValueCount();
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(currentDelta)) {
            // No further page ends the batch early, with fewer values than the limit.
            break;
          }
          accountForSkippedValues();
          currentPageReader = newPageReader();
        }
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds nothing means the page is used up, so its reader is closed and the next
        // pass opens the following page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // Sanity check on the current page reader -> it should not output more than max batch size
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);

      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is rethrown through the tracer together with the field and the page reader
      // that was active.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Removes the values the iterator reports as skipped from the running delta. For example, a
   * delta of 100 with 60 skipped leaves 40, and more skipped than the delta fails the state check.
   */
  private void accountForSkippedValues() {
    final long valuesToSkip = pageIterator.skippedValues();
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page chooses its reader by its own encoding, so one column can switch between
    // dictionary and plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitDeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BitDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Closes the open page reader, the iterator and the lookup buffer; the two fields are
      // cleared in finally even if a close throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
