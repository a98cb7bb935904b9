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

/**
 * Column reader for date values with corrupt-date correction, writing only the positions
 * selected by a vector of deltas. Pages are read with plain or dictionary page readers.
 */
public class DateMilliCorruptDeltaReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Allocated from the output's allocator and released in close. dictionaryBuffer belongs to the
   * dictionary decoder and is not closed here.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Kept open across batches so a page that is partly read continues in the next call.
   */
  private PageReader currentPageReader;

  private int currentDelta;

  public DateMilliCorruptDeltaReader(PageIterator pageIterator,
                                   NullableDateMilliVector output,
                                   SimpleIntVector deltas,
                                   int maxEvalCount,
                                   Metrics.ColMetrics metrics,
                                   ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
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
      final ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // Clearing validity marks every slot null. Page readers set only present values, so null
      // levels and unfilled slots stay null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = deltas.get(outputIndex);
      // One output slot is produced per entry in deltas.
      final int maxEvalCount = deltas.getValueCount();
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // hasNextPage receives the delta so it can pass over whole pages. The values it passed
          // over are then taken off the delta.
          if (pageIterator.hasNextPage(currentDelta)) {
            accountForSkippedValues();
            currentPageReader = newPageReader();
          } else {
            break; // nothing left to read.
          }
        }
        // The delta is pushed in and read back on every call so it carries across pages and
        // batches.
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // An unchanged index means the page ended before the next selected position. The page
        // reader has already reduced the delta by the levels it passed over.
        if (oldOutputIndex == outputIndex) {
          // page produced no values, close it and move on to the next one.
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
      throw tracer.addStatusAndPrepareException(ex, this.output.getField(), currentPageReader);
    }
  }

  private void accountForSkippedValues(){
    long valuesToSkip = pageIterator.skippedValues();
    // A negative delta would make the next page write at the wrong position.
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliCorruptDeltaDictionaryPageReader(pageBlockIterator,
                                                 dictionaryBuffer,
                                                 dictionaryLookupBuffer,
                                                 output,
                                                 deltas,
                                                 metrics,
                                                 tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliCorruptDeltaPageReader(pageBlockIterator,
                                       output,
                                       deltas,
                                       metrics,
                                       tracer);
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
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      // Fields are nulled even if closing fails, so a second close does not release them again.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
