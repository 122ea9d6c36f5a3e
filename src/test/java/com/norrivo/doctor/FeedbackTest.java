/*
 * Exercises FeedbackActivity for doctor 1 against the recording backend. Rows are written straight
 * into the feedback table through a content-provider helper, then the activity is opened. The
 * tests check its list, its send button, the SaveFeedback request, and how GetFeedbacks replies
 * merge into the rows. The reply flag lives in shared preferences and is read through
 * SharedPreferenceHelper.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.norrivo.doctor.app.activity.FeedbackActivity;
import com.norrivo.doctor.db.columns.FeedbackColumn;
import com.norrivo.doctor.entity.Feedback;
import com.norrivo.doctor.util.SharedPreferenceHelper;
import com.znisea.commons.db.ContentProviderUtilImp;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends AppTest {
    /**
     * Table access for Feedback rows, used both to seed rows before the activity opens and to read
     * back what the activity stored.
     */
    private final ContentProviderUtilImp<Feedback> rows = new ContentProviderUtilImp<>(app(), new FeedbackColumn(), Feedback.class);

    private void store(String suggest, String createtime) {
        Feedback feedback = new Feedback();
        feedback.setSuggest(suggest);
        feedback.setCreatetime(createtime);
        rows.insert(feedback);
    }

    /**
     * setup runs the activity through create, start and resume, so its initial feedback fetch
     * begins here.
     */
    private static FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class, new Intent().putExtra("docid", 1)).setup().get();
    }

    private static Feedback item(FeedbackActivity activity, int position) {
        return (Feedback) ((ListView) activity.findViewById(R.id.feedback_list)).getAdapter().getItem(position);
    }

    // J20: stored feedback listed newest first; new feedback posted, stored and listed; empty refused
    @Test
    public void sendsFeedbackAndListsItNewestFirst() {
        store("Old one", "2024-03-01 08:00:00");
        FeedbackActivity activity = open();
        EditText input = (EditText) activity.findViewById(R.id.feedback_edittext);
        // Pressed while the field is still empty, which must show the empty toast.
        activity.findViewById(R.id.feedback_send).performClick();
        assertEquals(activity.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

        input.setText("Dark mode please");
        activity.findViewById(R.id.feedback_send).performClick();
        // The field is cleared only after sending, so waiting for it to empty waits for the
        // request and the store.
        waitUntil(() -> input.getText().length() == 0);
        // The activity chooses the createtime when it sends, so the value is read back from the
        // stored row. The single recorded SaveFeedback call must carry that same value, along with
        // role 2.
        String createtime = rows.get("suggest", "Dark mode please").getCreatetime();
        assertEquals("[{userid=1, content=Dark mode please, role=2, createtime=" + createtime + "}]",
                backend.requests("/IbabyWebService/3/SaveFeedback").toString());
        assertEquals("Dark mode please", item(activity, 0).getSuggest());
        assertEquals("Old one", item(activity, 1).getSuggest());
    }

    // J20, issue 5: fetched replies fill the matching row and set the reply flag only when a row changed
    @Test
    public void fetchedReplyFillsItsRowAndSetsTheFlag() {
        store("Unanswered", "2024-03-01 08:00:00");
        open();
        // This first fetch brings no reply for the stored row, so the flag stays false afterwards.
        waitForTasks();
        assertEquals(1, backend.requests("/IbabyWebService/3/GetFeedbacks").size());
        assertFalse(new SharedPreferenceHelper().hasFeedbackReply(app()));

        store("Please add voice messages.", "2024-04-01 09:00:00");
        FeedbackActivity activity = open();
        // The second open fetches again, and the backend has a reply for the row with this
        // createtime. The list's first item gains it once the merge has run.
        waitUntil(() -> item(activity, 0).getReply() != null);
        Feedback row = rows.get("createtime", "2024-04-01 09:00:00");
        assertEquals("Planned for the next version.", row.getReply());
        assertEquals("2024-04-02 10:00:00", row.getReplytime());
        assertTrue(new SharedPreferenceHelper().hasFeedbackReply(app()));
    }
}
