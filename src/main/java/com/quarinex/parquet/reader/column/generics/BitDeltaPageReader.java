/*
 * Fills a boolean output vector from one column's plain-encoded pages, keeping only the input
 * positions picked by a delta vector. `read` walks definition-level (DL) blocks, RLE or
 * bit-packed, from `pageBlockIterator`, and for each it consumes `currentDelta` positions before
 * writing one. A DL of 1 means the position has a value in the `BooleanValuesReader` stream, so
 * skipped defined positions are skipped there too. Undefined positions only advance `outputIndex`.
 * All counters persist in fields, so a block interrupted when `maxEvalCount` is reached resumes on
 * the next `read` call.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page reader for boolean values with delta columns.
 */
public class BitDeltaPageReader extends PageReader {
  private static final Logger logger = LoggerFactory.getLogger(BitDeltaPageReader.class);

  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;
  /**
   * Next output slot; reset by each `read` call to its start index and returned when the call
   * stops.
   */
  protected int outputIndex;
  private int maxEvalCount;

  private int currentMode;
  private int totalDLCount;
  /**
   * DL entries left in the current block; zero makes `read` load the next block.
   */
  protected int dlCount;
  /**
   * Input positions still to skip before the next written position, carried across blocks and
   * `read` calls.
   */
  protected int currentDelta;
  private int rleDLValue;

  private final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesIndex;
  /**
   * Valid entries in `unpackedDLValues`; the array may hold more because packed DLs are read in
   * groups of eight.
   */
  protected int unpackedDLValuesLength;


  public BitDeltaPageReader(PageBlockIterator pageBlockIterator,
                            NullableBitVector values,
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
    return this.currentDelta;
  }

