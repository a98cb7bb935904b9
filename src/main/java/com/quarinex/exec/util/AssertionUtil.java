/*
 * The flag is set once at class load and never changes afterwards.
 */
package com.quarinex.exec.util;

/**
 * Tells whether the JVM runs with assertions enabled, so that costly checks run only then.
 */
public final class AssertionUtil {

  public static final boolean ASSERT_ENABLED;

  static {
    boolean enabled = false;
    // The assignment inside assert runs only when assertions are on.
    assert enabled = true;
    ASSERT_ENABLED = enabled;
  }

  private AssertionUtil() {
  }
}
