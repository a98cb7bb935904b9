/*
 * Used to name a field in error and log text, joining its name and Arrow type with a double colon.
 */
package com.quarinex.common.expression;

import org.apache.arrow.vector.types.pojo.Field;

/**
 * Names a field and its type for messages, such as "price::FloatingPoint(DOUBLE)".
 */
public final class Describer {

  private Describer() {
  }

  public static String describe(Field field) {
    return field.getName() + "::" + field.getType();
  }
}
