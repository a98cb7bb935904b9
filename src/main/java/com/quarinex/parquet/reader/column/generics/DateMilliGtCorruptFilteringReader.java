/*
 * Reads a date-milli column page by page and keeps only values that pass a range filter. Kept
 * values go into the output vector, and the matching slot of deltas gets the number of rows passed
 * over before that value. For dictionary-encoded columns the constructor evaluates the filter once
 * per dictionary entry and stores one status byte per entry; dictionary page readers get that
 * table instead of the filter. evalNextBatch clears validity, then opens one page reader per page
 * until maxEvalCount values are produced or pages run out. The running delta is handed to each
 * page reader before it reads and taken back afterwards, so it carries across pages. close
 * releases the current page reader, the iterator, deltas and the dictionary buffers.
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
import com.quarinex.parquet.reader.filter.DateMilliGtCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliGtCorruptFilteringReader implements ColumnReader {
  private final DateMilliGtCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Built from dictionaryBuffer by DictionaryUtils.createDictionaryOffsetLookup; an entry index is
   * passed with it to get that entry's offset in dictionaryBuffer. It is null for columns without
   * a dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows passed over since the last value written; reset to 0 at the start of each batch and
   * carried across page readers within the batch.
   */
  private int currentDelta;
  /**
   * One filter status byte per dictionary entry, indexed by dictionary id. It stays null when the
   * column is not dictionary encoded because only the dictionary branch assigns it.
   */
  private ArrowBuf dictionaryFilterResult;

  public DateMilliGtCorruptFilteringReader(DateMilliGtCorruptFilter filter,
                                             PageIterator pageIterator,
                                             NullableDateMilliVector output,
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

    // At most maxEvalCount values are written per batch, so deltas never needs more slots than
    // that.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
            pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // Holds one byte per dictionary entry; its capacity is then set to exactly dictionarySize.
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int offset = 0;
        int dictEntriesPassingFilter = 0;
        // Each entry is evaluated once here, so pages never re-run the filter per row. Statuses
        // are summed, so statuses 1, 0, 1 count 2 passing entries for the tracer.
        for (int i = 0; i < dictionarySize; i++) {
          offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, i, outputMutator);

          int filterStatus = DateMilliGtCorruptFilter.evaluate(dictionaryBuffer,
            offset, filter.rangeStart, filter.rangeEnd, outputMutator);

          dictionaryFilterResult.setByte(i, filterStatus);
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
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity bits left from the previous batch would otherwise mark unwritten slots as
      // non-null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0L) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Values the iterator reports as skipped for the new page are added to the delta, so
            // the next value written records them in its delta.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // The page reader changes the delta as it passes over rows, so it must be set before read
        // and read back after, or rows passed over on this page would be lost.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // read only returns without progress while room remains if the page has no more data, so
        // the page reader is closed and the next page is opened.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }
      // Both vectors get the same count so that deltas slot i belongs to output slot i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer wraps the failure with the output field and the current page reader, which may
      // be null between pages.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Chosen per page from the page block iterator, so dictionary and plain pages of one column each
   * get a matching reader. Both page readers share output, deltas and tracer with this reader.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliGtCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
          dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliGtCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // The finally block nulls the fields even if one of the closes throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
