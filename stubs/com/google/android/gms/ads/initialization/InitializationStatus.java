// Stand-in for Google Mobile Ads (not served by Maven Central): loads succeed at once.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
