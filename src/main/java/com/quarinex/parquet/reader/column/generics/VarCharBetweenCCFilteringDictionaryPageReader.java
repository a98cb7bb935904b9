/*
 * Decodes one dictionary-encoded VARCHAR column and keeps only the rows whose dictionary id passes
 * a precomputed filter. read loops over definition-level blocks from the page block iterator and
 * passes each block to writeFromRLE or writeFromPacked. Those methods fetch dictionary-id runs on
 * demand through readFromValuesDecoderIfRequired. Accepted values go to output at consecutive
 * indexes, and deltas records, for each written row, how many rows were skipped before it. Block
 * counters and currentDelta live in fields, so a block cut short by maxEvalCount resumes on the
 * next read call.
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

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Filtering reader for VARCHAR data type
 * for dictionary encoded values
 */
public class VarCharBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  /**
   * Exclusive upper bound for outputIndex; it is fixed at construction because setMaxEvalCount
   * refuses any change.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected
  final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Used with DictionaryUtils to find the offset in dictionaryBuffer at which a dictionary id's
   * value is read.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Indexed by dictionary id: a byte of 1 marks an id whose value passes the filter, and any other
   * byte rejects it.
   */
  private final ArrowBuf dictionaryFilterResults;


  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  /**
   * Mode of the current definition-level block, RLE or bit-packed, which decides the write method
   * that consumes it.
   */
  private int currentDLMode;
  // DL - Definition Level
  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; when it is zero, read fetches the
   * next block.
   */
  private int dlCount;
  private int rleDLValue;

  // the buffer holding the unpacked values
  private final int unpackedDLValues[] = new int[1016];
  /**
   * Number of valid entries that unpack placed in unpackedDLValues for the current packed block;
   * unpackedDLValuesIndex walks up to it.
   */
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Present entries left in the current packed block; once it reaches zero, the rest of the block
   * is skipped as nulls without touching the values decoder.
   */
  private int remainingNonNullCount;


  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current values run; when it is zero,
   * readFromValuesDecoderIfRequired reads the next run header.
   */
  private int valuesCount;
  private int rleValuesValue;

  private final int unpackedValues[] = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written value; it is stored in deltas at the next written index
   * and then reset to zero.
   */
  protected int currentDelta;

  public VarCharBetweenCCFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryLookupBuffer,
    ArrowBuf dictionaryFilterResults,
    NullableVarCharVector output,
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
    // Guava checkNotNull throws NullPointerException here, at construction, if the values decoder
    // has no dictionary id decoder.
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
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Stops when maxEvalCount outputs exist or the page has no more blocks; a partly consumed
      // block stays in the fields for the next call.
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
          // The block size is counted for metrics only when the block is first read, not on each
          // resumed write.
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

        this.timer.endBlock(currentDLMode);
      }

    } catch(Exception e) {
      // Any failure is rethrown with the column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }

    // One past the last written value; it equals startOutputIndex if nothing passed the filter.
    return outputIndex;
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    int nonNullCount = 0;
    // The write paths treat a level of 1 as present and 0 as null, so summing counts present
    // entries; e.g. levels 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n counts DL entries, capped by entries left, ids left in the run and output room; e.g.
        // dlCount 8, valuesCount 5, room 100 gives 5. Each entry uses at most one id, so the run
        // is never over-read.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
          {

            // Every id in an RLE run is the same, so the filter result and the dictionary offset
            // are looked up once for the whole span.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if( filterOnRLEValue ) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // dl is 0 for a null, so subtracting it changes the counters only for present
              // entries.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {

                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;

                outputIndex++;
              } else {
                // Reached both for null entries and for present values the filter rejects.
                currentDelta++;
              }
              this.valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                --remainingNonNullCount;
                final int value = unpackedValues[unpackedValuesIndex++];
                --valuesCount;

                // A byte of 1 at this dictionary id means the value is kept.
                if( dictionaryFilterResults.getByte(value) == 1 ) {
                  {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);

                    ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    currentDelta = 0;

                    outputIndex++;
                  }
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

        // The n consumed DL entries include nulls, which used no dictionary id.
        dlCount -= n;

      } else {
        // all nulls
        int n = Math.min(remainingToProduce(), dlCount);
        // With assertions enabled, checks that every entry skipped here is a null level.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // Each null is a skipped row, so n goes into currentDelta without reading any dictionary
        // id.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Guava throws IllegalArgumentException if a counter went negative, and read wraps it with the
    // column context.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {

    // A run of level 0 is all nulls, so the whole rest of the run is added to currentDelta in one
    // step, even beyond the output room, because it produces no output.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {

      readFromValuesDecoderIfRequired();
      // e.g. dlCount 100, valuesCount 30 and room 50 give n 30; the next pass reads a new id run.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:{
          {
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if( filterOnRLEValue ) {
              // An accepted run writes the same dictionary value n times, each with its own delta;
              // only the first can carry a nonzero delta.
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              int i = 0;
              while( i < n) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++i;
                outputIndex++;
              }
            } else {
              // A rejected run adds all n rows to currentDelta in one step.
              currentDelta += n;
            }
            valuesCount -= n;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            // Every DL entry in this run is present, so each one consumes one packed id.
            final int dictionaryId = unpackedValues[unpackedValuesIndex++];
            --valuesCount;

            if( dictionaryFilterResults.getByte(dictionaryId) == 1 ) {
              {
                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);

                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              }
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
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new run header is read only after the current run is used up.
    if (valuesCount > 0) {
      return;
    }

    this.currentValuesMode = valuesDecoder.readHeader();
    this.totalValuesCount = valuesDecoder.getCount();
    this.valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        this.rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        // unpack refills unpackedValues, so the read index restarts at 0.
        valuesDecoder.unpack(unpackedValues);
        this.unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the output; e.g. maxEvalCount 4096 and outputIndex 4000 leave 96.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both decoders' positions for diagnostics; definition levels use bit width 1, and
    // dictionary ids use the decoder's own width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // The reader closes the block iterator it was given.
    AutoCloseables.close(pageBlockIterator);
  }
}
