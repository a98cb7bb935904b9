/*
 * Helpers for releasing several resources at once; the varargs form wraps its array as a list, so
 * both forms run the same loop.
 */
package com.quarinex.common;

import java.util.Arrays;

/**
 * Closes groups of resources: every one is closed, nulls are skipped, and the first failure is
 * rethrown with the later ones added to it as suppressed.
 */
public final class AutoCloseables {

  private AutoCloseables() {
  }

  public static void close(AutoCloseable... closeables) throws Exception {
    close(Arrays.asList(closeables));
  }

  public static void close(Iterable<? extends AutoCloseable> closeables) throws Exception {
    Exception first = null;
    for (AutoCloseable closeable : closeables) {
      if (closeable == null) {
        continue;
      }
      try {
        // Only Exceptions are gathered; an Error from close leaves the loop at once and the
        // remaining resources are not closed.
        closeable.close();
      } catch (Exception e) {
        if (first == null) {
          first = e;
        } else {
          first.addSuppressed(e);
        }
      }
    }
    if (first != null) {
      // E.g. three resources where the first and third fail: the first failure is thrown, with the
      // third's in getSuppressed().
      throw first;
    }
  }
}
