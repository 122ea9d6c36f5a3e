/*
 * Tests MainActivity's tabs and pages against the recording backend. It checks the title and the
 * three tab titles per account, tab clicks moving the ViewPager, and badge text and shapes for
 * unread counts and the feedback reply flag. It also covers the paged senior-reply list and the
 * client-list web page. Helpers sign in before starting the activity, reach a tab indicator by
 * index, collect the three tab titles, and check a badge's visibility, text and background
 * resource.
 */
package com.norrivo.doctor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norrivo.doctor.app.activity.ConversationDetailActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.app.fragment.ConversationSeniorReplyFragment;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.util.SharedPreferenceHelper;
import com.norrivo.doctor.widget.ConversationListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    /**
     * Signs in first so MainActivity finds a stored account when it starts.
     */
    private static ActivityController<MainActivity> startMain(String username) {
        signIn(username);
        return startMain();
    }

    private static View tab(MainActivity main, int index) {
        return ((ViewGroup) main.findViewById(R.id.main_tab_indicators)).getChildAt(index);
    }

    /**
     * Reads exactly three indicators; a layout with fewer tabs would fail on a null child.
     */
    private static List<String> tabTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) tab(main, i).findViewById(R.id.tab_title)).getText().toString());
        }
        return titles;
    }

    private static void assertBadge(View badge, String text, int background) {
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(text, ((TextView) badge).getText().toString());
        // The shadow gives the resource id the background was created from, which tells the
        // one-digit and two-digit badge shapes apart.
        assertEquals(background, shadowOf(badge.getBackground()).getCreatedFromResId());
    }

    // J4: title with the name, role 2 tabs, tab clicks switch page and title, account refreshed from GET_INFO
    @Test
    public void showsTheSeniorsTabsAndRefreshesTheAccount() {
        DoctorAccount account = signIn("senior");
        // The stored name is changed before MainActivity starts, so the title shows it until the
        // account refresh replaces it.
        account.setRealname("Old Name");
        accounts().update(account, 1);
        // Built without an intent, so the account comes from storage and not from login extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.tab_conversation_list_title, "Old Name"), main.getTitle().toString());
        assertEquals(asList(main.getString(R.string.tab_conversation_list), main.getString(R.string.tab_client),
                main.getString(R.string.tab_my_info)), tabTitles(main));

        // Each click moves the pager to that tab's index and sets the title to the tab's name.
        tab(main, 2).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(main.getString(R.string.tab_my_info), main.getTitle().toString());
        tab(main, 1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(main.getString(R.string.tab_client), main.getTitle().toString());

        // The refresh writes the backend's name for the senior account to both the application's
        // account and the table row.
        waitUntil(() -> "Li Wen".equals(app().getDoctorAccount().getRealname()));
        assertEquals("Li Wen", accounts().get(1).getRealname());
    }

    // J4 rules: the my-info badge follows the feedback-reply flag; unread badges of the tab and of a list row
    @Test
    public void showsUnreadBadgesByThreshold() {
        signIn("junior2");
        // The flag is read when the screen resumes: true gives a badge of 1 on tab 2, and false
        // after pause and resume hides the badge.
        new SharedPreferenceHelper().setHasFeedbackReply(app(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertBadge(tab(main, 2).findViewById(R.id.tab_unread_view), "1", R.drawable.tab_unread_one);
        new SharedPreferenceHelper().setHasFeedbackReply(app(), false);
        controller.pause().resume();
        assertEquals(View.GONE, tab(main, 2).findViewById(R.id.tab_unread_view).getVisibility());

        View badge = tab(main, 0).findViewById(R.id.tab_unread_view);
        // 0 hides the badge, 9 shows it with the one-digit shape, 10 switches to the two-digit
        // shape, and 100 is shown as 99+.
        main.setUnReadConversationSize(0);
        assertEquals(View.GONE, badge.getVisibility());
        main.setUnReadConversationSize(9);
        assertBadge(badge, "9", R.drawable.tab_unread_one);
        main.setUnReadConversationSize(10);
        assertBadge(badge, "10", R.drawable.tab_unread_two);
        main.setUnReadConversationSize(100);
        assertBadge(badge, "99+", R.drawable.tab_unread_two);

        List<ConversationHeader> rows = new ArrayList<>();
        // Four headers carrying counts 11, 10, 1 and 0 and nothing else of note.
        for (int count : new int[] {11, 10, 1, 0}) {
            rows.add(new Gson().fromJson("{\"count\":" + count + ",\"createtime\":\"2024-05-01 00:00:00\",\"patient\":{}}", ConversationHeader.class));
        }
        ConversationListAdapter adapter = new ConversationListAdapter(main, rows, null);
        // Row badges change shape one step later than the tab badge: 10 and 1 use the one shape,
        // 11 uses the two shape, and 0 hides the badge.
        assertBadge(adapter.getView(0, null, null).findViewById(R.id.conversation_list_unread), "11", R.drawable.conversation_unread_two);
        assertBadge(adapter.getView(1, null, null).findViewById(R.id.conversation_list_unread), "10", R.drawable.conversation_unread_one);
        assertBadge(adapter.getView(2, null, null).findViewById(R.id.conversation_list_unread), "1", R.drawable.conversation_unread_one);
        assertEquals(View.GONE, adapter.getView(3, null, null).findViewById(R.id.conversation_list_unread).getVisibility());
    }

    // J8: senior replies page 0, the next page at the bottom, click opens the chat history, long press removes
    @Test
    public void listsSeniorRepliesPageByPage() {
        // For the junior account the middle tab is senior replies rather than clients.
        MainActivity main = startMain("junior").get();
        assertEquals(asList(main.getString(R.string.tab_conversation_list), main.getString(R.string.tab_senior_reply),
                main.getString(R.string.tab_my_info)), tabTitles(main));
        // The second fragment is the senior-reply page; its first page fills it with ten entries.
        ConversationSeniorReplyFragment replies = (ConversationSeniorReplyFragment) main.getSupportFragmentManager().getFragments().get(1);
        ListView list = (ListView) replies.getView().findViewById(R.id.conversation_list);
        waitUntil(() -> list.getAdapter().getCount() == 10);
        // Selecting the last of the ten rows and idling the main looper brings it into view. The
        // idle scroll state then counts as reaching the bottom and fetches the next page, adding
        // one entry.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, list.getLastVisiblePosition());
        replies.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> list.getAdapter().getCount() == 11);
        // Request index 1 is the next-page call and asks for page 1.
        assertEquals("1", backend.requests("/IbabyWebService/3/Dialog/List/Doctor/History").get(1).get("page"));

        // Position 10 is the entry added by page 1, and clicking it opens the chat history for
        // that patient.
        list.performItemClick(null, 10, 10);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("docid", 0));
        assertEquals(101, detail.getIntExtra("userid", 0));
        assertEquals("Chen Xiao", detail.getStringExtra("realname"));

        // Long-pressing position 0 and confirming removes it, so the old second item moves to the
        // top and the count falls back to 10.
        Object second = list.getAdapter().getItem(1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).performClick();
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(second, list.getAdapter().getItem(0));
    }

    // J9: the client list page for this doctor, reloaded each time its tab is shown
    @Test
    public void loadsAndReloadsTheClientList() {
        MainActivity main = startMain("senior").get();
        // For the senior account, the second fragment hosts a WebView loaded with the client-list
        // URL plus docid, docrole and token.
        WebView web = (WebView) main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.web_view);
        assertEquals(WebParams.WEB_CLIENT_LIST + "?docid=1&docrole=2&token=" + app().getDoctorAccount().getToken(),
                shadowOf(web).getLastLoadedUrl());
        // Tab 1 is shown twice here, with tab 0 in between; each showing counts one reload, apart
        // from the initial load.
        tab(main, 1).performClick();
        tab(main, 0).performClick();
        tab(main, 1).performClick();
        assertEquals(2, shadowOf(web).getReloadInvocations());
    }
}
