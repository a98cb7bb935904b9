/*
 * Wraps an Arrow type as the engine's column type. The constants cover the common scalar types,
 * fromDecimalPrecisionScale makes decimals, and toMinorType folds the Arrow minor type into the
 * engine's smaller MinorType set. Equality and hashing use only the Arrow type, so a constant and
 * a newly built CompleteType of the same Arrow type are interchangeable.
 */
package com.quarinex.common.expression;

import com.google.common.base.Preconditions;

import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;

/**
 * The engine type a column's values are read as, backed by its Arrow type. Equal Arrow types make
 * equal CompleteTypes, so a CompleteType can key a map.
 */
public final class CompleteType {

  public static final CompleteType BIT = new CompleteType(ArrowType.Bool.INSTANCE);
  public static final CompleteType INT = new CompleteType(new ArrowType.Int(32, true));
  public static final CompleteType BIGINT = new CompleteType(new ArrowType.Int(64, true));
  public static final CompleteType FLOAT = new CompleteType(new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE));
  public static final CompleteType DOUBLE = new CompleteType(new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE));
  /**
   * Date, time and timestamp all use milliseconds; TIME is stored in 32 bits and TIMESTAMP has no
   * time zone.
   */
  public static final CompleteType DATE = new CompleteType(new ArrowType.Date(DateUnit.MILLISECOND));
  public static final CompleteType TIME = new CompleteType(new ArrowType.Time(TimeUnit.MILLISECOND, 32));
  public static final CompleteType TIMESTAMP = new CompleteType(new ArrowType.Timestamp(TimeUnit.MILLISECOND, null));
  public static final CompleteType VARCHAR = new CompleteType(ArrowType.Utf8.INSTANCE);
  public static final CompleteType VARBINARY = new CompleteType(ArrowType.Binary.INSTANCE);

  /**
   * The engine's kinds of value, by which statistics are compared.
   */
  public enum MinorType {
    BIT, INT, BIGINT, FLOAT4, FLOAT8, DATE, TIME, TIMESTAMP, INTERVALDAY, VARCHAR, VARBINARY, DECIMAL, OTHER
  }

  private final ArrowType type;

  public CompleteType(ArrowType type) {
    // A null type fails here with NullPointerException, so every instance has a type to compare
    // and hash.
    this.type = Preconditions.checkNotNull(type);
  }

  public static CompleteType fromDecimalPrecisionScale(int precision, int scale) {
    // E.g. (10, 2) and (10, 3) give unequal types, since the Arrow decimal keeps both numbers.
    return new CompleteType(new ArrowType.Decimal(precision, scale));
  }

  public ArrowType getType() {
    return type;
  }

  public MinorType toMinorType() {
    // Arrow minor types not listed, such as TINYINT for an 8-bit int, fall to OTHER; the
    // millisecond date, time and timestamp types lose their unit suffix.
    switch (Types.getMinorTypeForArrowType(type)) {
      case BIT:
        return MinorType.BIT;
      case INT:
        return MinorType.INT;
      case BIGINT:
        return MinorType.BIGINT;
      case FLOAT4:
        return MinorType.FLOAT4;
      case FLOAT8:
        return MinorType.FLOAT8;
      case DATEMILLI:
        return MinorType.DATE;
      case TIMEMILLI:
        return MinorType.TIME;
      case TIMESTAMPMILLI:
        return MinorType.TIMESTAMP;
      case INTERVALDAY:
        return MinorType.INTERVALDAY;
      case VARCHAR:
        return MinorType.VARCHAR;
      case VARBINARY:
        return MinorType.VARBINARY;
      case DECIMAL:
        return MinorType.DECIMAL;
      default:
        return MinorType.OTHER;
    }
  }

  @Override
  public int hashCode() {
    return type.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Consistent with hashCode, since both look only at the Arrow type.
    return obj instanceof CompleteType && type.equals(((CompleteType) obj).type);
  }

  @Override
  public String toString() {
    return type.toString();
  }
}
