/*
 * Reads the runs with absolute gets and its own position, so the buffer's position never moves.
 * Each readHeader call either reads a new header or, while a long bit-packed run still has groups,
 * cuts the next block from it; getCount, getRLEValue and the unpack methods then serve that run.
 */
package com.quarinex.parquet.reader.column;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import org.apache.parquet.column.values.bitpacking.BytePacker;
import org.apache.parquet.column.values.bitpacking.Packer;

/**
 * Decodes Parquet's RLE/bit-packed hybrid: definition levels of an optional column, or the ids of a
 * dictionary encoded page. Each run starts with an unsigned varint header: an even header is an
 * RLE run of header/2 copies of one value stored in ceil(bitWidth/8) little-endian bytes, an odd one
 * a bit-packed run of header/2 groups of eight values, bitWidth bits each, least significant bit
 * first. Counts stop at valueCount, so the zero padding of the last group never becomes values.
 */
public class RLEBPDecoderReal extends RLEBPDecoder {

  /**
   * A bit-packed run is handed out in blocks of at most 127 groups, the 1016 values that fill a
   * caller's array.
   */
  private static final int MAX_GROUPS_PER_BLOCK = 1016 / 8;

  private final int bitWidth;
  private final ByteBuffer in;
  private final BytePacker packer;
  // next header or block to read, by absolute index into in
  private int position;
  // values still to hand out before valueCount is reached
  private int remaining;

  private int count;
  private int rleValue;
  // groups of the current bit-packed run that are in no block yet
  private int packedGroupsLeft;
  // where read8PackedValues takes the next group of the current block
  private int packedPosition;

  public RLEBPDecoderReal(int bitWidth, ByteBuffer in, int valueCount) {
    // Widths above 32 cannot fit an int and fail here with IllegalArgumentException.
    Preconditions.checkArgument(bitWidth >= 0 && bitWidth <= 32, "Invalid bit width %s", bitWidth);
    this.bitWidth = bitWidth;
    this.in = in;
    this.packer = Packer.LITTLE_ENDIAN.newBytePacker(bitWidth);
    this.position = in.position();
    this.remaining = valueCount;
  }

  @Override
  public int readHeader() {
    if (packedGroupsLeft == 0) {
      final int header = readUnsignedVarInt();
      if ((header & 1) == 0) {
        // E.g. header byte 0x06 is an RLE run of 3; with only 2 values left the count becomes 2.
        count = Math.min(header >>> 1, remaining);
        remaining -= count;
        rleValue = readRLEValue();
        return MODE_RLE;
      }
      // E.g. header 601 is a bit-packed run of 300 groups, served as blocks of 127, 127 and 46
      // groups.
      packedGroupsLeft = header >>> 1;
    }
    // A bit-packed block: the groups are read by unpack or read8PackedValues, and the next header
    // follows the block whatever the caller reads of it.
    final int groups = Math.min(packedGroupsLeft, MAX_GROUPS_PER_BLOCK);
    packedGroupsLeft -= groups;
    packedPosition = position;
    // Eight values of bitWidth bits take exactly bitWidth bytes, so g groups span g * bitWidth
    // bytes.
    position += groups * bitWidth;
    // With 10 values left and 2 groups, count is 10 and the last 6 padded values are dropped.
    count = Math.min(groups * 8, remaining);
    remaining -= count;
    return MODE_PACKED;
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public int getRLEValue() {
    return rleValue;
  }

  @Override
  public int unpack(int[] values) {
    // Unpacks whole groups, so count 10 writes 16 entries; the array needs room up to the next
    // multiple of 8, which 1016 covers.
    for (int offset = 0; offset < count; offset += 8) {
      read8PackedValues(values, offset);
    }
    return count;
  }

  @Override
  public void read8PackedValues(int[] values, int offset) {
    // The fast path, taken when the whole group lies inside the buffer's limit.
    if (packedPosition + bitWidth <= in.limit()) {
      packer.unpack8Values(in, packedPosition, values, offset);
    } else {
      // A writer may cut the last group short; its missing bytes read as zero.
      final byte[] group = new byte[bitWidth];
      for (int i = 0; packedPosition + i < in.limit(); i++) {
        group[i] = in.get(packedPosition + i);
      }
      packer.unpack8Values(group, 0, values, offset);
    }
    packedPosition += bitWidth;
  }

  @Override
  public int getValueBitWidth() {
    return bitWidth;
  }

  private int readUnsignedVarInt() {
    int value = 0;
    int shift = 0;
    int b;
    do {
      // Seven payload bits per byte, low bits first; e.g. bytes 0x96 0x01 give 22 + 128 = 150.
      b = in.get(position++) & 0xFF;
      value |= (b & 0x7F) << shift;
      shift += 7;
    } while ((b & 0x80) != 0);
    return value;
  }

  private int readRLEValue() {
    int value = 0;
    // Reads ceil(bitWidth / 8) little-endian bytes: bitWidth 10 reads 2, and bitWidth 0 reads
    // none, giving 0.
    for (int i = 0, bytes = (bitWidth + 7) / 8; i < bytes; i++) {
      value |= (in.get(position++) & 0xFF) << (8 * i);
    }
    return value;
  }
}
