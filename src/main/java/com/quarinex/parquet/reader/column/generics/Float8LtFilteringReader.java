/*
 * Reads a DOUBLE column in batches of at most maxEvalCount rows and writes only the values that
 * pass a Float8LtFilter into output. For each written row, deltas records how many rows were
 * passed over just before it. For a dictionary-encoded column, the constructor evaluates the
 * filter once per dictionary entry and stores a one-byte result per entry; the dictionary page
 * readers then look up that result by id instead of comparing values. evalNextBatch opens page
 * readers one at a time through newPageReader and hands the running skip count (currentDelta) to
 * each one and back. A read call that adds no rows is treated as the end of that page.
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
import com.quarinex.parquet.reader.filter.Float8LtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float8LtFilteringReader implements ColumnReader {

  private final Float8LtFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  /**
   * Holds one skip count per output row, so it is sized and counted with the same index as output.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Number of rows passed over since the last written row; page readers increase it and reset it
   * to 0 on each write.
   */
  private int currentDelta;
  /**
   * One byte per dictionary entry, indexed by dictionary id; it is only set for dictionary-encoded
   * columns.
   */
  private ArrowBuf dictionaryFilterResult;

  public Float8LtFilteringReader(
      Float8LtFilter filter,
      PageIterator pageIterator,
      NullableFloat8Vector output,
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

    // Sized for a full batch, because each output row at index i writes deltas[i].
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        // dictionary offset lookup, containing offset to the start of each value
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // compute filter result for each dictionary value. Each byte specifies whether the dictionary entry
        // at the index satisfies the filter or not.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the reported capacity to exactly one byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // Statuses are summed into dictEntriesPassingFilter, which the tracer reports as the
          // passing count; the page readers treat a stored byte of 1 as passing.
          int filterStatus = Float8LtFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The constructor cannot throw IOException, so a failure while reading the dictionary page
        // becomes unchecked.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Plain columns have no dictionary state; newPageReader then only builds plain page readers,
      // which evaluate the filter themselves.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clear validity bit for all values to start with,
      // Page readers will decide if a row is null or not as they read them
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // The skip count is per batch. A batch that fills up ends right after a write, when the
      // count is already 0.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        // Create new page reader if required
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            // reached end of column
            break;
          }
          // Rows dropped by page statistics are never seen by a page reader, so they are folded
          // into the delta here. For example, 500 skipped rows followed by 3 failing rows give the
          // next written row a delta of 503.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        // The delta goes into the reader before read and is taken back after it, so a run of
        // skipped rows can span pages.
        currentPageReader.setCurrentDelta(currentDelta);
        // Read values from page reader
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // read loops until the batch is full or the page has no blocks left, so a call that adds
        // no rows means the page is used up. The reader is closed and cleared so that the next
        // pass fetches the next page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // sanity check
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Attaches the column field and the open page reader's state to the error.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page is checked separately, so a dictionary-encoded column can still contain plain
    // pages. Only dictionary pages receive the precomputed filter bytes.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8LtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float8LtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The current page reader, the page iterator, the deltas vector and both buffers this class
      // allocated are closed together. The finally block clears the references even when a close
      // throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
