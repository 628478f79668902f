/*
 * Five states of the study timer, from IDLE through LECTURE_ENDED.
 */
package app.ui2;

public enum TimerState {
    IDLE,
    STUDYING,
    BREAK,
    PAUSED,
    LECTURE_ENDED
}
