package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarCharBetweenOOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader for an optional VARCHAR column filtered by an open range. Each batch yields up to
 * maxEvalCount passing values plus a parallel deltas vector counting the rows skipped before each
 * one.
 */
public class VarCharBetweenOOFilteringReader implements ColumnReader {

  private final VarCharBetweenOOFilter filter;
  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  //Enabled/filled when there is a dictionary in the column, else they will remain null
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;

  private int currentDelta;
  private ArrowBuf dictionaryFilterResult; //similar to values returned wrapped in a BooleanSelectionVector

  public VarCharBetweenOOFilteringReader(VarCharBetweenOOFilter filter,
      PageIterator pageIterator, NullableVarCharVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Sized once for the largest batch, since no batch writes more than maxEvalCount deltas.
    deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      //evaluate filter against dictionary
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize ,pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // One byte per dictionary entry holds its filter result, so the range is checked once per
        // distinct value. The result is shared with every dictionary-encoded page reader.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        final BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          // array offset
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = VarCharBetweenOOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter+=filterStatus;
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
      // Cleared first so only rows written in this batch are marked valid; slots left over from
      // earlier batches read as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) { // looking for the next page
          if (pageIterator.hasNextPage(0)) {
            // skipping pages, but keep track of how much we skipped
            long nextSkipped = pageIterator.skippedValues();
            if (nextSkipped != 0) {
              tracer.skippedRecordsBasedOnStats(nextSkipped);
            }

            // add it to the delta
            currentDelta += nextSkipped;
            currentPageReader = newPageReader(); // found a page, create a reader for it
          } else {
            break; // no more pages left
          }
        }
        // The delta is handed to each page reader and taken back afterward, so skipped rows carry
        // across page boundaries.
        currentPageReader.setCurrentDelta(this.currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        this.currentDelta = currentPageReader.getCurrentDelta();

        // No progress means the page has no blocks left. A page that did produce rows is read
        // again, and is closed on the following pass when it returns nothing new.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null; // closing the page
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount,
              "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    }  catch (Exception ex) {
      // Any failure goes through the tracer together with the field and the current page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // 2 possible cases
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharBetweenOOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new VarCharBetweenOOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }

  /**
   * Output and deltas get the same count, keeping delta i paired with output row i.
   */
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
      AutoCloseables.close(
          currentPageReader,
          pageIterator,
          deltas,
          dictionaryLookupBuffer,
          dictionaryFilterResult);
    }finally{
      // These fields are nulled even if closing fails, so a second close does not close them
      // again.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
