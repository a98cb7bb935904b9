package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.Float4BetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Reads one float4 column page by page and keeps only rows that pass the between filter. Each kept
 * value is written densely into output, and deltas holds, at the same index, how many rows were
 * skipped before it.
 */
public class Float4BetweenOCFilteringReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final Float4BetweenOCFilter filter;
  private final ColumnDecodingTracer tracer;

  // Set if the pageIterator is dictionary encoded. Null otherwise
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;

  // Temporary buffer used to store a byte per dictionary entry indicating if dictionary entry
  // passes evaluation
  //
  //  dictionary filter result
  //    byte 0: 1
  //    byte 1: 0
  //    byte 2: 1
  //
  private ArrowBuf dictionaryFilterResult;

  public Float4BetweenOCFilteringReader(Float4BetweenOCFilter filter,
                                        PageIterator pageIterator,
                                        NullableFloat4Vector output,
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

    // Sized to maxEvalCount because a batch writes at most that many values, with one delta per
    // written value.
    this.deltas.allocateNew(maxEvalCount);

    // For a dictionary column, every dictionary entry is tested once here. Dictionary pages then
    // decide each row with a one-byte lookup instead of re-evaluating the float.
    if(pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // create offset lookup table
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator);
        tracer.setDictSize(dictionarySize);

        // allocate buffer for dictionary evaluation result
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // explicitly set capacity to avoid resizing
        dictionaryFilterResult.capacity(dictionarySize);

        // evaluate the entire dictionary
        // and fill the results into the buffer
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Byte i holds the result for dictionary id i. The page readers treat only the value 1 as
        // passing, and the same statuses are summed for the tracer count.
        for(int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = Float4BetweenOCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        // The checked IOException from the dictionary page is rethrown unchecked with the column
        // named, so construction fails instead of leaving a half-built reader.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // These stay null, along with dictionaryFilterResult, because only dictionary pages read
      // them and such pages can occur only when the column is dictionary encoded.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
    final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
    // Cleared for the whole capacity so any position not written in this batch reads as null.
    outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
    // Deltas are counted from the start of each batch.
    currentDelta = 0;
    while (maxEvalCount - outputIndex > 0) {
      if (currentPageReader == null) {
        if (pageIterator.hasNextPage(0)) {
          // Rows dropped by page statistics are added to the delta of the next value written, so
          // row positions stay correct.
          final long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        } else {
          break;
        }
      }

      // The running delta passes into and out of each page reader, so rows skipped at the end of
      // one page count toward the first value of the next.
      currentPageReader.setCurrentDelta(currentDelta);

      int oldOutputIndex = outputIndex;
      outputIndex = currentPageReader.read(outputIndex);
      currentDelta = currentPageReader.getCurrentDelta();

      // A page reader returns only when the batch is full or its blocks run out. An unchanged
      // index therefore means the page is used up. Its trailing skips were already taken into
      // currentDelta above, and the next page is opened.
      if (oldOutputIndex == outputIndex) {
        currentPageReader.close();
        currentPageReader = null;
        continue;
      }

      Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
    }

    // Output and deltas always get the same count, since each written value has exactly one delta.
    setValueCount(outputIndex);
    tracer.batchSent(outputIndex);
    return outputIndex;
    } catch (Exception ex) {
      // The current page reader is passed along so its decoding state can be added to the error.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * The reader type is chosen per page, because a dictionary column can still contain plain pages.
   * Dictionary pages borrow the buffers built in the constructor and do not release them.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if(pageBlockIterator.isPageDictionaryEncoded()) {

      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float4BetweenOCFilteringDictionaryPageReader(pageBlockIterator,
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
      return new Float4BetweenOCFilteringPageReader(filter,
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
    // The fields are nulled even when a close throws, so no later call reaches a released buffer.
    AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
