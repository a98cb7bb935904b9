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
 * Page reader that writes plain-encoded date values, with corrupt-date correction, into the
 * output vector at the positions selected by a vector of deltas. Values between the selected
 * positions are skipped.
 */
public class DateMilliCorruptDeltaPageReader extends PageReader {
  /**
   * The deltas vector holds, for each output slot, how many definition levels to pass over before
   * the level that fills that slot.
   */
  private static final Logger logger = LoggerFactory.getLogger(DateMilliCorruptDeltaPageReader.class);

  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;
  protected int outputIndex;
  private int maxEvalCount;

  //DL state
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Levels still to pass over before the next selected position. It is carried from block to block
   * and handed back to the caller through getCurrentDelta.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Packed blocks are unpacked eight levels at a time, so a block of count levels fills
   * ceil(count/8)*8 entries; that rounded-up count must fit in this array.
   */
  private final int [] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesIndex;
  protected int unpackedDLValuesLength;

  public DateMilliCorruptDeltaPageReader(PageBlockIterator pageBlockIterator,
                                       NullableDateMilliVector values,
                                       SimpleIntVector deltas,
                                       Metrics.ColMetrics colMetrics,
                                       ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.pageBlockIterator = pageBlockIterator;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    outputIndex = 0;
    timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int delta){
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta(){
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount){
    this.maxEvalCount = maxEvalCount;
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A dlCount of zero means the block is used up or was skipped as a whole, so the next
        // block is fetched before any write.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
          } else {
            break; //done reading
          }

          // 0 = RLE, 1 = bit-packed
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

        // write batch to output if we can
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
      // Wrapped with the vector and output index so the failing position can be found.
      throw new RuntimeException(
          "Error while decoding column into vector " + values + " at index " + outputIndex, e);
    }

  }

  private void readFromPacked() throws IOException{
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.getCount();
    // For example, count 20 gives n = 3 and fills 24 entries; only the first 20 are used because
    // unpackedDLValuesLength is set to count.
    final int n = (int)Math.ceil(((double)count)/8);

    int i = 0;
    int o = 0;
    while(i < n){
      dlDecoder.read8PackedValues(unpackedDLValues, o);
      ++i;
      o = o + 8;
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
   * Runs when the next selected position lies past this block. Only levels of 1 have a value in
   * the plain stream, so the sum of the remaining levels is the number of values to skip. For
   * example, 5 levels left holding three 1s with delta 7 skip 3 values and leave delta 2 for the
   * next block.
   */
  protected final void skipPackedRemainder(PlainValuesReader valuesDecoder){
    if((unpackedDLValuesIndex < unpackedDLValuesLength)
      && remainingToProduce() > 0
      && currentDelta >= dlCount){
      int valuesToSkip = 0;
      int lastI = unpackedDLValuesIndex + dlCount;
      for(int i = unpackedDLValuesIndex; i < lastI; ++i){
        valuesToSkip += unpackedDLValues[i];
      }
      valuesDecoder.skip(valuesToSkip);
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  /**
   * Requires currentDelta < dlCount so the returned level is inside the block. It skips the values
   * of the passed-over levels and returns the selected level without consuming it; the caller
   * advances the index and dlCount.
   */
  protected final int skipDeltaToNextUnpackedDL(PlainValuesReader valuesDecoder){
    int valuesToSkip = 0;
    int lastI = unpackedDLValuesIndex + currentDelta;
    for(int i = unpackedDLValuesIndex; i < lastI; ++i){
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    valuesDecoder.skip(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  private boolean canWrite() {
    return (remainingToProduce() > 0) && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    // Only a run of 1 has values. For any other run the plain stream holds no values, so only
    // outputIndex moves and the slot stays null from the validity buffer the reader cleared.
    if (rleDLValue == 1) {
      writeFromRLESpecific(valuesDecoder);
    } else {
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        // This consumes the passed-over levels plus the selected one: dlCount 10 with delta 3
        // leaves 6.
        dlCount -= currentDelta + 1;
        outputIndex++;
        if (remainingToProduce() == 0) {
          // Once the batch is full, outputIndex equals maxEvalCount, so deltas is not read there
          // and the delta is reset to 0.
          currentDelta = 0;
          return;
        }
        currentDelta = deltas.get(outputIndex);
      }

      // The selected position is past this run, so the difference carries into the next block.
      if(dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount){
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  protected final void skipRLERemainder(PlainValuesReader valuesDecoder){
    if (dlCount > 0
        && remainingToProduce() > 0
        && currentDelta >= dlCount) {
      valuesDecoder.skip(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  protected final int remainingToProduce(){
    // maxEvalCount is set by the caller before each read.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }

  protected void writeFromPackedSpecific(PlainValuesReader valuesReader){
    final ArrowBuf underlying = valuesReader.getUnderlying();
    while((unpackedDLValuesIndex < unpackedDLValuesLength)
      && remainingToProduce() > 0
      && currentDelta<dlCount){
      int dl = skipDeltaToNextUnpackedDL(valuesReader);
      if(dl == 1){
        int offset = valuesReader.getOffset();
        // The returned offset is stored back so later skips and reads start after the consumed
        // value.
        offset = ValueWriters.readWriteValueCorrupt(underlying, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);
      }
      ++outputIndex;
      ++unpackedDLValuesIndex;
      --dlCount;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }

    skipPackedRemainder(valuesReader);
  }

  protected void writeFromRLESpecific(PlainValuesReader valuesReader){
    final ArrowBuf underlying = valuesReader.getUnderlying();
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Every level in a run of 1 has a value, so passing over delta levels means skipping delta
      // values.
      valuesReader.skip(currentDelta);
      dlCount -= (currentDelta + 1);
      int offset = valuesReader.getOffset();
      offset = ValueWriters.readWriteValueCorrupt(underlying, offset, valuesMutator, outputIndex);
      valuesReader.setValueOffset(offset);
      ++outputIndex;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }

    skipRLERemainder(valuesReader);
  }

}
