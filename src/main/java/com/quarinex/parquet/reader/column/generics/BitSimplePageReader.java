/*
 * Decodes one plain-encoded page of a boolean column into a NullableBitVector, batch by batch.
 * read walks the page's definition-level blocks, RLE runs or bit-packed groups, and copies values
 * from the page's BooleanValuesReader only into slots whose level is 1. The reader's offset
 * advances as values are consumed. Level-block state is kept in fields, so a block cut off when
 * the batch fills continues in the next read call, while the values reader keeps its own offset
 * between calls.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitSimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BitSimplePageReader.class);

  private final NullableBitVector values;
  private final NullableBitVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;

  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Next output slot to fill and the value read returns; bit-packed positions are anchored
   * relative to it.
   */
  protected int outputIndex;

  // the DL section of the page
  private int currentMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  /**
   * Levels of the current bit-packed block; one block must fit in 1016 entries.
   */
  private final int[] unpackedDLValues = new int[1016];

  /**
   * Positions within the current bit-packed block whose level is 1. Ref is the output slot of
   * position 0, Size counts the valid entries, and the last field is the next entry to write.
   */
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public BitSimplePageReader(PageBlockIterator pageBlockIterator, NullableBitVector values, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer){
    super();
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // mode 1 is bit-packed: rebase the output indices to the new start index
    if(currentMode == RLEBPDecoder.MODE_PACKED) {
      // Moves the anchor into the new batch's numbering, which starts at 0 here; an anchor of 900
      // after a batch ending at 1000 becomes -100.
      unpackedOutputIndicesRef -= outputIndex;
    }
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // Zero means the last block is used up; a block left over from the previous call is
        // continued instead.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            //Prepare next block to be read
            currentMode = pageBlockIterator.readNextBlock();

            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE: {
                readFromRLE();
                break;
              }

              case RLEBPDecoder.MODE_PACKED: {
                readFromPacked();
                break;
              }

              default: {
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
              }
            }

            timer.count(currentMode, dlCount);
          } else {
            //No blocks left in the current page.
            break;
          }
        }

        //Read values
        switch (currentMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }

          case RLEBPDecoder.MODE_PACKED: {
            writeFromPacked();
            break;
          }

          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }

        timer.endBlock(currentMode);
      }

      return outputIndex;
    } catch(Exception e){
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Keeps position i only when its level is 1, since only then does currentIndex advance; levels
    // [0,1,1,0] yield [1,2] with size 2.
    for (int i = 0; i < count; ++i) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }
    unpackedOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = count;
    unpackedCurrentOutputIndicesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked(){
    // Bounded by both the batch and the block; value-bearing positions at or past lastI stay
    // pending for the next call.
    final int n = Math.min(remainingToProduce(), dlCount);

    if(n > 0) {
      final int lastI = outputIndex + n;

      final BooleanValuesReader valuesReader = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
      final ArrowBuf underlying = valuesReader.getUnderlying();
      // Offset into the reader's underlying buffer; readWriteValue returns the offset after the
      // value it consumed.
      int offset = valuesReader.getOffset();
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;

      //Loop while the next index is less than lastI
      while(unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize) {
        indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex];
        if(indexToSet < lastI) {
          offset = ValueWriters.readWriteValue(valuesReader, offset, mutator, indexToSet);
          lastIndexSet = indexToSet;
          unpackedCurrentOutputIndicesIndex++;
        }else {
          break;
        }
      }

      // Stores the advanced offset back so the next write starts at the next unread value.
      valuesReader.setValueOffset(offset);

      //Making sure the last index to set is set to null
      if(lastIndexSet != lastI - 1){
        // Runs only when no value landed on the final slot of the range; other null slots are left
        // untouched.
        ValueWriters.setNull(mutator, lastI-1, underlying);
      }

      outputIndex = lastI;
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE(){
    final int n = Math.min(remainingToProduce(), dlCount);

    if(n > 0) {
      // A run of level 1 has a value in every slot, so n values are copied in one bulk call; any
      // other level advances over n null slots.
      if (rleDLValue == 1) {
        final BooleanValuesReader valuesReader = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
        valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();

        offset = ValueWritersBulk.readWriteValue(valuesReader,  offset, values, outputIndex, n);

        valuesReader.setValueOffset(offset);

        outputIndex += n;
      } else {
        outputIndex += n;
      }

      dlCount -= n;
    }
  }

  private int remainingToProduce(){
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic state covers only the level stream, reported with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
