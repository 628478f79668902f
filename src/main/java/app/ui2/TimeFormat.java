package app.ui2;

/**
 * Three time format constants, SYSTEM, H24 and H12, in this order.
 */
public enum TimeFormat {
    SYSTEM,
    H24,
    H12
}
