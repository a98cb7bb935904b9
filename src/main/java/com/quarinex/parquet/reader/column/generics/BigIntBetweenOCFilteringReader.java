/*
 * Reads a nullable BigInt column batch by batch and keeps only the rows that pass the between
 * filter. Each kept row is written to the output vector, and the deltas vector gets the number of
 * rows skipped just before it. For dictionary-encoded columns, the constructor runs the filter
 * once per dictionary entry and stores the pass flags in a per-id byte table. Each page is then
 * handed to a dictionary or plain page reader, created by newPageReader. evalNextBatch moves
 * through pages in order and carries the skip count across page boundaries through currentDelta.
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
import com.quarinex.parquet.reader.filter.BigIntBetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntBetweenOCFilteringReader implements ColumnReader {
  private final BigIntBetweenOCFilter filter;
  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Points at the decoder's underlying dictionary buffer; it is used here but not released by
   * close.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps each dictionary id to the byte offset of its value inside dictionaryBuffer.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Count of rows skipped since the last row written in the current batch; it becomes the delta of
   * the next written row.
   */
  private int currentDelta;

  /**
   * Filter result for the dictionary entries
   * 1 byte for each dictionary id,
   * If filter passed for an entry then the corresponding byte is 1, else 0
   */
  private ArrowBuf dictionaryFilterResult;

  public BigIntBetweenOCFilteringReader(BigIntBetweenOCFilter filter, PageIterator pageIterator, NullableBigIntVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Sized to the full batch, because each written row index gets its own delta.
    this.deltas.allocateNew(maxEvalCount);

    // For dictionary encoded field process the dictionary once.
    // Evaluate filter against each dictionary entry and set the value filter result.
    // It will be used while scanning through pages instead of evaluating the filter again.
    // --
    // Also build an offset lookup table which maps the dictionary ids to value offsets.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // The allocator may return a larger buffer, so capacity is cut to dictionarySize. The page
        // reader's bounds check on dictionary ids uses capacity().
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // evaluate returns 0 or 1, so it is stored directly as the flag and also summed. With 4
          // entries of which 2 are in range, dictEntriesPassingFilter ends at 2.
          int filterStatus = BigIntBetweenOCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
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
      // Clears every validity bit, so any row a page reader does not write in this batch stays
      // null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Deltas start fresh each batch; the first written row counts its gap from the start of the
      // batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows dropped by page statistics are never decoded, but they still count toward the
            // gap before the next written row.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The page reader is given the running gap and hands it back after reading. This way,
        // skipped rows at the end of one page add to the delta of the first row written from the
        // next page.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no rows means the page has nothing left to give. The reader is closed
        // and the next loop pass opens the following page.
        if (oldOutputIndex != outputIndex) {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        } else {
          currentPageReader.close();
          currentPageReader = null;
        }
      }
      // The output and deltas vectors both get outputIndex as their count, so they stay
      // index-aligned.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Picks the reader per page, because dictionary and plain pages can be mixed in one column.
   * Dictionary pages use the precomputed filter table, and plain pages evaluate filter on each
   * value.
   */
  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BigIntBetweenOCFilteringDictionaryPageReader(
        pageBlockIterator,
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
      return new BigIntBetweenOCFilteringPageReader(
        filter,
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
      // Fields are nulled in finally, even when closing fails, so a second close has none of these
      // to release again.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
