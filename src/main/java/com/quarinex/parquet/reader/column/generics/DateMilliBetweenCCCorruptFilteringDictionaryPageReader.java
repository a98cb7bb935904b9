/*
 * Decodes a nullable date column stored as dictionary ids, keeping only rows whose dictionary id
 * passes a precomputed filter and writing those values into a date vector. read pulls
 * definition-level blocks from the block iterator, and each non-null position takes a dictionary
 * id from the values decoder. The id's flag is looked up in dictionaryFilterResults; a passing id
 * has its offset found through dictionaryLookupBuffer and its value copied from dictionaryBuffer.
 * For each written row, deltas records how many input rows (nulls or filtered-out ids) were passed
 * over since the previous written row. Decoding state lives in fields, so a half-used block
 * resumes on the next read call.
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

public class DateMilliBetweenCCCorruptFilteringDictionaryPageReader extends PageReader {
    private final  PageBlockIterator pageBlockIterator;
    private final NullableDateMilliVector output;

    private final NullableDateMilliVector.Mutator outputMutator;
    private final int maxEvalCount;

    private final ReaderTimer timer;

    /**
     * deltas[i] holds the count of input rows skipped just before output row i.
     */
    protected final SimpleIntVector deltas;

    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    private RLEBPDecoder valuesDecoder;

    /**
     * Position of the next written row in the output. It counts only rows that passed the filter,
     * not input rows read.
     */
    private int outputIndex;

    // definition levels
    private int currentDLMode;
    /**
     * totalDLCount is the size of the current definition-level block, and dlCount is how many of
     * its positions are still unprocessed.
     */
    private int totalDLCount;
    private int dlCount;
    private int rleDLValue;
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Non-null positions left in the current packed definition-level block. Once this reaches
     * zero, the rest of the block is handled as nulls without reading ids.
     */
    private int remainingNonNullCount;

    // dictionary ids
    private int currentValuesMode;
    /**
     * valuesCount counts dictionary ids left in the current values block. At zero,
     * readFromValuesDecoderIfRequired loads the next block.
     */
    private int totalValuesCount;
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;

    /**
     * Count of input rows passed over since the last written row. It is carried across read calls
     * and can be set from outside, so skips at the end of one call count toward the first row
     * written in the next.
     */
    protected int currentDelta;

    public DateMilliBetweenCCCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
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
        // The dictionary-id decoder comes from the iterator's values decoder, and construction
        // fails at once if it is absent.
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
        return this.currentDelta;
    }

    @Override
    public void setMaxEvalCount(int maxEvalCount) {
        // The output limit is fixed at construction because remainingToProduce is measured against
        // it.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    /**
     * Returns the output index just past the last written row. It stops when maxEvalCount rows
     * have been written or when the iterator has no more blocks, whichever comes first.
     */
    @Override
    public int read(int startOutputIndex){
        this.outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A new definition-level block is read only when the previous one is used up.
                // Otherwise the remaining positions of the current block are written using the
                // mode kept from earlier.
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
            // Any failure is rethrown with the column description and the output index reached,
            // keeping the original exception as the cause.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
        }
    }

    /**
     * In an RLE block every position shares one level, so only the count and the repeated value
     * are kept. writeFromRLE checks that value directly instead of using a non-null count.
     */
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

        // Summing the levels gives the non-null count when every level is 0 or 1, which is how the
        // write paths read them. For levels 1,0,1,1 the count is 3.
        int nonNullCount = 0;
        for (int i = 0; i < totalDLCount; ++i) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        // Stops at the end of the unpacked levels or when the output is full, leaving
        // unpackedDLValuesIndex and dlCount where the next call resumes.
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            if (remainingNonNullCount > 0) {
                readFromValuesDecoderIfRequired();
                // n bounds positions, not outputs. Each position uses at most one id and yields at
                // most one row, so n positions overrun neither the id block nor the output. For
                // dlCount 10, valuesCount 4 and 50 outputs left, n is 4.
                final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: {
                        // In an RLE id block every non-null position carries the same id, so the
                        // filter test and the offset lookup are done once for all n positions.
                        final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        int offset = 0;
                        if (filterOnRLEValue) {
                            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        }

                        for (int i = 0; i < n; ++i) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            // Subtracting the level counts down non-nulls (and ids, below) only
                            // for level 1, while a null still adds to currentDelta.
                            remainingNonNullCount -= dl;
                            if (dl == 1 && filterOnRLEValue) {
                                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                // The tracer receives the number of rows passed over before this
                                // written row.
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            } else {
                                currentDelta++;
                            }

                            valuesCount -= dl;
                        }
                        break;
                    }
                    case RLEBPDecoder.MODE_PACKED:
                        for (int i = 0; i < n; ++i) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            if (dl == 1) {
                                remainingNonNullCount--;
                                int value = unpackedValues[unpackedValuesIndex];
                                unpackedValuesIndex++;
                                valuesCount--;

                                // Take levels 1,0,1 with ids 5 and 7, where only id 7 passes. Id 5
                                // makes currentDelta 1, the null makes it 2, and id 7 is written
                                // with delta 2 before currentDelta resets to 0.
                                if (dictionaryFilterResults.getByte(value) == 1) {
                                    final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, value, outputMutator);
                                    ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                                    deltas.set(outputIndex, currentDelta);
                                    tracer.skippedRecords(currentDelta);
                                    currentDelta = 0;
                                    outputIndex++;
                                }
                                else {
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
                // all-nulls
                final int n = Math.min(remainingToProduce(), dlCount);
                // With no non-null positions left, the remaining levels are skipped in bulk
                // without reading ids. When assertions are on, this loop checks that they really
                // are zero.
                if (AssertionUtil.ASSERT_ENABLED) {
                    for (int i = 0; i < n; ++i) {
                        assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
                    }
                }

                // Nulls write nothing, so n nulls only add n to the delta of the next written row.
                currentDelta += n;
                dlCount -= n;
                unpackedDLValuesIndex += n;
            }
        }

        // These checks fail if an iteration consumed more levels or ids than its block held.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // skip if we have only nulls
        if (rleDLValue == 0) {
            // A run whose level is 0 is all nulls. The whole run is added to currentDelta at once,
            // without consulting remainingToProduce, since nulls never fill the output.
            currentDelta += dlCount;
            dlCount = 0;
            return;
        }

        // Every position of a non-zero RLE run is non-null, so each one consumes exactly one
        // dictionary id.
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();
            final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: {
                    final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    int offset = 0;
                    if (filterOnRLEValue) {
                        offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        // this can be optimized as all values in RLE block are same
                        for (int i = 0; i < n; ++i) {
                            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        }
                    } else {
                        // A failing RLE id rejects all n rows together, so the delta grows by n.
                        currentDelta += n;
                    }
                    valuesCount -= n;
                    break;
                }
                case RLEBPDecoder.MODE_PACKED:
                    for (int i = 0; i < n; ++i) {
                        int dictionaryId = unpackedValues[unpackedValuesIndex];
                        unpackedValuesIndex++;
                        valuesCount--;
                        if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                            final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
                            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        }
                        else {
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

    /**
     * Called only when a non-null position needs an id. It returns immediately while ids remain in
     * the current block and reads a new block header once valuesCount reaches zero.
     */
    private void readFromValuesDecoderIfRequired() throws IOException {
        if (valuesCount > 0) {
            return; // no-op
        }

        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;
        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE: {
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                break;
            }
            case RLEBPDecoder.MODE_PACKED: {
                // The unpacked ids overwrite the shared array, so the read index restarts at zero.
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;

                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            }
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    /**
     * Measured in written rows, so filtered-out and null rows never reduce it.
     */
    private int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    /**
     * Reports both decoders' positions for the tracer's exception context. Definition levels are
     * given a bit width of 1, while ids use the decoder's own width.
     */
    @Override
    public Map<String, Object> getCurrentState() {
        return  ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }

    @Override
    public void close() throws Exception {
        // Only the block iterator is closed here; the dictionary buffers, vectors and tracer
        // passed to the constructor are not released by this method.
        AutoCloseables.close(pageBlockIterator);
    }
}
