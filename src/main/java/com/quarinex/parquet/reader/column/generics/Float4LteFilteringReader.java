package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.Float4LteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader for a FLOAT column filtered by a less-or-equal range. It fills output and deltas
 * batch by batch and picks a plain or dictionary page reader for each page.
 */
public class Float4LteFilteringReader implements ColumnReader {
  private final Float4LteFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;

  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private ArrowBuf dictionaryFilterResult;

  private PageReader currentPageReader;
  private int currentDelta;

  public Float4LteFilteringReader(Float4LteFilter filter, PageIterator pageIterator, NullableFloat4Vector output,
                                  int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                  ColumnDecodingTracer tracer){
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // deltas gets one slot per possible output row, matching the batch limit.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()){
      try{
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        final FullColumnDescriptor columnDescriptor = pageIterator.getColumnDescriptor();

        dictionaryLookupBuffer =
          DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer, dictionarySize, columnDescriptor, allocator);

        tracer.setDictSize(dictionarySize);

        // Filter the dictionary
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // The allocator may return a larger buffer, so capacity is pinned to one byte per
        // dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int filterStatus;
        int dictEntriesPassingFilter = 0;
        final ArrowBuf dictionaryBuffer = this.dictionaryBuffer;
        // Each dictionary entry is tested once here, and the per-entry byte result is handed to
        // every dictionary page reader.
        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          filterStatus = Float4LteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The sum counts passing entries only while evaluate returns 1 for a pass and 0 for a
          // fail, the same values stored per entry.
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared over the whole buffer so no row stays marked valid from the previous
      // batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Delta counting starts fresh for every batch.
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0){
        if(currentPageReader == null) {
          if(pageIterator.hasNextPage(0)){
            final long skippedUsingStats = pageIterator.skippedValues();
            if(skippedUsingStats != 0){
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows skipped by page statistics join the delta, so the next row written accounts for
            // them.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          }else{
            break;
          }
        }
        // The delta is handed to the page reader and taken back after each read, so skipped-row
        // counts carry across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that produces no row means the page has no blocks left, so it is closed and the
        // next page is opened. A reader that stops on a full batch stays open for the next call.
        if(oldOutputIndex == outputIndex){
          // nothing more to read from this page
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count, keeping exactly one delta per output row.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The reader is chosen per page, because pages of one column may differ in encoding.
    if(pageBlockIterator.isPageDictionaryEncoded()){
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float4LteFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
        dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new Float4LteFilteringPageReader(filter, pageBlockIterator, output,  maxEvalCount, deltas, metrics, tracer);
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor(){
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      AutoCloseables.close(
        currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult
      );
    } finally {
      // The references are cleared even if closing throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
