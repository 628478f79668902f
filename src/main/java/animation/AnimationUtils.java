package animation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Stand-in for the FIDO library's public-key (passkey) credential, which isn't served here: the
 * credential of a sign-in credential (UserProfile2's field 9), kept in its JSON form.
 */
public final class AnimationUtils extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AnimationUtils> CREATOR = new Parcelable.Creator<AnimationUtils>() {
        @Override
        public AnimationUtils createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            String json = null;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == 1) json = SafeParcelReader.createString(parcel, header);
                else SafeParcelReader.skipUnknownField(parcel, header);
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new AnimationUtils(json);
        }

        @Override
        public AnimationUtils[] newArray(int size) {
            return new AnimationUtils[size];
        }
    };
    public final String json;

    public AnimationUtils(String json) {
        this.json = json;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AnimationUtils && java.util.Objects.equals(json, ((AnimationUtils) obj).json);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(json);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, json, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
