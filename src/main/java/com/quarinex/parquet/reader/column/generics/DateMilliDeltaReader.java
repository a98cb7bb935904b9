/*
 * Fills a date-milli vector batch by pulling pages from the page iterator and handing each page to
 * a per-page reader, which writes values at increasing output indexes. A running delta starts from
 * the first entry of the deltas vector. It is passed into the active page reader before each read
 * and taken back afterwards, so the position carries across pages and batches. When the column has
 * a dictionary, an offset lookup is built once in the constructor, shared by every dictionary page
 * reader, and closed in close.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliDeltaReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  /**
   * Carried between page readers and across batches; reduced by the iterator's skipped values
   * before each new page is opened.
   */
  private int currentDelta;

  public DateMilliDeltaReader(PageIterator pageIterator, NullableDateMilliVector output, SimpleIntVector deltas, int maxEvalCount,
                              Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Dictionary setup runs once per column, and a failure to reach the decoder is rethrown
    // unchecked.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
            dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        this.tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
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
      // Clears every validity bit first, so any slot not written in this batch reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = deltas.get(outputIndex);
      // The batch limit is the value count of the deltas vector.
      int maxEvalCount = deltas.getValueCount();
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // A page is opened only when none is active; if the iterator has no further page for
          // this delta, the batch ends short.
          if (pageIterator.hasNextPage(currentDelta)) {
            accountForSkippedValues();
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // Limit and delta are pushed in before each read and the delta is read back after, so a
        // page left partly read resumes where it stopped.
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no rows is taken to mean the page is used up, so it is closed and the
        // next pass opens another page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState((outputIndex <= maxEvalCount),
            "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void accountForSkippedValues() {
    // Values the iterator reports as skipped are taken off the delta; for example, a delta of 10
    // with 4 skipped leaves 6 for the new page reader.
    long valuesToSkip = pageIterator.skippedValues();
    Preconditions.checkState(valuesToSkip <= currentDelta,
      "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is chosen per page, so plain and dictionary pages can mix in one column; only
    // dictionary pages get the shared dictionary buffers.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliDeltaDictionaryPageReader(
          pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer
      );
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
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
    try{
      // The finally clears both fields even if closing throws, so the closed reader and lookup
      // buffer are not used again.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
