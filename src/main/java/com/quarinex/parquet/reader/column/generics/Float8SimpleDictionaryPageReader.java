/*
 * Decodes one dictionary-encoded data page of a nullable double column into an Arrow vector, one
 * batch at a time. read walks definition-level (DL) blocks from the page block iterator. An RLE DL
 * block is either a run of nulls, which only advances the output index, or a run of non-nulls. A
 * packed DL block is expanded into a compact list of non-null positions. Each non-null slot takes
 * a dictionary id from a second RLE/bit-packed stream, resolves it to an offset through the lookup
 * buffer, and copies the double from the dictionary buffer. DL and id block progress lives in
 * fields, so a block cut off at a batch boundary resumes on the next read call.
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

import org.apache.arrow.vector.NullableFloat8Vector;

public class Float8SimpleDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  /**
   * Shared with the creating column reader, which passes the same buffer to every dictionary page
   * reader it makes; this class never closes it.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the offset of its value in dictionaryBuffer, through
   * DictionaryUtils.getDictionaryValueOffset.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;
  /**
   * Dictionary-id decoder, fetched again from the page block iterator at the start of each read
   * call.
   */
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // DL
  private int currentDLMode;
  private int totalDLCount;
  /**
   * DL entries of the current block still to be consumed; zero means the next block must be read
   * before anything is written.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];

  /**
   * Compacted list of the block positions that hold non-null values, built by readFromPacked.
   */
  private final int[] unpackedDLOutputIndices = new int[1016];
  // Keeps a reference of outputIndex before unpacking
  private int unpackedDLOutputIndicesRef;
  // Number of non-null values in the unpacked block
  private int unpackedDLOutputIndicesSize;
  /**
   * Next entry of unpackedDLOutputIndices to write; entries before it are already in the output.
   */
  private int unpackedDLCurrentOutputIndicesIndex;

  // Values
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id block; readFromValuesDecoderIfRequired loads the next
   * block only when this reaches zero.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  /**
   * Next id to consume from unpackedValues while the id block is bit-packed.
   */
  private int unpackedValuesCurrentIndex;


  public Float8SimpleDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, NullableFloat8Vector output, int maxEvalCount, Metrics.ColMetrics metrics,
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

  @Override
  public int read(int startOutputIndex) {
    // The values decoder must expose a dictionary id decoder; checkNotNull fails the read
    // otherwise.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    // Example: a packed block unpacked at output 4000 (ref 4000) whose batch stopped at 4096 has
    // ref -96 after this step, so its DL position 96 maps to -96 + 96 = 0 when the next batch
    // starts at 0.
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // We have unpacked values. Start off with a negative outputIndex relative to what it was before
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      // Loop while there are values that can be decoded and written
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new DL block is read only once the previous one is fully consumed; when the page has
        // no more blocks the loop ends early.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          // Initialize the DL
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
    } catch (Exception e) {
      // Any failure is rethrown with the column and the output position reached.
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex),
          e);
    }
    // Returning startOutputIndex unchanged tells the caller this page has nothing more to produce.
    return outputIndex;
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    // The run value decides the whole run: writeFromRLE treats 1 as non-null and anything else as
    // null.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // Unpack the values
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    // Build a list of the output positions of the non null values (advancing output by skipped count)
    final int[] valueIndex = unpackedDLOutputIndices;
    // The positions stored below are relative to the block start, and this is the output index
    // they are offset from; read rebases it when a new batch begins.
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Each DL value is added to the write cursor, so a 1 keeps the slot just filled while a 0 lets
    // the next position overwrite it. Example: DLs [1,0,0,1,1] give indices [0,3,4] and size 3.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }
    unpackedDLOutputIndicesSize = currentIndex;

    // Set the counters
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLCurrentOutputIndicesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws IOException {
    // A block can be longer than the room left in the batch; the remainder stays in dlCount for
    // the next read call.
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);

    // The call must advance output by exactly toWrite positions, nulls included, which the
    // checkState after the loop enforces.
    final int expectedOutputIndex = (outputIndex + toWrite);
    int localOutputIndex = outputIndex;
    // Starting one before the range makes a range with no writes count as ending on a null.
    int lastOutputIndexSet = localOutputIndex - 1;

    while (toWrite > 0) {
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // The positions left in the range are nulls and need no write, because evalNextBatch zeroed
      // the validity buffer before the batch.
      if (nonNullDLsRemaining <= 0) {
        // either all null values or no more values
        localOutputIndex += toWrite;
        break;
      }
      readFromValuesDecoderIfRequired();
      // The window of output positions is capped at the ids left in the current id block: n
      // positions hold at most n non-nulls, so the loop never consumes more ids than the block
      // has. Example: toWrite 100 with valuesCount 30 handles the next 30 positions now and loads
      // a new id block on a later pass.
      int n = Math.min(toWrite, valuesCount);

      final int lastI = localOutputIndex + n;

      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        // An RLE id run repeats one dictionary id, so its value offset is looked up once for every
        // position it fills.
        final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);

        int indexToSet;
        // Stops at the first non-null position at or past lastI, leaving that entry for the next
        // window or the next read call.
        while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize &&
               (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
          lastOutputIndexSet = indexToSet;
          valuesCount--;
          unpackedDLCurrentOutputIndicesIndex++;
        }
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        int indexToSet;
        while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize &&
               (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
          // Bit-packed ids differ per value, so each one needs its own lookup.
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
          lastOutputIndexSet = indexToSet;
          valuesCount--;
          unpackedDLCurrentOutputIndicesIndex++;
          unpackedValuesCurrentIndex++;
        }
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      toWrite -= n;
      localOutputIndex = lastI;

    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;

    // When the final position of the range held a null, no write reached it, so it is set
    // explicitly.
    if (lastOutputIndexSet != localOutputIndex - 1) {
      // Make sure the last item is null
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // Only a run value of 1 means non-null; any other value skips n positions, which stay null
      // because the validity buffer was cleared.
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        outputIndex += n;
      }
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLEFromValuesDecoder(final int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    Preconditions.checkState(rleDLValue == 1);

    int readCount = toWrite;

    final int expectedOutputIndex = (outputIndex + readCount);
    int localOutputIndex = outputIndex;

    while (readCount > 0) {
      final int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      // Id blocks and the DL run need not line up, so each pass writes up to the end of whichever
      // is shorter and the loop pulls the next id block as needed.
      final int n = Math.min(readCount, valuesCount);

      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        // One lookup serves the whole id run.
        final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
        while (localOutputIndex < loopStartingOutputIndex + n) {
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
          localOutputIndex++;
        }
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        // The cursor is kept in a local during the loop and stored back once after it.
        int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
        while (localOutputIndex < loopStartingOutputIndex + n) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,  unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
          localUnpackedValuesCurrentIndex++;
          localOutputIndex++;
        }
        unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      readCount -= n;
      valuesCount -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  /**
   * A new id block is loaded only when the current one is used up, so one id block can span DL
   * blocks, calls and batches.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      // init not required
      return;
    }
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE: {
      rleValuesValue = valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    }
    case RLEBPDecoder.MODE_PACKED: {
      valuesDecoder.unpack(unpackedValues);
      // The cursor restarts at 0 for the freshly unpacked ids.
      unpackedValuesCurrentIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    }
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the batch; it can reach zero mid-block, which is what leaves dlCount and
    // valuesCount nonzero across calls.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoders: DL entries are reported with bit width 1 and dictionary ids with
    // the id decoder's own width.
    return ImmutableMap.<String,Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: " , currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary buffers are left to the column reader that
    // supplied them.
    AutoCloseables.close(pageBlockIterator);
  }
}
