/*
 * A single Comparator whose sortKey selects the element type and the value compared: file
 * modification times, study room members, pairs, exam countdowns, goal history entries, map
 * entries, pie slices or timeline entries. Each case uses Kotlin's compareValues. It sorts
 * ascending when left is passed first and descending when the arguments are swapped.
 */
package app.ui2;

import com.dorberix.JAI.BlockInfo;
import com.dorberix.JAI.TimelineEntry;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int sortKey;

    public SortComparator(int sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public final int compare(Object left, Object right) {
        // Cases 1, 9, 10, 12, 13, 14 and 15 swap left and right and so sort descending. Cases 5 to
        // 8 all compare the same date, and 16 and default compare the same timestamp. An element
        // of a type the case does not expect throws ClassCastException.
        switch (this.sortKey) {
            case 0:
                return ComparisonsKt.compareValues(((File) left).lastModified(), ((File) right).lastModified());
            case 1:
                // Booleans order false before true, so the swap puts members with isSelf true
                // first. With left true and right false the call is compareValues(false, true),
                // which is negative, so left sorts first.
                return ComparisonsKt.compareValues(((StudyRoomMember) right).isSelf, ((StudyRoomMember) left).isSelf);
            case 2:
                return ComparisonsKt.compareValues(((BlockInfo) ((Pair) left).getFirst()).getStartMs(), ((BlockInfo) ((Pair) right).getFirst()).getStartMs());
            case 3:
                // Case 2 compares the first part of the pair (a BlockInfo start time), case 3 the
                // second part as a Date in milliseconds, and case 11 the first part as a Date.
                return ComparisonsKt.compareValues(((Date) ((Pair) left).getSecond()).getTime(), ((Date) ((Pair) right).getSecond()).getTime());
            case 4:
                return ComparisonsKt.compareValues(((ExamCountdown) left).getTargetTimestampMs(), ((ExamCountdown) right).getTargetTimestampMs());
            case 5:
                return ComparisonsKt.compareValues(((GoalHistoryEntry) left).getDate(), ((GoalHistoryEntry) right).getDate());
            case 6:
                return ComparisonsKt.compareValues(((GoalHistoryEntry) left).getDate(), ((GoalHistoryEntry) right).getDate());
            case 7:
                return ComparisonsKt.compareValues(((GoalHistoryEntry) left).getDate(), ((GoalHistoryEntry) right).getDate());
            case 8:
                return ComparisonsKt.compareValues(((GoalHistoryEntry) left).getDate(), ((GoalHistoryEntry) right).getDate());
            case 9:
                return ComparisonsKt.compareValues((Long) ((Pair) right).getSecond(), (Long) ((Pair) left).getSecond());
            case 10:
                return ComparisonsKt.compareValues((Long) ((Pair) right).getSecond(), (Long) ((Pair) left).getSecond());
            case 11:
                return ComparisonsKt.compareValues(((Date) ((Pair) left).getFirst()).getTime(), ((Date) ((Pair) right).getFirst()).getTime());
            case 12:
                // Example: left with value 9 and right with value 5 gives compareValues(5, 9),
                // which is negative, so 9 sorts before 5 and larger values come first.
                return ComparisonsKt.compareValues((Long) ((Map.Entry) right).getValue(), (Long) ((Map.Entry) left).getValue());
            case 13:
                return ComparisonsKt.compareValues(((PieSlice) right).getValue(), ((PieSlice) left).getValue());
            case 14:
                return ComparisonsKt.compareValues((Long) ((Pair) right).getSecond(), (Long) ((Pair) left).getSecond());
            case 15:
                return ComparisonsKt.compareValues(((PieSlice) right).getValue(), ((PieSlice) left).getValue());
            case 16:
                return ComparisonsKt.compareValues(((TimelineEntry) left).getTimestamp(), ((TimelineEntry) right).getTimestamp());
            default:
                return ComparisonsKt.compareValues(((TimelineEntry) left).getTimestamp(), ((TimelineEntry) right).getTimestamp());
        }
    }
}
