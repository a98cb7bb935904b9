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

/**
 * Writes up to maxEvalCount values from one dictionary-encoded page. Definition-level blocks and
 * dictionary-id blocks are decoded separately and can each stay partly consumed across calls to
 * read().
 */
public class DateMilliPotentialCorruptSimpleDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;

  private RLEBPDecoder valuesDecoder;

  /**
   * Position where the next value is written into the vector
   */
  private int outputIndex;

  /**
   * Keeps track where the definition level reader is
   */
  private int currentDLMode;

  /**
   * Total values stored in the defn levels keeper
   */
  private int totalDLCount;

  /**
   * Number of definition levels left to be read
   */
  private int dlCount;

  /**
   * RLE value of definition level
   */
  private int rleDLValue;

  /**
   * If the mode is bit-packed, then this array keeps unpacked definition levels
   */
  private final int[] unpackedDLValues = new int[1016];

  /**
   * stores values of the output indices of non-null values
   */
  private final int[] unpackedDLOutputIndices = new int[1016];

  /**
   * reference to the current output index
   */
  private int unpackedDLOutputIndicesRef;

  /**
   * Max size of unpacked definition levels
   */
  private int unpackedDLOutputIndicesSize;

  /**
   * points to the next output index
   */
  private int unpackedDLCurrentOutputIndicesIndex;

  /**
   * Keeps track where the values reader is
   */
  private int currentValuesMode;

  /**
   * Total dictionary ids stored in the current values block
   */
  private int totalValuesCount;

  /**
   * Number of dictionary ids left to be read
   */
  private int valuesCount;

  /**
   * RLE value of dictionary id
   */
  private int rleValuesValue;

  /**
   * If the mode is bit-packed, then this array keeps unpacked dictionary ids
   */
  private final int[] unpackedValues = new int[1016];

  /**
   * Current index of unpacked dictionary ids
   */
  private int unpackedValuesCurrentIndex;

  public DateMilliPotentialCorruptSimpleDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                             ArrowBuf dictionaryBuffer,
                                                             ArrowBuf dictionaryLookupBuffer,
                                                             NullableDateMilliVector output,
                                                             int maxEvalCount,
                                                             final Metrics.ColMetrics metrics,
                                                             ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  /**
   * Read definition levels and dictionary encoded values and write into the output vector
   *
   * @return number of entries actually read
   */
  @Override
  public int read(int startOutputIndex) {
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    // A bit-packed definition-level block left unfinished by the previous call is rebased to start
    // at output index 0. Example: the block started at 90 and the last batch ended at 100, so the
    // ref becomes -10 and level 10 of the block maps to index 0.
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      unpackedDLOutputIndicesRef = unpackedDLOutputIndicesRef - outputIndex;
    }
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition-level block is read only once the current one is used up. Returning an
        // unchanged outputIndex means the page has no more blocks.
        if (dlCount == 0) {
          // read a new block of definition levels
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

          // The timer is fed only when a new block is read, not on each write round.
          timer.count(currentDLMode, dlCount);
        }

        // try to write as many entries as possible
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
    } catch (final Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    final int count = dlDecoder.unpack(unpackedDLValues);
    // count is the number of levels unpacked, at most the 1016 slots of unpackedDLValues.
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    // Keep track of the output indices of the non-null values, ignore null value holes
    final int[] valueIndex = unpackedDLOutputIndices;
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    for (int i = 0; i < count; ++i) {
      // Levels are 0 or 1. A 0 leaves currentIndex in place, so the next position overwrites that
      // slot. Example: levels [1,0,1,1] give indices [0,2,3] and a size of 3.
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }
    unpackedDLOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLCurrentOutputIndicesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws IOException {
    // Caps the write at both the room left in the batch and the levels left in the block. Any
    // leftover levels are written on the next read().
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * looks up dictionary encoded values (ids) and stores them in the vector
   * <p>
   * It only stores non-null value of the current batch, ignore the ones in the holes
   * <p>
   * - reads the next block of dictionary ids when the current one is consumed
   * - writes 'n' values per round, n being min (values to write, ids left in the block)
   * - only the output indices of non-null definition levels get a value
   * - if the last index of the batch got no value, it is set to null
   *
   * @throws IOException
   */
  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    int lastOutputIndexSet = localOutputIndex - 1;

    for (; toWrite > 0; ) {
      // First, find the non-null values remaining to be written
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      if (nonNullDLsRemaining <= 0) {
        // no more non-null dls, just update the output index and quit
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      // Dictionary-id blocks are independent of definition-level blocks, so ids left from an
      // earlier block are used first.
      readFromValuesDecoderIfRequired();

      // try to write 'n' values
      final int n = Math.min(toWrite, valuesCount);
      /*
       * (1) write the value at the next non-null output index while it is below the bound of this round
       * (2) shift to the next non-null output index and start from (1)
       * at the end, the last index is set to null if it got no value
       */
      // output index bound of this round
      final int lastI = localOutputIndex + n;
      int offset = 0;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // In an RLE id run every value shares one id, so the dictionary offset is looked up once
          // for the whole run.
          offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          int indexToSet;
          while ((unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize)
              && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          while ((unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize)
              && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;

            // Increment unpacked values index
            unpackedValuesCurrentIndex++;
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      // The index moves to the round bound even when holes meant fewer than n values were written.
      localOutputIndex = lastI;
      toWrite -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;

    if (lastOutputIndexSet != localOutputIndex - 1) {
      // set the last value to be null
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        // A run of nulls only moves the index forward. These slots are never written.
        outputIndex += n;
      }
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * writes values for a run-length encoded block of definition levels
   * In this method, only the definition level is 1 so we need to read from the values decoder.
   * <p>
   * - writes the minimum of values to write and dictionary ids left in the current block
   * - If the current block of dictionary ids doesn't hold any value then reads a new block
   *
   * @throws IOException
   */
  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    Preconditions.checkState(rleDLValue == 1);
    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;

    for (; toWrite > 0; ) {

      final int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();

      // try to write n values.
      final int n = Math.min(toWrite, valuesCount);

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          // The unpacked id index is kept in a local during the loop and stored back after it.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < loopStartingOutputIndex + n) {
            final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
            localUnpackedValuesCurrentIndex++;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      // Run-length writes fill every slot, so exactly n ids are used, unlike the bit-packed case.
      valuesCount -= n;
      toWrite -= n;
    }
    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  /**
   * read a new block from the buffer when the block is empty
   *
   * @throws IOException
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    // Leftover ids are kept across rounds and across read() calls. A new header is read only when
    // none remain.
    if (valuesCount > 0) {
      // The current mode has remaining to be consumed
      return;
    }

    // read a new block from the page
    currentValuesMode = valuesDecoder.readHeader();

    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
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
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
