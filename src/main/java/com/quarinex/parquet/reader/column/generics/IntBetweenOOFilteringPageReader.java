/*
 * Filters a plain (non-dictionary) int page and writes only passing values into the shared output
 * vector. Definition level 1 counts as a stored value and any other level as a null. read
 * alternates between loading a definition-level block and consuming it. A block is either
 * bit-packed into unpackedDLValues or a single RLE run, so it can span several read calls;
 * dlCount, the unpacked index and the values decoder offset mark where to resume. For each output
 * value, deltas records how many records (nulls and rejected values) were passed over since the
 * previous output, and currentDelta carries that count across calls and, through its getter and
 * setter, across pages.
 */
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
import com.quarinex.parquet.reader.filter.IntBetweenOOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntBetweenOOFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(IntBetweenOOFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector values;
  private final NullableIntVector.Mutator valuesMutator;
  private final IntBetweenOOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per output index, the number of records skipped just before that value; the owning reader
   * allocates it and sets its value count.
   */
  protected final SimpleIntVector deltas;

  // Number of values already returned, and also the next index of the output vector
  // to write decoded values to.
  protected int outputIndex;

  /**
   * Mode of the current definition-level block; it selects both how the block was read and how it
   * is consumed.
   */
  private int currentMode;

  /**
   * Size of the current block as loaded, kept only for getCurrentState.
   */
  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; 0 means the next pass of read must
   * load a new block.
   */
  protected int dlCount;
  /**
   * Records passed over since the last written value; reset to 0 whenever a value is written.
   */
  protected int currentDelta;

  /**
   * The single definition level repeated across the current RLE run.
   */
  private int rleDLValue;

  /**
   * Bit-packed levels are unpacked here; unpackedDLValuesIndex is the next one to consume and
   * unpackedDLValuesSize the count from the last unpack.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public IntBetweenOOFilteringPageReader(IntBetweenOOFilter filter, PageBlockIterator pageBlockIterator, NullableIntVector values,
                                          int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics,
                                        ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Decodes definition levels and values of the page, writing the values that pass the
   * IntBetweenOOFilter from startOutputIndex on. Returns the next output index.
   **/
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // Stops as soon as maxEvalCount values are written, even mid-block; unconsumed levels stay
      // in dlCount for the next call.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          // Definition level values have been exhausted, start the next block.
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_PACKED : readFromPacked();
                break;
              case RLEBPDecoder.MODE_RLE : readFromRLE();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " +  currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            // With no blocks left the page is exhausted; if nothing was written the returned index
            // equals the input, which the owner treats as end of page.
            break;
          }
        }

        // Skipped when the block just loaded holds no levels or the batch is already full.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_PACKED : writeFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE : writeFromRLE();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " +  currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (IOException e) {
      // Decoding errors are rethrown unchecked, naming the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }


  /**
   * Reads next block with PackedBit encoding.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the array and returns how many levels it holds; consumption restarts at index 0
    // for the new block.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * Reads next block with RLE encoding.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // An RLE run needs no unpacking: only its length and repeated level are kept.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {

    // Plain values are read straight from the decoder's buffer by byte offset, which this method
    // advances itself and writes back at the end.
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    int start = filter.rangeStart;
    int end = filter.rangeEnd;


    ArrowBuf underlying = valuesDecoder.getUnderlying();

    final NullableIntVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      // Only level 1 has a value stored in the page; nulls consume no value bytes and just add to
      // the skip count.
      if (dl == 1) {
        // A positive result means the value passed and is the number of bytes it used; otherwise
        // it was rejected and the result is the negated byte count, so either branch moves offset
        // past the value.
        int offsetDelta = IntBetweenOOFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Example: levels 1,0,1 where the first value fails and the third passes take
          // currentDelta to 1, then 2; deltas gets 2 at this output index and currentDelta resets
          // to 0.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        ++currentDelta;
      }
    }

    // Saves the byte position so the next call, or the next block of this page, resumes at the
    // following value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 &&
        dlCount > 0;
  }

  private void writeFromRLE() {


    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();

    final NullableIntVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // All values in this run are defined
    if (rleDLValue == 1) {
      // Same per-value logic as the packed path, but every entry of this run is defined, so no
      // level check is needed.
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = IntBetweenOOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
        --dlCount;
      }
    } else {
      currentDelta += dlCount; // the whole null run is skipped
      dlCount = 0;
    }


    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Never negative, since every write loop checks it before incrementing outputIndex.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of the definition-level block position, for diagnostics.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount,
        rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes only the block iterator; the output and deltas vectors belong to the owning reader.
    pageBlockIterator.close();
  }
}
