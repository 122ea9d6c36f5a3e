/*
 * Drives the conversation tab of MainActivity through Robolectric against the recording backend
 * inherited from AppTest. It signs a doctor in, waits for the unreplied list to load, and then
 * checks the request, the stored rows, the row and tab badges, item clicks, long-press deletion
 * and the stale-token redirect. Small helpers reach the first fragment's list, read the first
 * tab's badge and a row's badge, and build headers from JSON. Tests poll with waitUntil before
 * asserting on anything that only appears once a backend response has been handled.
 */
package com.norrivo.doctor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norrivo.doctor.app.activity.ConversationActivity;
import com.norrivo.doctor.app.activity.ConversationDetailActivity;
import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.ConversationHeaderProvider;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.DoctorAccount;
import com.znisea.commons.net.HttpClientImp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ConversationListTest extends AppTest {
    /**
     * Path of the unreplied-conversations request, used to look up the parameter maps the backend
     * recorded for it.
     */
    private static final String UNREPLY = "/IbabyWebService/3/Dialog/List/Doctor/Unreply";

    /**
     * The list lives in the first fragment held by the support fragment manager, so this needs a
     * started MainActivity with its fragments attached.
     */
    private static ListView list(MainActivity main) {
        return (ListView) main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.conversation_list);
    }

    /**
     * Reads the badge of tab 0, the conversation tab, which the tests expect to hold the sum of
     * the rows' unread counts.
     */
    private static String tabBadge(MainActivity main) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_tab_indicators);
        return ((TextView) tabs.getChildAt(0).findViewById(R.id.tab_unread_view)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh row view at the position, so the badge can be read even when
     * that row is not laid out in the ListView.
     */
    private static String rowBadge(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.conversation_list_unread)).getText().toString();
    }

    /**
     * Only createtime and the nested patient userid are set. Because the JSON is built by
     * concatenation, createtime must not contain a double quote.
     */
    private static ConversationHeader header(int userid, String createtime) {
        return new Gson().fromJson("{\"createtime\":\"" + createtime + "\",\"patient\":{\"userid\":" + userid + "}}", ConversationHeader.class);
    }

    private static List<Integer> patientIds(List<ConversationHeader> headers) {
        List<Integer> ids = new ArrayList<>();
        for (ConversationHeader header : headers) {
            ids.add(header.getPatientId());
        }
        return ids;
    }

    // J5: the unreplied list, asked with the token header, stored with counts, shown with them and totalled on the tab
    @Test
    public void storesAndShowsTheUnrepliedConversations() {
        DoctorAccount account = signIn("junior");
        MainActivity main = startMain().get();
        ListView list = list(main);
        // The backend returns two unreplied conversations for this doctor, and the index-based
        // assertions below rely on that count.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        Map<String, String> request = backend.requests(UNREPLY).get(0);
        assertEquals(account.getToken(), request.get("token"));
        // docid 2 is the junior account's id, the same value later carried in the chat intent.
        assertEquals("2", request.get("docid"));
        List<ConversationHeader> rows = new ConversationHeaderProvider(app()).getAll("createtime desc");
        // Rows come back newest createtime first, which puts patient 102 ahead of 101.
        assertEquals(asList(102, 101), patientIds(rows));
        assertEquals(1, rows.get(0).getCount());
        assertEquals(2, rows.get(1).getCount());
        assertEquals("Is a 37.6 temperature a fever?", rows.get(0).getContent());
        assertEquals("Liu Yang", rows.get(0).getPatient().getRealname());
        assertEquals("1", rowBadge(list, 0));
        assertEquals("2", rowBadge(list, 1));
        // The tab badge shows 3, the sum of the row counts 1 and 2.
        assertEquals("3", tabBadge(main));
        View row = list.getAdapter().getView(0, null, list);
        // Measures the row at an exact 320-pixel width with unbounded height and lays it out. The
        // check then confirms the column holding the content text ends within the row's width.
        row.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 320, row.getMeasuredHeight());
        View column = (View) row.findViewById(R.id.conversation_list_content).getParent();
        assertTrue(column.getRight() <= row.getWidth());
    }

    // J5: a stale token (status 10) opens the login screen with need_login
    @Test
    public void staleTokenOpensTheLoginScreen() throws Exception {
        signIn("junior");
        ActivityController<MainActivity> main = startMain();
        // Logging the same account in again directly through the HTTP client leaves the token held
        // by the activity stale. The pause and resume then make the screen ask for the list again
        // with that token.
        HttpClientImp.getInstance().postForString(WebParams.DOCTOR_LOGIN,
                asList(new BasicNameValuePair("docname", "junior"), new BasicNameValuePair("password", PASSWORD)));
        main.pause().resume();
        // The redirect only happens after the list response is handled, so this polls the
        // application's started-activity queue.
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("need_login", false));
    }

    // J6: a click clears the unread count and opens the conversation; for role 21 a replied one opens the chat history
    @Test
    public void opensAConversationAndClearsItsUnreadCount() {
        DoctorAccount account = signIn("junior");
        ConversationHeaderProvider rows = new ConversationHeaderProvider(app());
        // Inserted before MainActivity starts so the list shows three rows; the second click below
        // expects this row at position 2.
        rows.insert(header(103, "2024-05-01 00:00:00"));
        MainActivity main = startMain().get();
        ListView list = list(main);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // Clicking position 0 (patient 102, count 1) stores a count of 0 for it and lowers the tab
        // badge from 3 to 2.
        list.performItemClick(null, 0, 0);
        assertEquals(0, rows.get("patientId", "102").getCount());
        assertEquals("2", tabBadge(main));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries docid, docrole, token, userid and realname; 21 is the junior
        // account's role.
        assertEquals(2, chat.getIntExtra("docid", 0));
        assertEquals(21, chat.getIntExtra("docrole", 0));
        assertEquals(account.getToken(), chat.getStringExtra("token"));
        assertEquals(102, chat.getIntExtra("userid", 0));
        assertEquals("Liu Yang", chat.getStringExtra("realname"));

        // Position 2 is the row inserted above. Its click opens ConversationDetailActivity rather
        // than the chat screen.
        list.performItemClick(null, 2, 2);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(103, history.getIntExtra("userid", 0));
    }

    // J7 (issue 9): deleting the first of three stored conversations leaves the other two in the list and the table
    @Test
    public void deletesTheLongPressedConversation() {
        // The final assertions show this account's list holds only the three rows stored here.
        signIn("junior2");
        ConversationHeaderProvider rows = new ConversationHeaderProvider(app());
        // Day i of the month gives patient 200 + i, so newest first the list reads 203, 202, 201.
        for (int i = 1; i <= 3; i++) {
            rows.insert(header(200 + i, "2024-05-0" + i + " 00:00:00"));
        }
        MainActivity main = startMain().get();
        ListView list = list(main);
        // Calls the long-click listener directly for position 0 (patient 203), which opens a
        // dialog; its delete button removes that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).performClick();
        List<ConversationHeader> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((ConversationHeader) list.getAdapter().getItem(i));
        }
        // Both the adapter items and a fresh table read must lack 203, so the deletion has to
        // reach the list and the database alike.
        assertEquals(asList(202, 201), patientIds(shown));
        assertEquals(asList(202, 201), patientIds(rows.getAll("createtime desc")));
    }
}
