/*
 * Fills one batch of a variable-length binary column with only the values that pass a
 * VarBinaryLteFilter, along with per-value skip counts in deltas. It moves page by page, picking a
 * dictionary page reader or a plain page reader for each page and passing the running skip count
 * between them. For dictionary-encoded columns, the filter is evaluated once per dictionary entry
 * in the constructor, and every dictionary page then reuses that table. A page reader that is not
 * yet exhausted when a batch fills is kept open, so the next evalNextBatch call resumes it.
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
import com.quarinex.parquet.reader.filter.VarBinaryLteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Value reader that leverages {@link VarBinaryLteFilter} to evaluate and
 * record values that satisfy the predicate.
 */
public class VarBinaryLteFilteringReader implements ColumnReader {

  private final VarBinaryLteFilter filter;
  private final PageIterator pageIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;

  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last value written in this batch, including rows that page statistics
   * let the iterator skip.
   */
  private int currentDelta;

  // Only for dictionary-encoded pages.
  // Has boolean values that represent whether each value in the dictionary passes the filter, based on which
  // dictionary ids can be evaluated to see if a particular slot satisfies the predicate.
  private ArrowBuf dictionaryFilterResult;

  public VarBinaryLteFilteringReader(VarBinaryLteFilter filter,
                              PageIterator pageIterator,
                              NullableVarBinaryVector output,
                              int maxEvalCount,
                              SimpleIntVector deltas,
                              Metrics.ColMetrics colMetrics,
                              ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = colMetrics;
    this.tracer = tracer;

    // Every page reader writes deltas at the same indexes as the output, so the vector is sized to
    // the batch limit once.
    this.deltas.allocateNew(maxEvalCount);

    // The dictionary page is shared by the column, so both its offset lookup and its per-entry
    // filter results are built once here rather than per page.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // One byte per dictionary entry, indexed by dictionary id.
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        this.dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // Without an output index, evaluate yields a status that is stored as the entry's byte
          // and summed into the passing-entry count, so a status of 1 marks a passing entry.
          int filterStatus = VarBinaryLteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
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
      // Validity bits are cleared first because page readers only set bits for values they write;
      // slots from a previous batch must not read as present.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Skip counts restart at each batch, so deltas[0] counts only rows skipped within this
      // batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Values skipped by the page iterator using statistics are never decoded, but they
            // still count as skipped rows, so they are added to the delta passed into the next
            // page reader.
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            // There are no more pages
            break;
          }
        }
        // The running delta is handed to the page reader and read back after it returns, so skips
        // that span a page boundary land on the first value of the next page.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // The outer loop only calls read while room remains, so no progress means the page had no
        // blocks left, not that every value failed the filter.
        if (oldOutputIndex == outputIndex) {
          // We've exhausted the current page
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // Ensure we read at most the maximum batch size
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output and deltas both get the number of values written, keeping them aligned for the
      // consumer.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page can be dictionary or plain encoded independently, so the encoding is checked for
    // every page.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarBinaryLteFilteringDictionaryPageReader(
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
      return new VarBinaryLteFilteringPageReader(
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
      // Closes whatever page reader is still open along with the iterator and the buffers this
      // reader allocated.
      AutoCloseables.close(
        currentPageReader,
        pageIterator,
        deltas,
        dictionaryLookupBuffer,
        dictionaryFilterResult
        );
    } finally {
      // Fields are cleared even when a close fails, so a second close does not release them again.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
