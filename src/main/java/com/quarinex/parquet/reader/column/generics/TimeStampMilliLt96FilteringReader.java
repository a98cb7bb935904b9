/*
 * Reads one timestamp-millisecond column into an output vector, keeping only values accepted by a
 * range filter and recording, for each kept row, how many input rows were passed over since the
 * previous kept row. For a dictionary-encoded column, the constructor evaluates the filter once
 * per dictionary entry and stores one result byte per entry. Dictionary pages then test that byte
 * instead of the value. `evalNextBatch` walks pages in order, making one page reader per page and
 * feeding it the running skip count. It stops when `maxEvalCount` rows are written or pages run
 * out. `close` releases the page reader, iterator, deltas and the buffers built here.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliLt96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliLt96FilteringReader implements ColumnReader {
  private final TimeStampMilliLt96Filter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  /**
   * Per output row, the number of input rows skipped just before it; filled by the page readers at
   * the same index as the output value.
   */
  private final SimpleIntVector deltas;

  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Running skip count shared with page readers: set on a reader before `read` and taken back
   * after, so skips carry across page boundaries.
   */
  private int currentDelta;
  /**
   * One byte per dictionary id, holding that entry's filter outcome; read by dictionary page
   * readers by id.
   */
  private ArrowBuf dictionaryFilterResult;

  public TimeStampMilliLt96FilteringReader(TimeStampMilliLt96Filter filter,
      PageIterator pageIterator, NullableTimeStampMilliVector output, int maxEvalCount, SimpleIntVector deltas,
      Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized for a full batch, because page readers write one delta per output row, up to
    // `maxEvalCount`.
    this.deltas.allocateNew(maxEvalCount);

    if(pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps each dictionary id to the position of its value inside `dictionaryBuffer`, used in
        // the loop below and by page readers.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets capacity to exactly one byte per dictionary entry, so ids index it directly.
        dictionaryFilterResult.capacity(dictionarySize);

        final BooleanValuesReader valuesDecoder = null;
        // Pre-evaluate the filter
        int dictEntriesPassingFilter = 0;
        for (int i=0; i<dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, i, outputMutator);
          // Each entry is tested once here rather than once per row. For example, a 4-entry
          // dictionary with results 1,0,1,0 stores those bytes and counts 2 passing entries.
          int filterStatus = TimeStampMilliLt96Filter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The checked IOException from the dictionary accessors is rethrown unchecked, naming the
        // column.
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

    try{
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      //clear out validity buffer to indicate all values are null, regardless of previous state
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      // Fills until the batch holds `maxEvalCount` rows; a partly read page stays open in
      // `currentPageReader` for the next call.
      while(maxEvalCount - outputIndex > 0) {
        if(currentPageReader == null) {
          if(!pageIterator.hasNextPage(0)) {
            break;
          }
          final long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows skipped through page statistics count toward the next kept row's delta. For
          // example, 500 skipped by stats plus 3 filtered rows gives that row a delta of 503.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The reader continues from the current skip count and hands back the updated count,
        // including trailing rows it filtered out.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A page reader returns without progress only when its page is exhausted, so it is closed
        // and cleared, and the next pass opens the following page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output and deltas get the same count, keeping each delta aligned with its value.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    }catch(Exception ex){
      // Any failure is wrapped by the tracer with the field and the active page reader's state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Dictionary pages get the precomputed per-entry results and dictionary buffers; plain pages get
   * the filter itself and test each value.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliLt96FilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilliLt96FilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex){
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
      // `dictionaryBuffer` is not in this list; it is obtained from the dictionary decoder, not
      // allocated here.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // Fields are cleared even if closing throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
