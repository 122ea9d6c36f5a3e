/*
 * Pulls one doctor's feedback records from the server and merges them into the local feedback
 * table. doInBackground builds the request from the doctor id, the newest stored reply time from
 * getMaxReplyTime and the senior-doctor role, then posts it to the URL given as params[0]. It
 * writes each returned record back, matched by its createtime. If any write reports true, a
 * has-reply flag is set in shared preferences.
 */
package com.norrivo.doctor.asyntask;

import android.content.Context;
import android.os.AsyncTask;

import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.columns.FeedbackColumn;
import com.norrivo.doctor.entity.Feedback;
import com.norrivo.doctor.entity.ResponseList;
import com.norrivo.doctor.util.SharedPreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.db.ContentProviderUtil;
import com.znisea.commons.db.ContentProviderUtilImp;
import com.znisea.commons.net.HttpClientImp;
import com.znisea.commons.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetFeedBackTask extends AsyncTask<String, Void, List<Feedback>> {
	private Context context;
	private ContentProviderUtil<Feedback> feedbackProviderUtil;
	private int docId;

	public GetFeedBackTask(Context context, int docId) {
		this.context = context;
		this.docId = docId;
		feedbackProviderUtil = new ContentProviderUtilImp<Feedback>(context,
				new FeedbackColumn(), Feedback.class);
	}

	@Override
	protected List<Feedback> doInBackground(String... params) {
		HttpClientImp httpClientImp = HttpClientImp.getInstance();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The int is sent as text, e.g. 15 becomes "15".
		nameValuePairs.add(new BasicNameValuePair(WebParams.USER_ID, docId
				+ ""));
		// Carries the newest locally stored reply time, or "0" when the table is empty.
		nameValuePairs.add(new BasicNameValuePair("updatetime",
				getMaxReplyTime()));
		nameValuePairs.add(new BasicNameValuePair(
				"role", Constant.ROLE_DOCTOR_SENIOR
						+ ""));
		// Stays null on an exception, a null parsed body or a non-success status, so callers get
		// null rather than an empty list.
		List<Feedback> result = null;
		try {
			String resultJson = httpClientImp.postForString(params[0],
					nameValuePairs);
			ResponseList<Feedback> responseEntity = new Gson().fromJson(
					resultJson, new TypeToken<ResponseList<Feedback>>() {
					}.getType());
			if (responseEntity != null) {
				if (responseEntity.getStatus() == Constant.RESPONSE_SUCCESS) {
					result= responseEntity.getContent();
					boolean hasReply=false;
					for(Feedback feedback:result){
						// |= still runs the update for every record, unlike ||, and keeps hasReply
						// true once any update reports true.
						hasReply|=feedbackProviderUtil.update(feedback,"createtime",feedback.getCreatetime());
					}
					if(hasReply){
						new SharedPreferenceHelper().setHasFeedbackReply(context,true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getMaxReplyTime() {
		// Default sent when no feedback is stored locally.
		String replytime = "0";
		// Sorting by reply time descending puts the newest row first, and only that row is read.
		List<Feedback> list = feedbackProviderUtil.getAll(FeedbackColumn.COLUMN_REPLY_TIME
				+ " desc");
		if (CollectionUtil.isNotEmpty(list)) {
			Feedback feedback = list.get(0);
			replytime = feedback.getReplytime();
		}
		return replytime;
	}

}
