/*
 * Reads one binary column page by page and writes only the values that pass a range filter into
 * the output vector. For each written value it records in `deltas` how many rows were skipped
 * since the previous written value. When the column is dictionary encoded, the constructor
 * evaluates the filter once per dictionary entry and stores a 0/1 byte per entry, so dictionary
 * pages only look up ids instead of comparing bytes. `evalNextBatch` pulls a page reader for each
 * page and carries the running skip count across pages. It stops when `maxEvalCount` values are
 * produced or the pages run out. `close` releases the page reader, the iterator, `deltas` and the
 * two dictionary buffers this reader allocated.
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
import com.quarinex.parquet.reader.filter.VarBinaryLtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class VarBinaryLtFilteringReader implements ColumnReader {

  private final VarBinaryLtFilter filter;
  private final PageIterator pageIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Raw dictionary bytes owned by the dictionary decoder; together with the lookup buffer it lets
   * a dictionary id be turned into a value offset. Null for columns without a dictionary.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  /**
   * One byte per dictionary id, holding the filter status computed in the constructor; dictionary
   * page readers copy a value only when its byte is 1. Null for columns without a dictionary.
   */
  private ArrowBuf dictionaryFilterResult;

  public VarBinaryLtFilteringReader(VarBinaryLtFilter filter, PageIterator pageIterator, NullableVarBinaryVector output,
                                    int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                    ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // A batch writes at most `maxEvalCount` values, so one delta slot per possible output value is
    // enough.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Built once per column and indexed by dictionary id through `getDictionaryValueOffset`,
        // so page readers can locate any entry without scanning the dictionary.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = VarBinaryLtFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
            filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The running sum is only reported to the tracer as the number of passing entries.
          dictEntriesPassingFilter +=filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " +
          pageIterator.getColumnDescriptor(), e);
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared for the whole buffer each batch, so slots written in an earlier batch
      // do not appear non-null in this one.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // `currentDelta` counts rows skipped since the last written value. It moves into the page
      // reader before `read` and back out afterwards, so a run of skipped rows that spans pages
      // stays a single delta.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          // skip any using stats
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows dropped by page statistics count as skipped rows too. For example, if 100 rows
          // are skipped by stats and the next page's first passing value is its fourth row, that
          // value's delta is 100 + 3 = 103.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;

        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A page reader only returns without progress once its blocks are used up. Rows it skipped
        // are already in `currentDelta`, so it can be closed and the loop can fetch the next page.
        if (oldOutputIndex == outputIndex) {
          // Page is exhausted
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }

        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }

      // Both vectors get the same count, so the value at index i lines up with the delta at index
      // i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer wraps the failure with the field and the current page reader's decoding state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator blockIter = pageIterator.getNextPageBlockIterator();
    // The choice is made per page: dictionary pages reuse the precomputed per-entry results, while
    // plain pages evaluate the filter on each value.
    if (blockIter.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, blockIter.size());
      return new VarBinaryLtFilteringDictionaryPageReader(blockIter, dictionaryBuffer, dictionaryLookupBuffer,
        dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, blockIter.size());
    return new VarBinaryLtFilteringPageReader(filter, blockIter, output, maxEvalCount, deltas, metrics, tracer);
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
      // The fields are nulled in `finally`, so they are cleared even when closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }

  }
}
