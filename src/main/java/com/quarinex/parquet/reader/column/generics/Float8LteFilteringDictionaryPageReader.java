/*
 * Reads one dictionary-encoded page of a DOUBLE column and keeps only rows whose dictionary id has
 * a filter byte of 1 in dictionaryFilterResults. Blocks of DL values, either run-length or
 * bit-packed, come from the page's DL decoder and are paired with runs of dictionary ids from the
 * values decoder; only rows whose DL is 1 use up an id. A passing row copies its dictionary value
 * into output at outputIndex and stores currentDelta in deltas. Null rows and failing rows only
 * increase currentDelta. All block positions are kept in fields, so a read that stops when the
 * batch is full resumes in the same block on the next call.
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

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Page reader for a dictionary encoded page of a DOUBLE column, implementing filter push down.
 */
public class Float8LteFilteringDictionaryPageReader extends PageReader {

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
  /**
   * Rows passed over since the last write; the caller sets it before read and reads it afterwards.
   */
  protected int currentDelta;

  private int outputIndex;
  /**
   * Decodes the dictionary ids; the constructor rejects a page without an id decoder.
   */
  private RLEBPDecoder valuesDecoder;

  public Float8LteFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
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
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // The batch limit is fixed at construction for this reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // dlCount of 0 means the current DL block is fully used, so the next one is decoded. With
        // no blocks left the page is finished and read returns.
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

        // May stop partway through a block when the batch fills, leaving dlCount above 0 for the
        // next read.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private int currentDLMode;
  private int totalDLCount;
  /**
   * DL entries of the current block not yet processed.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of DL entries equal to 1 still unread in the current packed block; once it reaches 0
   * the rest of the block can be skipped as nulls.
   */
  private int remainingNonNullCount;

  /**
   * In an RLE block all dlCount rows share the single value rleDLValue.
   */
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
    // Summing works because a DL of 1 marks a value that is present. For example, DLs [1,0,1,1]
    // give 3.
    for (int i=0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize
      && remainingToProduce() > 0) {

      if (remainingNonNullCount > 0) {

        readFromValuesDecoderIfRequired();

        // For writing non-null values(from page), first DL(defined level) and VC(value count)
        // should be non-zero.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {

          case RLEBPDecoder.MODE_RLE: {
            // The whole id run shares one id, so the filter byte and value offset are looked up
            // once.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;

              // A null row (dl 0) takes no id, so both counters drop by dl rather than by 1.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                ++currentDelta;
              }

              valuesCount -= dl;
            }
            break;
          }

          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;

              // Only rows that are present take the next packed id; null rows only add to the
              // delta.
              if (dl == 1) {
                --remainingNonNullCount;
                final int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                } else {
                  ++currentDelta;
                }
              } else {
                ++currentDelta;
              }
            }
            break;
          }

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // n DL entries were processed, whatever mix of nulls and values they held.
        dlCount -= n;

      } else {
        // Remaining values have only null
        // We can skip the remaining items
        final int n = Math.min(remainingToProduce(), dlCount);
        // Checks that the skipped entries really are 0, only when assertions are enabled.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int x = 0; x < n; ++x) {
            assert unpackedDLValues[x + unpackedDLValuesIndex] == 0;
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
    // A run of DL 0 holds no values and writes no rows, so the whole run goes into the delta at
    // once, even beyond the space left in the batch. For example, dlCount 1000 raises currentDelta
    // by 1000.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Every row in this run is present, so each one takes exactly one dictionary id.
    while (dlCount > 0 && remainingToProduce() > 0) {

      readFromValuesDecoderIfRequired();

      // For writing non-null values(from page), first DL(defined level) and VC(value count)
      // should be non-zero.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {

        case RLEBPDecoder.MODE_RLE: {
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          // A passing id writes the same dictionary value n times, one row each; a failing id adds
          // all n rows to the delta.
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

        case RLEBPDecoder.MODE_PACKED: {

          for (int i = 0; i < n; ++i) {
            // Packed ids are checked one at a time, because each can have a different filter
            // result.
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);

              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            } else {
              ++currentDelta;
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

  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A run of ids that is only partly used carries over between calls and between reads; the next
    // header is read only after the run is used up.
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
        // unpack fills the fixed array from the start, so the read index goes back to 0.
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Free slots left in the batch before it reaches maxEvalCount.
   */
  private int remainingToProduce() {
    return this.maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ",
        currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ",
        currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed. The dictionary buffers, filter results and deltas are
    // passed in by the caller and are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
