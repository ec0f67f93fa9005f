// Stand-in for androidx.ads:ads-identifier (not served here): only the members the SDK calls.
// It looks for provider services the way the library does; on this host none is installed, so
// isAdvertisingIdProviderAvailable is false and getAdvertisingIdInfo fails as the library does
// without a provider (binding to a provider is not reproduced).
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

public final class AdvertisingIdClient {
    private static final String GET_AD_ID_ACTION = "androidx.ads.identifier.provider.GET_AD_ID";

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(GET_AD_ID_ACTION), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        return Futures.immediateFailedFuture(new IOException("No compatible AndroidX Advertising ID Provider available."));
    }
}
