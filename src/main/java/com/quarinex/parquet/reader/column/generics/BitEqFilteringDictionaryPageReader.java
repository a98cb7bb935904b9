/*
 * Decodes one dictionary-encoded page of a nullable column and keeps only the values whose
 * dictionary id is marked 1 in a per-id filter buffer. Each kept value is copied from the
 * dictionary into the bit vector at the next output index. The deltas entry at that index records
 * how many rows were passed over since the previous kept value. Definition levels and dictionary
 * ids each arrive as RLE or bit-packed runs with separate counters, so a run of one can span
 * several runs of the other. read stops when the batch limit fixed at construction is reached or
 * the page has no more blocks, and a later call resumes from the saved state.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.exec.util.AssertionUtil;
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

public class BitEqFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;


  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 keeps every value with that id, and any other byte
   * drops it.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;
  // Decoder state
  private int outputIndex;

  //Definition levels state
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one unpacked block of definition levels, of which unpackedDLValuesSize entries are
   * valid.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Present entries not yet consumed in the current bit-packed level block; at zero, the rest of
   * the block is treated as nulls in one step.
   */
  private int remainingNonNullCount;

  // Values state
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run; at 0, the next write reads a new run header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over since the last kept value, whether null or filtered out; it is stored into
   * deltas for the next kept value and then reset to 0.
   */
  protected int currentDelta;

  public BitEqFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                            ArrowBuf dictionaryBuffer,
                                            ArrowBuf dictionaryLookupBuffer,
                                            ArrowBuf dictionaryFilterResults,
                                            NullableBitVector output,
                                            int maxEvalCount,
                                            SimpleIntVector deltas,
                                            Metrics.ColMetrics metrics,
                                            ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Construction fails if the page's values decoder offers no dictionary id decoder.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
  public void setMaxEvalCount(int maxEvalCount) {
    // The limit is fixed at construction, so resetting it per read, as BitDeltaReader does for the
    // page readers it creates, throws here.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A dlCount of 0 means the current level run is used up and the next block header is read;
        // otherwise a run left over from an earlier call continues.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // The page has no more blocks, so fewer values than the limit may be returned.
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          // mode 0 is RLE, mode 1 is bit-packed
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
      // Wraps any failure with the column and the output index reached, for diagnosis.
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    int nonNullCount = 0;
    // Sums the levels to count the present entries, for example levels 1,0,1,1 give 3; this relies
    // on every level being 0 or 1.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the unpacked block or when the output is full, leaving the index for the
    // next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n counts level entries and is capped by the level run, the id run and the output room.
        // Each entry uses at most one id and writes at most one value, so none of them can
        // overrun. Null and filtered-out entries still count toward n, so fewer than n values may
        // be written.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // Every id in an RLE run is the same, so the filter and the dictionary offset are
            // looked up once for the whole run.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only present entries consume an id, so the level itself is subtracted from both
              // counters.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // A null or filtered-out row only widens the gap recorded for the next kept value.
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                // A present entry takes the next unpacked id, whether or not that id passes the
                // filter.
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
              } else {
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount = dlCount - n;
      } else {
        // No present entries remain in this block, so the rest are nulls and are added to the
        // delta in bulk. For example, 5 left with room for 3 adds 3 now and leaves 2 for the next
        // pass.
        final int n = Math.min(remainingToProduce(), dlCount);
        // The all-zero check runs only when assertions are enabled, so it costs nothing otherwise.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount = dlCount - n;
        unpackedDLValuesIndex += n;
      }
    }

    Preconditions.checkArgument(dlCount >= 0);
    // remainingNonNullCount may not be zero because a RLE page may be terminated early by bit packed page
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A level-0 run is all nulls, so the whole run goes into the delta at once without using any
    // output room.
    if (rleDLValue == 0) {
      // All values are null
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // A non-zero level run marks every entry as present, so each entry consumes one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // Writes the same dictionary value n times; only the first copy carries the gap
            // accumulated so far, and the rest get 0.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A rejected id run adds all n present rows to the gap without writing anything.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta++;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    // remainingNonNullCount may not be zero because a RLE page may be terminated early by bit packed page
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new header is read only after the current id run is fully used, so one id run can serve
    // several level runs and several read calls.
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
        // Unpacks a whole bit-packed group of ids into unpackedValues and restarts its cursor at
        // 0.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Output room left in this batch, measured against the limit fixed at construction.
   */
  private int remainingToProduce() {
    return (maxEvalCount - outputIndex);
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both decoders, with levels reported at bit width 1 and ids at the
    // decoder's own bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the block iterator; the dictionary, lookup and filter buffers passed in are not
    // released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
