/*
 * Fills a double output vector with one batch by walking the column's pages and giving each page
 * to a page reader chosen by that page's encoding. A delta counter is seeded from the first entry
 * of the deltas vector. It is pushed into each page reader before a read and taken back
 * afterwards, so it carries across page boundaries. The page iterator uses this counter to decide
 * whether another page is needed, and it reports how many values it skipped. When the column has a
 * dictionary, the dictionary and an offset lookup are prepared once in the constructor and shared
 * by every dictionary page reader.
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

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Delta encoded column reader for Double columns.
 */
public class Float8DeltaReader implements ColumnReader {

  private final PageIterator pageIterator;

  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;

  private final SimpleIntVector deltas;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Both are null when the column has no dictionary. The lookup buffer is built here and released
   * in close; the dictionary buffer itself is not closed by this class.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;

  /**
   * Delta carried between pages and between batches, refreshed from the page reader after every
   * read.
   */
  private int currentDelta;

  public Float8DeltaReader(PageIterator pageIterator, NullableFloat8Vector output, SimpleIntVector deltas, int maxEvalCount,
                           Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Building the ID-to-offset lookup once saves each dictionary page reader from rebuilding it.
    // An IOException while loading the dictionary is rethrown unchecked, naming the column.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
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
      // clear all the bits in the output validity vector
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Zeroing the whole validity buffer marks every slot null, so any slot not written in this
      // batch does not keep a bit from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The batch size comes from the deltas vector's value count, and its entry at index 0 seeds
      // the delta counter.
      currentDelta = deltas.get(outputIndex);
      int maxEvalCount = deltas.getValueCount();

      while (maxEvalCount - outputIndex  > 0) {
        if (currentPageReader == null) {
          // The iterator is given the current delta. Values it skipped to reach the next page are
          // subtracted before the new reader starts, and having no further page ends the batch
          // short.
          if (pageIterator.hasNextPage(currentDelta)) {
            accountForSkippedValues();
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // The cap and delta are pushed in before every read because one page reader can serve
        // several batches.
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds nothing means the page is exhausted, so its reader is closed and
        // cleared and the next pass asks for another page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }

      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Every failure, including the state checks, is wrapped together with the output field and
      // the current page reader's state.
      throw tracer.addStatusAndPrepareException(ex,  output.getField(), currentPageReader);
    }
  }

  private void accountForSkippedValues() {
    // Example: a delta of 500 with 300 values skipped by the iterator leaves 200 to skip inside
    // the new page. A skip larger than the delta fails the state check.
    long valuesToSkip = pageIterator.skippedValues();

    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip" );
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // Each page is checked on its own, because a dictionary column can still contain plain pages;
    // the tracer learns the encoding before the reader is built.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8DeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float8DeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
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
      // The two fields are cleared in finally, so they are dropped even if closing one of the
      // resources throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
