/*
 * Reads a nullable float column batch by batch, emitting only values that pass the range filter
 * along with a per-row count of skipped records. If the column is dictionary encoded, the
 * constructor evaluates the filter once per dictionary entry and keeps one result byte per entry.
 * Dictionary-encoded pages can then use those results instead of re-testing values.
 * `evalNextBatch` opens pages in turn and picks a dictionary or plain page reader for each. It
 * passes the running skip count into each page reader, including values skipped using page
 * statistics, and reads it back afterward. Output values and deltas share one index, and both are
 * sized to `maxEvalCount`.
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
import com.quarinex.parquet.reader.filter.Float4BetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float4BetweenCOFilteringReader implements ColumnReader {
  private final Float4BetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Skip count carried between page readers within one batch; it is reset at the start of each
   * batch.
   */
  private int currentDelta;
  /**
   * One status byte per dictionary entry, indexed by entry number; it stays null for columns
   * without a dictionary.
   */
  private ArrowBuf dictionaryFilterResult;

  public Float4BetweenCOFilteringReader(
      final Float4BetweenCOFilter filter,
      final PageIterator pageIterator,
      final NullableFloat4Vector output,
      final int maxEvalCount,
      final SimpleIntVector deltas,
      final Metrics.ColMetrics metrics,
      final ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized once to the batch limit, because every batch writes at most `maxEvalCount` deltas.
    this.deltas.allocateNew(this.maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Builds a lookup from entry index to the entry's offset in the dictionary buffer, so each
        // entry can be located directly.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
            this.dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            allocator);
        this.tracer.setDictSize(dictionarySize);
        // Evaluate the filter on all the values present in the dictionary
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the capacity to exactly the entry count, rather than any larger allocation the
        // allocator handed back.
        this.dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, i, this.outputMutator);
          final int filterStatus = Float4BetweenCOFilter.evaluate(
              this.dictionaryBuffer,
              offset,
              filter.rangeStart,
              filter.rangeEnd,
              this.outputMutator);
          // Stores each entry's filter status at its index, and the statuses are summed into a
          // count for the tracer.
          this.dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        this.tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " +
            pageIterator.getColumnDescriptor(), e);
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
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // Clears every validity bit first so that output slots not written in this batch read as
      // null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      this.currentDelta = 0;
      // Keeps going until the batch is full or no pages remain, moving to the next page each time
      // one runs dry.
      while (this.maxEvalCount - outputIndex > 0) {
        if (this.currentPageReader == null) {
          if (!this.pageIterator.hasNextPage(0)) {
            break;
          } else {
            final long skippedUsingStats = this.pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              this.tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Values skipped using page statistics count as skipped records before the first kept
            // row of the next page.
            this.currentDelta += skippedUsingStats;
            this.currentPageReader = this.newPageReader();
          }
        }

        // Hands the running skip count to the page reader so that its first kept row records skips
        // from earlier pages.
        this.currentPageReader.setCurrentDelta(this.currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = this.currentPageReader.read(outputIndex);
        this.currentDelta = this.currentPageReader.getCurrentDelta();
        // `read` returns the same index only when the page has no more blocks. The reader is then
        // closed and a new page is opened on the next loop pass.
        if (oldOutputIndex == outputIndex) { // Reached the end of the page
          this.currentPageReader.close();
          this.currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output values and deltas get the same count, keeping them aligned row for row.
      this.setValueCount(outputIndex);
      this.tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is turned into an exception by the tracer, using the output field and the
      // state of the current page reader.
      throw this.tracer.addStatusAndPrepareException(ex, this.output.getField(), this.currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = this.pageIterator.getNextPageBlockIterator();

    // The encoding is checked per page, so a column can mix dictionary and plain pages. Dictionary
    // pages reuse the precomputed per-entry results, while plain pages evaluate the filter on each
    // value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      this.tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float4BetweenCOFilteringDictionaryPageReader(
          pageBlockIterator,
          this.dictionaryBuffer,
          this.dictionaryLookupBuffer,
          this.dictionaryFilterResult,
          this.output,
          this.maxEvalCount,
          this.deltas,
          this.metrics,
          this.tracer);
    } else {
      this.tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float4BetweenCOFilteringPageReader(
          this.filter,
          pageBlockIterator,
          this.output,
          this.maxEvalCount,
          this.deltas,
          this.metrics,
          this.tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    this.outputMutator.setValueCount(outputIndex);
    this.deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    // Closes the page reader, page iterator, deltas and dictionary buffers together. The fields
    // are cleared in `finally` even if a close throws.
    try {
      AutoCloseables.close(
          this.currentPageReader,
          this.pageIterator,
          this.deltas,
          this.dictionaryLookupBuffer,
          this.dictionaryFilterResult);
    } finally {
      this.currentPageReader = null;
      this.dictionaryLookupBuffer = null;
      this.dictionaryFilterResult = null;
    }
  }
}
