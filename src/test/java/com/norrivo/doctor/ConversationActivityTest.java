/*
 * Drives ConversationActivity and the history and patient record pages through their views. Most
 * tests sign in as "junior", store a header for patient 102 and open the chat by intent. They then
 * check the form fields the backend recorded for POST, the stored header row, toasts and started
 * intents. A send counts as done once its input is enabled again, and offline cuts the network.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.gson.Gson;
import com.norrivo.doctor.app.activity.ClientInfoActivity;
import com.norrivo.doctor.app.activity.ConversationActivity;
import com.norrivo.doctor.app.activity.ConversationDetailActivity;
import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.ConversationHeaderProvider;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.DoctorAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ConversationActivityTest extends AppTest {
    /**
     * Path of every chat post; backend.requests returns the form fields of each post to it, in
     * order.
     */
    private static final String POST = "/IbabyWebService/3/Dialog/Post/Doctor";

    private static ConversationHeaderProvider headers() {
        return new ConversationHeaderProvider(app());
    }

    /**
     * A null token means the signed-in account's own token; any other string is sent in its place,
     * as "stale" is below.
     */
    private static ConversationActivity open(int role, int userid, String token) {
        DoctorAccount d = signIn("junior");
        // Gson fills patient from the nested object and sets content to "Hi".
        headers().insert(new Gson().fromJson("{patient:{userid:102,realname:'Liu Yang'},content:'Hi'}", ConversationHeader.class));
        Intent intent = new Intent(app(), ConversationActivity.class).putExtra("docid", d.getDocid())
                .putExtra("docrole", role).putExtra("token", token == null ? d.getToken() : token)
                .putExtra("userid", userid).putExtra("realname", "Liu Yang");
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    /** Runs the step with the network down: every connection goes to a closed loopback port. */
    private static void offline(Runnable step) {
        // The default selector is saved so finally can put it back, even when the step throws, and
        // later steps reach the backend again.
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
        try {
            step.run();
        } finally {
            ProxySelector.setDefault(network);
        }
    }

    private static Menu menu(Activity a) {
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Returns the input so the caller can wait for it to be enabled, which marks the end of the
     * send.
     */
    private static EditText send(Activity a, String text) {
        EditText input = (EditText) a.findViewById(R.id.conversation_edittext);
        input.setText(text);
        a.findViewById(R.id.conversation_send).performClick();
        return input;
    }

    // J10: a text reply is posted, the header row updated and the input bar hidden for role 21
    @Test
    public void sendsText() {
        ConversationActivity a = open(21, 102, null);
        EditText input = send(a, "Keep him warm");
        waitUntil(input::isEnabled);
        Map<String, String> post = backend.requests(POST).get(0);
        // Type "1" marks the text message.
        assertEquals("1", post.get("type"));
        assertEquals("Keep him warm", post.get("content"));
        assertEquals(app().getDoctorAccount().getToken(), post.get("token"));
        assertEquals("", input.getText().toString());
        // The header row is read back by patientId to check the reply text and the replied flag.
        ConversationHeader header = headers().get("patientId", "102");
        assertEquals("Keep him warm", header.getContent());
        assertTrue(header.isReplied());
        assertEquals(View.GONE, a.findViewById(R.id.conversation_bottom).getVisibility());
        // After the send, the page is told to run getLatestNews.
        assertEquals("javascript:getLatestNews()", shadowOf((WebView) a.findViewById(R.id.conversation_webview)).getLastLoadedUrl());
    }

    // J10: status 1 or no answer shows the failure toast and enables the input again; status 10 opens the login screen
    @Test
    public void sendFailsOrNeedsLogin() {
        ConversationActivity a = open(21, 999, null);
        EditText input = send(a, "Hello");
        waitUntil(input::isEnabled);
        assertEquals(a.getString(R.string.conversation_send_fail), ShadowToast.getTextOfLatestToast());

        ConversationActivity offline = open(21, 102, null);
        // Cleared so the next check sees only the toast from the offline send.
        ShadowToast.reset();
        // The click and the wait both run inside offline, because the request is made in the
        // background while the wait runs.
        offline(() -> waitUntil(send(offline, "Hello")::isEnabled));
        assertEquals(a.getString(R.string.conversation_send_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.findViewById(R.id.conversation_send).isEnabled());

        ConversationActivity stale = open(21, 102, "stale");
        send(stale, "Hello");
        // A "stale" token makes the activity finish and start the login screen with need_login
        // set.
        waitUntil(stale::isFinishing);
        Intent login = shadowOf(stale).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("need_login", false));
    }

    // J11: a quick reply puts the detail text of the clicked item into the input
    @Test
    public void quickReplyFillsInput() {
        ConversationActivity a = open(21, 102, null);
        a.findViewById(R.id.conversation_quick_reply).performClick();
        ListView list = (ListView) a.findViewById(R.id.conversation_quick_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Position 2 of the short list; the input then gets entry 2 of the detail array, not the
        // short label.
        list.performItemClick(null, 2, 2);
        assertEquals(a.getResources().getStringArray(R.array.conversation_quick_reply_detail)[2],
                ((EditText) a.findViewById(R.id.conversation_edittext)).getText().toString());
    }

    // J12: a photo is compressed, uploaded whole and posted as type 2
    @Test
    public void sendsPhoto() throws Exception {
        // Registers MediaScanner under the "media" authority, which receives the camera's file
        // output.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ConversationActivity a = open(21, 102, null);
        a.findViewById(R.id.conversation_camera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the photo into the file the camera intent names, as a camera would.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The result carries no data, as for a camera that wrote to EXTRA_OUTPUT.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil(() -> backend.requests(POST).size() == 1);
        Map<String, String> post = backend.requests(POST).get(0);
        assertEquals("2", post.get("type"));
        // The compressed copy is taken to be the newest other file in the photo's folder; because
        // of >=, a later-listed file with an equal time wins.
        File compressed = null;
        for (File f : photo.getParentFile().listFiles()) {
            if (!f.equals(photo) && (compressed == null || f.lastModified() >= compressed.lastModified())) {
                compressed = f;
            }
        }
        // content is a path under SERVER_URL, and the download must match the compressed file byte
        // for byte.
        try (InputStream in = new URL(WebParams.SERVER_URL + post.get("content")).openStream()) {
            assertArrayEquals(Files.readAllBytes(compressed.toPath()), in.readAllBytes());
        }
        // Once the photo is sent, the header content becomes the image placeholder text.
        waitUntil(() -> a.getString(R.string.conversation_image_content).equals(headers().get("patientId", "102").getContent()));

        a.findViewById(R.id.conversation_pic).performClick();
        // A gallery pick returns the file Uri as data, which gives the second post.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil(() -> backend.requests(POST).size() == 2);
        // Lets the second send's tasks end before the network goes down.
        waitForTasks();

        // an upload that fails on the network shows the toast and enables the input again
        a.findViewById(R.id.conversation_pic).performClick();
        // Taken before going offline, so only the result handling runs without a network.
        Intent pick = shadowOf(a).getNextStartedActivity();
        offline(() -> {
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            waitUntil(() -> a.findViewById(R.id.conversation_edittext).isEnabled());
        });
        assertEquals(a.getString(R.string.conversation_send_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.conversation_send_add).isEnabled());
        // The post count stays 2 because a failed upload posts nothing.
        assertEquals(2, backend.requests(POST).size());
    }

    // J13: a junior doctor hands the conversation over to a senior; a senior has no such menu item
    @Test
    public void handsOverToSenior() {
        ConversationActivity a = open(21, 102, null);
        // The item is clicked through its action view, and type "11" is the handover post.
        menu(a).findItem(R.id.conversation_to_senior).getActionView().performClick();
        waitUntil(a::isFinishing);
        assertEquals("11", backend.requests(POST).get(0).get("type"));
        // After the handover, the header row for patient 102 is gone.
        assertNull(headers().get("patientId", "102"));
        assertEquals(a.getString(R.string.conversation_to_senior_success), ShadowToast.getTextOfLatestToast());

        ConversationActivity senior = open(2, 102, null);
        // Role 2 hides the handover item.
        assertFalse(menu(senior).findItem(R.id.conversation_to_senior).isVisible());
    }

    // J14: the chat history page and, from its menu, the patient record page
    @Test
    public void showsHistoryAndPatientRecord() {
        // No sign-in here: docid 2 goes straight into the intent.
        Intent intent = new Intent(app(), ConversationDetailActivity.class).putExtra("docid", 2)
                .putExtra("userid", 102).putExtra("realname", "Liu Yang");
        ConversationDetailActivity detail = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get();
        assertEquals(WebParams.WEB_CONVERSATION_DETAIL + "?docid=2&userid=102",
                shadowOf((WebView) detail.findViewById(R.id.web_view)).getLastLoadedUrl());
        menu(detail).findItem(R.id.conversation_to_userinfo).getActionView().performClick();
        Intent info = shadowOf(detail).getNextStartedActivity();
        assertEquals(ClientInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Liu Yang", info.getStringExtra("realname"));
        ClientInfoActivity client = Robolectric.buildActivity(ClientInfoActivity.class, info).setup().get();
        assertEquals(WebParams.WEB_CLIENT_INFO + "?docid=2&userid=102",
                shadowOf((WebView) client.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The same intent, retargeted with setClass, opens the chat, whose web view loads the same
        // history URL.
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent.setClass(app(), ConversationActivity.class)).setup().get();
        assertEquals(WebParams.WEB_CONVERSATION_DETAIL + "?docid=2&userid=102",
                shadowOf((WebView) chat.findViewById(R.id.conversation_webview)).getLastLoadedUrl());
    }
}
