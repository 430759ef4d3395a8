package com.torbedor.dict;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper as the host's UI thread would, its clock in step with real time. */
public final class MainLooper {
    private MainLooper() {
    }

    public static void runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void run(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }
}
