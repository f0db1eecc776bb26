package com.norbelor.second;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import devicestandin.AndroidKeyStoreProvider;
import standin.StandInServer;

/**
 * Test helper: points the stand-in server (stubs/server) at a data folder under
 * src/test/resources/api, reads what the app sent, and runs the main looper until the app's
 * background calls have come back.
 */
public final class StandIn {

    private StandIn() {
    }

    /**
     * Serves src/test/resources/api/NAME, then api/start (sign-in, store list, store change,
     * dashboard), and starts a fresh request log.
     */
    public static void use(String name) throws Exception {
        // A call that an earlier test left running would write its session data into that
        // test's application: let it end first.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        AndroidKeyStoreProvider.install();
        File api = new File("src/test/resources/api");
        StandInServer.start(new File(api, name), new File("target/stand-in"));
        System.setProperty("standin.data", new File(api, name).getAbsolutePath() + File.pathSeparator
                + new File(api, "start").getAbsolutePath());
        Files.deleteIfExists(StandInServer.requestLog().toPath());
    }

    /** Serves the folder api/NAME in front of the ones already served. */
    public static void serveFirst(String name) {
        System.setProperty("standin.data", new File("src/test/resources/api", name).getAbsolutePath()
                + File.pathSeparator + System.getProperty("standin.data"));
    }

    /** Every request logged since use(). */
    public static String log() throws Exception {
        File log = StandInServer.requestLog();
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; stand-in log:\n" + log());
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the stand-in has logged a request whose line holds the text. */
    public static void sent(String text) throws Exception {
        until(() -> {
            try {
                return log().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** How many requests logged since use() hold the text. */
    public static int requests(String text) {
        try {
            return log().split(text, -1).length - 1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until no background call of the app's is running. */
    public static void settled() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }
}
