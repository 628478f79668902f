/*
 * Carries a signed-in account's profile, made of a required id and eight optional fields: names,
 * email, photo Uri, locale, time zone, country and a PublicKeyCredential. Instances compare and
 * hash by all nine values. writeToParcel lays them out as safe-parcel fields 1 to 9 in constructor
 * order, with the Uri and the key written as nested parcelables. CREATOR is the Parcelable.Creator
 * Android uses to rebuild instances.
 */
package app.account;

import animation.PublicKeyCredential;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;

public final class SignInCredential extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInCredential> CREATOR = (Parcelable.Creator) new CredentialCreator(17);
    public final String accountId;
    public final String country;
    public final String email;
    public final String familyName;
    public final String givenName;
    public final String locale;
    public final PublicKeyCredential publicKeyCredential;
    public final Uri photoUri;
    public final String timeZone;

    /**
     * accountId goes through checkNotEmpty before it is stored. Every other field may be null and is
     * stored as given.
     */
    public SignInCredential(String accountId, String givenName, String familyName, String email, Uri photoUri, String locale, String timeZone, String country, PublicKeyCredential publicKeyCredential) {
        // Unlike AccountCredential, the id is not trimmed, so " " passes this check and is stored
        // as it is.
        Preconditions.checkNotEmpty(accountId);
        this.accountId = accountId;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
        this.photoUri = photoUri;
        this.locale = locale;
        this.timeZone = timeZone;
        this.country = country;
        this.publicKeyCredential = publicKeyCredential;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SignInCredential)) {
            return false;
        }
        SignInCredential signInCredential = (SignInCredential) obj;
        // All nine fields take part, so two profiles are equal only when every field matches. Null
        // fields are passed to Objects.equal the same way as set ones.
        if (Objects.equal(this.accountId, signInCredential.accountId) && Objects.equal(this.givenName, signInCredential.givenName) && Objects.equal(this.familyName, signInCredential.familyName) && Objects.equal(this.email, signInCredential.email) && Objects.equal(this.photoUri, signInCredential.photoUri) && Objects.equal(this.locale, signInCredential.locale) && Objects.equal(this.timeZone, signInCredential.timeZone) && Objects.equal(this.country, signInCredential.country) && Objects.equal(this.publicKeyCredential, signInCredential.publicKeyCredential)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode counts a null element as 0 and covers the same nine fields as equals, so
        // equal profiles hash alike even when optional fields are null.
        return Arrays.hashCode(new Object[]{this.accountId, this.givenName, this.familyName, this.email, this.photoUri, this.locale, this.timeZone, this.country, this.publicKeyCredential});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Each field id is what a reader of the parcel matches on, so an id must stay fixed to its
        // field. Strings take ids 1 to 4 and 6 to 8, the Uri takes 5 and the key takes 9.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.accountId, false);
        SafeParcelWriter.writeString(parcel, 2, this.givenName, false);
        SafeParcelWriter.writeString(parcel, 3, this.familyName, false);
        SafeParcelWriter.writeString(parcel, 4, this.email, false);
        // The flags argument is passed on only to the nested parcelables. With writeNull set to
        // false, a null optional field is left out of the parcel instead of being written as null.
        SafeParcelWriter.writeParcelable(parcel, 5, this.photoUri, i, false);
        SafeParcelWriter.writeString(parcel, 6, this.locale, false);
        SafeParcelWriter.writeString(parcel, 7, this.timeZone, false);
        SafeParcelWriter.writeString(parcel, 8, this.country, false);
        SafeParcelWriter.writeParcelable(parcel, 9, this.publicKeyCredential, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
