/*
 * Identifies a leaf column by its nested path and the engine type it is read as, plus its
 * repetition and, when built from the file schema, its Parquet schema element. The schema-element
 * constructor derives the type through toCompleteType, which tries the converted type first and
 * falls back to the physical type. The other two constructors take the type as given and leave the
 * schema element null. Equality and hashing use only path and type, which is what makes instances
 * usable as map keys in RowGroupMetadata.
 */
package com.quarinex.parquet.reader.metadata;

import com.quarinex.common.exceptions.UserException;
import com.quarinex.common.expression.CompleteType;
import com.google.common.base.Joiner;

import java.util.Arrays;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.format.ConvertedType;
import org.apache.parquet.format.FieldRepetitionType;
import org.apache.parquet.format.SchemaElement;
import org.apache.parquet.format.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullColumnDescriptor{
  private static final Logger logger = LoggerFactory.getLogger(FullColumnDescriptor.class);

  private final String[] path;
  private final CompleteType type;
  private final FieldRepetitionType repetitionType;
  /**
   * Null unless the constructor taking a SchemaElement was used.
   */
  private final SchemaElement schemaElement;

  public FullColumnDescriptor(ColumnDescriptor descriptor, CompleteType type, FieldRepetitionType repetitionType){
    this.path = descriptor.getPath();
    this.type = type;
    this.repetitionType = repetitionType;
    this.schemaElement = null;
  }

  public FullColumnDescriptor(CompleteType type, FieldRepetitionType repetitionType, String... path){
    this.path = path;
    this.type = type;
    this.repetitionType = repetitionType;
    this.schemaElement = null;
  }

  public FullColumnDescriptor(ColumnDescriptor descriptor, SchemaElement schemaElement, boolean readInt96AsTimeStamp){
    this.path = descriptor.getPath();
    this.type = toCompleteType(descriptor.getPath(), schemaElement, readInt96AsTimeStamp);
    this.repetitionType = schemaElement.getRepetition_type();
    this.schemaElement = schemaElement;
  }

  /**
   * A REQUIRED or REPEATED column, or a null repetition, counts as not optional.
   */
  public boolean isOptional() {
    return repetitionType == FieldRepetitionType.OPTIONAL;
  }

  public CompleteType getType() {
    return type;
  }

  public SchemaElement getSchemaElement() {
    return schemaElement;
  }

  public String[] getPath() {
    // Returns the stored array itself, so changing it alters this descriptor's hash and equality.
    return path;
  }

  /**
   * A converted type is honoured only when the physical type matches it; otherwise the first
   * switch exits without returning and the physical type decides. For example, UTF8 on BYTE_ARRAY
   * gives VARCHAR, while BYTE_ARRAY with no converted type gives VARBINARY.
   */
  public static CompleteType toCompleteType(String[] path, SchemaElement element, boolean readInt96AsTimestamp) {
    ConvertedType ct = element.getConverted_type();
    if (ct != null) {
      switch (ct) {
      case DATE:
        if (element.getType() == Type.INT32) {
          return CompleteType.DATE;
        }
        break;
      case DECIMAL:
        // Only 16-byte decimals become a decimal type; a decimal whose type length is not 16, such
        // as one stored in INT64, breaks out and is read as BIGINT by the physical switch.
        if (element.getType_length() == 16) {
          return CompleteType.fromDecimalPrecisionScale(element.getPrecision(), element.getScale());
        }
        break;
      case INT_32:
        if (element.getType() == Type.INT32) {
          return CompleteType.INT;
        }
        break;
      case INT_64:
        if (element.getType() == Type.INT64) {
          return CompleteType.BIGINT;
        }
        break;
      case UTF8:
        if (element.getType() == Type.BYTE_ARRAY) {
          return CompleteType.VARCHAR;
        }
        break;
      case TIMESTAMP_MILLIS:
        if (element.getType() == Type.INT64) {
          return CompleteType.TIMESTAMP;
        }
        break;

      case TIME_MILLIS:
        if (element.getType() == Type.INT32) {
          return CompleteType.TIME;
        }

      default:
        // fall through to type below.
      }
    }

    switch (element.getType()) {
    case BOOLEAN:
      return CompleteType.BIT;
    case BYTE_ARRAY:
      return CompleteType.VARBINARY;
    case DOUBLE:
      return CompleteType.DOUBLE;
    case FLOAT:
      return CompleteType.FLOAT;
    case INT32:
      return CompleteType.INT;
    case INT64:
      return CompleteType.BIGINT;
    case INT96:
      // INT96 is only readable as a timestamp; with the flag off the column is rejected rather
      // than exposed as raw bytes.
      if (!readInt96AsTimestamp) {
        throw UserException.unsupportedError().message("Vectorized" +
                " parquet reader doesn't support reading INT96 as BINARY").build(logger);
      }
      return CompleteType.TIMESTAMP;

    // Reached for physical types with no case here, for example a FIXED_LEN_BYTE_ARRAY that is not
    // a 16-byte decimal; the message carries the dotted path and raw schema attributes for
    // diagnosis.
    default:
      throw UserException
      .unsupportedError()
      .message(
          "Unable to read data in column %s. The physical: %s, width: %d, ct: %s, scale: %d, precision: %d",
          Joiner.on('.').join(path), element.getType().name(),
          element.getType_length(),
          element.getConverted_type() == null ? null : element.getConverted_type().name(),
              element.getScale(), element.getPrecision()).build(logger);

    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(path);
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    FullColumnDescriptor other = (FullColumnDescriptor) obj;
    if (!Arrays.equals(path, other.path)) {
      return false;
    }
    if (type == null) {
      if (other.type != null) {
        return false;
      }
    } else if (!type.equals(other.type)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "FullColumnDescriptor [path=" + Arrays.toString(path) + ", type=" + type + "]";
  }

}
