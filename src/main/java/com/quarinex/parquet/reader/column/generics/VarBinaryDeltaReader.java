/*
 * Fills a nullable variable-length binary vector one batch at a time from a column's pages. It
 * opens a page reader per page, choosing a dictionary or a plain reader by that page's encoding.
 * For a dictionary-encoded column the constructor builds one offset lookup buffer over the
 * dictionary, and every dictionary page reader shares it with the dictionary buffer. The deltas
 * vector sets the batch size through its value count and the starting delta through its first
 * entry. currentDelta is handed to each page reader and read back after each read, and a page
 * reader still open at the end of a batch carries on in the next call.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class VarBinaryDeltaReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;

  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;

  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Allocated from the output vector's allocator and released in close; not final so close can
   * null it after releasing it.
   */
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  private int currentDelta;


  public VarBinaryDeltaReader(PageIterator pageIterator, NullableVarBinaryVector output, SimpleIntVector deltas, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {

    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // The dictionary buffer and its offset lookup are built once here, so every dictionary page of
    // the column reuses them without decoding the dictionary again.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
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
      // Zeroing the whole validity buffer first marks every slot as null, so any slot a page
      // reader does not write reads back as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = deltas.get(outputIndex);
      int maxEvalCount = deltas.getValueCount();

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // The pending delta is passed in so the iterator can decide whether another page is
          // needed; false ends the batch early with fewer than maxEvalCount values.
          if (!pageIterator.hasNextPage(currentDelta)) {
            break;
          }
          accountForSkippedValues();
          currentPageReader = newPageReader();
        }

        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // A read that adds nothing means the page is used up, so it is closed and the loop goes
        // back to fetch the next page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer attaches the field and the current page reader's state to the exception it
      // returns.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Subtracts the values the page iterator skipped from the pending delta: with a delta of 10 and
   * 4 skipped values, 6 remain for the new page. Skipping more values than the delta fails the
   * state check.
   */
  private void accountForSkippedValues() {
    long valuesToSkip = pageIterator.skippedValues();
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarBinaryDeltaDictionaryPageReader(pageBlockIterator,
        dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarBinaryDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are nulled in finally, so they are cleared even if closing one of the resources
      // throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }

}
