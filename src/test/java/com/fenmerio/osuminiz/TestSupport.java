/*
 * Gives the tests blocking waits that end at fixed deadlines. awaitStandIn polls a TCP connection
 * to the API host until it opens. idleUntil and idleFor repeatedly drain Robolectric's main looper
 * with short sleeps between drains, so that results posted back from background AsyncTasks are
 * delivered on the test thread. settle builds on idleFor by watching the AsyncTask thread pool
 * until it stays empty, and is meant to run after every test.
 */
package com.fenmerio.osuminiz;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Waits that the tests share: for the API stand-in to listen, and for the app's AsyncTasks. */
final class TestSupport {
    private TestSupport() {}

    /** The build starts the stand-in beside the tests; it may still be starting. */
    static void awaitStandIn() throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket()) {
                // Any accepted connection to port 443 counts as ready. Each failed try costs up to
                // one second plus a 200 ms pause, within one minute overall.
                socket.connect(new InetSocketAddress("osu.ppy.sh", 443), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the API stand-in is not listening", e);
                }
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper (where onPostExecute lands) until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs every task posted to the main looper so far, so the onPostExecute of
            // tasks that have finished runs here, before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            // The sleep leaves background threads time to finish their work before the next drain.
            Thread.sleep(10);
        }
    }

    /** Lets the tasks in flight finish when nothing on screen marks their end. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Lets every AsyncTask still running finish and deliver, so that nothing of one test lands
     * in the next.
     */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
            idleFor(20);
            // A busy sample resets the count, so this returns only after five quiet samples in a
            // row (at least about 100 ms of an idle pool). After 30 seconds it returns without any
            // error.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }
}
