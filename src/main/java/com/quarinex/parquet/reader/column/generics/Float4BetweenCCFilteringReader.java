package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.Float4BetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

// specialized reader for ranges
public class Float4BetweenCCFilteringReader implements ColumnReader{
  /**
   * Reads a float column and keeps only the rows the range filter accepts. For every output value,
   * deltas holds how many rows were skipped just before it.
   */
  private final Float4BetweenCCFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public Float4BetweenCCFilteringReader(
    Float4BetweenCCFilter filter,
    PageIterator pageIterator,
    NullableFloat4Vector output,
    int maxEvalCount,
    SimpleIntVector deltas,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer
  ) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized to one batch because each output slot gets exactly one delta entry.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer =
          DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            allocator
          );
        tracer.setDictSize(dictionarySize);
        // One byte per dictionary entry holds that entry's filter result, so pages can filter by
        // dictionary id without decoding values.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // The capacity is set to exactly the dictionary size so a capacity-based id check rejects
        // ids past the last entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // Each dictionary entry is evaluated once here rather than once per row that references
          // it.
          int filterStatus = Float4BetweenCCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // This sums the status bytes, so it is a count only while evaluate returns 0 or 1.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The constructor cannot throw IOException, so it is rethrown unchecked.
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
      // Clears every validity bit so slots not written in this batch read as null instead of
      // keeping the previous batch's bits.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          // values skipped through page statistics count towards the delta
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Compound assignment narrows the long count to int without any check.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The running skip count is passed in and read back so it carries across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no values means the page has no more blocks. Its delta was already
        // taken above, so closing it loses no skipped rows.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Output and deltas share one value count because deltas entry i belongs to output value i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      // Dictionary pages test each id against the precomputed filter results. The shared
      // dictionary buffers stay owned by this reader.
      return new Float4BetweenCCFilteringDictionaryPageReader(
        pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        dictionaryFilterResult,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer
      );
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      // Plain pages evaluate the range filter on every decoded value.
      return new Float4BetweenCCFilteringPageReader(
        filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer
      );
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
      // The dictionary lookup and filter result buffers are released here, not by the page
      // readers.
      AutoCloseables.close(
        currentPageReader,
        pageIterator,
        deltas,
        dictionaryLookupBuffer,
        dictionaryFilterResult
      );
    } finally {
      // Cleared in finally so the references are dropped even if one of the closes throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
