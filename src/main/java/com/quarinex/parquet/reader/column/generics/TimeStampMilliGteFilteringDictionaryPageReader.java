/*
 * Decodes one dictionary-encoded Parquet page of a nullable timestamp column and keeps only the
 * rows whose dictionary id has a status byte of 1 in a precomputed per-id buffer. Two
 * RLE/bit-packed hybrid streams are walked together. Definition levels come from the page block
 * iterator, with 1 marking a present value and 0 a null. Dictionary ids come from the values
 * decoder and advance only for present values. For each kept row, read copies the dictionary entry
 * into the output vector and records in deltas how many rows were skipped since the previous kept
 * row. All decoding positions live in fields, so read can stop when the batch is full and resume
 * mid-run on the next call.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeStampMilliGteFilteringDictionaryPageReader extends PageReader {

    private final PageBlockIterator pageBlockIterator;
    private final NullableTimeStampMilliVector output;
    private final NullableTimeStampMilliVector.Mutator outputMutator;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    protected final SimpleIntVector deltas;

    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    private final ArrowBuf dictionaryFilterResults;

    private final ColumnDecodingTracer tracer;
    private RLEBPDecoder valuesDecoder;

    /**
     * The next output slot to fill, reset to the caller's start index on every read.
     */
    private int outputIndex;
    private int currentDLMode;
    private int totalDLCount;

    /**
     * Definition-level slots left in the current block; 0 means a new block must be read before
     * writing.
     */
    private int dlCount;
    private int rleDLValue;

    /**
     * Holds one bit-packed definition-level block. unpackedDLValuesIndex walks through it, and
     * unpackedDLValuesSize is its decoded length.
     */
    private final int unpackedDLValues[] = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Present values left in the current packed level block. Once this reaches 0, the rest of the
     * block is skipped without touching the dictionary-id stream.
     */
    private int remainingNonNullCount;

    private int currentValuesMode;
    private int totalValuesCount;
    /**
     * Ids left in the current id run. When it is 0, readFromValuesDecoderIfRequired reads the next
     * header.
     */
    private int valuesCount;
    private int rleValuesValue;
    private final int unpackedValues[] = new int[1016];
    private int unpackedValuesIndex;
    /**
     * Rows skipped since the last kept row. The column reader supplies this value before each read
     * and reads it back afterwards.
     */
    protected int currentDelta;

    public TimeStampMilliGteFilteringDictionaryPageReader(
        PageBlockIterator pageBlockIterator,
        ArrowBuf dictionaryBuffer,
        ArrowBuf dictionaryLookupBuffer,
        ArrowBuf dictionaryFilterResults,
        NullableTimeStampMilliVector output,
        int maxEvalCount,
        SimpleIntVector deltas,
        Metrics.ColMetrics metrics,
        ColumnDecodingTracer tracer)
    {
        this.pageBlockIterator = pageBlockIterator;
        this.dictionaryBuffer = dictionaryBuffer;
        this.dictionaryLookupBuffer = dictionaryLookupBuffer;
        this.dictionaryFilterResults = dictionaryFilterResults;
        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.timer = new ReaderTimer(metrics);
        // A dictionary id decoder is required, so a page without one fails at construction rather
        // than during read.
        this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
        this.tracer = tracer;
        this.deltas = deltas;
    }

    @Override
    public void setCurrentDelta(int currentDelta)
    {
       this.currentDelta = currentDelta;
    }

    @Override
    public int getCurrentDelta()
    {
        return currentDelta;
    }

    /**
     * maxEvalCount is fixed at construction, and any attempt to change it is rejected.
     */
    @Override
    public void setMaxEvalCount(int maxEvalCount)
    {
        // This is a filtered reader, it always decodes on demand
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex)
    {
        // Start output indexes at startOutputIndex and keep going until we got all the values we need
        this.outputIndex = startOutputIndex;

        try {
            // Each pass handles as much of one level block as fits in the batch. A block only
            // partly used when the batch fills is resumed from the same fields on the next call.
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A new level block is fetched only once the previous one is fully consumed, so
                // timer.count records each block's size once.
                if (dlCount == 0) {
                    // Running out of blocks ends the read early. The caller sees the returned
                    // index and, if nothing was produced, treats the page as finished.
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
        } catch (Exception ex) {
            // Failures are wrapped with the column description and the output index reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), ex);
        }
    }

    private void readFromRLE()
    {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        this.totalDLCount = dlDecoder.getCount();
        this.dlCount = totalDLCount;
        this.rleDLValue = dlDecoder.getRLEValue();

        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void readFromPacked()
        throws IOException
    {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // unpack returns how many levels it decoded into the array.
        this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
        this.dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;

        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

        // Summing the 0/1 levels gives the block's present-value count; for example, levels
        // 1,0,1,1 give 3.
        int nonNullCount = 0;
        for (int i = 0; i < totalDLCount; i++) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked()
        throws IOException
    {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            if (remainingNonNullCount > 0) {
                readFromValuesDecoderIfRequired();

                // n is capped by valuesCount as well as by the level slots left, because each slot
                // consumes at most one id, so the current id run cannot be overrun. For example, 8
                // slots, 3 ids left and 5 rows to produce give n = 3.
                int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: {
                        // Every id in an RLE id run is the same, so its status byte and dictionary
                        // offset are looked up once for the whole run.
                        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        int offset = 0;
                        if (filterOnRLEValue) {
                            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        }
                        for (int i = 0; i < n; i++) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            // Only present slots consume an id, so valuesCount and
                            // remainingNonNullCount drop by the level itself, which is 1 or 0.
                            remainingNonNullCount -= dl;
                            if ((dl == 1) && filterOnRLEValue) {
                                ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            } else {
                                // A null slot or a failing id is counted as skipped.
                                currentDelta++;
                            }
                            valuesCount -= dl;
                        }
                        break;
                    }

                    case RLEBPDecoder.MODE_PACKED: {
                        for (int i = 0; i < n; i++) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            // Null slots take no id from the packed id block and only add to the
                            // skip count.
                            if (dl == 1) {
                                remainingNonNullCount--;
                                final int value = unpackedValues[unpackedValuesIndex];
                                unpackedValuesIndex++;
                                valuesCount--;
                                if (dictionaryFilterResults.getByte(value) == 1) {
                                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                                    ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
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
                    }
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                }
                dlCount -= n;
            } else {
                // No present values remain in this block, so the next n slots are all nulls and
                // are skipped in bulk. With assertions enabled, each of them is checked to be 0.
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

        // Neither counter may go negative, since that would mean more slots or ids were consumed
        // than the run held.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE()
        throws IOException
    {
        // An RLE level run of 0 is a run of nulls. It is added to the skip count all at once, even
        // past the batch limit, because nulls produce no output.
        if (rleDLValue == 0) {
            currentDelta += dlCount;
            dlCount = 0;
            return;
        }
        // In a run of 1s every slot is present and consumes one id. For example, 10 present slots,
        // an RLE run of 4 passing ids and 6 rows left give n = 4: four copies are written, the id
        // run empties, and the next pass reads a new id header.
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();

            int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: {
                    boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    int offset = 0;
                    if (filterOnRLEValue) {
                        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        for (int i = 0; i < n; i++) {
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        }
                    } else {
                        // A failing RLE id skips all n rows at once.
                        currentDelta += n;
                    }
                    valuesCount -= n;
                    break;
                }

                case RLEBPDecoder.MODE_PACKED: {
                    for (int i = 0; i < n; i++) {
                        final int dictionaryId = unpackedValues[unpackedValuesIndex];
                        unpackedValuesIndex++;
                        valuesCount--;
                        if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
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

    private void readFromValuesDecoderIfRequired()
        throws IOException
    {
        // Ids left in the current run are used first. A new header is read only when the run is
        // exhausted, which includes the first call, since valuesCount starts at 0.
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
                // The write methods consume the packed ids from index 0 of unpackedValues.
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;

                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;

            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    /**
     * Returns the number of remaining values of the batch to produce
     *
     * @return how many values are left to produce
     */
    private int remainingToProduce()
    {
        // This counts from the caller's start index; for example, maxEvalCount 1000 with
        // outputIndex 990 leaves 10.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState()
    {
        // Takes a snapshot of both streams' positions for diagnostics. Levels are given a bit
        // width of 1, and ids use the decoder's bit width.
        return ImmutableMap.<String, Object>builder()
            .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
            .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
            .build();
    }

    @Override
    public void close()
        throws Exception
    {
        // Only the page block iterator is closed here. The dictionary buffers, status bytes and
        // deltas passed in are not released.
        AutoCloseables.close(pageBlockIterator);
    }
}
