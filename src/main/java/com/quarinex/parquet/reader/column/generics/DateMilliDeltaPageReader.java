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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the same delta-driven row picking as the dictionary reader, but values are plain encoded.
 * Present values are copied straight from the page buffer, and skipping moves the reader's offset.
 */
public class DateMilliDeltaPageReader extends PageReader {
  private static final Logger logger = LoggerFactory.getLogger(DateMilliDeltaPageReader.class);
  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;

  protected int outputIndex;

  private int maxEvalCount;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Source rows still to skip before the next output slot. It carries over across blocks and calls
   * to read.
   */
  protected int currentDelta;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesIndex;
  protected int unpackedDLValuesLength;

  public DateMilliDeltaPageReader(PageBlockIterator pageBlockIterator,
                                       NullableDateMilliVector values, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
  public void setMaxEvalCount(int maxEvalCount) {
    this.maxEvalCount = maxEvalCount;
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try{
      while (remainingToProduce() > 0) {
        timer.startBlock();
        /*
        Read next block from RLEBP decoders if DL count reached zero.
        Based on the next DL mode, we'll read from RLE or packed block.
         */
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
            case RLEBPDecoder.MODE_RLE:
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: "+currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            // The page has no blocks left, so read returns with outputIndex possibly below
            // maxEvalCount.
            break;
          }
        }
        // When the output is full or a block has a zero count, the write step is skipped and the
        // loop reads on or ends.
        if (canWrite()) {
          switch (currentMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: "+currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (Exception e) {
      // Decoding failures are rethrown with the vector and the output slot reached.
      throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.getCount();
    // DLs are unpacked in groups of 8, so up to 7 entries past count are written into the array.
    // Only the first count entries are used. Example: count 13 gives 2 groups and 16 entries
    // written.
    final int n = (int) Math.ceil(count / 8.0);
    int i = 0, o = 0;
    while (i < n) {
      dlDecoder.read8PackedValues(unpackedDLValues, o);
      i++;
      o += 8;
    }
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLValuesIndex = 0;
    unpackedDLValuesLength = count;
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
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    writeFromPackedSpecific(valuesDecoder);
  }

  /**
   * The skip runs past this block, so drop its remaining entries and their values and carry the
   * rest of the delta. Example: dlCount 2 with currentDelta 3 leaves currentDelta 1.
   */
  protected final void skipPackedRemainder(PlainValuesReader valuesDecoder) {
    if (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
      int valuesToSkip = 0;
      final int lastI = unpackedDLValuesIndex + dlCount;
      for (int i = unpackedDLValuesIndex; i < lastI; i++) {
        valuesToSkip += unpackedDLValues[i];
      }
      valuesDecoder.skip(valuesToSkip);
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  /**
   * Summing the skipped DLs, each 0 or 1, gives the number of plain values to skip. The callers
   * ensure currentDelta < dlCount, so lastI stays inside the block.
   */
  protected final int skipDeltaToNextUnpackedDL(PlainValuesReader valuesDecoder) {
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    valuesDecoder.skip(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  private boolean canWrite() {
    return (remainingToProduce() > 0 && dlCount > 0);
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    if (rleDLValue == 1) {
      writeFromRLESpecific(valuesDecoder);
    } else {
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        // A null run has no values in the page. Each selected slot takes currentDelta skipped rows
        // plus itself and stays null.
        dlCount -= (currentDelta+1);
        outputIndex++;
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

  /**
   * The skip reaches past this run of present values, so drop the rest and carry the leftover
   * delta.
   */
  protected final void skipRLERemainder(PlainValuesReader valuesDecoder) {
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      valuesDecoder.skip(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * maxEvalCount is an exclusive end index into the output.
   */
  protected final int remainingToProduce() {
    return (maxEvalCount - outputIndex);
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }

  protected void writeFromPackedSpecific(PlainValuesReader valuesReader) {
    final ArrowBuf underlying = valuesReader.getUnderlying();
    while (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
      final int dl = skipDeltaToNextUnpackedDL(valuesReader);
      if (dl == 1) {
        // readWriteValue returns the offset just past the copied value. Storing it back keeps the
        // reader aligned for the next skip or read.
        int offset = valuesReader.getOffset();
        offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);
      }
      // Null or present, the slot is used. A null slot is simply left unset.
      outputIndex++;
      unpackedDLValuesIndex++;
      dlCount--;
      if (remainingToProduce() == 0) {
        // The output is full, so no pending skip is kept.
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }
    skipPackedRemainder(valuesReader);
  }

  protected void writeFromRLESpecific(PlainValuesReader valuesReader) {
    final ArrowBuf underlying = valuesReader.getUnderlying();
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // In a run of present rows, each skipped row is one plain value to skip.
      valuesReader.skip(currentDelta);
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
