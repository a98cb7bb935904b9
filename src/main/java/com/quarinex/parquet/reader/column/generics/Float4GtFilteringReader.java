/*
 * Reads a float column in batches and keeps only values that pass a Float4Gt filter, using an
 * output vector plus a deltas vector that records how many records were skipped before each
 * written value. If the column is dictionary encoded, the constructor evaluates the filter once
 * for each dictionary entry and stores the results in a byte buffer. evalNextBatch takes pages
 * from the page iterator and opens a dictionary or plain page reader for each one. It carries the
 * running skip count into and out of each page reader. The page readers share the output, deltas
 * and dictionary buffers, and close releases them together.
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
import com.quarinex.parquet.reader.filter.Float4GtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Supports filtering to be pushed down to the column reader for Float4Gt filter.
 *
 * Algorithm:
 * 1. In the constructor, eval filter on all dictionary entries and save results into an array
 * 2. Scan the dict encoded ids and skip the values where the filter on the corresponding dictionary value was not true.
 *
 */
public class Float4GtFilteringReader implements ColumnReader {
  private final Float4GtFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  /**
   * Upper bound on values written per batch; deltas is sized to it, and the check in evalNextBatch
   * enforces it.
   */
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  /**
   * Count of records skipped since the last written value, reset at the start of each batch and
   * handed to and from every page reader.
   */
  private int currentDelta;

  /**
   *  A buffer indexed by dictionary id that contains byte value of 1 if the filter matches the associated dictionary
   *  value, 0 otherwise.
   */
  private ArrowBuf dictionaryFilterResult;

  public Float4GtFilteringReader(
    Float4GtFilter filter,
    PageIterator pageIterator,
    NullableFloat4Vector output,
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

    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps each dictionary id to the byte offset of its value inside dictionaryBuffer, so
        // entries can be reached by id in the loop below.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        this.dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each entry's filter status is stored as its byte and also summed, so statuses of 1, 0, 1
        // for three entries give bytes 1, 0, 1 and a passing count of 2.
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = Float4GtFilter.evaluate(
            dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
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
      // initialize nulls buffer to 0.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing every validity bit marks all slots null, so only slots written during this batch
      // end up valid.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;

      // Read from pages
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Values skipped using page statistics are added to the pending delta, so the next
            // written value accounts for them.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        // The page reader writes starting at outputIndex and returns the index after its last
        // written value; it also advances currentDelta, which is read back on the next line.
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // A read that writes nothing means the page has no more blocks, so it is closed and the
        // next loop pass opens the next page.
        if (oldOutputIndex == outputIndex) {
          // page exhausted. move to the next page.
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
          continue;
        }
      }

      // Output and deltas get the same value count, so deltas entry i stays paired with output
      // value i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is rethrown through the tracer, which adds the field and the state of the
      // current page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is checked for each page, because pages in one column can differ; dictionary
    // pages use the precomputed filter results, and plain pages get the filter itself.
    if (pageBlockIterator.isPageDictionaryEncoded()) { // Check the encoding at the page level.
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float4GtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float4GtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex){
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
      AutoCloseables.close(
        currentPageReader,
        pageIterator,
        deltas,
        dictionaryLookupBuffer,
        dictionaryFilterResult
        );
    } finally {
      // The fields are cleared even if closing throws, so the reader keeps no references to
      // resources it has already tried to release.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
