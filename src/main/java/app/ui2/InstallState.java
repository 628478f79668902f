/*
 * Three launch states: first install, app update, or unchanged version.
 */
package app.ui2;

public enum InstallState {
    FIRST_INSTALL,
    APP_UPDATE,
    SAME_VERSION
}
