/*
 * Decodes one dictionary-encoded variable-length binary column page block by block, keeping only
 * rows whose dictionary id has a byte of 1 in dictionaryFilterResults and copying those values
 * into the output vector. read drives the loop. When the current definition-level block is used
 * up, it loads the next one, either a run or bit-packed. The matching write method then pairs
 * those levels with dictionary ids pulled on demand from the id decoder. For each written row,
 * deltas records how many rows were skipped since the previous written row, and currentDelta
 * carries that count across blocks and read calls.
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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;

public class VarBinaryBetweenOCFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final int maxEvalCount;
  /**
   * One byte per dictionary id: a byte of 1 means values with that id pass and are written, and
   * any other byte means the row is skipped.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ReaderTimer timer;
  /**
   * Indexed by output position, holding the number of input rows skipped just before that written
   * row.
   */
  protected final SimpleIntVector deltas;
  /**
   * dictionaryLookupBuffer turns a dictionary id into an offset through DictionaryUtils, and
   * dictionaryBuffer holds the bytes that ValueWriters copies from that offset.
   */
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;
  /**
   * Decodes the dictionary ids of non-null values and is assigned only in the constructor.
   */
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // definition levels
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null levels left in the current packed block. Once this reaches zero, writeFromPacked
   * skips the rest as nulls without touching the id decoder.
   */
  private int remainingNonNullCount;

  // dictionary
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows skipped since the last written row. It is stored into deltas and reset to zero at each
   * write, and it persists between read calls.
   */
  protected int currentDelta;

  public VarBinaryBetweenOCFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableVarBinaryVector output,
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
    // Construction fails at once if the values decoder offers no dictionary-id decoder.
    this.valuesDecoder =
            Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(final int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // maxEvalCount is final, so a new limit is rejected instead of applied.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Fills output from startOutputIndex and returns the next free index. It stops short of
   * maxEvalCount only when the page has no more blocks. A block left partly consumed (dlCount
   * above zero) is resumed on the next call rather than reloaded. Any failure is rethrown with the
   * column description and the index reached.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Iterate RLE -> packed -> RLE blocks
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is fetched only after the previous one is fully consumed.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          // start of a new block
          this.currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE:
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentDLMode);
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
            throw new UnsupportedOperationException("Illegal mode: " + this.currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(output.getField()), outputIndex),
          e);
    }
  }

  /**
   * A run block is dlCount copies of rleDLValue. writeFromRLE treats a run value of 0 as all nulls
   * and any other value as all non-null.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Unpacks the levels and counts the non-null ones by summing them, which relies on each level
   * being 0 or 1. For example, levels 1,0,1,1 give a non-null count of 3.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // for the non-null count
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks the unpacked levels: each null adds to currentDelta, and each non-null consumes one
   * dictionary id. n is capped by the levels left, the ids left in the current id block and the
   * output room, so one pass stays inside a single id block. The outer loop then fetches the next
   * id block.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            {
              // An id run shares one dictionary id, so its filter byte and value offset are looked
              // up once for the whole stretch.
              final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
              int offset = 0;
              if (filterOnRLEValue) {
                offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer, rleValuesValue, outputMutator);
              }
              // Example with a passing id run and currentDelta 0: levels 1,0,1 write two rows,
              // with deltas 0 and 1, because the null between them raises currentDelta to 1.
              for (int i = 0; i < n; ++i) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                unpackedDLValuesIndex++;
                remainingNonNullCount -= dl;
                if (dl == 1 && filterOnRLEValue) {
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
                // Only a non-null level consumes an id, so valuesCount drops by the level itself.
                valuesCount -= dl;
              }
              break;
            }
          case RLEBPDecoder.MODE_PACKED:
            {
              for (int i = 0; i < n; ++i) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                unpackedDLValuesIndex++;
                // non-null case
                if (dl == 1) {
                  remainingNonNullCount -= 1;
                  // Packed ids are consumed in order, one per non-null level.
                  final int value = unpackedValues[unpackedValuesIndex];
                  unpackedValuesIndex++;
                  valuesCount -= 1;
                  if (dictionaryFilterResults.getByte(value) == 1) {
                    final int offset =
                        DictionaryUtils.getDictionaryValueOffset(
                            dictionaryLookupBuffer, value, outputMutator);
                    ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    currentDelta = 0;
                    outputIndex++;
                  } else {
                    currentDelta++;
                  }
                } else {
                  // null
                  currentDelta++;
                }
              }
              break;
            }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // Only nulls remain in this block, so up to n of them are skipped in one step by adding
        // them to currentDelta.
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null run is skipped whole, even beyond the output limit, because nulls write nothing.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every level of a non-null run consumes one id, so n is bounded by both counts and by the
      // output room.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          {
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, rleValuesValue, outputMutator);
              for (int i = 0; i < n; ++i) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              }
            } else {
              // A failing id run skips all n rows at once.
              currentDelta += n;
            }
            valuesCount -= n;
            break;
          }
        case RLEBPDecoder.MODE_PACKED:
          {
            for (int i = 0; i < n; ++i) {
              final int dictionaryId = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount -= 1;
              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                final int offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer, dictionaryId, outputMutator);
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
          }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Loads the next id block only when the current one is used up. A run block keeps just its
   * single id, and a packed block is unpacked into unpackedValues and read from index 0.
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
      case RLEBPDecoder.MODE_PACKED:
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Output slots still free before maxEvalCount. For example, maxEvalCount 4096 with outputIndex
   * 4000 leaves 96.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Reports the positions of both the level stream and the id stream. Levels are reported with bit
   * width 1, and ids with the decoder's own width.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(
            newRLEBPContext(
                "DL: ",
                currentDLMode,
                totalDLCount,
                dlCount,
                rleDLValue,
                unpackedDLValues,
                1))
        .putAll(
            newRLEBPContext(
                "Dictionary Ids: ",
                currentValuesMode,
                totalValuesCount,
                valuesCount,
                rleValuesValue,
                unpackedValues,
                valuesDecoder.getValueBitWidth()))
        .build();
  }

  /**
   * Closes only the page iterator; the vectors and buffers passed in are left open.
   */
  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
