/*
 * Decodes a page of dictionary-encoded int values and keeps only the rows whose dictionary id is
 * marked with byte 1 in a precomputed filter-results buffer, writing each kept row's dictionary
 * value to consecutive slots of the output vector. read drives a loop that pulls definition-level
 * blocks from the page iterator, either one RLE run or one bit-packed group, and hands each to
 * writeFromRLE or writeFromPacked. Those methods pull dictionary-id runs on demand through
 * readFromValuesDecoderIfRequired. Both levels of run state live in fields, so a call that stops
 * at maxEvalCount resumes mid-run on the next call. For every emitted row, deltas records how many
 * input rows were skipped since the previous emitted row; currentDelta carries that count across
 * calls.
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

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Dictionary Reader, that filters based on dictionary index for Int type
 */
public class IntGtFilteringDictionaryPageReader extends PageReader {

    private final PageBlockIterator pageBlockIterator;
    private final NullableIntVector output;
    private final NullableIntVector.Mutator outputMutator;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    /**
     * One entry per output slot: the number of input rows (nulls or filter rejects) passed over
     * before the row written at that slot.
     */
    protected final SimpleIntVector deltas;

    private final ArrowBuf dictionaryBuffer;
    /**
     * Indexed by dictionary id through DictionaryUtils.getDictionaryValueOffset to find where that
     * id's value sits in dictionaryBuffer.
     */
    private final ArrowBuf dictionaryLookupBuffer;
    /**
     * One byte per dictionary id; a byte of 1 means rows with that id pass the filter, and any
     * other value rejects them.
     */
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    private RLEBPDecoder valuesDecoder;
    private int outputIndex;

    private int currentDLMode;
    private int totalDLCount;
    private int dlCount;
    private int rleDLValue;
    /**
     * Holds one bit-packed definition-level group; unpackedDLValuesSize gives how many entries are
     * valid and unpackedDLValuesIndex gives the next one to consume.
     */
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Count of 1s not yet consumed in the current packed DL group; once it reaches zero, the rest
     * of the group is nulls and is skipped without touching the values decoder.
     */
    private int remainingNonNullCount;

    private int currentValuesMode;
    private int totalValuesCount;
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;

    protected int currentDelta;

    public IntGtFilteringDictionaryPageReader(
            PageBlockIterator pageBlockIterator,
            ArrowBuf dictionaryBuffer,
            ArrowBuf dictionaryLookupBuffer,
            ArrowBuf dictionaryFilterResults,
            NullableIntVector output,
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

        // Construction fails with a NullPointerException if the iterator's values decoder has no
        // dictionary-id decoder.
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
        // maxEvalCount is final and fixed at construction, so this reader rejects any attempt to
        // change it.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex) {
        this.outputIndex = startOutputIndex;
        try {
            // Runs until output slots up to maxEvalCount are filled or blocks run out, then
            // returns the next free output index.
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A new DL block is fetched only after the current one is fully consumed, so a
                // block left partly used by an earlier call is finished first.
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
                        // With no blocks left, the call returns early with fewer rows than
                        // requested.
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
            // Every exception, checked or not, is rethrown with the column description and the
            // output index reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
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

        // unpack fills unpackedDLValues and returns how many levels it wrote; that count becomes
        // the block size.
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;

        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

        // With levels of 0 or 1, the sum is the number of non-null rows; for example, levels
        // 1,0,1,1 give 3.
        int nonNullCount = 0;
        for(int i = 0; i < totalDLCount; i++) {
            nonNullCount += unpackedDLValues[i];
        }

        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            // Values are consumed only while non-null rows remain in this group; otherwise the
            // else branch skips the remaining nulls in bulk.
            if(remainingNonNullCount > 0) {
                readFromValuesDecoderIfRequired();

                // n is capped by the DL entries left, the ids left in the current values run, and
                // the free output slots. Because at most n rows are non-null, the values run
                // cannot be overrun.
                int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: {
                        // One filter lookup covers the whole RLE id run, and the value offset is
                        // resolved only when the id passes.
                        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        int offset = 0;

                        if(filterOnRLEValue) {
                            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        }

                        for(int i = 0; i < n; ++i) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            ++unpackedDLValuesIndex;
                            // Since dl is 0 or 1, subtracting it keeps the non-null count in step
                            // without a branch.
                            remainingNonNullCount -= dl;
                            if(dl == 1 && filterOnRLEValue) {
                                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            } else {
                                currentDelta++;
                            }

                            // Only non-null rows carry an id, so the values run shrinks by dl
                            // rather than by one per iteration.
                            valuesCount -= dl;
                        }

                        break;
                    }
                    case RLEBPDecoder.MODE_PACKED:
                        for(int i = 0; i < n; ++i) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            ++unpackedDLValuesIndex;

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

                // The loop above consumed exactly n DL entries, so the block count drops by n.
                dlCount -= n;
            } else {
                // All entries left in the group are nulls. Up to n of them are added to
                // currentDelta, bounded by the free output slots even though nothing is written.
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

        // Either check throws IllegalArgumentException if a count went negative, and read wraps
        // that exception with the column and index.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // A DL run of 0 is a run of nulls. The whole run goes into currentDelta at once, with no
        // values consumed and no cap from free slots; for example, a 50-row null run adds 50 and
        // leaves dlCount at 0.
        if (rleDLValue == 0) {
            currentDelta += dlCount;
            dlCount = 0;
            return;
        }

        // A nonzero DL run means every row has a dictionary id, so each row consumes one value.
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();

            int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: {
                    boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    int offset = 0;

                    if(filterOnRLEValue) {
                        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);

                        for (int i = 0; i < n; i++) {
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        }
                    } else {
                        // The run's id is rejected, so all n rows are counted as skipped.
                        currentDelta += n;
                    }

                    valuesCount -= n;
                    break;
                }
                case RLEBPDecoder.MODE_PACKED:
                    for(int i = 0; i < n; ++i) {
                        int dictionaryId = unpackedValues[unpackedValuesIndex];
                        ++unpackedValuesIndex;
                        --valuesCount;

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

            dlCount -= n;
        }

        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void readFromValuesDecoderIfRequired() throws IOException {
        // A values run partly used by an earlier call is kept; the next header is read only when
        // the current run is exhausted.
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
                // The packed id group is consumed from index 0 through unpackedValuesIndex, and
                // valuesCount tracks how many remain.
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    private int remainingToProduce() {
        // Free output slots left in this call; for example, maxEvalCount 4096 and outputIndex 4000
        // leave 96.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Diagnostic snapshot of both decoders' run state; definition levels are reported with a
        // bit width of 1.
        return ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }

    @Override
    public void close() throws Exception {
        // Only the page iterator is closed here; the buffers and vectors passed to the constructor
        // are not closed.
        AutoCloseables.close(pageBlockIterator);
    }
}
