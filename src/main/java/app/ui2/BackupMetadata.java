/*
 * An immutable record of a backup's schema version, its creation and last-modified times, and its
 * entry, subject and goal counts. equals compares all six fields and hashCode folds the same six
 * into one value. toString prints them in constructor order as "BackupMetadata(schemaVersion=...,
 * goalCount=...)".
 */
package app.ui2;

import util.DataClassOutlines;

public final class BackupMetadata {
    public final long backupCreatedAt;
    public final int entryCount;
    public final int goalCount;
    public final long lastModifiedTimestamp;
    public final int schemaVersion;
    public final int subjectCount;

    public BackupMetadata(int schemaVersion, long backupCreatedAt, long lastModifiedTimestamp, int entryCount, int subjectCount, int goalCount) {
        this.schemaVersion = schemaVersion;
        this.backupCreatedAt = backupCreatedAt;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.entryCount = entryCount;
        this.subjectCount = subjectCount;
        this.goalCount = goalCount;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same instance is equal at once, which skips the six field comparisons.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BackupMetadata)) {
            return false;
        }
        BackupMetadata backupMetadata = (BackupMetadata) obj;
        if (this.schemaVersion != backupMetadata.schemaVersion || this.backupCreatedAt != backupMetadata.backupCreatedAt || this.lastModifiedTimestamp != backupMetadata.lastModifiedTimestamp || this.entryCount != backupMetadata.entryCount || this.subjectCount != backupMetadata.subjectCount || this.goalCount != backupMetadata.goalCount) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is built from the inside out. The seed is schemaVersion's hash times 31. The
        // helpers then fold in backupCreatedAt, lastModifiedTimestamp, entryCount and subjectCount
        // one after another with multiplier 31, and goalCount's hash is added last, so the order
        // of fields changes the result.
        return Integer.hashCode(this.goalCount) + DataClassOutlines.addIntHash(this.subjectCount, DataClassOutlines.addIntHash(this.entryCount, DataClassOutlines.addLongHash(this.lastModifiedTimestamp, DataClassOutlines.addLongHash(this.backupCreatedAt, Integer.hashCode(this.schemaVersion) * 31, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("BackupMetadata(schemaVersion=");
        sb.append(this.schemaVersion);
        sb.append(", backupCreatedAt=");
        sb.append(this.backupCreatedAt);
        sb.append(", lastModifiedTimestamp=");
        sb.append(this.lastModifiedTimestamp);
        sb.append(", entryCount=");
        sb.append(this.entryCount);
        sb.append(", subjectCount=");
        sb.append(this.subjectCount);
        sb.append(", goalCount=");
        // The helper is given the last value and the closing ')' to end the string.
        return DataClassOutlines.finishToString(sb, this.goalCount, ')');
    }
}
