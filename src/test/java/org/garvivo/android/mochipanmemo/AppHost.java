package org.garvivo.android.mochipanmemo;

import androidx.startup.InitializationProvider;
import org.robolectric.Robolectric;

/** The host's part that Robolectric leaves out: Android's startup provider attaches ProcessLifecycleOwner. */
public final class AppHost {
    public static void startProviders() {
        Robolectric.setupContentProvider(InitializationProvider.class, "org.garvivo.android.mochipanmemo.androidx-startup");
    }
}
