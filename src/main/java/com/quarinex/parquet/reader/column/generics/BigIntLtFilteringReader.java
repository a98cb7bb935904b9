/*
 * Reads a BIGINT column page by page and keeps only the values that pass a less-than range filter.
 * Matches are packed densely into the output vector, and a parallel deltas vector records how many
 * records were dropped before each match. For dictionary columns the constructor evaluates the
 * filter once per dictionary entry and hands that per-entry result to every dictionary page
 * reader. evalNextBatch drives one page reader at a time and passes the running skip count into it
 * and back out, so skips carry across page boundaries; close releases the current reader and the
 * buffers allocated here.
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
import com.quarinex.parquet.reader.filter.BigIntLtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntLtFilteringReader implements ColumnReader {

  private final BigIntLtFilter filter;
  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas; // number of skipped records preceding each output value
  /**
   * Upper bound on output values per batch, and also the capacity allocated for deltas.
   */
  private final int maxEvalCount;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  // only used for dictionary encoded columns
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the byte offset of that entry inside dictionaryBuffer; it is built
   * once here and shared by every dictionary page reader this class creates.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta; // number of records skipped, to be merged with next non-skipped

  /**
   * One byte per dictionary id holding the filter outcome for that entry, so page readers test a
   * byte instead of evaluating the filter again.
   */
  private ArrowBuf dictionaryFilterResult;

  public BigIntLtFilteringReader(BigIntLtFilter filter,
                                 PageIterator pageIterator, NullableBigIntVector output, int maxEvalCount,
                                 SimpleIntVector deltas,
                                 Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Sized for a full batch because every output index that gets a value also gets a delta.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // evaluate the filter on the dictionary
        // This look-up will be used:
        // 1) to determine if we have to copy the value. If the data page does not match, there is no need to copy.
        // 2) to compare before copying so we don't have to re-evaluate the match
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Limits the usable capacity to exactly one byte per dictionary id.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          // evaluate the filter for the given value set
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);

          int filterStatus = BigIntLtFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
            filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The status is added to the count, so a passing entry reports 1 and a failing one 0;
          // for example statuses 1, 0, 1 give a count of 2 for the tracer.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The checked IOException from reading the dictionary is rethrown unchecked, with the
        // column named, because the constructor does not declare it.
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
      // Clearing the whole validity buffer means only positions the page readers write are valid,
      // so nothing left over from the previous batch reads as non-null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Skip counts are kept per batch, so the running delta starts at zero on every call.
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Values skipped through page statistics count as skipped records, so they fold into the
          // delta attached to the next value that passes.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The delta is handed to the page reader and read back afterwards, so records skipped at
        // the end of one page are counted in the delta of the first match on the next page.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // A read that adds no output while the batch still has room is taken to mean the page is
        // used up, so the reader is closed and the next turn of the loop opens another page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount,
            "Read more than the maximum batch size");
        }
      }

      // Both vectors get the same value count, which keeps output and deltas aligned index for
      // index.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer wraps any failure with the field and the active page reader, which is null if
      // the failure happened between pages.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }

  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // The choice is made per page because a dictionary-encoded column can still hold plain pages;
    // dictionary pages get the precomputed per-id results, and plain pages get the filter itself.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BigIntLtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
        dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BigIntLtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
    try{
      AutoCloseables.close(currentPageReader, pageIterator, deltas,
        dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // makes sure that even in case of exception, close() is idempotent
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
