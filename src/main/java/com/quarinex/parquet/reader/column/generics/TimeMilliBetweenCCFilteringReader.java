/*
 * Reads a time-in-milliseconds column and keeps only rows that pass a between filter. Passing
 * values are written densely into the output vector, and for each one the deltas vector gets the
 * number of rows dropped since the previous passing row. For a dictionary-encoded column, the
 * constructor runs the filter once per dictionary entry, and the resulting per-id table goes to
 * each dictionary page reader; plain pages get the filter itself. evalNextBatch walks pages
 * through the page iterator and keeps one page reader open across batches until a read adds
 * nothing. It threads the running skip count from page to page.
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
import com.quarinex.parquet.reader.filter.TimeMilliBetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeMilliBetweenCCFilteringReader implements ColumnReader {

  private final TimeMilliBetweenCCFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  /**
   * Per output row, the number of input rows dropped just before it.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the offset of its value in dictionaryBuffer; null for columns without
   * a dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last value written, passed back and forth between the batch loop and
   * the page readers.
   */
  private int currentDelta;
  /**
   * One byte per dictionary id holding that entry's filter result; dictionary page readers treat a
   * byte of 1 as passing.
   */
  private ArrowBuf dictionaryFilterResult;

  public TimeMilliBetweenCCFilteringReader(
    TimeMilliBetweenCCFilter filter,
    PageIterator pageIterator,
    NullableTimeMilliVector output,
    int maxEvalCount,
    SimpleIntVector deltas,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    this.deltas.allocateNew(maxEvalCount);
    if(pageIterator.isDictionaryEncoded()){
      try {
        final BufferAllocator allocator = output.getAllocator();

        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // The capacity is cut to exactly one byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        int dictEntriesPassingFilter = 0;
        BooleanValuesReader valuesDecoder = null;
        // Evaluate the filter once per dictionary entry; pages then only look up the result by id
        for(int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterResult = TimeMilliBetweenCCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          // Indexed by dictionary id i, the same id the page readers later decode from data pages.
          dictionaryFilterResult.setByte(i, filterResult);
          dictEntriesPassingFilter += filterResult;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);


      }catch (IOException e){
        // The checked IOException is rethrown unchecked, with the column named.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }else{
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }

  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clear all validity bits before any value is written, so no slot keeps a bit from the
      // previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      do {
        if (maxEvalCount - outputIndex <= 0) {
          break; //Filled output batch
        }
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Rows dropped by page statistics without being read still count as skipped before the
            // next value: 5000 skipped with currentDelta 3 gives 5003.
            final long skippedUsingStats = pageIterator.skippedValues();
            if(skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }

            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break; // No more pages to read
          }
        }

        // Hand the running skip count to the page reader and take it back afterwards, so rows
        // dropped at the end of one page are added to the first value of the next.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no rows means the page is done, so its reader is closed and the next
        // pass opens another page. A reader that did add rows stays open and may resume in the
        // next batch.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      } while (true);
      // Both vectors get the same count, keeping values and deltas aligned by index.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is rethrown through the tracer with the field and the current page reader
      // attached.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Dictionary pages use the precomputed per-id results; plain pages evaluate the filter
    // themselves.
    if(pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeMilliBetweenCCFilteringDictionaryPageReader(pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        dictionaryFilterResult,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new TimeMilliBetweenCCFilteringPageReader(filter, pageBlockIterator, output,
      maxEvalCount, deltas, metrics, tracer) ;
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
      // dictionaryBuffer is not closed here because it comes from the dictionary decoder. The
      // fields are nulled in finally, so a second close passes null for them.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
