package app.ui2;

/**
 * Four time ranges, each holding the fixed label string given to its constructor.
 */
public enum TimeRange {
    TODAY("Today"),
    WEEK("This Week"),
    MONTH("This Month"),
    ALL_TIME("All Time");

    public final String label;

    TimeRange(String label) {
        this.label = label;
    }
}
