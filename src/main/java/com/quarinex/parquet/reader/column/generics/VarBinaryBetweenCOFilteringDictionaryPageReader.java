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

/**
 * Reads one dictionary-encoded page. It decodes definition levels and dictionary ids as RLE or
 * bit-packed runs, and emits only rows whose id passed the precomputed dictionary filter.
 */
public class VarBinaryBetweenCOFilteringDictionaryPageReader extends PageReader {

	private final PageBlockIterator pageBlockIterator;
	private final NullableVarBinaryVector output;
	private final NullableVarBinaryVector.Mutator outputMutator;
	private final int maxEvalCount;
	private final ReaderTimer timer;
	protected final SimpleIntVector deltas;
	private final ArrowBuf dictionaryBuffer;
	private final ArrowBuf dictionaryLookupBuffer;
	private final ArrowBuf dictionaryFilterResults;
	private final ColumnDecodingTracer tracer;

	private RLEBPDecoder valuesDecoder;

	private int outputIndex;

	private int currentDLMode;
	private int totalDLCount;
	private int dlCount;
	private int rleDLValue;

	/**
	 * Holds one unpacked bit-packed run of definition levels, read by index across calls.
	 */
	private final int[] unpackedDLValues = new int[1016];

	private int unpackedDLValuesSize;
	private int unpackedDLValuesIndex;
	private int remainingNonNullCount;

	private int currentValuesMode;
	private int totalValuesCount;
	private int valuesCount;
	private int rleValuesValue;
	private final int[] unpackedValues = new int[1016];

	private int unpackedValuesIndex;

	protected int currentDelta;

	public VarBinaryBetweenCOFilteringDictionaryPageReader(final PageBlockIterator pageBlockIterator, final ArrowBuf dictionaryBuffer, final ArrowBuf dictionaryLookupBuffer,
			final ArrowBuf dictionaryFilterResults, final NullableVarBinaryVector output, final int maxEvalCount, final SimpleIntVector deltas,
			final Metrics.ColMetrics metrics, final ColumnDecodingTracer tracer) {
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
		// The batch limit is fixed when the reader is built.
		throw new UnsupportedOperationException("not expected to call this for filtered reader");
	}

	@Override
	public int read(final int startOutputIndex) {
		outputIndex = startOutputIndex;

		try {
			// Decoder position is kept in fields, so a full batch stops mid-run and the next read
			// call resumes there.
			while (remainingToProduce() > 0) {
				timer.startBlock();
				// A new definition-level run is read only once the current one is used up.
				if (dlCount == 0) {
					if (pageBlockIterator.hasNextBlock()) {
						currentDLMode = pageBlockIterator.readNextBlock();
						// mode 0 is RLE, mode 1 is bit-packed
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
						break;
					}
				}

				switch (currentDLMode) {
				case RLEBPDecoder.MODE_PACKED:
					writeFromPacked();
					break;

				case RLEBPDecoder.MODE_RLE:
					writeFromRLE();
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

		// Levels here are only 0 or 1 (the state dump uses bit width 1), so their sum is the
		// non-null count of the run.
		int nonNullCount = 0;
		for (int i = 0; i < totalDLCount; i++) {
			nonNullCount += unpackedDLValues[i];
		}
		remainingNonNullCount = nonNullCount;
	}

	private void writeFromPacked() throws IOException {
		while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
			if (remainingNonNullCount > 0) {
				readFromValuesDecoderIfRequired();

				// n is bounded by the level run, the id run and the free batch space. For example,
				// 10 levels, 4 ids and 100 free slots give n = 4.
				final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

				switch (currentValuesMode) {
				case RLEBPDecoder.MODE_RLE: {
					// Every row in an RLE id run shares one id, so the filter result and offset
					// are looked up once.
					final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
					int offset = 0;

					if (filterOnRLEValue) {
						offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
					}

					for (int i = 0; i < n; i++) {
						final int dl = unpackedDLValues[unpackedDLValuesIndex++];
						remainingNonNullCount -= dl;
						// Null rows and rows whose value fails the filter are both counted as
						// skipped.
						if (dl != 1 || !filterOnRLEValue) {
							++currentDelta;
						} else {
							ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
							deltas.set(outputIndex, currentDelta);
							tracer.skippedRecords(currentDelta);
							currentDelta = 0;
							outputIndex++;
						}
						// Only non-null rows use up a dictionary id.
						valuesCount -= dl;
					}
					break;
				}

				case RLEBPDecoder.MODE_PACKED:
					for (int i = 0; i < n; i++) {
						final int dl = unpackedDLValues[unpackedDLValuesIndex++];
						if (dl == 1) {
							--remainingNonNullCount;
							final int value = unpackedValues[unpackedValuesIndex++];
							valuesCount--;

							if (dictionaryFilterResults.getByte(value) == 1) {
								final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
								ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
								deltas.set(outputIndex, currentDelta);
								tracer.skippedRecords(currentDelta);
								currentDelta = 0;
								outputIndex++;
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

				dlCount -= n;
			} else {
				// only nulls remain in this block
				final int n = Math.min(remainingToProduce(), dlCount);

				if (AssertionUtil.ASSERT_ENABLED) {
					for (int i = 0; i < n; i++) {
						assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
					}
				}

				// Null-only rows are skipped in bulk without reading ids.
				currentDelta += n;
				dlCount -= n;
				unpackedDLValuesIndex += n;
			}
		}

		// A negative count would mean a run was consumed past its length.
		Preconditions.checkArgument(dlCount >= 0);
		Preconditions.checkArgument(valuesCount >= 0);
	}

	private void writeFromRLE() throws IOException {
		// An RLE run of level 0 is all nulls. It is skipped whole, regardless of batch space,
		// because it produces no output.
		if (rleDLValue == 0) {
			currentDelta += dlCount;
			dlCount = 0;
			return;
		}
		// Every row in a nonzero RLE level run is non-null, so each row uses one id.
		while (dlCount > 0 && remainingToProduce() > 0) {
			readFromValuesDecoderIfRequired();

			final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
			switch (currentValuesMode) {
			case RLEBPDecoder.MODE_RLE: {
				final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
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

				valuesCount -= n;

				break;
			}

			case RLEBPDecoder.MODE_PACKED:
				for (int i = 0; i < n; i++) {
					final int dictionaryId = unpackedValues[unpackedValuesIndex++];
					valuesCount--;
					if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
						final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
						ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
						deltas.set(outputIndex, currentDelta);
						tracer.skippedRecords(currentDelta);
						currentDelta = 0;
						outputIndex++;
					} else {
						++currentDelta;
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
		// The next id run is read only after the current one is used up. Otherwise unread ids
		// would be lost.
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
			// The index restarts because unpack overwrote the buffer from position 0.
			unpackedValuesIndex = 0;
			tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
			break;

		default:
			throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
		}
	}

	private int remainingToProduce() {
		return maxEvalCount - outputIndex;
	}

	@Override
	public Map<String, Object> getCurrentState() {
		// Decoder state for error reports. Definition levels are described with bit width 1.
		return ImmutableMap.<String, Object>builder()
				.putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
				.putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth())).build();
	}

	@Override
	public void close() throws Exception {
		// Only the block iterator is closed here. The dictionary buffers are shared with the
		// column reader and are not closed here.
		AutoCloseables.close(pageBlockIterator);
	}

}
