package app.ui2;

/**
 * Two tab constants, ROOMS and LEADERBOARD, in that declared order.
 */
public enum RoomTab {
    ROOMS,
    LEADERBOARD
}
