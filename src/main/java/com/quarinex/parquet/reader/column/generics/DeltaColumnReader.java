/*
 * Fills an output vector with one batch of column values, reading only the cells that a deltas
 * vector selects. evalNextBatch hands the running skip count currentDelta to one page reader at a
 * time, dictionary or plain. It takes the updated count back and moves to the next page whenever a
 * read call produces nothing. Entry i of deltas is the number of cells to pass over before the
 * cell written at output index i, so a batch holds at most deltas.getValueCount() values. The
 * current page reader and the dictionary lookup buffer outlive a batch and are released in close.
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

import org.apache.arrow.vector.BaseValueVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.parquet.format.Encoding;

/**
 * A column reader.
 * This class supports skipping of values using an array of deltas with the delta for each cell to skip.
 */
public class DeltaColumnReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final BaseValueVector output;
  private final ValueVector.Mutator outputMutator;
  /**
   * Skip counts indexed by output slot; its value count also caps how many values one batch may
   * produce.
   */
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Offset table into dictionaryBuffer, built once per column, owned by this reader and released
   * in close.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Kept across evalNextBatch calls, so a page that filled one batch resumes in the next one.
   */
  private PageReader currentPageReader;
  /**
   * Cells still to pass over before the next output cell; it goes to the page reader through
   * setCurrentDelta and comes back through getCurrentDelta.
   */
  private int currentDelta;

  public DeltaColumnReader(PageIterator pageIterator,
                           BaseValueVector outputVector,
                           SimpleIntVector deltas,
                           int maxEvalCount,
                           Metrics.ColMetrics colMetrics,
                           ColumnDecodingTracer tracer) {

    this.pageIterator = pageIterator;
    this.output = outputVector;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = colMetrics;
    this.tracer = tracer;

    // The dictionary is decoded once and shared by every dictionary page reader this column
    // creates; the lookup buffer is allocated from the output vector's allocator.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
            pageIterator.getColumnDescriptor(), outputVector.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        // IOException is checked, so it is rethrown unchecked with the column named.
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
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // Every validity bit is cleared first, so output slots that page readers move past without
      // writing a value stay null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // With an empty deltas vector maxEvalCount is 0 and the loop below never runs.
      currentDelta = deltas.get(outputIndex);
      final int maxEvalCount = this.deltas.getValueCount();

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // hasNextPage receives the pending delta; any cells the iterator then reports through
          // skippedValues are subtracted before the new page is read.
          if (!pageIterator.hasNextPage(currentDelta)) {
            break;
          }

          accountForSkippedValues();
          currentPageReader = newPageReader();
        }

        // The limit and delta are pushed before every read because the same page reader can serve
        // several batches.
        currentPageReader.setMaxEvalCount(maxEvalCount);

        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);

        currentDelta = currentPageReader.getCurrentDelta();
        // A page reader returns an unchanged index only when it has no blocks left, so it is
        // closed and the next pass opens another page.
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
      // The tracer attaches the current page reader's decoding state to the rethrown exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Example: a pending delta of 10 with 6 cells reported skipped leaves 4 cells to pass in the new
   * page; more reported than pending fails the state check.
   */
  private void accountForSkippedValues() {
    long valuesToSkip = pageIterator.skippedValues();
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip" );

    currentDelta -= valuesToSkip;
  }

  /**
   * The reader is picked by each page's own encoding, so dictionary and plain pages can alternate
   * within one column while sharing output, deltas and tracer.
   */
  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DeltaColumnPageReader(pageBlockIterator, output, deltas, metrics, tracer);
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
      // Closes the page reader, the iterator and the lookup buffer; the fields are cleared even if
      // closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
