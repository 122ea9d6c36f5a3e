package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrivo.doctor.app.activity.AccountSettingActivity;
import com.norrivo.doctor.app.activity.FeedbackActivity;
import com.norrivo.doctor.app.activity.InfoUpdateActivity;
import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.app.activity.WebViewActivity;
import com.norrivo.doctor.app.fragment.MyInfoFragment;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.columns.ConversationHeaderColumn;
import com.norrivo.doctor.db.columns.FeedbackColumn;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.entity.Feedback;
import com.norrivo.doctor.util.SharedPreferenceHelper;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIImpl;
import com.znisea.commons.db.ContentProviderUtilImp;
import com.znisea.commons.net.HttpClientImp;


import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyInfoTest extends AppTest {
    /**
     * Both fields stay null until openMyInfo assigns them, so follow and popupButton fail if
     * called before it.
     */
    private MainActivity main;
    private WebView webView;

    private void openMyInfo() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the conversation list's task finishes before its page is left, which would cancel it unstarted
        waitForTasks();
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(2, false);
        // Runs the main-thread work the page switch posted, so the fragment's view exists before
        // getView() is read below.
        shadowOf(Looper.getMainLooper()).idle();
        // If no MyInfoFragment is found, webView stays null. If several are found, the last one
        // wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyInfoFragment) {
                webView = (WebView) f.getView().findViewById(R.id.web_view);
            }
        }
        // A second wait and idle let work started by showing the page finish before tests read the
        // loaded URL or the badge.
        waitForTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts docid=1 to the given path and returns the answer's "content" object. Tests compare
     * what the app sent against this same data rather than hard-coded strings.
     */
    private static JsonObject shareData(String url) throws Exception {
        String json = HttpClientImp.getInstance().postForString(url, new BasicNameValuePair("docid", "1"));
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("content");
    }

    /**
     * The return value of shouldOverrideUrlLoading is ignored. getNextStartedActivity removes the
     * intent it returns, so each call sees only what this link started, or null if it started
     * nothing.
     */
    private Intent follow(String link) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "aiding://doctor/" + link);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The share links open a popup instead of a screen, so the intent from follow is dropped and
     * the button is looked up in the newest popup window.
     */
    private View popupButton(String link, int id) {
        follow(link);
        return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        // An intent without a component, such as an implicit one, would throw here rather than
        // fail the assertion.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    // J15: the my-info page and the screens its links open
    @Test
    public void myInfoLinksOpenTheirScreens() {
        String token = signIn("senior").getToken();
        // Sets the reply flag before the page opens, so the tab badge starts visible and the
        // feedback link can be shown to clear it.
        new SharedPreferenceHelper().setHasFeedbackReply(app(), true);
        openMyInfo();
        assertEquals(WebParams.WEB_DOCTOR_INFO + "?docid=1", shadowOf(webView).getLastLoadedUrl());
        // tab_unread_view of the third tab indicator, the tab of the my-info page.
        View badge = ((ViewGroup) main.findViewById(R.id.main_tab_indicators)).getChildAt(2).findViewById(R.id.tab_unread_view);
        assertEquals(View.VISIBLE, badge.getVisibility());

        Intent qrcode = follow("qrcodecard");
        assertScreen(WebViewActivity.class, qrcode);
        assertEquals(WebParams.WEB_DOCTOR_QRCODE, qrcode.getStringExtra("url"));
        assertEquals(1, qrcode.getIntExtra("docid", 0));
        assertEquals(token, qrcode.getStringExtra("token"));
        assertEquals(main.getString(R.string.doctor_qrccode), qrcode.getStringExtra("title"));
        // editpassword opens a screen whose "url" extra is the edit-password page. Only that extra
        // is checked.
        assertEquals(WebParams.WEB_DOCTOR_EDIT_PASSWORD, follow("editpassword").getStringExtra("url"));
        Intent setting = follow("accountsetting");
        assertScreen(AccountSettingActivity.class, setting);
        assertEquals(token, setting.getStringExtra("token"));
        Intent feedback = follow("feedback");
        assertScreen(FeedbackActivity.class, feedback);
        assertEquals(1, feedback.getIntExtra("docid", 0));
        // Following the feedback link clears the stored reply flag and hides the badge. The flag
        // and badge are checked only after this link.
        assertFalse(new SharedPreferenceHelper().hasFeedbackReply(app()));
        assertEquals(View.GONE, badge.getVisibility());
        Intent edit = follow("editinformation");
        assertScreen(InfoUpdateActivity.class, edit);
        assertEquals(1, edit.getIntExtra("docid", 0));
    }

    // J16: sharing oneself to WeChat Moments with the backend's share data and thumbnail
    @Test
    public void sharesTheDoctorToMoments() throws Exception {
        signIn("senior");
        openMyInfo();
        popupButton("shareself", R.id.share_friends).performClick();
        // The click's result is polled for rather than checked right after performClick.
        waitUntil(() -> !WXAPIImpl.SENT.isEmpty());
        JsonObject share = shareData(WebParams.DOCTOR_SHARE);
        SendMessageToWX.Req req = WXAPIImpl.SENT.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(share.get("title").getAsString(), req.message.title);
        // The backend's link is a path, and the shared page URL is SERVER_URL followed by that
        // path.
        assertEquals(WebParams.SERVER_URL + share.get("link").getAsString(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(share.get("description").getAsString(), req.message.description);
        // Only the presence of a thumbnail is checked, not its bytes.
        assertNotNull(req.message.thumbData);
    }

    // J16: the app share popup's Weibo and SMS buttons send the app's share text; SMS does nothing without an SMS app
    @Test
    public void sharesTheAppByWeiboAndSms() throws Exception {
        signIn("senior");
        openMyInfo();
        // Fetched before any click so both buttons are compared with the same text.
        String text = shareData(WebParams.DOCTOR_SHARE_APP).get("text").getAsString();
        popupButton("shareapp", R.id.share_app_weibo).performClick();
        assertEquals(text, WeiboShareAPIImpl.SENT.get(0).multiMessage.textObject.text);
        popupButton("shareapp", R.id.share_app_sms).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // "smsto:" with no number leaves the recipient for the user to choose. The share text
        // travels in the sms_body extra.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));

        // with no app that sends SMS, the SMS button does nothing
        shadowOf(app()).checkActivities(true);
        popupButton("shareapp", R.id.share_app_sms).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // J16: without share data (a doctor the backend doesn't know) sharing shows net_error
    @Test
    public void sharingWithoutDataShowsNetError() {
        // Sets an account directly, without signing in, so the app uses docid 99 and no token.
        app().setDoctorAccount(new Gson().fromJson("{docid: 99, role: 2, realname: 'Nobody'}", DoctorAccount.class));
        openMyInfo();
        popupButton("shareself", R.id.share_friends).performClick();
        assertEquals(main.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertTrue(WXAPIImpl.SENT.isEmpty());
    }

    // J17: version, change password, and logout (cancel, then confirm) clearing everything
    @Test
    public void showsVersionAndLogsOut() {
        signIn("senior");
        openMyInfo();
        // Provider helpers over the conversation-header and feedback tables, used to see what
        // logout deletes.
        var headers = new ContentProviderUtilImp<>(app(), new ConversationHeaderColumn(), ConversationHeader.class);
        var feedback = new ContentProviderUtilImp<>(app(), new FeedbackColumn(), Feedback.class);
        // The conversation list loaded while opening MainActivity must have stored headers, or the
        // later check that logout emptied them would prove nothing.
        assertFalse(headers.getAll().isEmpty());
        feedback.insert(new Feedback());
        // Built from the intent the accountsetting link started, so the screen gets the same token
        // extra as in the app.
        AccountSettingActivity setting = Robolectric.buildActivity(AccountSettingActivity.class, follow("accountsetting")).setup().get();
        assertTrue(((TextView) setting.findViewById(R.id.version_name)).getText().toString().contains("1.0.3"));
        setting.findViewById(R.id.change_password).performClick();
        assertEquals(WebParams.WEB_DOCTOR_EDIT_PASSWORD, shadowOf(setting).getNextStartedActivity().getStringExtra("url"));

        setting.findViewById(R.id.bt_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.logout_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling closes the dialog without clearing data: the one inserted feedback row is
        // still there.
        assertEquals(1, feedback.getAll().size());
        setting.findViewById(R.id.bt_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_confirm).performClick();
        // Logout finishes MainActivity, possibly after the click returns, so the test waits for
        // that before checking the stores.
        waitUntil(main::isFinishing);
        assertTrue(accounts().getAll().isEmpty());
        assertTrue(headers.getAll().isEmpty());
        assertTrue(feedback.getAll().isEmpty());
        assertNull(app().getDoctorAccount());
        SharedPreferences prefs = app().getSharedPreferences(app().getPackageName(), 0);
        // The stored credentials are overwritten with "empty" rather than removed, so getString
        // does not return its null default.
        assertEquals("empty", prefs.getString("username", null));
        assertEquals("empty", prefs.getString("password", null));
        assertScreen(LoginActivity.class, shadowOf(setting).getNextStartedActivity());
        assertTrue(setting.isFinishing());
    }
}
