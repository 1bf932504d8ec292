package net.pelrolix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, its clock and the app's threads until done, ten seconds at most. */
final class MainLooper {
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The wait gives up after ten seconds without failing; callers assert afterwards.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Advances the looper clock by 100 ms, so delayed posts run too, not only due ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real sleep lets background threads move forward between looper passes.
            Thread.sleep(20);
        }
    }
}
