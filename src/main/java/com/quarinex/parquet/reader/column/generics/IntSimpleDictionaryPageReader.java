/*
 * Decodes one Parquet data page of a nullable int column whose values are dictionary ids, writing
 * the looked-up ints into a shared NullableIntVector. read() walks two run streams together:
 * definition-level blocks from the PageBlockIterator decide which output positions hold values,
 * and a separate dictionary-id decoder supplies one id per defined position. A block in either
 * stream is either run-length (one repeated value) or bit-packed (an unpacked array). Each id
 * becomes a byte offset through the lookup buffer, and the int at that offset is copied from the
 * dictionary buffer. Cursors for both streams live in fields, so a block left half written when
 * the batch fills is resumed by the next read() call.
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

import org.apache.arrow.vector.NullableIntVector;

public class IntSimpleDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output position, counted from the start of the current batch; read() returns it and
   * remainingToProduce() measures it against maxEvalCount.
   */
  private int outputIndex;

  /**
   * Mode of the current definition-level block, which decides whether writeFromRLE or
   * writeFromPacked consumes it.
   */
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition-level entries of the current block not yet turned into output positions; when it
   * reaches zero, read() loads the next block.
   */
  private int dlCount;
  /**
   * Level repeated across a whole RLE block; 1 means every position is defined, and any other
   * value leaves the positions null.
   */
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * For a packed block, the block positions whose level is defined, in ascending order, as built
   * by readFromPacked.
   */
  private final int[] unpackedDLOutputIndices = new int[1016];
  /**
   * Output index that block position 0 maps to, so block position p lands at this value plus p.
   */
  private int unpackedDLOutputIndicesRef;
  /**
   * Number of valid entries in unpackedDLOutputIndices, which is the number of defined positions
   * in the block.
   */
  private int unpackedDLOutputIndicesSize;
  /**
   * Cursor into unpackedDLOutputIndices pointing at the next defined position to fill.
   */
  private int unpackedDLCurrentOutputIndicesIndex;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id block; readFromValuesDecoderIfRequired loads a new block
   * only when this reaches zero.
   */
  private int valuesCount;
  private int rleValuesValue;
  /**
   * Ids of a bit-packed id block, consumed through unpackedValuesCurrentIndex.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesCurrentIndex;

  public IntSimpleDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer,
                                       ArrowBuf dictionaryLookupBuffer, NullableIntVector output,
                                       int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {

    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // The id decoder is fetched again on each call and must be present, because every defined
    // position needs a dictionary id.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    // Mode 1 is bit-packed: rebase the unpacked indices onto the new output start
    if (this.currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // Example with the next batch starting at 0: ref 1000 and a previous end of 1024 give ref
      // -24, so block position 30, which was output 1030, now lands at index 6.
      this.unpackedDLOutputIndicesRef -= this.outputIndex;
    }
    this.outputIndex = startOutputIndex;

    try {
      // Each pass either loads a new definition-level block or continues the current one. It stops
      // when the batch is full or the page has no blocks left, and in the second case the returned
      // index can equal the start index.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (this.dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          // readNextBlock returns the block's mode; readFromRLE or readFromPacked then takes the
          // count and levels from getDlDecoder().
          this.currentDLMode = pageBlockIterator.readNextBlock();
          switch (this.currentDLMode) {
            case RLEBPDecoder.MODE_RLE:
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentDLMode);
          }
          timer.count(this.currentDLMode, this.dlCount);
        }
        switch (this.currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + this.currentDLMode);
        }
        timer.endBlock(this.currentDLMode);
      }
      return this.outputIndex;
    } catch(Exception e) {
      // Any failure is rethrown with the column's description and the output index reached,
      // keeping the cause.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(this.output.getField()), this.outputIndex), e);
    }
  }

  /**
   * Loads an RLE definition-level block: its count becomes dlCount and its single repeated level
   * goes into rleDLValue.
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;

    Preconditions.checkArgument(this.dlCount >= 0);
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
  }

  /**
   * Unpacks a bit-packed definition-level block and compacts the positions of its defined entries,
   * anchored at the current output index.
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(this.unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    final int[] valueIndex = this.unpackedDLOutputIndices;
    this.unpackedDLOutputIndicesRef = this.outputIndex;
    int currentIndex = 0;
    // Each position is written to the next free slot, but the slot advances only by that
    // position's level, so a level-0 entry is overwritten by the next position. For example,
    // levels [1,0,1,1] give indices [0,2,3] and a size of 3.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += this.unpackedDLValues[i];
    }
    this.unpackedDLOutputIndicesSize = currentIndex;
    this.totalDLCount = count;
    this.dlCount = this.totalDLCount;
    this.unpackedDLCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(this.totalDLCount, this.unpackedDLValues);
  }

  private void writeFromPacked() throws IOException {
    // Smaller of what can be written and what maximum to write
    final int n = Math.min(remainingToProduce(), this.dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);

      // The n positions count as consumed whether they held values or nulls.
      this.dlCount -= n;
      Preconditions.checkArgument(this.dlCount >= 0);
    }
  }

  /**
   * Fills the next toWrite output positions of a packed definition-level block, writing ints only
   * at defined positions.
   */
  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= this.dlCount);

    // The window always advances by the full toWrite, however many values it receives; the check
    // at the end confirms this.
    final int expectedOutputIndex = this.outputIndex + toWrite;
    int localOutputIndex = this.outputIndex;
    // Track the last output index set. This is used to potentially null the last entry.
    int lastOutputIndexSet = localOutputIndex - 1;

    while (toWrite > 0) {
      final int nonNullDLsRemaining = this.unpackedDLOutputIndicesSize - this.unpackedDLCurrentOutputIndicesIndex;

      if (nonNullDLsRemaining <= 0) {
        // No more defined values, bail.
        localOutputIndex += toWrite;
        break;
      }

      // Each window is capped at the ids left in the current id block, so the defined positions
      // inside it cannot exceed the available ids. With 3 ids left and toWrite 10, only the next 3
      // positions are scanned before the id block is checked again.
      readFromValuesDecoderIfRequired();
      final int n = Math.min(toWrite, this.valuesCount);

      final int lastI = localOutputIndex + n;

      final NullableIntVector.Mutator localOutputMutator = outputMutator;
      int indexToSet;
      // The base is copied to a local because it stays fixed for the whole block.
      final int unpackedDLOutputIndicesRef = this.unpackedDLOutputIndicesRef;

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
        {
          // An RLE id block repeats one id, so its dictionary offset is looked up once for every
          // position it fills.
          int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, this.rleValuesValue, outputMutator);
          // Defined positions are filled in order until one falls at or beyond lastI; that
          // position waits for the next window.
          while (this.unpackedDLCurrentOutputIndicesIndex < this.unpackedDLOutputIndicesSize &&
            (indexToSet = unpackedDLOutputIndicesRef + this.unpackedDLOutputIndices[this.unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            ValueWriters.readWriteValue(this.dictionaryBuffer, offset, localOutputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            --this.valuesCount;
            this.unpackedDLCurrentOutputIndicesIndex++;
          }
        }
        break;
        case RLEBPDecoder.MODE_PACKED:
        {
          while (this.unpackedDLCurrentOutputIndicesIndex < this.unpackedDLOutputIndicesSize &&
            (indexToSet = unpackedDLOutputIndicesRef + this.unpackedDLOutputIndices[this.unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            // Packed ids are consumed one per defined position, and the id cursor advances
            // together with the position cursor.
            int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, this.unpackedValues[this.unpackedValuesCurrentIndex],
              outputMutator);
            ValueWriters.readWriteValue(this.dictionaryBuffer, offset, localOutputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            --this.valuesCount;
            this.unpackedDLCurrentOutputIndicesIndex++;
            this.unpackedValuesCurrentIndex++;
          }
        }
        break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + this.currentValuesMode);
      }
      toWrite -= n;
      // The window end becomes the new local index even when some positions in the window were
      // null.
      localOutputIndex = lastI;
    }
    Preconditions.checkState(expectedOutputIndex == localOutputIndex,
      "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    this.outputIndex = localOutputIndex;
    // If the run's last position got no value, it is passed to ValueWriters.setNull. For example,
    // with positions 5 and 6 written in a run ending before 8, index 7 is set null.
    if (lastOutputIndexSet != localOutputIndex - 1) {
      ValueWriters.setNull(this.outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    // Smallest of what can be written and what maximum to write
    final int n = Math.min(remainingToProduce(), this.dlCount);
    if (n > 0) {
      if (this.rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        // Null entries: nothing to write, the validity bits stay unset
        this.outputIndex += n;
      }
      // The run shrinks by n even when the batch filled first, so the rest of the run is written
      // by the next read().
      this.dlCount -= n;
      Preconditions.checkArgument(this.dlCount >= 0);
    }
  }

  /**
   * Writes toWrite consecutive defined positions, pulling one dictionary id per position across as
   * many id blocks as needed.
   */
  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= this.dlCount);
    Preconditions.checkState(this.rleDLValue == 1);

    final int expectedOutputIndex = this.outputIndex + toWrite;
    int localOutputIndex = this.outputIndex;

    while (toWrite > 0) {
      final int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      // Smaller of what we want to write and what is left in the decoded data
      final int n = Math.min(toWrite, this.valuesCount);
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // One offset serves the whole RLE id run.
          final int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, this.rleValuesValue, outputMutator);

          while (localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValue(this.dictionaryBuffer, offset, this.outputMutator, localOutputIndex);
            localOutputIndex += 1;
          }
        }
        break;
        case RLEBPDecoder.MODE_PACKED: {
          // The id cursor is worked on as a local inside the loop and stored back once the loop
          // finishes.
          int localUnpackedValuesCurrentIndex = this.unpackedValuesCurrentIndex;
          final NullableIntVector.Mutator localOutputMutator = outputMutator;
          final ArrowBuf localDictionaryLookupBuffer = dictionaryLookupBuffer;
          while (localOutputIndex < loopStartingOutputIndex + n) {
            final int offset = DictionaryUtils.getDictionaryValueOffset(localDictionaryLookupBuffer, this.unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, localOutputMutator, localOutputIndex);
            localUnpackedValuesCurrentIndex += 1;
            localOutputIndex += 1;
          }
          this.unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
        }
        break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      toWrite -= n;
      // Lowering valuesCount by n in both modes lets readFromValuesDecoderIfRequired load the next
      // id block on the following pass.
      this.valuesCount -= n;
    }
    // Check expected output index has been reached.
    Preconditions.checkState(expectedOutputIndex == localOutputIndex,
      "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    this.outputIndex = localOutputIndex;
  }

  /**
   * Loads the next dictionary-id block only when the current one is used up, so one block can span
   * several writes and several read() calls.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (this.valuesCount > 0) {
      return;
    }
    // Load the next block
    this.currentValuesMode = valuesDecoder.readHeader();
    // The block size comes from getCount, not from the return value of unpack.
    this.totalValuesCount = valuesDecoder.getCount();
    this.valuesCount = this.totalValuesCount;
    switch (this.currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        this.rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(this.totalValuesCount, this.rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        valuesDecoder.unpack(this.unpackedValues);
        // The id cursor restarts at 0 because the unpacked ids replace the previous block.
        this.unpackedValuesCurrentIndex = 0;
        tracer.dictIdPackedBlockRead(this.totalValuesCount, this.unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + this.currentValuesMode);
    }
  }

  /**
   * Positions still free in the batch; this reaches zero when outputIndex reaches maxEvalCount.
   */
  private int remainingToProduce() {
    return maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", this.currentDLMode, this.totalDLCount, this.dlCount, this.rleDLValue, this.unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", this.currentValuesMode, this.totalValuesCount, this.valuesCount, this.rleValuesValue, this.unpackedValues, this.valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }

}
