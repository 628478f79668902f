/*
 * Lists four goal status constants, declared in this order.
 */
package app.ui2;

public enum GoalStatus {
    ACHIEVED,
    DEFICIT,
    NOT_COMPLETED,
    NOT_SCHEDULED
}