  /**
   * Up to what value the output should be populated
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    this.maxEvalCount = maxEvalCount;
  }


  @Override
  public int read(final int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // While there is data to return
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // if we've completely consumed the current DL block
        if (dlCount == 0) {
          // try to get a new block
          if (pageBlockIterator.hasNextBlock()) {
            // The block's mode decides which of the read and write paths below handles it.
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }

            timer.count(currentMode, dlCount);
          } else {
            // no more data to return
            return outputIndex;
          }
        }
        // Skips the write step when the output is already full or the newly read block has no
        // entries.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE:
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (Exception e) {
      // Failures, including a values decoder of the wrong type, are rethrown with the vector and
      // index reached.
      throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.getCount();
    // Unpacks in whole groups of eight. Example: count 20 gives `n` 3, filling 24 slots, while
    // `unpackedDLValuesLength` keeps the real 20.
    final int n = (int) Math.ceil(count / 8.0);
    for (int i = 0, o = 0; i < n; ++i, o += 8) {
      dlDecoder.read8PackedValues(unpackedDLValues, o);
    }
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLValuesIndex = 0;
    unpackedDLValuesLength = count;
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
    // The cast requires the iterator's values decoder to be a `BooleanValuesReader`.
    BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    writeFromPackedSpecific(valuesDecoder);
  }

  protected final void skipPackedRemainder(BooleanValuesReader valuesDecoder) {
    // if we finished looking through all the deltas but there are still remaining values
    // we need to skip all the defined ones within the block or skip to the next block
    if (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // Example: 3 DL entries [1,0,1] left and `currentDelta` 4 skips 2 values, leaves a delta of
      // 1 for the next block and empties this one.
      int valuesToSkip = 0;
      // all defined values within the block given the updated delta
      for (int i = unpackedDLValuesIndex, lastI = unpackedDLValuesIndex + dlCount; i < lastI; i++) {
        valuesToSkip += unpackedDLValues[i];
      }
      valuesDecoder.skip(valuesToSkip);
      // move forward the delta leaving what's left to inspect in current and next block
      currentDelta -= dlCount;
      // move the delta consuming all remaining DL
      unpackedDLValuesIndex += dlCount;
      dlCount = 0;
    }
  }

  protected final int skipDeltaToNextUnpackedDL(BooleanValuesReader valuesDecoder) {
    int valuesToSkip = 0;
    // Summing the skipped DL entries counts the defined positions, the only ones with a stored
    // value to skip.
    for (int i = unpackedDLValuesIndex, lastI = unpackedDLValuesIndex + currentDelta; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex += currentDelta;
    dlCount -= currentDelta;
    valuesDecoder.skip(valuesToSkip);
    // get the new DL
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  /**
   * Values can be written only while there are DL values left in the block ( count > 0 ) and
   * output still to produce ( number of values to produce > 0 )
   */
  private boolean canWrite() {
    // Both conditions must hold, or the write paths would run on an empty block or past
    // `maxEvalCount`.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    // A DL-1 RLE block has a value for every position, so it uses the path that reads values.
    if (rleDLValue == 1) {
      // RLE 1 specialization
      writeFromRLESpecific(valuesDecoder);
    } else {
      // an RLE block holds a single DL value, here none of its values are defined
      // while there is data to check and:
      // - we can still write to the output vector and
      // - the next DL to inspect (given the current delta) is still within the block
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        // No values are skipped because this block has none; `currentDelta + 1` covers the skipped
        // positions and the one left unwritten.
        dlCount -= currentDelta + 1;
        outputIndex++;
        if (remainingToProduce() == 0) {
          currentDelta = 0;
          return;
        } else {
          // get the new value and update deltas
          currentDelta = deltas.get(outputIndex);
        }
      }

      // if we still have undefined values within the block, skip them using the delta information
      if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
        // The rest of the block falls inside the skip, so the leftover delta is carried forward.
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  protected final void skipRLERemainder(BooleanValuesReader valuesDecoder) {
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // Every position here is defined, so the values stream moves by the same `dlCount`.
      valuesDecoder.skip(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  protected final int remainingToProduce() {
    // Shared by every loop as the stop condition; `read` also loops only while it is positive.
    return (maxEvalCount - outputIndex);
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the DL decoder's state is reported; the boolean values reader position is not included.
    return newRLEBPContext("DL: ", currentMode,
      totalDLCount, dlCount, rleDLValue,
      unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    // Closes only the page iterator; the output and delta vectors are not closed here.
    pageBlockIterator.close();
  }


  /**
   * Writes the selected positions of a packed DL block, reading a boolean value only for DL 1 and
   * skipping defined values between selected positions, then hands any skip that runs past the
   * block to `skipPackedRemainder`.
   */
  protected void writeFromPackedSpecific(BooleanValuesReader valuesReader) {
    valuesReader.getUnderlying();
    // While there is data to check and:
    // - we can still write to the output vector and
    // - the next DL to inspect (given the current delta) is still within the remaining available blocks
    while (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Also skips the values of defined positions passed over and consumes those DL entries.
      final int dl = skipDeltaToNextUnpackedDL(valuesReader);
      if (dl == 1) {
        // if defined write current value
        int offset = valuesReader.getOffset();
        // The reader's offset is passed in and the returned offset stored back, so the next read
        // or skip starts after this value.
        offset = ValueWriters.readWriteValue(valuesReader, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);
      }
      // Unlike the dictionary reader, the write does not advance the index, so it advances here
      // for defined and undefined positions alike.
      outputIndex++;
      unpackedDLValuesIndex++;
      dlCount--;
      // When full, `deltas` is not read at `maxEvalCount` and the pending skip is left at zero.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        // get the new value and update deltas
        currentDelta = deltas.get(outputIndex);
      }
    }

    // if we finished looking through all the deltas but there are still remaining values
    // we need to skip all the defined ones within the block or skip to the next block
    skipPackedRemainder(valuesReader);
  }

  /**
   * Writes the selected positions of an RLE block whose positions all hold values, so skips map
   * one-to-one onto the values stream.
   */
  protected void writeFromRLESpecific(BooleanValuesReader valuesReader) {
    valuesReader.getUnderlying();
    // while there is data to check and:
    // - we can still write to the output vector
    // - the next value to inspect (given the current delta) is still within the block
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Example: `dlCount` 5, `currentDelta` 2 skips 2 values, writes the 3rd and leaves `dlCount`
      // at 2.
      valuesReader.skip(currentDelta);
      dlCount -= (currentDelta + 1);
      int offset = valuesReader.getOffset();
      offset = ValueWriters.readWriteValue(valuesReader, offset, valuesMutator, outputIndex);
      valuesReader.setValueOffset(offset);
      outputIndex++;

      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        currentDelta = deltas.get(outputIndex);
      }
    }

    // Used when the next target is past this block: skips its remaining values and carries the
    // rest of the delta.
    skipRLERemainder(valuesReader);
  }

}
