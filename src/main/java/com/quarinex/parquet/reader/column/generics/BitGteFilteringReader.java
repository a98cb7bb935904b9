/*
 * Drives the filtered read of a boolean column across all its pages, producing batches of at most
 * maxEvalCount passing rows plus a per-row skip count in deltas. For dictionary-encoded columns,
 * the constructor evaluates the filter once per dictionary entry and keeps the results, so
 * dictionary pages can filter by index. evalNextBatch opens one page reader per page, picking a
 * dictionary or plain reader from the page's encoding. It passes the running skip count into each
 * reader, so rows dropped by the filter, by nulls or by page statistics are charged to the next
 * row written. A page reader that makes no progress is closed and the next page is opened.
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
import com.quarinex.parquet.reader.filter.BitGteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BitGteFilteringReader implements ColumnReader {

  private final BitGteFilter filter;
  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary index to where its value sits in dictionaryBuffer; it is null for columns
   * without a dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  /**
   * Rows skipped since the last written row in the current batch, passed through successive page
   * readers.
   */
  private int currentDelta;
  /**
   * One byte per dictionary index holding that entry's filter status, read by the dictionary page
   * reader; it is left null when the column has no dictionary.
   */
  private ArrowBuf dictionaryFilterResult;

  public BitGteFilteringReader(
      BitGteFilter filter,
      PageIterator pageIterator,
      NullableBitVector output,
      int maxEvalCount,
      final SimpleIntVector deltas,
      final Metrics.ColMetrics metrics,
      final ColumnDecodingTracer tracer) {

    super();
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // deltas gets one slot for each output row a batch can hold.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator);

        tracer.setDictSize(dictionarySize);
        // Execute the filter against all possible values in the dictionary.
        // We allocate dictionary size bytes for the result, and use that as a mapping of dictionary index
        // to whether the filter matches that value.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        int offset;
        BooleanValuesReader valuesDecoder = null;
        int filterStatus;
        int dictEntriesPassingFilter = 0;

        for (int i = 0; i < dictionarySize; i++) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          filterStatus = BitGteFilter.evaluate(valuesDecoder, offset, filter.rangeStart, filter.rangeEnd,
            outputMutator);

          dictionaryFilterResult.setByte(i, filterStatus);
          // The running sum of statuses is what the tracer receives as the count of passing
          // entries.
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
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
      ArrowBuf validityBuf = output.getValidityBuffer();
      // Zeroing the validity buffer marks every slot null until the filter writes it, so stale
      // bits from the previous batch cannot leak through.
      validityBuf.setZero(0, validityBuf.capacity());

      // Each batch starts its skip count at zero, so the first row written gets the rows skipped
      // since the batch began.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {

        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          } else {
            // Rows in pages skipped by statistics never reach a page reader, so they are added to
            // the skip count directly.
            final long skippedUsingStats = pageIterator.skippedValues();

            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;

            currentPageReader = newPageReader();
          }
        }

        // The running skip count is handed to the reader and taken back afterwards, so skips carry
        // across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // No progress means the page has no blocks left. A reader that did produce rows is kept,
        // because it may still hold unread levels for the next batch.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // The output and deltas vectors get the same count, which keeps them aligned row for row.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex) {
      // Any failure is wrapped by the tracer together with the current page reader's state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }

    return outputIndex;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The reader type is chosen per page: dictionary pages look up the precomputed per-entry
    // results, while plain pages evaluate each stored value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitGteFilteringDictionaryPageReader(
          pageBlockIterator,
          dictionaryBuffer,
          dictionaryLookupBuffer,
          dictionaryFilterResult,
          output,
          maxEvalCount,
          deltas,
          metrics,
          tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BitGteFilteringPageReader(
          filter,
          pageBlockIterator,
          output,
          maxEvalCount,
          deltas,
          metrics,
          tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are cleared in finally, so they are dropped even if one of the closes throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }

}
