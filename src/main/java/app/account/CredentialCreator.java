package app.account;

import animation.PublicKeyCredential;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the account classes back from a parcel: mode 17 a SignInCredential, mode 18 an
 * AccountCredential, each from the SafeParcel field ids its writeToParcel uses.
 */
public final class CredentialCreator implements Parcelable.Creator<Object> {
    private final int mode;

    public CredentialCreator(int mode) {
        this.mode = mode;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Object[] fields = new Object[10];
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int id = SafeParcelReader.getFieldId(header);
            if (mode == 17 && id == 5) fields[5] = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
            else if (mode == 17 && id == 9) fields[9] = SafeParcelReader.createParcelable(parcel, header, PublicKeyCredential.CREATOR);
            else if (id >= 1 && id <= (mode == 17 ? 8 : 2)) fields[id] = SafeParcelReader.createString(parcel, header);
            else SafeParcelReader.skipUnknownField(parcel, header);
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        if (mode == 18) return new AccountCredential((String) fields[1], (String) fields[2]);
        return new SignInCredential((String) fields[1], (String) fields[2], (String) fields[3], (String) fields[4], (Uri) fields[5],
                (String) fields[6], (String) fields[7], (String) fields[8], (PublicKeyCredential) fields[9]);
    }

    @Override
    public Object[] newArray(int size) {
        return mode == 18 ? new AccountCredential[size] : new SignInCredential[size];
    }
}
