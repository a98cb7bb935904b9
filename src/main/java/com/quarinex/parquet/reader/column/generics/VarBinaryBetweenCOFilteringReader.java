/*
 * Produces batches of a variable-length binary column filtered to a value range, walking pages
 * from a PageIterator and handing each page to a page reader chosen by that page's encoding. For a
 * dictionary-encoded column the filter runs once per dictionary entry in the constructor, and the
 * results are passed to every dictionary page reader. evalNextBatch keeps one page reader open
 * across calls and threads the skipped-row count in and out of it, so a page may span batches. The
 * output values and the deltas vector both get the same value count, up to maxEvalCount.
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
import com.quarinex.parquet.reader.filter.VarBinaryBetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class VarBinaryBetweenCOFilteringReader implements ColumnReader {
  private final VarBinaryBetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Per-entry offsets into dictionaryBuffer built by DictionaryUtils; released in close.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  /**
   * Skipped-row count for the current batch, passed into each page reader and read back after it
   * returns.
   */
  private int currentDelta;
  /**
   * One status byte per dictionary entry from the up-front filter run; stays null for
   * non-dictionary columns.
   */
  private ArrowBuf dictionaryFilterResult;

  public VarBinaryBetweenCOFilteringReader(VarBinaryBetweenCOFilter filter, PageIterator pageIterator,
                                           NullableVarBinaryVector output, int maxEvalCount, SimpleIntVector deltas,
                                           Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // deltas is sized once for the batch capacity and reused by every batch.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // The lookup maps an entry number to its byte offset, used by the loop below and by
        // dictionary page readers to reach a value without rescanning the dictionary.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
                pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the capacity to exactly dictionarySize bytes, one status byte per entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each entry is tested once here, so dictionary pages receive a precomputed result per
        // entry instead of comparing value bytes per row.
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = VarBinaryBetweenCOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The statuses are summed; the total is only reported to the tracer.
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: "
                + pageIterator.getColumnDescriptor(), e);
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
      // Clears validity across the whole buffer so no bit from an earlier batch survives past this
      // batch's outputs.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The first delta of each batch counts only skips seen since this batch began.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Rows the iterator skipped on page statistics are added to the delta, so the next
            // written row accounts for them.
            long skippedUsingStats = this.pageIterator.skippedValues();

            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }

            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;

        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // No progress means the page reader ran out of DL blocks; its skip count was already read
        // back, so it is closed and the next loop pass opens the next page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // Guards against a page reader writing past the batch capacity.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Both vectors get the same count so value i pairs with deltas entry i.
      setValueCount(outputIndex);

      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is rethrown through the tracer together with the field and the active page
      // reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // The choice is made per page, so dictionary and plain pages can alternate within one column.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());

      return new VarBinaryBetweenCOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
              dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());

      return new VarBinaryBetweenCOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // Closes the open page reader if any, the iterator, deltas and the dictionary buffers; the
      // finally block clears the fields even when a close throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
