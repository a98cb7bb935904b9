/*
 * Decodes a page of plain-encoded 96-bit timestamp values into a NullableTimeStampMilliVector,
 * filling only the rows chosen by per-slot skip counts in the deltas vector. read takes
 * definition-level blocks from the PageBlockIterator, each either an RLE run or a bit-packed
 * group. For each selected row with level 1, it copies the value at the plain reader's current
 * offset into the output and moves that offset forward; rows with other levels are left null.
 * Skipped non-null rows also advance the plain reader, so values stay aligned with levels. Level
 * position, currentDelta and outputIndex persist across calls, and maxEvalCount bounds each batch.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilli96DeltaPageReader extends PageReader {
  private static final Logger logger = LoggerFactory.getLogger(TimeStampMilli96DeltaPageReader.class);

  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;

  private final ColumnDecodingTracer tracer;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;

  protected int outputIndex;
  /**
   * Exclusive bound on outputIndex for a batch; at its default of zero, read produces nothing.
   */
  private int maxEvalCount;

  // Definition Levels Decoding
  private int currentMode;

  private int totalDLCount;

  /**
   * Levels left in the current block; zero triggers loading the next one.
   */
  protected int dlCount;

  /**
   * Rows to skip before the next row to read. Any excess beyond the current block carries into the
   * next block or the next call.
   */
  protected int currentDelta;

  private int rleDLValue;

  /**
   * Unpacked levels of the current packed block; only the first unpackedDLValuesLength entries
   * belong to it.
   */
  private final int[] unpackedDLValues = new int[1016];

  protected int unpackedDLValuesIndex;

  protected int unpackedDLValuesLength;

  public TimeStampMilli96DeltaPageReader(
      PageBlockIterator pageBlockIterator,
      NullableTimeStampMilliVector values,
      SimpleIntVector deltas,
      Metrics.ColMetrics colMetrics,
      ColumnDecodingTracer tracer) {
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
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount)  {
    this.maxEvalCount = maxEvalCount;
  }

  @Override
  public int read(final int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {

        // there's either no more data to read or remaining buffer is not full => exit
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          } else {
            currentMode = pageBlockIterator.readNextBlock();
          }

          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // Packed
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
          timer.count(currentMode, dlCount);
        }

        // canWrite also checks dlCount, so a block that yields no levels is not written from, and
        // the loop moves on to the next block.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // Packed
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (Exception e) {
      // Wraps any failure with the target vector and the slot being filled.
      throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
    }
  }

  private void readFromPacked() throws IOException {
    // read the whole thing in
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.getCount();
    // Levels are unpacked in groups of eight, rounding up. A count of 10 gives two reads that fill
    // slots 0 to 15, of which only the first 10 are used.
    final int n = (int) Math.ceil(count / 8.0);
    for (int i = 0, o = 0; i < n; ++i, o += 8) {
      dlDecoder.read8PackedValues(unpackedDLValues, o);
    }

    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLValuesIndex = 0;
    unpackedDLValuesLength = count;
    // stats gathering
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // The values decoder is cast to PlainValuesReader; any other decoder type fails here, and read
    // wraps the error.
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    writeFromPackedSpecific(valuesDecoder);
  }

  /**
   * Runs when the pending skip covers every level left in the packed block. The non-null rows
   * among them are counted, that many plain values are skipped, and currentDelta keeps only the
   * excess for the next block.
   */
  protected final void skipPackedRemainder(PlainValuesReader valuesDecoder) {
    if ( unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount ) {
      // skip the remainder: all ndl remaining
      int valuesToSkip = 0;
      final int lastI = unpackedDLValuesIndex + dlCount;
      for( int i = unpackedDLValuesIndex; i < lastI; ++i ) {
        valuesToSkip += unpackedDLValues[i];
      }
      valuesDecoder.skip(valuesToSkip);
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  /**
   * Skips currentDelta rows and returns the level of the row after them. The levels summed over
   * the skipped rows equal the number of plain values to skip; for example, levels starting
   * [0,1,1,0] with currentDelta 3 skip two values and return the level 0. The caller's guard
   * currentDelta < dlCount keeps the returned index inside the block.
   */
  protected final int skipDeltaToNextUnpackedDL(PlainValuesReader valuesDecoder) {
    // count the non-null values covered by the delta up to the next value to read
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; ++i) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    // skip data values
    valuesDecoder.skip(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    // let's ignore the ndl blocks, special case depending on data values to be skipped or written
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    // In a level-1 run every row holds a value. Any other run is all null, so only the output
    // index and the level count move.
    if (rleDLValue == 1) {
      writeFromRLESpecific(valuesDecoder);
    } else {
      // let's ignore the ndl blocks, special case where no data to write here (null data)
      while ( dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount ) {
        // Drops the skipped rows and the selected null row in one step.
        dlCount -= currentDelta + 1;
        ++outputIndex;

        if ( remainingToProduce() == 0) {
          currentDelta = 0;
          return;
        } else {
          currentDelta = deltas.get(outputIndex);
        }
      }

      // end of batch: note that because the ndl is a null run by itself we just subtract
      if ( dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount ) {
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  /**
   * In a level-1 run each row has exactly one plain value, so skipping the remaining dlCount rows
   * means skipping dlCount values.
   */
  protected final void skipRLERemainder(PlainValuesReader valuesDecoder) {
    if ( dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount ) {
      // skip the remainder: all ndl remaining here
      valuesDecoder.skip(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  protected final int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only the level decoder's position.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    // Closes only the page block iterator; the output and deltas vectors are not released here.
    pageBlockIterator.close();
  }

  /**
   * Each pass skips to the next selected row. For a level of 1, the value at the reader's offset
   * is written, and the offset returned by readWriteValue96 is stored back so the reader moves
   * past that value. outputIndex advances for null rows too, leaving them unset.
   */
  protected void writeFromPackedSpecific(PlainValuesReader valuesReader) {
    ArrowBuf underlying = valuesReader.getUnderlying();

    while ( unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount ) {

      final int dl = skipDeltaToNextUnpackedDL(valuesReader);
      if (dl == 1) {
        int offset = valuesReader.getOffset();
        offset = ValueWriters.readWriteValue96(underlying, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);
      }

      ++outputIndex;
      ++unpackedDLValuesIndex;
      --dlCount;

      // Once the batch is full, resetting currentDelta to 0 makes the next call continue at the
      // row right after this one, unless setCurrentDelta overrides it.
      if ( remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        // Load the skip for the slot just advanced to.
        currentDelta = deltas.get(outputIndex);
      }
    }

    skipPackedRemainder(valuesReader);
  }


  /**
   * In a level-1 run, skip currentDelta values, write one, and remove those currentDelta + 1 rows
   * from dlCount. For example, with dlCount 8 and currentDelta 2, the third row's value is written
   * and 5 rows remain.
   */
  protected void writeFromRLESpecific(PlainValuesReader valuesReader) {
    // let's ignore the ndl blocks, general case
    ArrowBuf underlying = valuesReader.getUnderlying();

    while ( dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount ) {

      // skip data values
      valuesReader.skip(currentDelta);
      dlCount -= currentDelta + 1;

      int offset = valuesReader.getOffset();
      offset = ValueWriters.readWriteValue96(underlying, offset, valuesMutator, outputIndex);
      valuesReader.setValueOffset(offset);

      ++outputIndex;

      if ( remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        currentDelta = deltas.get(outputIndex);
      }
    }

    // skip remainder if needed
    skipRLERemainder(valuesReader);
  }
}
