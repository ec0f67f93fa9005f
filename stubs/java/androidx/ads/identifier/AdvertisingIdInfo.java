// Stand-in for androidx.ads:ads-identifier's AdvertisingIdInfo (not served here): the members the SDK calls.
package androidx.ads.identifier;

public abstract class AdvertisingIdInfo {
    public abstract String getId();

    public abstract boolean isLimitAdTrackingEnabled();
}
