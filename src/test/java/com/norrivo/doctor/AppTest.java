package com.norrivo.doctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.norrivo.doctor.app.AidingDoctorApp;
import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.db.columns.DoctorAccountColumn;
import com.norrivo.doctor.entity.DoctorAccount;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;
import com.tencent.mm.sdk.openapi.WXAPIImpl;
import com.znisea.commons.db.ContentProviderUtilImp;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the backend stand-in on a loopback port, which
 * server.url points WebParams at before it is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PASSWORD = "123456";
    protected static final BackendServer backend = startBackend();

    private static BackendServer startBackend() {
        try {
            BackendServer server = BackendServer.start(0, "stubs/backend/data.json");
            System.setProperty("server.url", "http://127.0.0.1:" + server.port());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void resetStandIns() {
        backend.reset();
        WXAPIImpl.SENT.clear();
        WeiboShareAPIImpl.SENT.clear();
    }

    /** The tasks that a test started finish within it, so none writes into the next test's database. */
    @After
    public void finishTasks() {
        waitForTasks();
    }

    /** The device's media scanner, which a camera intent's file:// output is handed to; register it with Robolectric.setupContentProvider. */
    public static class MediaScanner extends SearchRecentSuggestionsProvider {
        public MediaScanner() {
            setupSuggestions("media", DATABASE_MODE_QUERIES);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    protected static AidingDoctorApp app() {
        return (AidingDoctorApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    protected static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's AsyncTasks run one after another: this waits until those started so far are done. */
    protected static void waitForTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
    }

    protected static LoginActivity typeLogin(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Builds MainActivity from the intent that the login screen started. */
    protected static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    /** The stored account rows, read as the app reads them. */
    protected static ContentProviderUtilImp<DoctorAccount> accounts() {
        return new ContentProviderUtilImp<>(app(), new DoctorAccountColumn(), DoctorAccount.class);
    }

    /** Logs in through the login screen, as a user does; the account is then stored as row 1. */
    protected static DoctorAccount signIn(String username) {
        typeLogin(username, PASSWORD);
        waitUntil(() -> app().getDoctorAccount() != null);
        return app().getDoctorAccount();
    }
}
