/*
 * Reads one varchar column page by page and returns, per batch, only the values that pass a
 * less-than range filter, packed densely into the output vector. For each value it writes, it
 * records in deltas how many rows were passed over since the previous value written. For
 * dictionary-encoded columns the constructor evaluates the filter once per dictionary entry, so
 * later pages only look up a result byte per dictionary id. evalNextBatch pulls pages from
 * pageIterator and hands each one to a dictionary or plain page reader created by newPageReader.
 * The page reader stays open across batches until it stops producing values.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarCharLtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class VarCharLtFilteringReader implements ColumnReader {

  private final VarCharLtFilter filter;

  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;

  /**
   * Holds, for each output slot, the number of rows passed over before that value; it is allocated
   * once for maxEvalCount entries and reused every batch.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  // dictionary encoding related fields
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows passed over since the last value written; it is handed to each page reader and read back
   * after every read call.
   */
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;


  public VarCharLtFilteringReader(
      VarCharLtFilter filter,
      PageIterator pageIterator,
      NullableVarCharVector output,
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
    // Sized for one full batch, because no batch ever writes more than maxEvalCount values.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        // Maps each dictionary id to the position of its bytes in dictionaryBuffer, so entry i can
        // be found without scanning the dictionary.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
            dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // evaluate the predicate on every dictionary entry and store one result byte per dictionary id in
        // 'dictionaryFilterResult', so the page readers can check whether a dictionary id passes the predicate.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // The capacity is set to exactly dictionarySize, so capacity() can serve as the upper
        // bound when dictionary ids are checked.
        dictionaryFilterResult.capacity(dictionarySize);
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = VarCharLtFilter.evaluate(dictionaryBuffer,
                                                            offset,
                                                            this.filter.rangeStart,
                                                            this.filter.rangeEnd,
                                                            outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // Adding filterStatus counts passing entries for the tracer; for example, 3 entries with
          // results 1, 0, 1 give 2.
          dictEntriesPassingFilter+=filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The constructor cannot throw the checked IOException, so a failure to read the
        // dictionary page is rethrown unchecked together with the column descriptor.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Plain-only columns need no dictionary state; dictionaryFilterResult also stays null here.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Zeroing the whole validity buffer marks every slot as null first, so only slots a page
      // reader writes in this batch become valid.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // attempt to continue with another page if there is no current page reader
          if (pageIterator.hasNextPage(0)) {
            // Values skipped by page statistics were never decoded, but they still count as rows
            // passed over, so they are added to the delta of the next value written.
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            // here if no more pages are available
            break;
          }
        }
        // The page reader continues from this reader's delta, so rows skipped at the end of one
        // page carry over to the first value written from the next page.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        // read a batch from the current page reader
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A page reader returns the same index only when its blocks are used up, because read is
        // called only while room remains in the batch; the page is then closed and the next one is
        // tried.
        if (oldOutputIndex == outputIndex) {
          // last batch from this page - close it
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
          continue;
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is rethrown through the tracer, together with the output field and the state
      // of the current page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page, since a column can mix dictionary and plain pages;
    // dictionary pages reuse the precomputed filter results, while plain pages evaluate the filter
    // on each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharLtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
          dictionaryLookupBuffer,
          dictionaryFilterResult,
          output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarCharLtFilteringPageReader(this.filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // The fields are set to null in the finally block even if closing throws, so a later close
      // does not close the same buffers again.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
