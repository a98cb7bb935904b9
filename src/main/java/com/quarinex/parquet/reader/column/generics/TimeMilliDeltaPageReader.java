/*
 * Decodes a plain-encoded time-millisecond column into a vector and produces only the rows picked
 * by a per-output delta vector. read() fetches definition-level blocks from the page iterator,
 * either run-length or bit-packed, and walks them; each delta gives how many levels to pass over
 * before the next row to produce. Levels of 1 match values read in place from the plain values
 * buffer, and other levels leave the slot unwritten. The level block position and the unspent
 * delta persist across calls, and setMaxEvalCount limits how far each read goes.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMilliDeltaPageReader extends PageReader {
  private static final Logger logger = LoggerFactory.getLogger(TimeMilliDeltaPageReader.class);

  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;

  private final NullableTimeMilliVector values;
  private final NullableTimeMilliVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;
  /**
   * Next slot to fill; it advances for every produced row, whether a value or a null.
   */
  protected int outputIndex;

  private int maxEvalCount;

  private int currentMode;
  private int totalDLCount;
  /**
   * Levels left in the current block; zero makes read fetch the next block.
   */
  protected int dlCount;
  /**
   * Rows to pass over before the next produced row; carried across blocks and read calls.
   */
  protected int currentDelta;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesIndex;
  protected int unpackedDLValuesLength;

  public TimeMilliDeltaPageReader(PageBlockIterator pageBlockIterator, NullableTimeMilliVector values, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.pageBlockIterator = pageBlockIterator;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.outputIndex = 0;
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int count) {
    this.maxEvalCount = count;
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      // Stops at maxEvalCount or when the pages run out.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // No more blocks (i.e. pages) to read from
            break;
          }

          this.currentMode = pageBlockIterator.readNextBlock();

          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: {
              this.readFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: {
              this.readFromPacked();
              break;
            }
            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
          }

          timer.count(currentMode, dlCount);
        }

        // Skips the write step when the block just loaded holds no levels.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: {
              this.writeFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: {
              this.writeFromPacked();
              break;
            }
            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
          }
        }

        timer.endBlock(currentMode);
      }
    } catch (Exception e) {
      // Failures are rethrown with the vector and the output index reached.
      throw new RuntimeException("Error while decoding column into vector " + this.values + " at index " + this.outputIndex, e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.getCount();
    // Levels are unpacked in groups of eight; for example, 20 levels need 3 groups, which fill 24
    // slots, and only the first 20 are counted.
    int n = (int) Math.ceil(count / 8.0);
    for (int i = 0, o = 0; i < n; i++, o += 8) {
      dlDecoder.read8PackedValues(this.unpackedDLValues, o);
    }
    this.totalDLCount = count;
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesIndex = 0;
    this.unpackedDLValuesLength = count;
    this.tracer.dlBPackedBlockRead(totalDLCount, this.unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    this.tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    this.writeFromPackedSpecific(valuesDecoder);
  }

  protected final void skipPackedRemainder(PlainValuesReader valuesDecoder) {
    // Runs when the delta reaches past the block: the values of all remaining present levels are
    // skipped and the surplus carries over, so currentDelta 7 with 4 levels left becomes 3.
    if (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
      int valuesToSkip = 0;
      int lastI = unpackedDLValuesIndex + dlCount;
      for (int i = unpackedDLValuesIndex; i < lastI; i++) {
        valuesToSkip += unpackedDLValues[i];
      }

      valuesDecoder.skip(valuesToSkip);
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  protected final int skipDeltaToNextUnpackedDL(PlainValuesReader valuesDecoder) {
    int valuesToSkip = 0;
    // Adds up the levels of the passed-over rows, which gives the number of stored values to skip
    // because only present rows have one; returns the level of the row to produce.
    int lastI = this.unpackedDLValuesIndex + this.currentDelta;

    for (int i = this.unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += this.unpackedDLValues[i];
    }

    this.unpackedDLValuesIndex = lastI;
    this.dlCount -= this.currentDelta;

    valuesDecoder.skip(valuesToSkip);
    return this.unpackedDLValues[this.unpackedDLValuesIndex];
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }
  private void writeFromRLE () {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    // A run of level 1 is all present values; other runs yield nulls without touching the values
    // buffer.
    if (this.rleDLValue == 1) {
      writeFromRLESpecific(valuesDecoder);
    } else {
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        // Removes the passed-over rows plus the produced one; for example, 10 levels with delta 3
        // leave 6.
        dlCount -= (currentDelta + 1);
        outputIndex++;
        // At the limit the next delta is not read, and currentDelta restarts at zero for the next
        // call.
        if (remainingToProduce() == 0) {
          currentDelta = 0;
          return;
        }
        currentDelta = deltas.get(outputIndex);
      }

      if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  protected final void skipRLERemainder(PlainValuesReader valuesDecoder) {
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // In an all-present run each remaining level owns one stored value.
      valuesDecoder.skip(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  protected final int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState () {
    // Only definition-level state is reported; the plain values reader keeps no block state here.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }

  protected void writeFromPackedSpecific(PlainValuesReader valuesReader) {
    // Values are decoded straight from the reader's buffer, so the reader's offset is read, moved
    // forward by each write, and stored back.
    ArrowBuf underlying = valuesReader.getUnderlying();
    while (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Seek to the next value that we have to read
      int dl = skipDeltaToNextUnpackedDL(valuesReader);

      if (dl == 1) {
        int offset = valuesReader.getOffset();
        // readWriteValue returns the offset just past the value it copied.
        offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);
      }

      // Advances for nulls too, which leaves their slot unwritten.
      outputIndex++;
      unpackedDLValuesIndex++;
      dlCount--;

      // Stopping here keeps the next row's skip in the delta vector unread until the next call.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }

      currentDelta = deltas.get(outputIndex);
    }

    skipPackedRemainder(valuesReader);
  }

  protected void writeFromRLESpecific(PlainValuesReader valuesReader) {
    ArrowBuf underlying = valuesReader.getUnderlying();
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Each passed-over row in an all-present run has one stored value, so the delta itself is
      // the skip count.
      valuesReader.skip(currentDelta);

      // Counts the passed-over rows and the produced one.
      dlCount -= (currentDelta + 1);

      int offset = valuesReader.getOffset();
      offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
      valuesReader.setValueOffset(offset);

      outputIndex++;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }

    skipRLERemainder(valuesReader);
  }
}
