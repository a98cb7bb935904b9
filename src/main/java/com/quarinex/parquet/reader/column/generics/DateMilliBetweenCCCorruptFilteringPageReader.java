/*
 * Decodes one plain-encoded page of a nullable millisecond-date column while applying a
 * between-range filter, and writes only the values that pass into the output vector. read walks
 * the page's definition-level blocks. It decodes each new block as either an RLE run or a
 * bit-packed group, then writeFromRLE or writeFromPacked consumes its levels and evaluates the
 * filter on the value bytes at the current offset. For every row written, deltas records how many
 * rows were passed over since the previous output row. currentDelta carries that count across
 * calls and is exchanged with the owning reader through setCurrentDelta and getCurrentDelta.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenCCCorruptFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenCCCorruptFilteringPageReader.class);

  // import flag to be used to use ComparableBinary
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenCCCorruptFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Holds, for each output slot, the number of input rows skipped just before that row.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  /**
   * Mode of the block now being consumed; it stays set across read calls so that a partly consumed
   * block resumes in the same mode.
   */
  private int currentMode;

  private int totalDLCount;

  /**
   * Definition levels of the current block not yet consumed; zero makes the next read iteration
   * fetch a new block.
   */
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;

  /**
   * Receives a bit-packed block's levels; unpackedDLValuesSize is the count that unpack reported
   * and unpackedDLValuesIndex is the next level to consume.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliBetweenCCCorruptFilteringPageReader(DateMilliBetweenCCCorruptFilter filter,
                                                        PageBlockIterator pageBlockIterator,
                                                        NullableDateMilliVector values,
                                                        int maxEvalCount,
                                                        SimpleIntVector deltas,
                                                        Metrics.ColMetrics colMetrics,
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
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // outputIndex is shared with the write methods, which advance it once for each row that
    // passes.
    outputIndex = startOutputIndex;

    try{

      // Stops when the batch is full or the page has no more blocks; with room left in the batch,
      // the returned index equals startOutputIndex only in the second case, and the caller uses
      // that as its end-of-page signal.
      while(remainingToProduce() > 0){
        timer.startBlock();

        // A block is fetched only after the previous one is fully consumed, so a block cut short
        // by a full batch continues on the next call.
        if(dlCount == 0){
          if(!pageBlockIterator.hasNextBlock()){
            break;
          }
          currentMode = pageBlockIterator.readNextBlock();
          switch(currentMode) {
          case RLEBPDecoder.MODE_RLE:
            readFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            readFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: "  + currentMode);
          }
          timer.count(currentMode, dlCount);
        }
        if(canWrite()){
          switch(currentMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: "  + currentMode);
          }
        }

        timer.endBlock(currentMode);
      }

    } catch(IOException e){
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    // Both counters start at the block's size; dlCount drops as levels are consumed, while
    // totalDLCount keeps the size for timing and state reports.
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    // An RLE run repeats one level, so only its value and its length are kept.
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    // offset is a local copy of the value reader's position; it is written back at the end so the
    // next block or call continues from the right value.
    int offset = valuesDecoder.getOffset();

    for(;
        unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0;
        ){
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // Only level 1 has a value in the buffer; any other level counts as skipped and does not
      // move offset.
      if(dl == 1) {
        int offsetDelta = DateMilliBetweenCCCorruptFilter.evaluate(
                underlying,
                offset,
                start,
                end,
                valuesMutator,
                outputIndex
            );

        // A positive result is treated as a pass and the row at outputIndex is kept; otherwise
        // offset -= offsetDelta still moves forward by the result's magnitude, e.g. a result of -8
        // advances offset by 8 and only bumps currentDelta.
        if(offsetDelta > 0) {
          // Trace: for levels 1,0,1 where the first value fails and the third passes, currentDelta
          // goes to 1, then 2, so 2 is stored for that output row and the counter restarts at 0.
          deltas.set(outputIndex, this.currentDelta);
          tracer.skippedRecords(this.currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
        }
      } else {
        // not matches def filter, just increase delta
        currentDelta++;
      }
    }

    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite(){
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {

    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A run of level 1 means every row in it has a value to test; any other level skips the whole
    // run at once.
    if(rleDLValue == 1){

      while(dlCount > 0 && remainingToProduce() > 0){
        int offsetDelta = DateMilliBetweenCCCorruptFilter.evaluate(
            underlying,
            offset,
            start,
            end,
            valuesMutator,
            outputIndex
        );

        if(offsetDelta > 0) {
          this.deltas.set(outputIndex, this.currentDelta);
          tracer.skippedRecords(this.currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
        }

        dlCount--;
      }

    } else {
      // No value bytes are consumed here, so offset is written back unchanged.
      this.currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Room left in the batch, where maxEvalCount is the batch capacity.
   */
  protected int remainingToProduce(){
    return maxEvalCount - outputIndex;
  }


  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level decoder's position: the mode, the block size, the levels left,
    // the RLE value and the unpacked buffer.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing the page reader releases its block iterator.
    pageBlockIterator.close();
  }
}
