/*
 * Decodes one page of a nullable column while keeping only selected rows: for each output slot,
 * deltas holds how many source rows to skip before the row written there. read walks
 * definition-level blocks as a plain page reader does. writeFromRLE and writeFromPacked, however,
 * consume currentDelta skipped rows plus one kept row per slot, and skip the matching stored
 * values in the ValuesReader. currentDelta carries past the end of a block and is exposed through
 * getCurrentDelta and setCurrentDelta, so a skip can span block and page boundaries.
 * setMaxEvalCount must be called before read, because the constructor leaves maxEvalCount at zero.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.BaseValueVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeltaColumnPageReader extends PageReader {

  private final static Logger logger = LoggerFactory.getLogger(DeltaColumnPageReader.class);

  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final BaseValueVector values;
  private final ValueVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;

  protected int outputIndex;
  /**
   * Zero until setMaxEvalCount is called, and read produces nothing while it is zero.
   */
  private int maxEvalCount;
  private int currentMode;
  private int totalDLCount;
  /**
   * Rows of the current block not yet consumed, whether skipped or written.
   */
  protected int dlCount;
  /**
   * Source rows still to skip before the row that goes into slot outputIndex.
   */
  protected int currentDelta;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Position in unpackedDLValues of the next unconsumed row, and the number of valid levels in the
   * current block.
   */
  protected int unpackedDLValuesIndex;
  protected int unpackedDLValuesLength;

  public DeltaColumnPageReader(PageBlockIterator pageBlockIterator, BaseValueVector values,
                               SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
  public void setMaxEvalCount(final int maxEvalCount) {
    this.maxEvalCount = maxEvalCount;
  }

  @Override
  public int read(final int startOutputIndex) {
    // No rebasing is needed here, because unpacked levels are indexed by position in the block,
    // not by output slot.
    outputIndex = startOutputIndex;
    try{
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();

            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE: { // RLE
                readFromRLE();
                break;
              }
              case RLEBPDecoder.MODE_PACKED: { // bit-packed
                readFromPacked();
                break;
              }
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            break;
          }
        }
        // Writing is skipped when the batch is full or the block is empty; an empty block makes
        // the next iteration fetch a new one.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: { // RLE
              writeFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: { // bit-packed
              writeFromPacked();
              break;
            }
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (Exception e) {
      throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.getCount();
    // Levels are read in groups of 8, so a count of 20 reads 3 groups and fills 24 entries, of
    // which only the first 20 are used.
    final int n = (int) Math.ceil(count / 8.0);
    int i = 0;
    final int[] unpackedValues = this.unpackedDLValues;
    for (int o = 0; i < n; i++, o += 8) {
      dlDecoder.read8PackedValues(unpackedValues, o);
    }
    totalDLCount = count;
    dlCount = totalDLCount;
    this.unpackedDLValuesIndex = 0;
    this.unpackedDLValuesLength = totalDLCount;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final ValuesReader valuesDecoder = pageBlockIterator.getValuesDecoder();
    writeFromPackedSpecific(valuesDecoder);
  }

  protected final void skipPackedRemainder(final ValuesReader valuesDecoder) {
    // Applies only when the pending skip covers every row left in the block, so the whole
    // remainder is dropped.
    if (this.unpackedDLValuesIndex < this.unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // Skip unpacked remainder, update valuesDecoder afterwards
      int valuesToSkip = 0;

      final int lastI = this.unpackedDLValuesIndex + dlCount;
      for (int i = this.unpackedDLValuesIndex; i < lastI; i++) {
        // Summing levels counts the rows that have a stored value, which is the number of values
        // to skip in the decoder.
        valuesToSkip += unpackedDLValues[i];
      }

      // skipping needed remainder
      valuesDecoder.skip(valuesToSkip);
      // The rest of the skip carries into the next block.
      currentDelta -= dlCount;
      this.unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  protected final int skipDeltaToNextUnpackedDL(final ValuesReader valuesDecoder) {
    // update valuesDecoder, and skip
    int valuesToSkip = 0;
    // Callers enter only while currentDelta < dlCount, so lastI stays inside the block and the
    // level read afterwards is the kept row's.
    final int lastI = this.unpackedDLValuesIndex + currentDelta;
    for (int i = this.unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }

    this.unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    // skip
    valuesDecoder.skip(valuesToSkip);

    // prefetch next dl value, to avoid reread it.
    return unpackedDLValues[this.unpackedDLValuesIndex];
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    // Handle nulls based on RLE
    final ValuesReader valuesDecoder = pageBlockIterator.getValuesDecoder();
      // A run of level 1 means every row has a stored value, so skipped rows must also be skipped
      // in the decoder.
      if (rleDLValue == 1) {
        writeFromRLESpecific(valuesDecoder);
      } else {
        // Null runs have no stored values, so only the row counts move. With dlCount 10 and delta
        // 3, four rows are consumed (6 left); a next delta of 7 then exceeds 6, leaving 1 row to
        // skip in the next block.
        while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
          dlCount -= currentDelta + 1;
          outputIndex++;
          if (remainingToProduce() == 0) {
            currentDelta = 0;
            return;
          }
          // Deltas are indexed by output slot, so the new slot's delta is read after outputIndex
          // advances.
          currentDelta = deltas.get(outputIndex);
        }

        // The remaining skip covers the rest of the run: consume it all and carry the difference.
        if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
          currentDelta -= dlCount;
          dlCount = 0;
        }
      }


  }

  protected final void skipRLERemainder(final ValuesReader valuesDecoder) {
    // Same rule as skipPackedRemainder, but in an all-defined run every skipped row has a stored
    // value, so dlCount values are skipped directly.
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // skipping needed remainder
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
    return newRLEBPContext(
      "DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1
    );
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }

  protected void writeFromPackedSpecific(ValuesReader valuesDecoder) {
    int offset;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    int dl;
    // Each iteration skips currentDelta rows and keeps one, as long as both fit in the block. For
    // example, levels [1,0,1] with delta 1 skip one value and keep the null row; a next delta of 0
    // then writes the third row's value.
    while (this.unpackedDLValuesIndex < this.unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
      dl = skipDeltaToNextUnpackedDL(valuesDecoder);

      // A level of 0 writes nothing, so that slot is left as a null row.
      if (dl == 1) {
        offset = valuesDecoder.getOffset();
        offset = ValueWriters.readWriteValue(underlying, offset, this.valuesMutator, outputIndex);
        valuesDecoder.setValueOffset(offset);
      }

      outputIndex++;
      this.unpackedDLValuesIndex++;
      dlCount--;

      // When the batch is full, the delta resets to zero instead of reading deltas at index
      // maxEvalCount.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }

    // Handles a skip that runs past the end of the block once the loop stops.
    skipPackedRemainder(valuesDecoder);
  }

  protected void writeFromRLESpecific(ValuesReader valuesDecoder) {
    int offset;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // skip the values of the rows passed over by the delta
      valuesDecoder.skip(currentDelta);
      // Both the skipped rows and the kept row leave the block.
      dlCount -= currentDelta + 1;

      offset = valuesDecoder.getOffset();
      offset = ValueWriters.readWriteValue(underlying, offset, this.valuesMutator, outputIndex);
      valuesDecoder.setValueOffset(offset);
      outputIndex++;

      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }

      currentDelta = this.deltas.get(outputIndex);
    }

    // Handles a skip that runs past the end of the run once the loop stops.
    skipRLERemainder(valuesDecoder);
  }
}
