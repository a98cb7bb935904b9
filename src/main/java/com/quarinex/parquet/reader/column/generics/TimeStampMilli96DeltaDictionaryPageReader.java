/*
 * Decodes a page of dictionary-encoded 96-bit timestamp data into a NullableTimeStampMilliVector,
 * filling only the rows chosen by per-slot skip counts from the deltas vector. read walks
 * definition-level blocks from the PageBlockIterator; each block is either an RLE run or a
 * bit-packed group. For each selected row, a level of 1 takes the next dictionary id and copies
 * the looked-up dictionary value into the output; any other level leaves the slot unwritten. Rows
 * that are skipped still use up their dictionary ids, so the id stream stays in step with the
 * levels. Block positions, id runs and currentDelta all persist between read calls, so one block
 * or one skip can span several batches.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeStampMilli96DeltaDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator mutator;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive upper bound on outputIndex for the current batch. With its default of zero, read
   * produces nothing.
   */
  private int maxEvalCount;
  /**
   * Holds, for each output slot, how many source rows to skip before the row that fills that slot.
   * It is read after each slot is produced.
   */
  protected final SimpleIntVector deltas;

  // Values Decoding
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output slot to fill; it advances for null and non-null rows alike.
   */
  private int outputIndex;

  // Definition Levels Decoding
  private int currentDLMode; // 0 = RLE, 1 = Packed
  private int totalDLCount;
  /**
   * Levels not yet consumed in the current definition-level block; zero makes read load the next
   * block.
   */
  private int dlCount;
  private int rleDLValue;

  /*
   * Buffer holding the unpacked definition levels of the current packed block.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  // Dictionary Ids Decoding
  private int currentValuesMode; // 0 = RLE, 1 = Packed
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run; zero makes readFromValuesDecoderIfRequired load the
   * next run.
   */
  private int valuesCount;
  private int rleValuesValue;

  /*
   * Buffer holding the unpacked dictionary ids of the current packed block.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows still to skip before the next row to read. A skip larger than the rest of the block
   * carries over into later blocks and later read calls.
   */
  protected int currentDelta;

  public TimeStampMilli96DeltaDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      NullableTimeStampMilliVector output,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.mutator = output.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
    this.deltas = deltas;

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
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    // The decoder is taken again on each call, and a null decoder fails here rather than at the
    // first id read.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is loaded only once the current one is used up, so a partly consumed
        // block resumes where the previous call stopped.
        if (dlCount == 0) {
          // No blocks are left in the page, so read returns with fewer than maxEvalCount slots
          // filled; the returned index shows how far it got.
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          } else {
            currentDLMode = pageBlockIterator.readNextBlock();
          }

          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // Packed
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // Packed
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
      return outputIndex;
    } catch (Exception e) {
      // Any failure is rethrown with the column description and the slot being filled, which
      // locates the failing row.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it wrote; only that many entries of unpackedDLValues belong
    // to this block.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws Exception {
    // Each pass skips currentDelta rows and then consumes one row. A level of 1 writes its value;
    // any other level only advances outputIndex, leaving the slot null. The loop stops when the
    // block ends, the batch is full, or the pending skip reaches past the rows left in the block,
    // which skipPackedRemainder then absorbs.
    while ( unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount ) {
      final int dl = skipDeltaToNextUnpackedDL();
      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        ++outputIndex;
      }

      ++unpackedDLValuesIndex;
      --dlCount;

      // Once the batch is full, currentDelta is reset to 0, so the next read continues at the very
      // next row unless the caller sets another skip.
      if ( remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        // Load the skip for the slot just advanced to.
        currentDelta = deltas.get(outputIndex);
      }
    }

    skipPackedRemainder();
  }

  /**
   * Moves past currentDelta rows and returns the level of the row after them. Each skipped
   * non-null row owns a dictionary id, so the levels are summed to find how many ids to skip. For
   * example, levels [1,0,1,1] at index 0 with currentDelta 2 sum to 1: one id is skipped, the
   * index becomes 2 and the returned level is 1. The caller's guard currentDelta < dlCount keeps
   * the returned index inside the block.
   */
  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    // count the non-null values covered by the delta up to the next value to read
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; ++i) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    skipDictionaryIdValues(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  /**
   * Runs when the pending skip covers every row left in the block. All those rows are dropped,
   * their ids are skipped, and currentDelta keeps the excess; with 2 rows left and currentDelta 5,
   * currentDelta becomes 3 for the next block.
   */
  protected final void skipPackedRemainder() throws Exception {
    if ( unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta >= dlCount ) {
      // skip the remainder: all ndl remaining
      int valuesToSkip = 0;
      final int lastI = unpackedDLValuesIndex + dlCount;
      for( int i = unpackedDLValuesIndex; i < lastI; ++i ) {
        valuesToSkip += unpackedDLValues[i];
      }
      skipDictionaryIdValues(valuesToSkip);
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  private void writeFromRLE() throws Exception {
    // A run of level 1 means every row in it is non-null, so each skipped row costs exactly one
    // dictionary id. Any other run is entirely null and consumes no ids.
    if (rleDLValue == 1) {
      writeFromRLESpecific();
    } else {
      // let's ignore the ndl blocks, special case where no data to write here (null data)
      while ( dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount ) {
        // Consumes the skipped rows and the selected null row together; the slot is left
        // unwritten.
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
   * In a level-1 run, skip currentDelta ids, then decode one value for the selected row. For
   * example, with dlCount 10 and currentDelta 3, three ids are skipped, the fourth is written and
   * dlCount drops to 6.
   */
  protected void writeFromRLESpecific() throws Exception {
    while ( dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount ) {
      // skip data values
      skipDictionaryIdValues(currentDelta);
      dlCount -= (currentDelta + 1);
      writeCurrentDictionaryIdToOutput();

      if ( remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        currentDelta = deltas.get(outputIndex);
      }
    }

    skipRLERemainder();
  }

  /**
   * Skips ids across run boundaries, loading new runs as needed. In a packed run the index into
   * unpackedValues must move as well, while an RLE run only needs its count reduced.
   */
  private void skipDictionaryIdValues(int toSkip) throws Exception {
    while (toSkip > 0) {
      readFromValuesDecoderIfRequired();
      final int canSkip = Math.min(toSkip, valuesCount);
      toSkip -= canSkip;
      valuesCount -= canSkip;

      if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
        unpackedValuesIndex += canSkip;
      }
    }
  }

  /**
   * Writes the value for the next dictionary id at outputIndex. The id is resolved through the
   * lookup buffer to an offset in dictionaryBuffer, and ValueWriters writes the 96-bit value found
   * there through the mutator.
   */
  private void writeCurrentDictionaryIdToOutput() throws Exception {
    readFromValuesDecoderIfRequired();
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        // RLE
        final int rleOffset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, mutator);
        ValueWriters.readWriteValue96(dictionaryBuffer, rleOffset, mutator, outputIndex);
        break;
      case RLEBPDecoder.MODE_PACKED:
        // Packed
        final int packedOffset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);
        ValueWriters.readWriteValue96(dictionaryBuffer, packedOffset, mutator, outputIndex);
        ++unpackedValuesIndex;
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }

    --valuesCount;
    ++outputIndex;
  }

  /**
   * Loads a new id run only when the current one is spent, so skipping and writing draw from the
   * same run.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        // RLE
        rleValuesValue = valuesDecoder.getRLEValue();

        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        // Packed
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;

        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Handles a level-1 run whose pending skip covers all rows left in it. Every remaining row has
   * an id, so dlCount ids are skipped and the excess skip carries over.
   */
  protected final void skipRLERemainder() throws Exception {
    if ( dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount ) {
      skipDictionaryIdValues(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * Slots still to fill in this batch; zero or less ends every loop.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build()
        ;
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }

}
