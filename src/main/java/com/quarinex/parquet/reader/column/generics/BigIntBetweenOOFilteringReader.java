/*
 * Produces filtered batches of a nullable 64-bit integer column by running one page reader per
 * page. For dictionary-encoded columns, the constructor evaluates the filter once per dictionary
 * entry and keeps a per-entry byte result. Dictionary page readers receive that result along with
 * the dictionary and its offset lookup, while plain pages get a reader that filters values as it
 * decodes. evalNextBatch clears output validity, then walks pages, handing the running skip count
 * into each page reader and reading it back. It stops when the batch holds maxEvalCount rows or
 * pages run out.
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
import com.quarinex.parquet.reader.filter.BigIntBetweenOOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntBetweenOOFilteringReader implements ColumnReader {

  private final BigIntBetweenOOFilter filter;
  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer; // passed to the dictionary page readers
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last emitted row, including rows dropped by page statistics; passed
   * into and out of each page reader.
   */
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public BigIntBetweenOOFilteringReader(BigIntBetweenOOFilter filter, PageIterator pageIterator, NullableBigIntVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // deltas is sized once for the largest batch; page readers index it by output position.
    this.deltas.allocateNew(maxEvalCount);

    //Dictionary related
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        //Evaluate all the dictionary entries upfront and store the results in dictionaryFilterResult
        tracer.setDictSize(dictionarySize);

        // The allocator may return a larger buffer, so capacity is trimmed to one byte per
        // dictionary entry.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          // Each entry is located through the lookup table and its filter status stored at the
          // same index, so a dictionary id maps directly to its result. Summing the statuses gives
          // the passing-entry count reported to the tracer.
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = filter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter+=filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Non-dictionary columns hold no dictionary state; dictionaryFilterResult also stays null
      // here.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // All validity bits are cleared first, so bits left from the previous batch do not mark rows
      // this batch never wrote.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Values the page iterator dropped using page statistics still count as skipped rows,
            // so they are added to the gap before the next emitted row.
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
        // The gap is handed in and read back so skipped rows carry across page boundaries within
        // the batch.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // No progress means the page reader ran out of blocks, because read keeps going while room
        // remains; it is closed and the next page is opened.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Both vectors get the same count so deltas lines up row for row with the output.
      setValueCount(outputIndex);

      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch (Exception ex) {
      // Any failure is rethrown through the tracer along with the column field and current page
      // reader state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Encoding is checked per page, so one column can mix dictionary and plain pages.
   */
  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());

      return new BigIntBetweenOOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());

      return new BigIntBetweenOOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // Closes all held resources together; the finally clears the references even if a close
      // throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
