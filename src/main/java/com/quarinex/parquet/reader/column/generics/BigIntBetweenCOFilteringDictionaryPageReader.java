/*
 * Decodes one dictionary-encoded page of a nullable 64-bit column and emits only rows whose
 * dictionary id passed a filter that was precomputed into dictionaryFilterResults. Definition
 * levels and dictionary ids each arrive as runs that are either RLE or bit-packed. read pulls the
 * next level run once the current one is spent, and the write methods pull id runs on demand, so
 * either run can be left partly consumed between calls. A passing id is resolved through the
 * offset table and written at outputIndex, with the number of null or rejected rows since the
 * previous write stored in deltas at that same index. The owning reader sets currentDelta before
 * read and reads it back after.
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

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class BigIntBetweenCOFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  /**
   * Decoder for the page's dictionary-id runs. It is obtained once in the constructor and must not
   * be null.
   */
  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot to write. It starts from read's argument and is returned as the new index.
   */
  private int outputIndex;

  // DL Stuff
  private int currentDLMode;
  /**
   * Size of the current definition-level run. dlCount below counts how many of its levels are
   * still unwritten.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the levels of one bit-packed run. unpack fills it and returns how many entries are
   * valid.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of non-null levels still ahead in the current packed run. Once it reaches zero, the
   * rest of the run can be skipped without touching ids.
   */
  private int remainingNonNullCount;

  // Values Stuff
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Number of ids left in the current id run. A new run header is read only when this reaches
   * zero.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows passed over since the last emitted value. It is written into deltas next to each emitted
   * value and then reset.
   */
  protected int currentDelta;

  public BigIntBetweenCOFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults, NullableBigIntVector output, int maxEvalCount,
      SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // Not expected to call this for filtered reads
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  // Block modes: 0 is an RLE run, 1 is a bit-packed run.
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new level run is read only once the current one is fully consumed. Otherwise writing
        // resumes inside the run left over from the previous call.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // In this mode we only use run length.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // In this mode we only use a bunch of bitpacked ints
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // calculate the number of non-null remaining
    int nonNullCount = 0;
    // Summing the levels counts non-nulls, which relies on each level being 0 or 1, matching the
    // dl == 1 checks in the writers.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // While non-nulls remain, ids are needed. Otherwise the rest of the run is all null and is
      // skipped in bulk in the else branch.
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n is the number of records we need to write in this section.
        // can't be more than the number of remaining records and more than the number of remaining values.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // An RLE id run repeats one id, so the filter byte and the dictionary offset are
            // looked up once for the whole stretch.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1 ? true : false;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              remainingNonNullCount -= dl;
              // Only non-null rows whose id passed are written. Null rows and rejected rows both
              // just add one to the delta.
              if(dl == 1 && filterOnRLEValue){
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta=0;
                ++outputIndex;
              } else {
                ++currentDelta;
              }
              // A null level is 0, so only non-null rows use up an id from the run.
              valuesCount-= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              // In a packed id run, ids are consumed one per non-null level. Null levels consume
              // nothing.
              if (dl == 1) {
                --remainingNonNullCount;
                int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta=0;
                  ++outputIndex;
                } else {
                  ++currentDelta;
                }
              } else {
                ++currentDelta;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // Each loop iteration consumed exactly one level, so dlCount drops by n.
        dlCount -= n;
      } else {
        // The remaining levels in this run are all zero. Up to the batch room, they are added to
        // the delta without reading ids. When assertions are enabled, each skipped level is
        // checked to be zero.
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta+=n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Sanity check that the level and id counters never went negative during the pass.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE run at level 0 is entirely null, so all of it is skipped even if the batch is full.
    // Nothing is written, so no output room is needed. For example, a run of 500 nulls adds 500 to
    // currentDelta.
    if (rleDLValue == 0) {
      currentDelta+=dlCount;
      dlCount = 0;
      return;
    }

    // A nonzero RLE level means every row in the run is non-null, so each row consumes one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1 ? true : false;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta=0;
              ++outputIndex;
            }
          } else {
            // If the repeated id fails the filter, all n rows are added to the delta at once.
            currentDelta += n;
          }
          valuesCount-=n;
        }
        break;

        case RLEBPDecoder.MODE_PACKED:
          int offset;

          // Each id in a packed run is checked against its filter byte individually.
          for (int i = 0; i < n; ++i) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;
            if(dictionaryFilterResults.getByte(dictionaryId) == 1) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta=0;
              ++outputIndex;
            } else {
              ++currentDelta;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      // Every row consumed one level and one id, so both counters drop by n.
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    /* check if we need to read from values decoder.
       Need to read from values decoder only when we have exhausted all values to be read for a block else we can continue reading from existing values decoder. */
    if (valuesCount > 0) {
      return;
    }

    // Reads the next id run header. A packed run is unpacked into unpackedValues and its read
    // index is reset.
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

  private int remainingToProduce() {
    // Free slots left in the output batch. When this reaches zero, the read and write loops stop.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoders' run state, used when reporting decoding errors. Levels are
    // described with a bit width of 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the block iterator. The dictionary buffers passed in are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }

}
