// Stand-in for Firebase Remote Config (not served by Maven Central): holds no values, as for unset keys.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    // there is no server to fetch from: nothing is activated
    public boolean fetchAndActivate() {
        return false;
    }

    public String getString(String key) {
        return "";
    }
}
