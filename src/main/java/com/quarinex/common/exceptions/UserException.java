/*
 * Builds user-facing errors in steps: a static factory fixes the error type and cause, message and
 * addContext add text, and build assembles the final message, logs it and returns the exception
 * unthrown. The private constructor means instances come only from Builder.build.
 */
package com.quarinex.common.exceptions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * An error reported to the user: its message names the kind of error, then the message, then one
 * line for each piece of context added while the error travelled up.
 */
public class UserException extends RuntimeException {

  private UserException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The operation asked for is not supported, such as a column type the reader cannot read.
   */
  public static Builder unsupportedError() {
    return new Builder("UNSUPPORTED_OPERATION", null);
  }

  /**
   * Data could not be read, such as a page that cannot be decoded.
   */
  public static Builder dataReadError(Throwable cause) {
    return new Builder("DATA_READ", cause);
  }

  public static class Builder {
    private final String errorType;
    private final Throwable cause;
    private final List<String> context = new ArrayList<>();
    private String message;

    private Builder(String errorType, Throwable cause) {
      this.errorType = errorType;
      this.cause = cause;
      // Without a later message() call the text is the cause's own message; with neither, the
      // message part prints as null.
      this.message = cause == null ? null : cause.getMessage();
    }

    public Builder message(String format, Object... args) {
      // Replaces any earlier message; the text follows String.format, so a bad pattern throws at
      // this call.
      this.message = String.format(format, args);
      return this;
    }

    public Builder addContext(String value) {
      context.add(value);
      return this;
    }

    public Builder addContext(String name, Object value) {
      // E.g. addContext("column", "price") adds the line "column: price"; lines keep the order
      // they were added in.
      return addContext(name + ": " + value);
    }

    /**
     * Logs the error and returns it for the caller to throw.
     */
    public UserException build(Logger logger) {
      Preconditions.checkNotNull(logger);
      // E.g. type UNSUPPORTED_OPERATION, message "no INT96" and one context line give
      // "UNSUPPORTED_OPERATION ERROR: no INT96", a newline, then "column: price".
      StringBuilder sb = new StringBuilder(errorType).append(" ERROR: ").append(message);
      for (String line : context) {
        sb.append('\n').append(line);
      }
      UserException exception = new UserException(sb.toString(), cause);
      // Each build call logs again, so build once per error.
      logger.error(exception.getMessage(), exception);
      return exception;
    }
  }
}
