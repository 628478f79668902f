/*
 * Holds an account name and type that are checked when the object is built, compares and hashes by
 * both values, and writes them into a Parcel as safe-parcel fields 1 and 2 inside an object
 * header. CREATOR gives Android the Parcelable.Creator it needs to rebuild instances from a
 * parcel.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;

public final class AccountCredential extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountCredential> CREATOR = (Parcelable.Creator) new CredentialCreator(18);
    public final String accountName;
    public final String accountType;

    /**
     * The name is null-checked first, so a null name throws before trim is reached. Only the
     * trimmed name is checked for emptiness and stored, so "  " is rejected and " alice " is kept
     * as "alice". The type gets its own emptiness check and is stored untrimmed.
     */
    public AccountCredential(String accountName, String accountType) {
        Preconditions.checkNotNull(accountName, "Account identifier cannot be null");
        String trimmed = accountName.trim();
        Preconditions.checkNotEmpty(trimmed, "Account identifier cannot be empty");
        this.accountName = trimmed;
        Preconditions.checkNotEmpty(accountType);
        this.accountType = accountType;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AccountCredential)) {
            return false;
        }
        AccountCredential accountCredential = (AccountCredential) obj;
        // Names are trimmed at construction, so credentials built from " a" and "a" with the same
        // type are equal. hashCode below uses the same two fields, so equal credentials hash
        // alike.
        if (Objects.equal(this.accountName, accountCredential.accountName) && Objects.equal(this.accountType, accountCredential.accountType)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.accountName, this.accountType});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.accountName, false);
        SafeParcelWriter.writeString(parcel, 2, this.accountType, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
