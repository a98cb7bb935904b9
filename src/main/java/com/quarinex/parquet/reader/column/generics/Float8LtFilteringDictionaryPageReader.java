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

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Filtering dictionary page reader for float8 columns with a 'colname < literal' filter. It
 * decodes 0/1 definition levels and dictionary ids. It keeps only rows whose id has a 1 byte in
 * dictionaryFilterResults, and records how many rows were skipped before each kept row.
 */
public class Float8LtFilteringDictionaryPageReader extends PageReader {
  /*

  1. Figure out the count of <limit> non nulls from def levels
  2. Read <limit> number of dictionary ids from the page data.
  3. Select and write <limit> number of values

   */
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Carried across blocks and read calls, so a run of skipped rows that spans blocks is reported
   * once, at the next kept row.
   */
  protected int currentDelta;

  public Float8LtFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                              ArrowBuf dictionaryBuffer,
                                              ArrowBuf dictionaryLookupBuffer,
                                              ArrowBuf dictionaryFilterResults,
                                              NullableFloat8Vector output,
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
    // The values decoder must provide a non-null dictionary-id decoder; otherwise construction
    // fails.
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

  /**
   * maxEvalCount is fixed at construction; this reader rejects changes to it.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Writes from startOutputIndex until maxEvalCount is reached or the page has no more blocks.
    // Returns the next free output index.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is fetched only once the current one is fully consumed. Mode 0 is an RLE
        // run and mode 1 is a bit-packed block.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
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

    // The unpacked DL values are actually for the entire dl count. Find the count of non nulls beforehand.
    int nonNullCount = 0;
    // Summing gives the non-null count only because def levels here are 0 or 1. For example,
    // 1,0,1,1 gives 3.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // fill from values with dictionary ids
        readFromValuesDecoderIfRequired();
        // Each DL entry uses at most one dictionary id, so capping n by valuesCount keeps this
        // pass inside the current id run. The cap by dlCount keeps it inside this DL block, and
        // the cap by remainingToProduce stops at the output limit.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // Every non-null row in an RLE id run has the same id, so the filter result is read
            // once per pass. The dictionary offset is looked up only when the filter passes;
            // otherwise offset 0 is never used.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                // non-null.
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                // deltas holds the number of rows (nulls or filtered-out values) skipped since the
                // previous kept row. For example, rows pass, null, fail, pass give deltas 0 and 2
                // at outputs 0 and 1.
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // filter expression is false (or) it is a null value.
                currentDelta++;
              }
              // Only non-null rows use up an id from the repeated run; nulls leave valuesCount
              // unchanged.
              valuesCount -= dl;
            }
            break;
          }

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                // non null. read the corresponding dictionary id.
                --remainingNonNullCount;
                final int value = unpackedValues[unpackedValuesIndex++];
                --valuesCount;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  // filter expression is true, read the full value from dictionary.
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  // filter expression is false.
                  currentDelta++;
                }
              } else {
                // null
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // Reduce written amount from dlCount and current input value count
        dlCount -= n;
      } else {
        // All remaining DL values in this block are nulls
        final int n = Math.min(remainingToProduce(), dlCount);
        // Only nulls are left in this block, and nulls use no dictionary ids, so no id header is
        // read here. When assertions are on, this checks that every skipped entry is 0.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Neither counter may go below zero after a pass; a negative value means more entries were
    // used than the block held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null run produces no output, so the whole run is added to currentDelta at once, even past
    // remainingToProduce.
    if (rleDLValue == 0) {
      // All nulls
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      // Read the RLE or BP values into the unpacked values.
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; ++i) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex++];
            --valuesCount;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              // filter expression is true, read the full value from dictionary.
              final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // filter expression is false.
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
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * A new header is read only when the current id run is used up. An id run can therefore span
   * several DL blocks and read calls.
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
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;

      case RLEBPDecoder.MODE_PACKED: {
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // DL state is reported with bit width 1, matching the 0/1 definition levels.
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
