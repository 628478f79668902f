package app.ui2;

/**
 * Ten section constants, with ordinals in the order declared.
 */
public enum MainSection {
    HUB,
    TIMER,
    AMBIENCE,
    ANALYTICS,
    PLANNER,
    CLOUD,
    THEME,
    PROFILE,
    COMMUNITY,
    DEVELOPER
}
