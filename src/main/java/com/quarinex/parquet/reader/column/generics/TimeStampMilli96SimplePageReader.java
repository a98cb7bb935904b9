/*
 * Decodes one plain-encoded page of 96-bit timestamps into a millisecond timestamp vector, without
 * filtering. read walks the page block by block. Each definition-level block is loaded once by
 * readFromRLE or readFromPacked, then written out by writeFromRLE or writeFromPacked. A write may
 * stop partway when maxEvalCount is reached, and the next read call resumes it. Values are pulled
 * in order from the plain values reader, whose offset is saved back after each write. Null slots
 * are never written, so the vector's validity bits must already be cleared when read is called.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This page reader is meant to be simple and lean.
 * Definition levels are read as RLE/BP blocks, values are plain encoded.
 */
public class TimeStampMilli96SimplePageReader extends PageReader {


  static final Logger logger = LoggerFactory.getLogger(TimeStampMilli96SimplePageReader.class);

  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected int outputIndex;

  /**
   * Mode of the definition-level block in progress; it survives between read calls so a partly
   * written block continues in the same mode.
   */
  private int currentMode;

  private int totalDLCount;
  /**
   * Levels of the current block not yet written to the output; zero means the next block must be
   * loaded.
   */
  private int dlCount;
  private int rleDLValue;

  /**
   * Definition levels of the current bit-packed block, one 0 or 1 per entry.
   */
  private final int[] unpackedDLValues = new int[1016];


  /**
   * For a packed block, the in-block positions of its non-null entries in ascending order; adding
   * unpackedOutputIndicesRef turns a position into an output index.
   */
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  /**
   * Next entry of unpackedOutputIndices to write; entries before it have already had their values
   * consumed.
   */
  protected int unpackedCurrentOutputIndicesIndex;


  public TimeStampMilli96SimplePageReader(PageBlockIterator pageBlockIterator,
                                  NullableTimeStampMilliVector values,
                                  int maxEvalCount,
                                  Metrics.ColMetrics metrics,
                                  ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // mode 0 is RLE, mode 1 is bit-packed
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      // Rebases the positions of a packed block left partly written by the previous call: a base
      // of 100 with a previous end of 128 becomes -28, so block position 30 maps to index 2.
      unpackedOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      // Stops when the batch is full or the page has no more blocks; the returned index tells the
      // caller how far it got.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // read block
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
        // write block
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
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    final int[] valueIndex = unpackedOutputIndices;
    // Positions recorded below are relative to the output index at which the block starts.
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Each entry's position is stored at the slot for the next non-null value, but the slot only
    // advances when the level is 1, so a null's position is overwritten: levels 1,0,1 write 0 at
    // slot 0, then 1 and 2 both at slot 1, leaving 0,2 and a size of 2.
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

  private void writeFromPacked() {
    // n levels are consumed, but only the non-null positions below lastI take a value from the
    // plain stream; the others stay null.
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      final int lastI = (outputIndex + n);

      final PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      final ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;
      // Positions are ascending, so the first one at or past lastI ends this call and stays
      // pending for the next.
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize && (indexToSet =  unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        offset = ValueWriters.readWriteValue96(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        ++unpackedCurrentOutputIndicesIndex;
      }
      // Saving the offset lets the next write, possibly in a later call, continue right after the
      // last value consumed.
      valuesReader.setValueOffset(offset);

      if (lastIndexSet != lastI - 1) {
        ValueWriters.setNull(mutator, lastI - 1, underlying);
      }
      outputIndex = lastI;
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // A run of level 1 is all non-null, so its n values are read in one bulk call; a run of
      // level 0 consumes no values.
      if (rleDLValue == 1) {
        final PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        final ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();
        offset = com.quarinex.parquet.reader.column.generics.ValueWritersBulk.readWriteValue96(underlying, offset, values, outputIndex, n);
        valuesReader.setValueOffset(offset);
        outputIndex += n;
      } else {
        // a vector's default state is with nulls unset
        outputIndex += n;
      }
      dlCount -= n;
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // The final 1 is the bit width used to describe the definition levels.
    return newRLEBPContext(
      "DL: ",
      currentMode,
      totalDLCount,
      dlCount,
      rleDLValue,
      unpackedDLValues,
      1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
