/*
 * Drives filtered reading of a millisecond-date column batch by batch, choosing for each page
 * between a dictionary page reader and DateMilliBetweenCCCorruptFilteringPageReader. For a
 * dictionary-encoded column, the constructor evaluates the range filter once for every dictionary
 * entry and keeps the per-entry results, which are handed to each dictionary-encoded page reader.
 * evalNextBatch pulls pages from the page iterator, passes the running skip count into each page
 * reader and reads it back, and closes a page once it yields no rows. The output vector and the
 * deltas vector are shared with all page readers, which fill them by output index.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenCCCorruptFilteringReader implements ColumnReader {

  private final DateMilliBetweenCCCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;

  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary index to its value's position in dictionaryBuffer; it is null when the
   * column has no dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last output row, carried across pages within one batch.
   */
  private int currentDelta;
  /**
   * One byte per dictionary entry holding that entry's filter result; it is allocated only for
   * dictionary-encoded columns.
   */
  private ArrowBuf dictionaryFilterResult;

  public DateMilliBetweenCCCorruptFilteringReader(DateMilliBetweenCCCorruptFilter filter,
          PageIterator pageIterator,
          NullableDateMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer){
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount=maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Sized for a full batch because page readers write one delta per output row, at indexes below
    // maxEvalCount.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          this.dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator
        );
        tracer.setDictSize(dictionarySize);

        // allocate buffer for filter pushdown
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the capacity to exactly one byte per entry, matching the index range written in the
        // loop below.
        this.dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;

        for(int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(this.dictionaryLookupBuffer, i, outputMutator);

          // Each status is stored as a byte and also summed, and the sum is what the tracer
          // reports as the number of entries passing.
          int filterStatus = com.quarinex.parquet.reader.filter.DateMilliBetweenCCCorruptFilter.evaluate(this.dictionaryBuffer,
                  offset,
                  filter.rangeStart,
                  filter.rangeEnd,
                  outputMutator
          );

          // set buffer
          this.dictionaryFilterResult.setByte(i, filterStatus);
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

    ArrowBuf outputValidityBuffer;
    try{
      outputValidityBuffer = this.output.getValidityBuffer();
      // Clears all validity bits so that slots from a previous batch do not stay marked valid.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Delta counting restarts with each batch.
      this.currentDelta = 0;

      while(maxEvalCount - outputIndex > 0){
        if(currentPageReader == null){
          if(pageIterator.hasNextPage(0)){
            // Values that the page iterator skipped using statistics before this page count toward
            // the delta of the next output row.
            final long skippedUsingStats = pageIterator.skippedValues();
            if(skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            this.currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            // no more data.
            break;
          }
        }

        // The delta is handed to the page reader and read back afterward, so skips that cross a
        // page boundary are not lost.
        currentPageReader.setCurrentDelta(this.currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        this.currentDelta = currentPageReader.getCurrentDelta();

        // With room left in the batch, a page reader returns its start index only once it has no
        // more blocks, so an unchanged index means the page is exhausted.
        if(oldOutputIndex == outputIndex){
          // page is depleted.
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Both vectors get the same count, which keeps each output row paired with its delta.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Errors are wrapped with the field and the current page reader, which may be null between
      // pages.
      throw tracer.addStatusAndPrepareException(ex, this.output.getField(), this.currentPageReader);
    }
  }

  private PageReader newPageReader(){
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page, since a column chunk can mix dictionary-encoded and plain
    // pages.
    if(pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(org.apache.parquet.format.Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenCCCorruptFilteringDictionaryPageReader(
              pageBlockIterator,
              this.dictionaryBuffer,
              this.dictionaryLookupBuffer,
              dictionaryFilterResult,
              output,
              maxEvalCount,
              deltas,
              metrics,
              tracer);

    } else {
      tracer.newPageStarted(org.apache.parquet.format.Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliBetweenCCCorruptFilteringPageReader(
          filter,
          pageBlockIterator,
          output,
          maxEvalCount,
          deltas,
          metrics,
          tracer);

    }
  }

  private void setValueCount(int outputIndex){
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // dictionaryBuffer is not closed here; only the lookup and filter-result buffers allocated
      // in the constructor are closed, along with the deltas vector.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // The references are cleared even if a close fails.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }

}
