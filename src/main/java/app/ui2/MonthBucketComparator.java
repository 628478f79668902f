/*
 * One comparator with two modes, chosen by the constructor. Mode 0 orders study room members with
 * a SortComparator and, on ties, places members whose isStudying is true first. Mode 1 parses each
 * MonthBucket label with the stored SimpleDateFormat and orders ascending by the parsed millis. A
 * label that fails to parse, or parses to null, counts as 0 millis.
 */
package app.ui2;

import com.dorberix.JAI.MonthBucket;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.comparisons.ComparisonsKt;

public final class MonthBucketComparator implements Comparator {
    // 0 orders room members, anything else orders month buckets by date
    public final int variant;
    public final Object delegate;

    public MonthBucketComparator(SortComparator sortComparator) {
        this.variant = 0;
        this.delegate = sortComparator;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.variant) {
            case 0: {
                SortComparator sortComparator = (SortComparator) this.delegate;
                int delegateOrder = sortComparator.compare(first, second);
                // The tie-break below passes second before first, and that swap is what puts true
                // ahead of false.
                if (delegateOrder == 0) {
                    // Studying members first on ties
                    return ComparisonsKt.compareValues(((StudyRoomMember) second).isStudying, ((StudyRoomMember) first).isStudying);
                }
                return delegateOrder;
            }
            default: {
                DateFormat format = (SimpleDateFormat) this.delegate;
                MonthBucket firstBucket = (MonthBucket) first;
                Object firstParsed;
                try {
                    Date date = format.parse(firstBucket.getLabel());
                    if (date != null) {
                        firstParsed = date.getTime();
                    } else {
                        firstParsed = null;
                    }
                } catch (Throwable e) {
                    // A parse error becomes a Result failure, which the next line turns into null
                    // and then into 0.
                    firstParsed = ResultKt.createFailure(e);
                }
                Long firstMillis = (Long) (firstParsed instanceof Result.Failure ? null : firstParsed);
                // Example: a label such as "garbage" fails to parse, so it compares as 0, the
                // epoch instant, ahead of any later month.
                Long firstValue = firstMillis != null ? firstMillis.longValue() : 0L;
                MonthBucket secondBucket = (MonthBucket) second;
                Object secondParsed;
                try {
                    Date date = format.parse(secondBucket.getLabel());
                    if (date != null) {
                        secondParsed = date.getTime();
                    } else {
                        secondParsed = null;
                    }
                } catch (Throwable e) {
                    secondParsed = ResultKt.createFailure(e);
                }
                Long secondMillis = (Long) (!(secondParsed instanceof Result.Failure) ? secondParsed : null);
                // Two labels that both fail to parse compare as equal and return 0.
                return ComparisonsKt.compareValues(firstValue, secondMillis != null ? secondMillis.longValue() : 0L);
            }
        }
    }

    /**
     * The DashboardController argument is not stored; only the format is kept.
     */
    public MonthBucketComparator(DashboardController statsScreen, SimpleDateFormat simpleDateFormat) {
        this.variant = 1;
        this.delegate = simpleDateFormat;
    }
}
