/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.quarinex.parquet.reader.column.generics;

public class GenericValue {

}
