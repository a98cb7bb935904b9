/*
 * Converts 12-byte timestamp values, read from an ArrowBuf or a byte array, into milliseconds
 * since the Unix epoch.
 */
package com.quarinex.parquet.reader;

import com.quarinex.parquet.reader.column.generics.ValueWriters;

import io.netty.buffer.ArrowBuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NanoTimeUtils {

  public static final long NANOS_PER_MILLISECOND = 1000000l;

  public static long getDateTimeValueFromBinary(ArrowBuf buf, int offset) {
    long nanosOfDay = buf.getLong(offset);
    // 12-byte value: 8 bytes of nanos within the day, then a 4-byte Julian day.
    int julianDay = buf.getInt(offset + 8);
    // The int day difference is multiplied by a long, so the product is computed in long
    // arithmetic. Sub-millisecond nanos are truncated: JULIAN_DAY_NUMBER_FOR_UNIX_EPOCH with
    // 1,500,999,999 nanos gives 1,500 ms.
    return (julianDay - ValueWriters.JULIAN_DAY_NUMBER_FOR_UNIX_EPOCH) * (86400000L) + nanosOfDay / NANOS_PER_MILLISECOND;
  }

  public static long getDateTimeValueFromBinary(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    long nanosOfDay = buf.getLong();
    int julianDay = buf.getInt();
    return (julianDay - ValueWriters.JULIAN_DAY_NUMBER_FOR_UNIX_EPOCH) * (86400000L) + nanosOfDay / NANOS_PER_MILLISECOND;
  }
}
