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

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigIntDeltaPageReader extends PageReader {
  private static final Logger logger = LoggerFactory.getLogger(BigIntDeltaPageReader.class);
  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;
  protected int outputIndex;
  private int maxEvalCount;

  /*
   * State for DL block runs
   */
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesIndex;
  protected int unpackedDLValuesLength;

  public BigIntDeltaPageReader(PageBlockIterator pageBlockIterator, NullableBigIntVector values, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
  public void setMaxEvalCount(int maxEvalCount){
    this.maxEvalCount = maxEvalCount;
  }

  @Override
  public int read(int startOutputIndex){
    this.outputIndex = startOutputIndex;
    try {
      while(remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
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
        }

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
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
    }

  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    int count = dlDecoder.getCount();
    int n = (int) Math.ceil(count / 8.0);
    int i = 0;
    int o = 0;

    while(i < n) {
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
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    writeFromPackedSpecific(valuesDecoder);
  }

  protected final void skipPackedRemainder(PlainValuesReader valuesDecoder) {
    if (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
      int valuesToSkip = 0;
      int lastI = (unpackedDLValuesIndex + dlCount);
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
    int lastI = (unpackedDLValuesIndex + currentDelta);
    for (int i = unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    valuesDecoder.skip(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    if(rleDLValue == 1){
      writeFromRLESpecific(valuesDecoder);
    } else {
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        //decrementing dlCount by delta, and by 1 more for the null entry at the current output index
        dlCount = dlCount - (currentDelta + 1);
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

  protected final void skipRLERemainder(PlainValuesReader valuesDecoder) {
    if ( dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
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
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    this.pageBlockIterator.close();
  }

  protected void writeFromPackedSpecific(PlainValuesReader valuesReader) {
    ArrowBuf underlying = valuesReader.getUnderlying();
    while (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
      final int dl = skipDeltaToNextUnpackedDL(valuesReader);
      if(dl == 1){
        int offset = valuesReader.getOffset();
        offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);
      }
      outputIndex++;
      unpackedDLValuesIndex++;
      dlCount--;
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
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount ){
      valuesReader.skip(currentDelta);
      //decrementing dlCount by delta, and by 1 more for the value written below
      dlCount = dlCount - (currentDelta + 1);

      int offset = valuesReader.getOffset();
      offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
      valuesReader.setValueOffset(offset);
      outputIndex++;
      if(remainingToProduce() == 0){

        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }
    skipRLERemainder(valuesReader);
  }
}
