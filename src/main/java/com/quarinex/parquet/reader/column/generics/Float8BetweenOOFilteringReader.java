/*
 * Produces batches of filtered Float8 values for one column, driving a single page reader at a
 * time. evalNextBatch takes pages from the page iterator, builds a dictionary or plain page reader
 * for each, and calls read until the batch is full or the pages run out. It carries the
 * skipped-record count across pages, including pages skipped on statistics. For dictionary-encoded
 * columns the constructor builds an offset lookup and a per-entry filter result once, and every
 * dictionary page reader shares them. The output and deltas vectors are also shared, and each page
 * reader writes at the index the batch has reached.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.Float8BetweenOOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Reads a Float8 column, keeping only the values strictly between the filter's bounds.
 *
 * For columns with Dictionary encoding, every dictionary entry is evaluated against the filter once, up front.
 */
public class Float8BetweenOOFilteringReader implements ColumnReader {
  private final Float8BetweenOOFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  /**
   * For each output slot, the number of records skipped before that value.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary index to its value's offset in dictionaryBuffer; freed in close.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  /**
   * One byte per dictionary entry holding that entry's filter status.
   */
  private ArrowBuf dictionaryFilterResult;



  public Float8BetweenOOFilteringReader(Float8BetweenOOFilter filter, PageIterator pageIterator,
                                        NullableFloat8Vector output, int maxEvalCount, SimpleIntVector deltas,
                                        Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized once for the largest batch, so page readers can write at any slot below maxEvalCount.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        //Filter each dictionary value so it skips lookups into the dictionary if it does not pass the filter
        //Result is stored in a byte vector which will be light-weight enough, since dict size is usually small.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Limits the capacity to exactly one byte per entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // This overload writes no output; the status is stored as a byte, and the sum is
          // reported as the number of passing entries.
          final int filterStatus = Float8BetweenOOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Plain columns keep no dictionary state; dictionaryFilterResult stays null as well.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      //Clear validity bits before the batch is written
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Skip counting restarts for each batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Records in pages skipped on statistics come before the next output value, so they
            // are added to the pending delta.
            final long skipped = pageIterator.skippedValues();
            if (skipped != 0) {
              tracer.skippedRecordsBasedOnStats(skipped);
            }
            currentDelta += skipped;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The delta moves into the page reader and back out, so one count spans page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;

        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // The loop condition leaves room in the batch, so no progress means the page is exhausted;
        // it is closed, and the next iteration opens the next page. A page that produced output is
        // read again.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count, so each value lines up with its delta.
      setValueCount(outputIndex);

      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The failure is wrapped with the field and the current page reader's state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * The choice is made per page because a column can mix dictionary and plain pages. Dictionary
   * pages use the precomputed buffers, and plain pages evaluate the filter on each value.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8BetweenOOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
        dictionaryFilterResult, output, maxEvalCount, deltas, this.metrics, this.tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float8BetweenOOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, this.metrics, this.tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    // Closes the page reader, the iterator and the owned buffers; the finally block clears the
    // fields even if a close throws.
    try {
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
