/*
 * Reads one int column page by page and keeps only the values that pass a range filter. Kept
 * values are written densely into the output vector, and `deltas` records, for each kept value,
 * how many rows were dropped just before it. For dictionary encoded columns the constructor
 * evaluates the filter once per dictionary entry and stores one result byte per entry, so
 * dictionary pages look results up by id. `evalNextBatch` opens a page reader per page and carries
 * the running skip count across page boundaries until `maxEvalCount` values are kept or the pages
 * run out.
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
import com.quarinex.parquet.reader.filter.IntLtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class IntLtFilteringReader implements ColumnReader {

  private final IntLtFilter filter;
  private final PageIterator pageIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;

  /**
   * One delta per output slot, written at the same index as the kept value, so it is sized to
   * `maxEvalCount` up front.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the byte offset of its value inside `dictionaryBuffer`.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows dropped since the last kept value; reset at the start of each batch and passed into and
   * back out of each page reader so skips span pages.
   */
  private int currentDelta;
  /**
   * One byte per dictionary id holding its filter result, read by dictionary page readers where a
   * 1 means the entry passes; null when the column has no dictionary.
   */
  private ArrowBuf dictionaryFilterResult;

  /**
   * Creates the filtering reader; for dictionary encoded columns the filter is evaluated once per dictionary entry.
   */
  public IntLtFilteringReader(
      IntLtFilter filter,
      PageIterator pageIterator,
      NullableIntVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        /*
         * Do not close dictionary page as dictionary is a column Chunk level (row group level) construct,
         * not Page level
        */
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            allocator);

        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Trims the buffer's capacity to exactly one byte per dictionary id.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;

        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // The result byte is stored under the entry's id and also added to the passing count
          // reported to the tracer.
          int filterStatus = IntLtFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Plain pages evaluate the filter value by value, so no lookup or result buffers are built.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears every validity bit so that slots left unwritten in this batch read as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          // Rows in pages skipped by statistics never reach a reader, so they are added to the
          // pending delta and counted in the next kept value's delta.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A reader that adds nothing has no values left, so it is closed and cleared and the next
        // pass opens a new page. A reader stopped by a full batch stays open for the next call.
        if (oldOutputIndex == outputIndex) {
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
      // The tracer adds decoding state from the current page reader to the exception before it is
      // rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Picks a reader for each page because pages of one chunk can be dictionary or plain; dictionary
   * pages share the per-entry results built in the constructor.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new IntLtFilteringDictionaryPageReader(
          pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new IntLtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    // Output and deltas get the same count, keeping exactly one delta per returned value.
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
      // References are cleared in `finally` so they are dropped even when closing throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }

}
