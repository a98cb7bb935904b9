/*
 * Filters a nullable date-millisecond Parquet column by a closed range, one batch of up to
 * maxEvalCount rows at a time, producing the passing values plus a per-row count of skipped rows.
 * When the column has a dictionary, the constructor evaluates the filter once per dictionary entry
 * and keeps a byte per entry for dictionary-encoded pages to consult. evalNextBatch pulls pages
 * from the page iterator, creating a dictionary or plain page reader for each, and keeps calling
 * the current one until the batch is full or the pages run out. The running skip count is handed
 * to each page reader and read back, so skipped rows add up across page boundaries.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCPotentialCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenCCPotentialCorruptFilteringReader implements ColumnReader {
  private final DateMilliBetweenCCPotentialCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Raw dictionary page bytes; null when the column is not dictionary encoded.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary index to the byte offset of its value, built once from the dictionary
   * buffer.
   */
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  /**
   * Rows skipped since the last emitted row, including values skipped by page statistics.
   */
  private int currentDelta;

  /*
   * the result of filtering a dictionary where the index in dicSet is the index to the dictionary page
   * for example setting this:
   * byteBuffer.put(2, (byte) 1);
   * byteBuffer.put(3, (byte) 1);
   * tells the reader that dictionary values at index 2 or 3 pass the filter; other's don't
   */
  private ArrowBuf dictionaryFilterResult;

  public DateMilliBetweenCCPotentialCorruptFilteringReader(
      DateMilliBetweenCCPotentialCorruptFilter filter,
      PageIterator pageIterator,
      NullableDateMilliVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer
      ) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized so there is one delta slot per row a batch can emit.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Trims the buffer to exactly one status byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, i, this.outputMutator);
          // This overload returns a status that is stored as one byte per entry and summed as the
          // count of passing entries.
          int filterStatus = DateMilliBetweenCCPotentialCorruptFilter.evaluate(dictionaryBuffer,
            offset,
            filter.rangeStart,
            filter.rangeEnd,
            this.outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }
    else{
      // Plain-only columns need no dictionary state; newPageReader then takes the plain branch.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // Clearing validity first leaves every slot null unless a page reader writes a passing value
      // into it.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while ((maxEvalCount - outputIndex) > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          } else {
            // Values skipped from page statistics never reach a page reader, so they are added to
            // the delta here.
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;

            currentPageReader = newPageReader();
          }
        }
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // With room still left in the batch, a call that emits nothing means this page has no more
        // rows to give, so it is closed and the next page is opened.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Output vector and deltas both report the same row count.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch (Exception ex) {
      // The tracer adds the column and the current page reader's decoding state to the exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is checked per page, so one column can mix dictionary and plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenCCPotentialCorruptFilteringDictionaryPageReader(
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
      return new DateMilliBetweenCCPotentialCorruptFilteringPageReader(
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
      // Releases the page reader, iterator and buffers together; the fields are nulled even if
      // closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // Null out to be safe
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
