/*
 * MARKET starts once, when this class loads. use points the JVM's HTTP proxy at a server and uses
 * reflection to clear the static instance fields of DownloadManager and DownloadDatabase, so the
 * next getInstance builds them anew. await drives Robolectric's main looper until a condition
 * holds.
 */
package com.baidu.easyroot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.easyroot.appdownload.DownloadDatabase;
import com.baidu.easyroot.appdownload.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import market.MarketServer;

/**
 * The market stand-in on a free port, reached through the proxy setting, and fresh singletons for
 * each test.
 */
public final class Fixtures {
    public static final MarketServer MARKET = start(new File("stubs/market/data"));

    public static MarketServer start(File dataDir) {
        try {
            return new MarketServer(dataDir, 0);
        } catch (IOException e) {
            // Wrapped as an unchecked exception, so MARKET's static initializer can call this
            // method.
            throw new RuntimeException(e);
        }
    }

    public static void use(MarketServer server) throws Exception {
        // These standard properties route HttpURLConnection traffic for any host, such as
        // market.example, to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        for (Class<?> c : new Class<?>[] {DownloadManager.class, DownloadDatabase.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null target works because the field is static. The next getInstance therefore
            // creates a fresh object that starts with no state from the previous test.
            instance.set(null, null);
        }
    }

    /** Runs the main looper, its delayed messages too, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each advancing 100 ms of looper time and sleeping 10 ms of real time
        // for background threads, so roughly 5 s of real waiting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A final idle runs what the last round posted; the assert then fails the caller if the
        // condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
