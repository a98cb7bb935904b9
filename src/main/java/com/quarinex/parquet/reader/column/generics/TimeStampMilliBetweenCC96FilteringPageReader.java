package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCC96Filter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filtering reader for one non-dictionary data page. Each value that passes the range filter is
 * written to the output vector, and the number of records dropped before it is recorded in deltas
 * at the same index. State is kept in fields so a page can be resumed in a later batch.
 */
public class TimeStampMilliBetweenCC96FilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliBetweenCC96FilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  // fields as passed via constructor:
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final TimeStampMilliBetweenCC96Filter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  // own/derived state:
  protected final SimpleIntVector deltas; // deltas are amount of previously skipped records, both on Stats and DataPage level
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels still left in the current block. A value of 0 means the next block must be
   * fetched before anything can be written.
   */
  protected int dlCount;
  protected int currentDelta;

  // RLE state:
  private int rleDLValue;

  // Bitpacked state:
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  /**
   * <p>
   * Creates a {@link TimeStampMilliBetweenCC96FilteringPageReader} over a {@link PageBlockIterator},
   * also defines output and filter parameters as well as objects to
   * track state between calls.
   * </p>
   *
   * @param filter not null filter
   * @param pbIterator not null iterator over this DataPage
   * @param output not null output vector
   */
  public TimeStampMilliBetweenCC96FilteringPageReader(TimeStampMilliBetweenCC96Filter filter, PageBlockIterator pbIterator, NullableTimeStampMilliVector output,
                                                      int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer){
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pbIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = output;
    this.valuesMutator = values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  /**
   * @param delta to set
   */
  @Override
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Reads all the values from this DataPage.
   *
   * @param startOutputIndex position on output vector to start the evaluation
   * @return the resulting output index
   */
  @Override
  public int read(int startOutputIndex) {
    // Stops when the batch is full or the page has no more blocks. If the returned index equals
    // startOutputIndex, the page is exhausted.
    this.outputIndex = startOutputIndex;
    try {
      while(remainingToProduce() > 0) {
        timer.startBlock();
        // A block can be only partly consumed when the batch fills up. In that case it is resumed
        // here without reading a new block.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // data is repeated for several values
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // data is not repeated
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            break; // This page does not have more blocks
          }
        }
        // This guards against an empty block and against a batch that was already full.
        if (canWrite()) {
          switch (currentMode) {
          case RLEBPDecoder.MODE_RLE: // data is repeated for several values
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // data is not repeated
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (IOException e){
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  /**
   * Reads a block from bitpacked data.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills at most the 1016-slot array and returns how many levels it decoded.
    this.totalDLCount = dlDecoder.unpack(this.unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(this.totalDLCount, this.unpackedDLValues);
  }

  /**
   * Reads a block from RLE encoded data.
   */
  private void readFromRLE(){
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
  }

  /**
   * Is invoked when data to filter comes from packed data
   */
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    int offsetDelta;
    // This can stop mid-block once the batch is full. unpackedDLValuesIndex and dlCount keep the
    // position for the next call.
    while (this.unpackedDLValuesIndex < this.unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[this.unpackedDLValuesIndex++];
      this.dlCount--;
      // A definition level of 1 means a value is present. Any other level is a null, which uses no
      // value bytes but counts as a dropped record.
      if (dl == 1) {
        // The sign of the result tells pass from fail. A positive result means the value was
        // written at outputIndex. Otherwise its negation is the byte width to skip, so the value
        // is consumed either way.
        offsetDelta = TimeStampMilliBetweenCC96Filter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // The value offset is written back so the next block or batch continues after the last
    // consumed value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * Is invoked when data to filter comes from RLE encoded data
   */
  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    int offsetDelta;
    if (this.rleDLValue == 1) { // repeated value
      while (dlCount > 0 && remainingToProduce() > 0) {
        offsetDelta = TimeStampMilliBetweenCC96Filter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // The whole run is null, so no value bytes are consumed. Every record is counted as dropped
      // and no output is produced.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Free slots left in the batch, for example 4096 - 4090 = 6.
   */
  protected int remainingToProduce(){
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState(){
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
