/*
 * Decodes a page of a nullable, dictionary-encoded binary column and applies a precomputed filter
 * keyed by dictionary id, copying only the matching values into the output vector. read pulls
 * definition-level blocks from the page iterator; these blocks are run-length or bit-packed. For
 * each non-null row it takes the next dictionary id from a separate id decoder, whose own
 * run-length or packed blocks need not line up with the level blocks. Each matching row is copied
 * out of the dictionary buffer, and its deltas entry records how many rows were skipped since the
 * previous match. Nulls and rejected rows only grow currentDelta. All block positions live in
 * fields, so successive read calls resume in the middle of a block.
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

public class VarBinaryGtFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Holds, for each output slot, the number of input rows skipped before that row. For example, a
   * null, then a rejected value, then a match stores 2 at the match's slot.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Used with DictionaryUtils to turn a dictionary id into the byte offset of that id's value
   * inside dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id: 1 means the value with that id passes the filter, and any
   * other byte rejects it.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  /**
   * Counts the definition levels of the current block that are not yet consumed; zero makes read
   * load the next block. For a packed block it equals unpackedDLValuesSize minus
   * unpackedDLValuesIndex.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Counts the non-null rows left in the current packed level block, so the trailing all-null part
   * can be skipped without touching the id decoder.
   */
  private int remainingNonNullCount;
  
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Counts the dictionary ids left in the current id block; a new id header is read only when this
   * reaches zero.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Counts the rows passed over since the last value written and carries across read calls; the
   * setter and getter let a caller seed or collect it.
   */
  protected int currentDelta;

  public VarBinaryGtFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableVarBinaryVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer
    ) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Takes the id decoder once and requires it to exist; construction fails otherwise.
    this.valuesDecoder = Preconditions.checkNotNull(
        pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // maxEvalCount is fixed at construction for this reader, and any attempt to change it throws.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Fills output slots from startOutputIndex until maxEvalCount is reached or the page runs out
    // of blocks, then returns the next free slot. For example, start 10, max 100 and three matches
    // before the page ends returns 13.
    outputIndex  = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // Loads a new level block only after the previous one is fully consumed, so a block cut
        // short by maxEvalCount resumes on the next call.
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
            // With no blocks left, read returns what it has produced so far, which can be fewer
            // than maxEvalCount.
            break;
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
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(
          String.format("Error decoding column %s at index %d.",
            Describer.describe(output.getField()),
            outputIndex
          ), e);
    }
  }

  // load the next run-length encoded block of definition levels
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  // unpack the next bit-packed block of definition levels and count its non-null values
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // totalDLCount takes unpack's return value as the number of levels filled into the array from
    // index 0.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    // Summing the levels counts the non-null rows, which relies on each level being 0 or 1,
    // matching the bit width of 1 reported in getCurrentState.
    int nonNullCount = 0;
    for(int i =0; i < totalDLCount; i++){
      nonNullCount+=unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {

    // Walks the unpacked levels until the block ends or the output is full. Each step takes up to
    // n levels, bounded by the ids left in the current id block.
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      if(remainingNonNullCount > 0){
        readFromValuesDecoderIfRequired();
        // Bounding n by valuesCount ensures the at most n non-null rows in this step cannot outrun
        // the loaded ids. For example, dlCount 50, valuesCount 8 and remaining 100 give n = 8.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // Every row of an id run shares one id, so the filter byte and the dictionary offset
            // are looked up once for the whole run.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if(filterOnRLEValue)
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for(int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Because dl is 0 or 1, subtracting it consumes an id and a non-null count only for
              // non-null rows.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++; // Only Increase if there are no matches
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            for(int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl ==1){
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
                  currentDelta++; // Only Increase if there are no matches
                }
              }
              else {
                currentDelta++; // Only Increase if there are no matches
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;
      } else {
        // Once no non-nulls remain in the block, the remaining levels are all null. Up to n of
        // them are skipped in one step without reading ids, and the assertion loop checks that
        // they are all zero.
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert(unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // A negative counter here means levels and ids fell out of step.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null run writes nothing, so it is consumed whole whatever room is left in the output.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // In an all-non-null run each level consumes one id, so n is capped by both counts and by
      // the output room.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;

          // case for optimized writing till end of this block for Dictionary filtered data column
          if(filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // Writes n copies of the same dictionary value; only the first copy gets the
            // accumulated delta and the rest get 0. For example, currentDelta 3 and n 2 give
            // deltas 3, 0.
            for(int i = 0; i < n; ++i, ++outputIndex) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
            }
          } else {
            // For a rejected id run, all n rows count as skipped.
            currentDelta+= n;
          }
          valuesCount -= n;

          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for(int i = 0; i < n; ++i) {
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
    // Reads a new header only when the current id block is empty, so ids left in a partly used
    // block are kept for the next step.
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
        // Unpacks packed ids into unpackedValues, which are then consumed from index 0.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Gives the output room left; only written values consume it, not the input rows passed over.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Returns a diagnostic snapshot of both decoders' block state, using bit width 1 for levels
    // and the id decoder's own width for ids.
    return ImmutableMap.<String, Object> builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the page iterator; the buffers, vectors and id decoder passed in are not
    // released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
