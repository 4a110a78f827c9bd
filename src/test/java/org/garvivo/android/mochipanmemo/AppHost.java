package org.garvivo.android.mochipanmemo;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;

/** The host's part that Robolectric leaves out: Android's startup provider attaches ProcessLifecycleOwner. */
public final class AppHost {
    public static void startProviders() throws Exception {
        // a new process each test: the startup library and the process lifecycle start over
        set(AppInitializer.class, null, "sInstance", null);
        // The owner is a static singleton that outlives each test. Zeroed counters with pause and
        // stop marked as sent make the next activity start dispatch ON_START again.
        Object owner = ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
        set(ProcessLifecycleOwner.class, owner, "mStopSent", true);
        // The authority is the package name plus ".androidx-startup" and must match the provider's
        // entry in the manifest.
        Robolectric.setupContentProvider(InitializationProvider.class, "org.garvivo.android.mochipanmemo.androidx-startup");
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
