/*
 * Lists the stored feedback rows, newest first, and posts new feedback to the server. onCreate
 * reads the "docid" extra, builds the feedback table helper, fills the adapter and starts
 * GetFeedBackTask, whose completion re-reads the table into the adapter. A click on send checks
 * the text and starts SaveFeedbackTask. That task posts in the background and, only on a success
 * status, inserts the row locally and lists the table again; on failure nothing is stored and the
 * text stays in the box.
 */
package com.norrivo.doctor.app.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.norrivo.doctor.R;
import com.norrivo.doctor.asyntask.GetFeedBackTask;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.columns.FeedbackColumn;
import com.norrivo.doctor.entity.Feedback;
import com.norrivo.doctor.entity.ResponseHead;
import com.norrivo.doctor.util.DateUtil;
import com.norrivo.doctor.widget.FeedBackListAdapter;
import com.google.gson.Gson;
import com.znisea.commons.db.ContentProviderUtil;
import com.znisea.commons.db.ContentProviderUtilImp;
import com.znisea.commons.net.HttpClientImp;
import com.znisea.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 在线反馈: the stored feedback with its replies, newest first, and a box to send new feedback.
 */
public class FeedbackActivity extends AbsAvtivity implements View.OnClickListener {

    /**
     * Read from the "docid" extra, and 0 if the extra is absent; it is sent as the user id of each
     * new feedback and passed to GetFeedBackTask.
     */
    private int docId;
    private EditText editText;
    private FeedBackListAdapter adapter;
    /**
     * One helper serves the first listing, the insert after a send and every later listing.
     */
    private ContentProviderUtil<Feedback> feedbackProviderUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initToolbar(true);
        setTitle(R.string.feedback);

        docId = getIntent().getIntExtra("docid", 0);
        feedbackProviderUtil = new ContentProviderUtilImp<>(this, new FeedbackColumn(), Feedback.class);

        // Every listing uses the same "createtime desc" clause, so refreshes keep the order the
        // list starts with.
        adapter = new FeedBackListAdapter(this, feedbackProviderUtil.getAll("createtime desc"));
        ((ListView) findViewById(R.id.feedback_list)).setAdapter(adapter);
        editText = (EditText) findViewById(R.id.feedback_edittext);
        // The send button is the only view given this listener, which is why onClick does not
        // check the view id.
        findViewById(R.id.feedback_send).setOnClickListener(this);

        // The task puts the replies into the stored rows; they are listed again once it is done.
        new GetFeedBackTask(this, docId) {
            @Override
            protected void onPostExecute(List<Feedback> feedbacks) {
                // The returned list is not used: once super has run, the adapter gets a fresh read
                // of the table.
                super.onPostExecute(feedbacks);
                adapter.update(feedbackProviderUtil.getAll("createtime desc"));
            }
        }.execute(WebParams.GET_FEED_BACK);
    }

    @Override
    public void onClick(View v) {
        String content = editText.getText().toString();
        // Empty text shows a toast and starts no task.
        if (StringUtil.isEmpty(content)) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
        } else {
            new SaveFeedbackTask(content).execute(WebParams.SAVE_FEED_BACK);
        }
    }

    /**
     * 发送反馈. The row is stored with the createtime that was sent, by which GetFeedBackTask later
     * finds it to put the reply in.
     */
    private class SaveFeedbackTask extends AsyncTask<String, Void, ResponseHead> {
        private String content;
        /**
         * Fixed when the task is built at the click, so the time sent and the time stored are the
         * same string.
         */
        private String createtime;

        private SaveFeedbackTask(String content) {
            this.content = content;
            this.createtime = DateUtil.formatFullDate(new Date());
        }

        @Override
        protected ResponseHead doInBackground(String... params) {
            List<NameValuePair> paramList = new ArrayList<>(4);
            paramList.add(new BasicNameValuePair(WebParams.USER_ID, docId + ""));
            paramList.add(new BasicNameValuePair(WebParams.CONTENT, content));
            // The role sent is the senior-doctor constant, not a value read from the account.
            paramList.add(new BasicNameValuePair("role", Constant.ROLE_DOCTOR_SENIOR + ""));
            paramList.add(new BasicNameValuePair("createtime", createtime));
            ResponseHead result = null;
            // A network or parse exception leaves result null, which onPostExecute treats as a
            // failure.
            try {
                String response = HttpClientImp.getInstance().postForString(params[0], paramList);
                result = new Gson().fromJson(response, ResponseHead.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResponseHead result) {
            super.onPostExecute(result);
            // A null result and any status other than RESPONSE_SUCCESS both end in the failure
            // toast.
            if (result != null && result.getStatus() == Constant.RESPONSE_SUCCESS) {
                Feedback feedback = new Feedback();
                feedback.setSuggest(content);
                feedback.setCreatetime(createtime);
                // reply and replytime stay unset on the new row until the fetch task fills them.
                feedbackProviderUtil.insert(feedback);
                // The box is cleared only here, so after a failure the text is still there to send
                // again.
                editText.setText("");
                adapter.update(feedbackProviderUtil.getAll("createtime desc"));
            } else {
                Toast.makeText(FeedbackActivity.this, R.string.conversation_send_fail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
