package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliEqFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/*
 * Column reader that filters date milli values on a range, for dictionary encoded and plain pages
 */
public class DateMilliEqFilteringReader implements ColumnReader {
  private final DateMilliEqFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public DateMilliEqFilteringReader(DateMilliEqFilter filter,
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
    // Deltas are sized once for the largest batch, and no batch writes more than maxEvalCount
    // entries.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Capacity is pinned to one byte per dictionary id, covering ids 0 to dictionarySize - 1.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;

        // The filter is evaluated once per dictionary entry. Dictionary-encoded pages can then
        // test a row with a one-byte lookup by dictionary id instead of decoding and comparing
        // each value. Statuses are summed into dictEntriesPassingFilter, so each is expected to be
        // 0 or 1.
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = DateMilliEqFilter.evaluate(dictionaryBuffer, offset, this.filter.rangeStart,
            this.filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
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
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared first, so any slot this batch does not fill stays null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // currentDelta counts input rows skipped since the last row written, and it restarts at zero
      // with each batch.
      currentDelta = 0;

      while (this.maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Rows dropped by page statistics never reach a page reader, so they are added to the
            // delta of the next row written. For example, 100 rows skipped by stats, then 3
            // filtered rows, then a match gives that match a delta of 103.
            final long skippedUsingStats = this.pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            this.currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        int oldOutputIndex = outputIndex;
        // The delta is handed to the page reader and taken back afterwards, so skipped rows carry
        // across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A page reader only returns without advancing once it has no blocks left. No progress
        // therefore means the page is exhausted, and the next page is opened.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= this.maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is decided per page. Dictionary pages use the per-id results computed in the
    // constructor, and other pages evaluate the filter on each decoded value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliEqFilteringDictionaryPageReader(pageBlockIterator, this.dictionaryBuffer,
        this.dictionaryLookupBuffer, this.dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new DateMilliEqFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }

  /**
   * Output and deltas always share one count, and deltas[i] is the number of rows skipped before
   * output row i.
   */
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
      AutoCloseables.close(currentPageReader, pageIterator, deltas, this.dictionaryLookupBuffer, this.dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      this.dictionaryLookupBuffer = null;
      this.dictionaryFilterResult = null;
    }
  }
}
