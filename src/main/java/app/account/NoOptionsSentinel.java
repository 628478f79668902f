/*
 * A stateless Api.ApiOptions.Optional marker: all instances are equal and share one class-based
 * hash. equals tests its own class, so it never equals a NoOptionsKey.
 */
package app.account;

import com.google.android.gms.common.api.Api;

import java.util.Arrays;

public final class NoOptionsSentinel implements Api.ApiOptions.Optional {
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof NoOptionsSentinel;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{NoOptionsSentinel.class});
    }
}
