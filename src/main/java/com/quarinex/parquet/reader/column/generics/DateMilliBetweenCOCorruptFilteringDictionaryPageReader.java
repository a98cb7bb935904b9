/*
 * Decodes a dictionary-encoded, nullable date-millisecond column and writes only the rows whose
 * dictionary id is marked 1 in dictionaryFilterResults into output. For each written row, deltas
 * records how many rows were skipped since the previous written row. read pulls definition-level
 * (DL) runs from pageBlockIterator and dispatches each run by its RLE or bit-packed mode.
 * readFromValuesDecoderIfRequired refills the dictionary-id runs lazily, so DL runs and id runs
 * advance independently. All run state lives in fields, so a run cut short when maxEvalCount is
 * reached is resumed by the next read call.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class DateMilliBetweenCOCorruptFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  /**
   * Upper bound for outputIndex; it is fixed here because setMaxEvalCount is rejected.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output slot, the number of rows that were null or failed the filter between the previous
   * written row and this one.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 means rows with that id are written, any other value
   * means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  //definition level state
  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  /**
   * DL entries of the current run not yet consumed; 0 makes read fetch the next block.
   */
  private int dlCount;
  private int rleDLValue;

  /**
   * Receives one bit-packed DL run from dlDecoder.unpack; unpackedDLValuesIndex walks it up to
   * unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null rows left in the current packed DL run, so an all-null tail can be skipped without
   * touching the id decoder.
   */
  private int remainingNonNullCount;

  //dictionary state
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id run; a new id header is read only once this reaches 0.
   */
  private int valuesCount;
  private int rleValuesValue;

  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows skipped since the last written row; it carries across read calls and can be set by the
   * caller.
   */
  protected int currentDelta;

  public DateMilliBetweenCOCorruptFilteringDictionaryPageReader(
			PageBlockIterator pageBlockIterator,
			ArrowBuf dictionaryBuffer,
			ArrowBuf dictionaryLookupBuffer,
			ArrowBuf dictionaryFilterResults,
			NullableDateMilliVector output,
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
    this.tracer=tracer;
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
    // maxEvalCount is fixed at construction for this reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

    @Override
	public int read(final int startOutputIndex) {
      // Writes continue from startOutputIndex, and the return value is the index after the last
      // written row.
      outputIndex = startOutputIndex;
      try {
        while (remainingToProduce() > 0) {
          timer.startBlock();
          // A new block is read only when the current DL run is used up, so a run partly consumed
          // in an earlier call is finished first.
          if (dlCount == 0) {
            if (!pageBlockIterator.hasNextBlock()) {
              break;
            }
            // mode 0 is RLE, mode 1 is bit-packed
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

  			// Number of values read
  			return outputIndex;
      } catch (Exception e) {
        // Any decoding failure is rethrown with the column description and the output index where
        // it happened.
        throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
      }
		}

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Unpacks one bit-packed DL run and resets the walk index over it.
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    int nonNullCount = 0;
    // Summing the entries counts the non-null rows, since DL values here are 0 or 1; for example,
    // [1,0,1,1] gives 3.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops when the unpacked run is exhausted or the output budget is met, leaving the indices in
    // place for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n is bounded by valuesCount so that no more ids are taken than the current id run holds;
        // for example, dlCount 8, valuesCount 3 and remaining 100 give n=3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // In an RLE id run every non-null row has the same id, so the filter check and the
            // dictionary offset lookup happen once per run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting dl rather than 1 means null rows use up neither a non-null slot nor an
              // id.
              remainingNonNullCount -= dl;
              if (dl==1 && filterOnRLEValue) {
                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Both null rows and rows failing the filter count as skipped rows.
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
              // Only non-null entries consume the next unpacked id; null entries just add to the
              // skip count.
              if (dl ==1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount --;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
        dlCount -= n;
      } else {
        //optional data and everything is null
        int n = Math.min(remainingToProduce(), dlCount);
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
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A DL run of 0 is entirely null, so the whole run counts as skipped, and setting dlCount to 0
    // makes read fetch the next block.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      // Since it is all nulls, we don't do anything
      dlCount = 0;
      return;
    }

    // Every row in this run is non-null, so each DL entry consumes exactly one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // Filter and offset are resolved once for the repeated id; a failing id adds n skipped
          // rows without writing anything.
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for(int i=0; i < n; i++){
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            currentDelta +=n;
          }

          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            // Each unpacked id is checked on its own, and only passing ids are looked up and
            // written.
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
    // Refills only when the current id run is empty, so an id run can span several DL runs and
    // several read calls.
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
        // The unpacked ids are read from index 0; unpackedValuesIndex is reset here for the new
        // run.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // How many more rows may be written before reaching maxEvalCount.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of the DL and dictionary-id decoder state; DL uses bit width 1 and ids use the
    // decoder's bit width.
    return ImmutableMap.<String, Object> builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues,
          1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
          unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

	@Override
	public void close() throws Exception{
		// Only pageBlockIterator is closed; the buffers and vectors passed in are not closed here.
		AutoCloseables.close(pageBlockIterator);
	}
}
