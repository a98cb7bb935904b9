/*
 * Reads one timestamp column page by page and keeps only the rows whose value passes the filter's
 * test against rangeStart and rangeEnd. Surviving rows go into a millisecond timestamp vector. A
 * parallel deltas vector records, for each kept row, how many source rows were skipped before it.
 * When the column has a dictionary, the constructor runs the filter once per dictionary entry and
 * stores a one-byte result per entry, which dictionary-encoded pages consult instead of
 * re-evaluating values. evalNextBatch creates one page reader per page and passes a running skip
 * count into each reader and back out, so deltas stay correct across page boundaries.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliEq96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliEq96FilteringReader implements ColumnReader {

  private final TimeStampMilliEq96Filter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  /**
   * Holds one skip count per output row, aligned by index with output; it is allocated to
   * maxEvalCount entries in the constructor.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Holds the raw dictionary page data, or null for columns without a dictionary; it comes from
   * the dictionary decoder and is not closed by this reader.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Holds per-entry offsets into dictionaryBuffer, built by DictionaryUtils and closed in close().
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Counts source rows skipped since the last emitted row; it restarts at zero each batch and is
   * exchanged with the active page reader around every read call.
   */
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public TimeStampMilliEq96FilteringReader(TimeStampMilliEq96Filter filter,
      PageIterator pageIterator,
      NullableTimeStampMilliVector output,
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

    // Allocating once for the largest batch means no batch can write past the end of deltas, since
    // page readers stop at maxEvalCount.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
            pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // one byte per dictionary entry holding the result of evaluating the filter on that entry.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Setting capacity to exactly dictionarySize makes the buffer report one byte per
        // dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          // Entry i is located through the lookup buffer rather than by fixed stride.
          final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = TimeStampMilliEq96Filter.evaluate(dictionaryBuffer,
              offset,
              filter.rangeStart,
              filter.rangeEnd,
              outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // A passing entry stores 1, the value page readers test for, so the sum counts passing
          // entries; statuses 1, 0, 1 give 2.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The constructor declares no checked exception, so a dictionary read failure is rethrown
        // unchecked with the column named.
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing the validity bits first means any slot this batch does not write reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Rows that page statistics let the iterator skip are added to the running delta, so
            // the first row emitted from the next page counts them.
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // The reader continues the current skip count and hands back its updated count, so skipped
        // rows carry across page and call boundaries.
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // While room remains, a reader that adds no rows has run out of blocks, so it is closed
        // and the loop moves to the next page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }

      // Both vectors get the same count; for example, three emitted rows set both value counts to
      // 3.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer attaches decoding state from the current page reader (possibly null) to the
      // rethrown exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // Dictionary pages reuse the precomputed dictionary, offset and filter-result buffers. Plain
    // pages get the filter so they can test each value directly.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliEq96FilteringDictionaryPageReader(pageBlockIterator,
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
      return new TimeStampMilliEq96FilteringPageReader(filter,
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
      // Closes the page reader, the page iterator, deltas, and the two buffers built in the
      // constructor; dictionaryBuffer belongs to the dictionary decoder.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // The fields are nulled even if closing fails, so a second close does not revisit them.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
