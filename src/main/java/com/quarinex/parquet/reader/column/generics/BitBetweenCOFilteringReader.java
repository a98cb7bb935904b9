/*
 * Produces batches of boolean values from a column chunk that fall within a BitBetweenCOFilter
 * range, along with per-value row-skip deltas. For dictionary-encoded chunks, the constructor
 * evaluates the filter once per dictionary entry and keeps one result byte per entry, so
 * dictionary pages only need lookups. evalNextBatch walks the pages through PageIterator, creating
 * a dictionary or plain page reader for each. It threads the running skip count through those
 * readers, and a reader that filled the batch is kept and resumed by the next call.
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
import com.quarinex.parquet.reader.filter.BitBetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BitBetweenCOFilteringReader implements ColumnReader {

  private final BitBetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Per-entry offsets into dictionaryBuffer, built once in the constructor; null when the chunk
   * has no dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Reader of the page being consumed; kept across evalNextBatch calls so a page larger than one
   * batch resumes where it stopped, and null between pages.
   */
  private PageReader currentPageReader;
  private int currentDelta;
  /**
   * One filter status byte per dictionary entry, indexed by entry number and shared with every
   * dictionary page reader.
   */
  private ArrowBuf dictionaryFilterResult;

  public BitBetweenCOFilteringReader(BitBetweenCOFilter filter, PageIterator pageIterator,
                                     NullableBitVector output, int maxEvalCount, SimpleIntVector deltas,
                                     Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // deltas is sized for a full batch up front, since page readers set entries directly by output
    // index.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(),
          allocator);
        tracer.setDictSize(dictionarySize);
        // Exactly one byte per dictionary entry; the capacity is pinned to dictionarySize.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Evaluate the filter once per dictionary entry
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
           int filterStatus = BitBetweenCOFilter.evaluate(valuesDecoder, offset, filter.rangeStart, filter.rangeEnd,
            outputMutator);
          // Each status is stored under its entry index and also summed into the figure reported
          // to the tracer.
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing every validity bit first leaves any slot not written this batch marked null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Deltas are relative to the start of this batch, so the skip count restarts at zero.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          // Rows the page iterator skipped using page statistics count as skipped rows before this
          // page's first accepted value.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        // The running skip count is handed to the page reader and read back, so rows skipped at
        // the end of one page carry into the first delta of the next. E.g. 3 trailing rejections
        // on one page plus 5 stats-skipped rows give the next page a starting delta of 8.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // No progress means the page is exhausted; closing and clearing it makes the next
        // iteration open the following page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output and deltas always get the same value count.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is wrapped by the tracer together with the field and the current page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page is checked on its own; dictionary pages use the precomputed per-entry results,
    // while plain pages evaluate the filter value by value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitBetweenCOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
          dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new BitBetweenCOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    this.deltas.setValueCount(outputIndex);
  }


  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are nulled in finally, so they are cleared even if closing one resource throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      this.currentPageReader = null;
      this.dictionaryLookupBuffer = null;
      this.dictionaryFilterResult = null;
    }
  }
}
