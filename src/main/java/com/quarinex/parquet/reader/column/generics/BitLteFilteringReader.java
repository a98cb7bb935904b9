/*
 * Produces batches of a boolean column filtered by a BitLteFilter. Values that pass go into an
 * output bit vector, and a deltas vector records how many values were skipped before each one.
 * evalNextBatch pulls pages from the page iterator, builds a page reader for each page and calls
 * read repeatedly, passing the running skip count in and out so it spans page boundaries within a
 * batch. For a dictionary-encoded column, the constructor tests each dictionary entry against the
 * filter once and stores one result byte per entry for the dictionary page readers. All page
 * readers write into the output and deltas vectors held here.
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
import com.quarinex.parquet.reader.filter.BitLteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BitLteFilteringReader implements ColumnReader {
  private final BitLteFilter filter;
  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public BitLteFilteringReader(
      BitLteFilter filter,
      PageIterator pageIterator,
      NullableBitVector output,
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
    // Sized to maxEvalCount so every output index of a batch has a delta slot.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Offset table used to locate each dictionary entry's value within dictionaryBuffer by
        // entry number.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // creates the result of evaluation of dictionary against filter condition
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Entry i's filter status is kept at byte i, so pages can look it up by dictionary id
        // instead of testing the value again; the statuses are summed and the total is given to
        // the tracer.
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = BitLteFilter.evaluate(valuesDecoder, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The dictionary page is read during construction, so a read failure fails construction
        // rather than a later batch.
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
      // Clearing every validity bit keeps marks from the previous batch out of this one.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Skip counts start fresh for each batch; statistics-based skips found before each page are
      // added below.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Values the page iterator passed over using statistics count as skipped and go into
            // the delta of the next written value. For example, 100 such values followed by 2
            // filtered rows give that value a delta of 102.
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta = (int) (currentDelta + skippedUsingStats);
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The page reader receives and returns the running skip count, so skips at the end of one
        // page are credited to the first value written from the next page.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // read stops early only when the batch is full or the page has no blocks left, so writing
        // nothing means the page is used up. The reader is closed, and the next pass opens the
        // following page or stops.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count, keeping deltas aligned index for index with output.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer builds the thrown exception from the failure, the output field and the active
      // page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The choice is made per page from that page's own encoding; both kinds share the output,
    // deltas and maxEvalCount of the batch.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitLteFilteringDictionaryPageReader(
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
      return new BitLteFilteringPageReader(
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
      // The open page reader is closed along with the page iterator, the deltas vector and the
      // buffers allocated in the constructor; the fields are cleared even if closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
