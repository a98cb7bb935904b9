/*
 * Reads one Parquet column of millisecond timestamps in batches, keeping only the rows that pass
 * the less-than range filter. When the column has a dictionary, the constructor evaluates the
 * filter once per dictionary entry and stores a result byte per entry for dictionary-encoded pages
 * to reuse. evalNextBatch walks pages through the page iterator and creates a dictionary or plain
 * page reader for each one. It passes the running skip count into and out of each reader, so the
 * deltas vector records how many rows, including rows skipped using page statistics, came before
 * every emitted row. A page reader stays open across batches until a read makes no progress.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliLtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliLtFilteringReader implements ColumnReader {

  private final TimeStampMilliLtFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Reader for the page being drained; it is kept across evalNextBatch calls so a page longer than
   * one batch continues where it stopped.
   */
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last emitted row, threaded through each page reader in turn.
   */
  private int currentDelta;
  /**
   * One byte per dictionary entry holding its filter result, computed once in the constructor and
   * shared by every dictionary page reader.
   */
  private ArrowBuf dictionaryFilterResult;

  public TimeStampMilliLtFilteringReader(TimeStampMilliLtFilter filter,
      PageIterator pageIterator,
      NullableTimeStampMilliVector output, int maxEvalCount, SimpleIntVector deltas,
      Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    super();
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // deltas gets one slot per possible output row of a batch.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // The lookup buffer maps a dictionary index to the offset of its value in
        // dictionaryBuffer.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
            pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int filterStatus;
        int offset;
        int dictEntriesPassingFilter = 0;
        // Each entry is filtered once here; its filterStatus is stored as the entry's byte and
        // summed into the count of passing entries reported to the tracer.
        for (int i = 0; i < dictionarySize; ++i) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          filterStatus = TimeStampMilliLtFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
              filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException ex) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(),
            ex);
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
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared for the whole buffer, so slots not written in this batch read as null
      // instead of keeping bits from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      long skippedUsingStats;
      // Skip counts restart with each batch, since deltas describe gaps between rows of this
      // batch.
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Values the iterator skipped using page statistics count as skipped rows before the
            // first row read from the next page.
            skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0L) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The reader continues the caller's skip count and hands back the updated one.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // An unchanged index means the page is exhausted, because read only stops short when its
        // page has no blocks left; the reader is closed so the next pass opens the next page, and
        // its skip count stays in currentDelta.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // The output and deltas vectors both get the number of rows produced, which can fall below
      // maxEvalCount once pages run out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is wrapped by the tracer together with the field and the current page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Helper method to properly create a PageReader based on the encoding of the page (dictionary).
   *
   * @return the created PageReader
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is decided per page, so one column can mix dictionary and plain pages; only
    // dictionary pages use the precomputed filter results.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliLtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
          dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilliLtFilteringPageReader(filter, pageBlockIterator, output,
          maxEvalCount, deltas, metrics, tracer);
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
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // The references are cleared in finally, even when closing one of them throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;

    }
  }
}
