/*
 * Decodes one dictionary-encoded page of a nullable date-millisecond column into an Arrow vector.
 * Two RLE/bit-packed streams are walked side by side. Definition levels from the DL decoder decide
 * which output slots get a value, and dictionary ids from the values decoder pick that value. Each
 * id becomes a byte offset through the lookup buffer, and the value at that offset in the
 * dictionary buffer is copied to the output. The two streams' runs have independent lengths, so
 * each keeps its own mode, remaining count and unpacked array, refilled only when used up and
 * carried over between read calls.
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

import org.apache.arrow.vector.NullableDateMilliVector;

public class DateMilliSimpleDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;

  private final ReaderTimer timer;

  /*
   * Initialized during each read method call.
   */
  private RLEBPDecoder valuesDecoder;

  // ================================================
  // Start of State Variables used for Definition Levels and
  //    decoding the Dictionary Ids from the Values Decoder
  // ================================================

  // General

  private int outputIndex;
  /**
   * Mode of the current DL block; read also uses it to decide whether packed positions need
   * rebasing.
   */
  private int currentDLMode;

  // Definition Level

  private int totalDLCount;
  /**
   * DL entries of the current block still to emit; zero makes read fetch the next block.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];

  // Output Indices

  private final int[] unpackedDLOutputIndices = new int[1016];
  /**
   * Output index added to the in-block non-null positions stored in unpackedDLOutputIndices; the
   * size and current-index fields track how many there are and which is next.
   */
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  private int unpackedDLCurrentOutputIndicesIndex;

  // Values Decoder

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id run; zero makes readFromValuesDecoderIfRequired read a
   * new header.
   */
  private int valuesCount;
  /**
   * Id repeated through an RLE id run.
   */
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  /**
   * Next unread entry of unpackedValues in a packed id run.
   */
  private int unpackedValuesCurrentIndex;

  /*
   * Warning: this object should be entirely re-usable across batches.
   */
  public DateMilliSimpleDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                NullableDateMilliVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;

    timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // The dictionary-id decoder is fetched again on each call and must exist.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    if(currentDLMode == RLEBPDecoder.MODE_PACKED){
      // Subtracting the previous call's end index re-expresses a partly used packed block's
      // positions for the new call. For example, a block begun at 90 whose batch ended at 100 gets
      // -10, so position 10 maps to output 0 when the new batch starts at 0.
      unpackedDLOutputIndicesRef -= outputIndex;
    }

    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentDLMode = pageBlockIterator.readNextBlock();

          switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            readFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            readFromPacked();
            break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }

          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
        case RLEBPDecoder.MODE_RLE:
          writeFromRLE();
          break;
        case RLEBPDecoder.MODE_PACKED:
          writeFromPacked();
          break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);

    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked()
    throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    int[] valueIndex = unpackedDLOutputIndices;
    unpackedDLOutputIndicesRef = outputIndex;

    int currentIndex = 0;
    // The position is stored at currentIndex, which only advances on level 1, so nulls are
    // overwritten. Levels [1,0,1,1] give [0,2,3] with a size of 3.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }

    unpackedDLOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked()
    throws IOException {
    int n = Math.min(remainingToProduce(), dlCount);

    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);

      dlCount -= n;

      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromPackedFromValuesDecoder(int toWrite)
    throws IOException {

    Preconditions.checkState(toWrite <= dlCount);
    int expectedOutputIndex = outputIndex + toWrite;

    int localOutputIndex = this.outputIndex;
    int lastOutputIndexSet = localOutputIndex - 1;

    while (toWrite > 0) {
      int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // When the block has no non-null positions left, the remaining slots are nulls and are
      // skipped without touching the id stream.
      if (nonNullDLsRemaining <= 0) {
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      readFromValuesDecoderIfRequired();
      // A range of n slots holds at most n non-null positions, so capping n by valuesCount never
      // consumes more ids than the run has. For levels [1,0,1,1,1], an RLE run of 2 ids and
      // toWrite 5: the first pass covers slots 0-1 and writes slot 0, the second covers slot 2
      // with the one id left, and the third reads a new id header before continuing at slot 3.
      final int n = Math.min(toWrite, valuesCount);

      final int lastI = localOutputIndex + n;

      int indexToSet;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // Every id in an RLE run is the same, so the dictionary offset is looked up once for the
          // whole run.
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize &&
            (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize &&
            (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI){

            final int nextRead = unpackedValues[unpackedValuesCurrentIndex];
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, nextRead, outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;

            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
            unpackedValuesCurrentIndex++;
          }

          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      // The range advances by all n slots even when fewer ids were used, since its remaining slots
      // were nulls.
      localOutputIndex = lastI;
      toWrite -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;

    // If the last slot written in this call got no value, it is explicitly set null through
    // ValueWriters.
    if(lastOutputIndexSet != localOutputIndex-1) {
      ValueWriters.setNull(outputMutator, localOutputIndex-1, dictionaryBuffer);
    }
  }

  private void writeFromRLE()
    throws IOException {
    int n = Math.min(remainingToProduce(), dlCount);

    if (n > 0) {
      // Level 1 means every slot in the run gets a value; other levels leave the slots untouched
      // as nulls.
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        // Nulls
        outputIndex += n;
      }

      dlCount -= n;

      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLEFromValuesDecoder(int toWrite)
    throws IOException {

    Preconditions.checkState(toWrite <= dlCount);
    Preconditions.checkState(rleDLValue == 1);
    int expectedOutputIndex = outputIndex + toWrite;

    int localOutputIndex = this.outputIndex;

    while (toWrite > 0) {
      int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      // With every slot non-null, each pass consumes exactly n ids, bounded by the batch, the DL
      // run and the id run.
      final int n = Math.min(toWrite, valuesCount);

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (localOutputIndex < loopStartingOutputIndex + n){
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex++);
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          // Packed ids are read through a local index that is stored back after the loop.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < loopStartingOutputIndex + n){
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex++], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex++);
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      valuesCount -= n;
      toWrite -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  private void readFromValuesDecoderIfRequired()
    throws IOException {
    // A new id header is read only when the current run is fully consumed, so an id run can span
    // DL blocks and read calls.
    if(valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch(currentValuesMode) {
    case RLEBPDecoder.MODE_RLE:
      rleValuesValue = valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    case RLEBPDecoder.MODE_PACKED:
      // unpack fills unpackedValues, and reading restarts at index 0.
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesCurrentIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both streams: DL state uses bit width 1, and id state uses the width
    // reported by the decoder from the latest read call.
    return ImmutableMap.<String, Object> builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed here; the dictionary buffers are passed in and not
    // released by this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
