/*
 * Follows LoginActivity's paths against the recording backend: typed login, automatic login from
 * credentials saved in the package's shared preferences, and the need_login extra that keeps the
 * form open. It also covers field checks, a failed password, and registration through
 * WebViewActivity. Successful paths start MainActivity, which is checked through the shadow's
 * started-activity queue. The stored account is read back through the accounts helper from
 * AppTest.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.app.activity.WebViewActivity;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.DoctorAccount;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * A typed login for the junior account finishes LoginActivity and starts MainActivity with the
     * account's real name loaded. The list then shows the backend's two conversations, newest
     * first.
     */
    @Test
    public void logsInAndListsTheDoctorsConversations() {
        LoginActivity login = typeLogin("junior", PASSWORD);
        waitUntil(login::isFinishing);
        // MainActivity is built from the very intent the login started, so any extras it carries
        // are passed on.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Zhao Min", app().getDoctorAccount().getRealname());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.conversation_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(102, ((ConversationHeader) list.getAdapter().getItem(0)).getPatientId());
        assertEquals(101, ((ConversationHeader) list.getAdapter().getItem(1)).getPatientId());
    }

    // J1, J2: the account and credentials are kept; coming back goes to MainActivity, need_login shows the filled form
    @Test
    public void keepsTheAccountAndComesBack() {
        signIn("senior");
        // storedAccount reads table row 1, which holds the signed-in account: docid 1 for senior
        // here, docid 2 for junior in the next test.
        assertEquals("senior", storedAccount().getUsername());
        assertEquals(1, storedAccount().getDocid());
        SharedPreferences prefs = app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
        assertEquals("senior", prefs.getString("username", null));
        assertEquals(PASSWORD, prefs.getString("password", null));
        // Clears the queue so the next lookup sees only what the second LoginActivity starts.
        shadowOf(app()).clearNextStartedActivities();

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        // With an account already stored, LoginActivity finishes at once and hands over to
        // MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The hand-over also leads to a GetFeedbacks request, which is awaited before the next
        // screen is built.
        waitUntil(() -> !backend.requests("/IbabyWebService/3/GetFeedbacks").isEmpty());

        Intent intent = new Intent(app(), LoginActivity.class).putExtra(LoginActivity.NEED_LOGIN, true);
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // need_login keeps the form open and starts nothing, yet it still fills both fields from
        // the saved credentials.
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("senior", ((EditText) form.findViewById(R.id.login_username)).getText().toString());
        assertEquals(PASSWORD, ((EditText) form.findViewById(R.id.login_password)).getText().toString());
    }

    // J2: saved credentials alone log in by themselves
    @Test
    public void logsInWithSavedCredentials() {
        // commit writes synchronously, so the activity created next already sees the saved pair.
        app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("username", "junior").putString("password", PASSWORD).commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        waitUntil(login::isFinishing);
        // docid 2 shows the junior account was logged in from the saved pair with no typing.
        assertEquals(2, storedAccount().getDocid());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // J1: empty fields give the hints without a request; a wrong password gives login_error and hides the spinner
    @Test
    public void rejectsEmptyFieldsAndWrongPassword() {
        // Each empty field shows its own hint as a toast.
        typeLogin("", PASSWORD);
        assertEquals(app().getString(R.string.login_username_hint), ShadowToast.getTextOfLatestToast());
        typeLogin("junior", "");
        assertEquals(app().getString(R.string.login_password_hint), ShadowToast.getTextOfLatestToast());
        // Neither empty case sent a login request.
        assertTrue(backend.requests(LOGIN).isEmpty());

        LoginActivity login = typeLogin("junior", "wrong");
        View progress = login.findViewById(R.id.login_progress);
        // The spinner is shown as soon as the request goes out and hidden once the failure comes
        // back.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(app().getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
    }

    // J3: register opens the web page; its aiding://back link logs in with the phone and the default password
    @Test
    public void registersThroughTheWebPage() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_register).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebParams.WEB_DOCTOR_REGISTER, next.getStringExtra("url"));
        assertEquals(app().getString(R.string.login_register), next.getStringExtra(WebViewActivity.TITLE));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView view = (WebView) web.findViewById(R.id.web_view);
        // Calls the WebView client's URL hook directly with the back link, as the register page
        // would navigate to it.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "aiding://back?phone=13800000004");
        waitUntil(web::isFinishing);
        Map<String, String> request = backend.requests(LOGIN).get(0);
        assertEquals("13800000004", request.get("docname"));
        // The phone number from the link is used as docname, paired with the fixed default
        // password.
        assertEquals("111111", request.get("password"));
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // The LoginActivity opened earlier is finished as well as the web page.
        assertTrue(login.isFinishing());
    }

    /**
     * Path of the login request, used to look up recorded requests.
     */
    private static final String LOGIN = "/IbabyWebService/3/Doctor/Login";

    private static DoctorAccount storedAccount() {
        return accounts().get(1);
    }
}
