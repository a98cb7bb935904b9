/*
 * Fills a boolean output vector from one column's dictionary-encoded pages, keeping only the input
 * positions picked by a delta vector. Each value of `deltas` at an output index is the number of
 * input positions to skip before the one written there. `read` walks definition-level (DL) blocks,
 * either RLE or bit-packed, from `pageBlockIterator`. A DL of 1 means the position has a
 * dictionary id in the values stream, so any skip must also consume that many ids. Positions with
 * another DL are left as they are in the output. Block counters, the unpacked arrays and
 * `currentDelta` live in fields, so a block left half-consumed by one `read` call resumes on the
 * next call.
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

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Page reader for dictionary encoded boolean values with delta columns.
 */
public class BitDeltaDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator mutator;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive upper bound on the output index; `remainingToProduce()` is `maxEvalCount -
   * outputIndex`, and every loop stops when it reaches zero.
   */
  private int maxEvalCount;

  /**
   * Read at the current `outputIndex` after each produced position to get the next skip count.
   */
  protected final SimpleIntVector deltas;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;
  private int currentDLMode;
  /**
   * `dlCount` is the number of DL entries in the current block not yet consumed; zero makes `read`
   * fetch the next DL block.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  /**
   * Holds one bit-packed DL block; entries are summed as a count of defined positions, so they are
   * taken as 0 or 1 (bit width 1 in `getCurrentState`).
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int currentValuesMode;
  /**
   * Dictionary-id block state; `valuesCount` is the number of ids left in the current id block and
   * can run across DL blocks.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;

  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Input positions still to skip before the next output position; it is carried from one DL block
   * to the next when a block ends first.
   */
  protected int currentDelta;

  public BitDeltaDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                      ArrowBuf dictionaryBuffer,
                                      ArrowBuf dictionaryLookupBuffer,
                                      NullableBitVector output,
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
    return this.currentDelta;
  }

  /**
   * Up to what value the output should be populated
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    this.maxEvalCount = maxEvalCount;
  }


  @Override
  public int read(final int startOutputIndex) {
    outputIndex = startOutputIndex;
    // Fetched again on every call; `checkNotNull` throws before the `try`, so a missing id decoder
    // is not wrapped with the column description.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is read only when the previous one is used up; otherwise writing resumes
        // at the saved position.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // no more data
            return outputIndex;
          }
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
      // Any decoding failure is rethrown with the column and the output index reached, for
      // diagnosis.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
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
    // `unpack` fills `unpackedDLValues` and returns how many entries this block holds, which
    // bounds both `dlCount` and `unpackedDLValuesSize`.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws Exception {
    /*
     * If we get a value in the unpacked buffer which is not defined we cannot
     * write it into the output vector because there is no data to be written,
     * the value is null and the output is already initialized as such.
     *
     * The only thing we need to do is either exit the loop because no remaining
     * values are defined within the given block, or skip them to the next defined one
     * eventually crossing blocks.
     */
    // While there is data to check and:
    // - we can still write to the output vector and
    // - the next DL to inspect (given the current delta) is still within the remaining available blocks
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Example: block [1,0,1,1] at index 0 with `currentDelta` 1 skips one id (the sum of entry
      // 0), moves to index 1 and returns DL 0, so the output index only advances.
      final int dl = skipDeltaToNextUnpackedDL();
      if (dl == 1) {
        // if defined write current value and move forward output if it gets written
        writeCurrentDictionaryIdToOutput();
      } else {
        // if not defined just move forward output counter
        outputIndex++;
      }
      // The inspected entry is consumed here; `skipDeltaToNextUnpackedDL` has already consumed the
      // skipped ones.
      unpackedDLValuesIndex++;
      dlCount--;
      // When the output is full, `deltas` is not read at `maxEvalCount` and the pending skip is
      // left at zero.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        // get the new value and update deltas
        currentDelta = deltas.get(outputIndex);
      }
    }

    // Reached when the next target lies beyond this block or the output is full; the remainder
    // step acts only in the first case.
    skipPackedRemainder();
  }

  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    // The skipped DL entries are summed, so only defined positions advance the dictionary-id
    // stream; undefined ones have no id.
    for (int i = unpackedDLValuesIndex, lastI = unpackedDLValuesIndex + currentDelta; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex += currentDelta;
    dlCount -= currentDelta;
    skipDictionaryIdValues(valuesToSkip);
    // get the new DL
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  protected final void skipPackedRemainder() throws Exception {
    // if we finished looking through all the deltas but there are still remaining values
    // we need to skip all the defined ones within the block or skip to the next block
    if (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // Example: 2 DL entries left with `currentDelta` 5 skips the defined ids among those 2, then
      // carries a delta of 3 into the next block.
      int valuesToSkip = 0;
      // all defined values within the block given the updated delta
      for (int i = unpackedDLValuesIndex, lastI = unpackedDLValuesIndex + dlCount; i < lastI; i++) {
        valuesToSkip += unpackedDLValues[i];
      }
      skipDictionaryIdValues(valuesToSkip);
      // move forward the delta leaving what's left to inspect in current and next block
      currentDelta -= dlCount;
      // move the delta consuming all remaining DL
      unpackedDLValuesIndex += dlCount;
      // Zero forces `read` to fetch the next DL block.
      dlCount = 0;
    }
  }

  private void writeFromRLE() throws Exception {
    // an RLE block holds a single DL value: either all its values are defined or none are
    if (rleDLValue == 1) {
      writeFromRLESpecific();
      return;
    }
    // A block whose DL is not 1 has no ids, so only counters move; `currentDelta + 1` consumes the
    // skipped positions plus the one just left unwritten.
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      dlCount -= currentDelta + 1;
      outputIndex++;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        // get the new value and update deltas
        currentDelta = deltas.get(outputIndex);
      }
    }

    // if we still have undefined values within the block, skip them using the delta information
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // The whole rest of the block lies inside the skip; the leftover delta goes on to the next
      // block.
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  protected void writeFromRLESpecific() throws Exception {
    // while there is data to check and:
    // - we can still write to the output vector
    // - the next value to inspect (given the current delta) is still within the block
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // In a DL-1 RLE block every position is defined, so skipping `currentDelta` positions skips
      // exactly that many ids.
      skipDictionaryIdValues(currentDelta);
      // Example: `dlCount` 10, `currentDelta` 3 skips 3 ids, writes the 4th and leaves `dlCount`
      // at 6.
      dlCount -= currentDelta + 1;
      writeCurrentDictionaryIdToOutput();

      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        // get the new value and update deltas
        currentDelta = deltas.get(outputIndex);
      }
    }

    // Consumes the rest of the block's ids when the next target lies past it.
    skipRLERemainder();
  }

  private void skipDictionaryIdValues(int toSkip) throws Exception {
    // May span several id blocks. Example: skipping 7 with 4 ids left takes those 4, reads a new
    // header, then takes 3 from the next block.
    while (toSkip > 0) {
      readFromValuesDecoderIfRequired();
      final int canSkip = Math.min(toSkip, valuesCount);
      toSkip -= canSkip;
      valuesCount -= canSkip;
      // An RLE id block repeats one id, so only `valuesCount` changes; a packed block also moves
      // its read index.
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // nothing to do since we set it at once when the block is read
          break;
        case RLEBPDecoder.MODE_PACKED:
          // increment current position by the skipped amount
          unpackedValuesIndex += canSkip;
          break;
        default:
          break;
      }
    }
  }


  private void writeCurrentDictionaryIdToOutput() throws Exception {
    readFromValuesDecoderIfRequired();
    final int offset;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        // RLE id block: the same dictionary id is looked up for every position it covers.
        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, mutator);
        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
        break;
      case RLEBPDecoder.MODE_PACKED:
        // Packed id block: look up the id at the read index, then advance past it.
        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);
        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
        unpackedValuesIndex++;
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
    // Counts down the id block so `readFromValuesDecoderIfRequired` loads the next header once it
    // is empty.
    valuesCount--;
    outputIndex++;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id block header is read only when the current one is exhausted; calling this
    // repeatedly otherwise does nothing.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        // The unpack result is ignored; `getCount` above already set `valuesCount`.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  protected final void skipRLERemainder() throws Exception {
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // All remaining positions are defined here, so `dlCount` ids are skipped before the delta is
      // reduced.
      skipDictionaryIdValues(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  private int remainingToProduce() {
    // Negative or zero stops every write loop; `read` then returns the current index unchanged.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Combines the DL and dictionary-id decoder contexts, using prefixes so their keys stay
    // distinct in one map; it uses the id decoder fetched by the latest `read`.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ",
        currentDLMode, totalDLCount, dlCount,
        rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ",
        currentValuesMode, totalValuesCount, valuesCount,
        rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the page iterator; the dictionary buffers, output and delta vectors are not
    // released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
