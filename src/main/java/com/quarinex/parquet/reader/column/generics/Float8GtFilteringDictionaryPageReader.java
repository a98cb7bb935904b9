/*
 * Decodes dictionary-encoded pages of a double column into an Arrow vector, keeping only entries
 * whose dictionary id is marked as passing in a per-id filter buffer. read() pulls
 * definition-level blocks from the page block iterator, either run-length or bit-packed, and for
 * each non-null entry takes a dictionary id from a second run-length/bit-packed decoder. An
 * accepted id's value is copied from the dictionary buffer at an offset found through the lookup
 * buffer. Every null or rejected entry adds to currentDelta, which is stored in deltas at each
 * written slot. All decoder positions live in fields, so a later read() resumes mid-block.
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
 * A page reader implementation for Dictionary encoded pages, with a dictionary filter
 */
public class Float8GtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator; // Iterates through pages blocks.

  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;

  /**
   * Upper bound on outputIndex; read() stops producing once outputIndex reaches it, and it is
   * fixed at construction.
   */
  private final int maxEvalCount;

  // Debugging.
  private final ReaderTimer timer;

  /**
   * For each written output slot, this holds how many entries (nulls or rejected ids) were passed
   * over since the previous written value.
   */
  protected final SimpleIntVector deltas;

  // Dictionary buffers.
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the offset of its value in dictionaryBuffer, resolved through
   * DictionaryUtils.getDictionaryValueOffset.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte equal to 1 means values with that id are written, and any
   * other byte means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;

  // Tracer.
  private final ColumnDecodingTracer tracer;

  // Dictionary Reference decoding objects.
  private RLEBPDecoder valuesDecoder; // Decoder used read encoded values in the underlying buffer.


  private int outputIndex; // Index into 'output' where current value is to be written.

  /*
  Current Reading state of DL Decoder.
   */
  private int currentDLMode; // Identifies current decoding method in the block iterator.
  private int totalDLCount; // Total number of entries contained in the block iterator.
  private int dlCount; // Remaining number of entries left to consume in the block iterator.
  private int rleDLValue; // Value assigned to the RLE encoded block iterator.

  // Unpacked DL values when dealing with BITPACKED block iterator.
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize; // Size of the block.
  private int unpackedDLValuesIndex; // Current read index.
  /**
   * When this reaches zero, the rest of the bit-packed block is all nulls, and writeFromPacked
   * skips it in bulk without reading any dictionary ids.
   */
  private int remainingNonNullCount; // Remaining non-null count.
  /*
  Current reading state of Dictionary Id Decoder.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id block; it starts at 0, so the first readFromValuesDecoderIfRequired
   * call reads a header.
   */
  private int valuesCount;
  private int rleValuesValue;

  // Unpacked Values decoded using valuesDecoder in case of BITPACKED block iterator.
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Skipped-entry count since the last written value; it carries across blocks, pages and read()
   * calls until a value is written.
   */
  protected int currentDelta;

  public Float8GtFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryInputBuf, ArrowBuf dictionaryLookupBuf, ArrowBuf dictionaryFilterResults, NullableFloat8Vector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryInputBuf;
    this.dictionaryLookupBuffer = dictionaryLookupBuf;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Construction fails fast if the values decoder offers no dictionary id decoder.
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
  public int read(int outputIndex) {
    // The returned outputIndex minus this argument is the number of values written by this call.
    this.outputIndex = outputIndex; // Entry point.

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is fetched only once the previous one is fully consumed; otherwise the
        // loop resumes the partly consumed block.
        if (dlCount == 0) { // Need more data as Def Levels have been read out.
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
          } else {
            // Leaving here returns an outputIndex below maxEvalCount, which is how running out of
            // pages shows to the caller.
            break; // We are done, no more pages left.
          }

          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // BITPACKED
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // BITPACKED
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
    }
    // In case the processing throws any exception, propagate up with information from the reader's state.
    catch (final Exception ex) {
      // Any failure, including the Preconditions checks in the write methods, is rethrown with the
      // column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), this.outputIndex), ex);
    }

    return this.outputIndex;
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();

    this.tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it decoded into the 1016-entry array; that count bounds both
    // dlCount and the read index.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    this.tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // calculate remaining non-null count in packed block
    int nonNullCount = 0;
    // Summing the levels gives the non-null count because the write loop treats each level as 0 or
    // 1.
    for (int i = 0; i<totalDLCount; i++) {
      nonNullCount = nonNullCount + unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // The loop stops when the block is used up or the output is full; the index and counters stay
    // in fields for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is capped by valuesCount so that ids cannot run out mid-loop even if every entry is
        // non-null. For example, dlCount 10, valuesCount 4 and room for 100 give n = 4; if some of
        // those four were null, ids remain for the next pass.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            // In an id run every non-null entry shares one id, so the filter byte and the
            // dictionary offset are looked up once for the whole run.
            final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1); // Only reduce over "true".
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              remainingNonNullCount = remainingNonNullCount - dl;
              if (dl == 1 && filterOnRLEValue) { // Only write non-null values.
                // Copy the dictionary value.
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else { // Either a null or the value cannot be matched.
                currentDelta++;
              }
              // Subtracting the level consumes an id only for non-null entries.
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: // BITPACKED
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              // In a bit-packed id block one id is consumed per non-null entry, in order; null
              // entries leave unpackedValuesIndex unchanged.
              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
        // Each pass of either loop above consumes exactly one level, so dlCount drops by n.
        dlCount -= n;
      } else {
        // Only nulls remain, so n levels are skipped at once. For example, with dlCount 7 and room
        // for 3 more values, n = 3, currentDelta grows by 3 and 4 levels stay for later.
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Verify consistency.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of nulls is counted as skipped whatever output space is left, and no dictionary ids
    // are read.
    if (rleDLValue == 0) { // We have no value to write out, skip it.
      currentDelta = currentDelta + dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every entry in this run is non-null, so each of the n entries consumes one id.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1); // Only reduce over "true".
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // The whole rejected run is skipped by adding n to currentDelta.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: // BITPACKED
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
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

    // Verify consistency.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id block header is read only after the current block's ids are all consumed.
    if (valuesCount > 0) {
      return; // No need to read any further.
    }

    currentValuesMode = valuesDecoder.readHeader();

    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        rleValuesValue = valuesDecoder.getRLEValue();
        this.tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED: { // BITPACKED
        // The ids are unpacked into unpackedValues and the read index restarts at 0; valuesCount
        // comes from getCount rather than from unpack.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        this.tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // This is the space left in the output; it is zero or negative once outputIndex reaches
    // maxEvalCount.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoders for diagnostics; level entries are passed with a bit width of 1,
    // and ids with the width reported by the id decoder.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the buffers and vectors given to the constructor are
    // not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
