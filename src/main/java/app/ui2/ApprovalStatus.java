/*
 * Four approval states, with NONE meaning there is no status.
 */
package app.ui2;

public enum ApprovalStatus {
    APPROVED,
    PENDING_APPROVAL,
    REJECTED,
    NONE
}
