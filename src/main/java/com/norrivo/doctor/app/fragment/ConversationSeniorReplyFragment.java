/*
 * Shows a paged list of conversation headers from the senior reply list endpoint, with no local
 * storage. Each resume resets page to 0 and loads the first page, whose result replaces the
 * adapter contents. When the list comes to rest with its last row visible, the next page is
 * requested and its rows are appended. The page counter is sent with each request and grows only
 * after a successful response. Tapping a row opens the detail screen for that patient, and a long
 * press offers to remove the row from the displayed list only.
 */
package com.norrivo.doctor.app.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.activity.ConversationDetailActivity;
import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.ResponseList;
import com.norrivo.doctor.widget.ConversationListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.LoadImgTask;
import com.znisea.commons.net.HttpClientImp;
import com.znisea.commons.util.MediaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 疑难解答回答列表
 * 
 */
public class ConversationSeniorReplyFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	private static final String TAG = "ConversationSeniorReplyFragment";

	private int docId;
	/**
	 * Zero-based index of the next page to request; at 0, the next result replaces the list
	 * instead of extending it.
	 */
	private int page;
	private String token;
	private LoadImgTask loadImgTask;
	/**
	 * Non-null while a request is running; onScrollStateChanged starts a load only when it is
	 * null, so scrolling never starts a second parallel load.
	 */
	private GetConversationHeadTask getConversationHeadTask;
	private ConversationListAdapter adapter;
	private View rootView;
	private Dialog dialog;
	// 当前长按待删除的位置
	private int deletePosition;

	public static ConversationSeniorReplyFragment newInstance(int docId, String token) {
		ConversationSeniorReplyFragment fragment = new ConversationSeniorReplyFragment();
		Bundle args = new Bundle();
		args.putInt("docid", docId);
		args.putString("token", token);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			docId = getArguments().getInt("docid");
			token = getArguments().getString("token");
			MediaUtil mediaUtil = MediaUtil.getInstance(getActivity(), getString(R.string.folder_name));
			loadImgTask = LoadImgTask.getInstance(mediaUtil);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_conversation_list, container, false);

			// Starts empty; rows come only from GetConversationHeadTask.
			adapter = new ConversationListAdapter(getActivity(), Collections.EMPTY_LIST, loadImgTask);
			ListView listView = (ListView) rootView.findViewById(R.id.conversation_list);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setOnScrollListener(this);
			listView.setAdapter(adapter);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting to 0 makes this reload replace whatever pages were shown before the pause.
		page = 0;
		getConversationHeadTask = new GetConversationHeadTask();
		getConversationHeadTask.execute(WebParams.CONVERSATION_SENIOR_REPLY_LIST);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getConversationHeadTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so clearing the field here is what lets a
			// later scroll start a new load.
			getConversationHeadTask.cancel(true);
			getConversationHeadTask = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup group = (ViewGroup) rootView.getParent();
		if (group != null) {
			group.removeView(rootView);
		}
	}

	private class GetConversationHeadTask extends AsyncTask<String, Void, ResponseList<ConversationHeader>> {

		@Override
		protected ResponseList<ConversationHeader> doInBackground(String... params) {
			HttpClientImp httpClientImp = HttpClientImp.getInstance();
			// The page number travels with the doctor id as form parameters, while the token is
			// sent as a header pair.
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
			nameValuePairList.add(new BasicNameValuePair("docid", docId + ""));
			nameValuePairList.add(new BasicNameValuePair("page", page + ""));
			
			NameValuePair headerNameValuePair = new BasicNameValuePair("token", token);
			ResponseList<ConversationHeader> responseList = null;
			try {
				String result = httpClientImp.postForString(params[0],
						headerNameValuePair, nameValuePairList);
				Gson gson = new Gson();
				responseList = gson.fromJson(result,
						new TypeToken<ResponseList<ConversationHeader>>() {
						}.getType());
			} catch (Exception e) {
				// Failures are only logged and yield null; onPostExecute then just clears the
				// running-task field.
				e.printStackTrace();
			}
			return responseList;
		}

		@Override
		protected void onPostExecute(ResponseList<ConversationHeader> result) {
			super.onPostExecute(result);
			// Cleared before the status check, so a failed or relogin response still lets the next
			// scroll retry.
			getConversationHeadTask = null;
			if (result != null) {
				switch (result.getStatus()) {
				case Constant.RESPONSE_SUCCESS:
					// Page 0 replaces the list and later pages append, e.g. after a resume the
					// first success shows page 0 and sets page to 1, and reaching the bottom then
					// asks for page 1.
					if (page == 0) {
						adapter.update(result.getContent());
					} else {
						adapter.addAll(result.getContent());
					}
					// Only a successful response advances the counter, so after a failure the next
					// request asks for the same page again.
					page++;
					break;
				case Constant.RESPONSE_RELOGIN:
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra(LoginActivity.NEED_LOGIN, true);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ConversationHeader conversationHeader = adapter.get(position);
		Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
		intent.putExtra("docid", docId);
		intent.putExtra("userid", conversationHeader.getPatient().getUserid());
		intent.putExtra("realname", conversationHeader.getPatient().getRealname());
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showDeleteDialog(position);
		return true;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Compares the last visible position with the last adapter index, e.g. with 20 rows,
			// row 19 being visible when scrolling stops counts as the bottom.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				Log.i(TAG, "scroll to bottom");
				synchronized (ConversationSeniorReplyFragment.this) {
					if (getConversationHeadTask == null) {
						Log.i(TAG, "start load more data, page=" + page);
						getConversationHeadTask = new GetConversationHeadTask();
						getConversationHeadTask.execute(WebParams.CONVERSATION_SENIOR_REPLY_LIST);
					}
				}
			}
		}
	}
	
	/**
	 * Left empty because loading reacts only to the idle state in onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * The dialog is built once, and deletePosition is a field so the listener made on the first
	 * call sees each later long-press position. Removal touches only the adapter; nothing goes to
	 * the server, and the next resume reloads page 0 from it.
	 */
	private void showDeleteDialog(final int position) {
		deletePosition = position;
		if (dialog == null) {
			dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_delete);
			dialog.findViewById(R.id.dialog_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 删除列表
					adapter.removeAt(deletePosition);
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

}
