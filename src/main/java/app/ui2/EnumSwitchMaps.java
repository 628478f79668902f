package app.ui2;

/**
 * Holds a lookup from Screen ordinal to switch case number.
 */
public abstract class EnumSwitchMaps {
    public static final int[] screenSwitchMap;

    // Builds ordinal-to-case tables; only the Screen table is kept
    static {
        // The TimeRange and DisplayMode tables are filled but never stored, so they are dropped
        // after this block.
        int[] timeRangeMap = new int[TimeRange.values().length];
        try {
            timeRangeMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            timeRangeMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            timeRangeMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Screen table by ordinal: SETTINGS is 1, FOCUS 2, PLANNER 3, STATS 4, COMMUNITY 5,
        // HEATMAP 6, LEADERBOARD 7; reordering Screen changes this mapping.
        int[] screenMap = new int[Screen.values().length];
        try {
            screenMap[4] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            screenMap[0] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            screenMap[1] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            screenMap[2] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            screenMap[3] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            screenMap[5] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            screenMap[6] = 7;
        } catch (NoSuchFieldError e) {
        }
        screenSwitchMap = screenMap;
        int[] displayModeMap = new int[DisplayMode.values().length];
        try {
            displayModeMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayModeMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayModeMap[4] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayModeMap[2] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayModeMap[3] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
