/*
 * The example reader passes NORMAL both to its column reader factory and to its filter conversion.
 */
package com.quarinex.exec.store.parquet;

/**
 * How stored dates are read. NORMAL reads days since the epoch as they are, FIX takes every date
 * as written shifted by twice the Julian day of the epoch, and DETECT takes only dates past the
 * corruption threshold as shifted.
 */
public enum DateBehavior {
  NORMAL,
  FIX,
  DETECT
}
