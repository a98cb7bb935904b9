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

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Reads one dictionary-encoded page of an optional int column. It walks two RLE/bit-packed streams
 * side by side: definition levels (one per row) and dictionary ids (one per non-null row only).
 * Definition levels are treated as 0 (null) or 1 (defined).
 */
public class IntBetweenOOFilteringDictionaryPageReader extends PageReader {

    private final PageBlockIterator pageBlockIterator;
    private final NullableIntVector output;
    private final NullableIntVector.Mutator outputMutator;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    protected final SimpleIntVector deltas;
    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;
    private RLEBPDecoder valuesDecoder;
    private int outputIndex;

    // Dls
    private int currentDLMode;
    private int totalDLCount;
    private int dlCount;
    private int rleDLValue;
    /**
     * unpack fills this array with one bit-packed definition-level group.
     */
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Count of 1s still unread in the current bit-packed DL group. Once it is zero, the rest of
     * the group is nulls and is skipped without reading ids.
     */
    private int remainingNonNullCount;

    // Values
    private int currentValuesMode;
    private int totalValuesCount;
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;
    /**
     * This is the number of rows passed over, whether null or rejected by the filter, since the
     * last emitted value. For example, rows [5 pass, null, 3 fail, 7 pass] from delta 0 give
     * output [5, 7] with deltas [0, 2].
     */
    protected int currentDelta;

    public IntBetweenOOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults, NullableIntVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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
        // The batch limit is fixed at construction.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex) {
        this.outputIndex = startOutputIndex;
        try {
            // The loop stops when the batch is full or the page has no more blocks. Unfinished
            // block state is kept for the next call.
            while (remainingToProduce() > 0) {
                timer.startBlock();
                if (dlCount == 0) {
                    if (pageBlockIterator.hasNextBlock()) {
                        currentDLMode = pageBlockIterator.readNextBlock();
                        switch (currentDLMode) {
                            case RLEBPDecoder.MODE_RLE: // RLE
                                readFromRLE();
                                break;
                            case RLEBPDecoder.MODE_PACKED: // bit-packed
                                readFromPacked();
                                break;
                            default:
                                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                        }
                        timer.count(currentDLMode, dlCount);
                    } else {
                        break;//We're done now
                    }
                }

                switch (currentDLMode) {
                    case RLEBPDecoder.MODE_RLE: // RLE
                        writeFromRLE();
                        break;
                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        writeFromPacked();
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                }

                timer.endBlock(currentDLMode);
            }
            // Returning startOutputIndex unchanged tells the caller this page is exhausted.
            return this.outputIndex;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error decoding column %s at index %d.",
              Describer.describe(output.getField()),
              outputIndex), e);

        }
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

        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;

        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;

        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

        // Summing works only because each level is 0 or 1. For levels [1,0,1,0,0] the result is 2.
        int nonNullCount = 0;
        for(int i = 0; i < totalDLCount; i++) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            if (remainingNonNullCount > 0) {
                //We have something to do
                readFromValuesDecoderIfRequired();
                // n is also bounded by valuesCount. Ids are consumed only for defined rows, so n
                // rows can never need more ids than the current id run holds.
                int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: { // RLE
                        // An RLE id run repeats one id, so its filter result and offset are looked
                        // up once for the whole run.
                        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        int offset = 0;
                        if (filterOnRLEValue) {
                            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        }
                        for (int i = 0; i < n; i++) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            remainingNonNullCount -= dl;
                            if (dl == 1) {
                                //Value is defined
                                if (filterOnRLEValue) {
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
                            // The id run shrinks only for defined rows; null rows consume no id.
                            valuesCount -= dl;
                        }
                        break;
                    }

                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        for (int i = 0; i < n; i++) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            if (dl == 1) {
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
                // dlCount counts rows left in the DL group and drops by every row handled, null or
                // not.
                dlCount = dlCount - n;
            } else {
                //We will move all null values to make the delta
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

        // A negative count would mean the DL and id streams disagree about how many values the
        // page holds.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // In an all-null run no ids are consumed. The whole run goes into the delta at once, even
        // past the batch limit, because nothing is emitted.
        if (rleDLValue == 0) {
            currentDelta += dlCount;
            dlCount = 0;
        } else {
            while (dlCount > 0 && remainingToProduce() > 0) {
                //We have something to do
                readFromValuesDecoderIfRequired();

                int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: { // RLE
                        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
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
                            currentDelta += n;
                        }
                        // Every row in a defined RLE DL run consumes one id, whether it passes or
                        // not.
                        valuesCount -= n;
                        break;
                    }

                    case RLEBPDecoder.MODE_PACKED: // bit-packed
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
                dlCount = dlCount - n;
            }
        }
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void readFromValuesDecoderIfRequired() throws IOException {
        // An id run can outlive a DL group, so a new header is read only after the current run is
        // used up.
        if (valuesCount > 0) {
            //No need to read more
            return;
        }

        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;
        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    private int remainingToProduce() {
        return this.maxEvalCount - this.outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        return ImmutableMap.<String, Object>builder()
          .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
          .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
          .build();
    }

    @Override
    public void close() throws Exception {
        // Only the page block iterator is closed here. The dictionary buffers given to the
        // constructor are not released by this reader.
        AutoCloseables.close(pageBlockIterator);
    }
}
