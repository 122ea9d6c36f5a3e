/*
 * Lists the doctor's conversation headers, newest first by createtime, from a local content
 * provider, and refreshes them from the server each time the fragment resumes. onCreate reads the
 * doctor id, role and token from the arguments, loads the stored headers and reports their summed
 * unread count to the hosting activity, cast to MainActivity. GetConversationHeadTask posts to the
 * conversation list endpoint and merges the response into the provider by patient id off the main
 * thread; onPostExecute then rereads the list from the provider. Tapping a row clears its unread
 * count and opens a conversation screen, and a long press offers to delete the row from both the
 * list and the database.
 */
package com.norrivo.doctor.app.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.activity.ConversationActivity;
import com.norrivo.doctor.app.activity.ConversationDetailActivity;
import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.ConversationHeaderProvider;
import com.norrivo.doctor.db.columns.ConversationHeaderColumn;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.ResponseList;
import com.norrivo.doctor.widget.ConversationListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.LoadImgTask;
import com.znisea.commons.db.ContentProviderUtil;
import com.znisea.commons.net.HttpClientImp;
import com.znisea.commons.util.CollectionUtil;
import com.znisea.commons.util.MediaUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的咨询页面 / 问答详情中的按需私聊切换项
 * 
 */
public class ConversationListFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private View noDataHint;
	private int docId;
	private int docRole;
	private String token;
	/**
	 * Headers shown by the adapter; click and delete handlers index into this list by list
	 * position.
	 */
	private List<ConversationHeader> datas;
	private LoadImgTask loadImgTask;
	private GetConversationHeadTask getConversationHeadTask;
	private ConversationListAdapter adapter;
	private ContentProviderUtil<ConversationHeader> conversationHeaderProvider;
	private View rootView;
	private Dialog dialog;
	// 当前长按待删除的位置
	private int deletePosition;

	/**
	 * Stores the values in the arguments bundle, and onCreate reads them back under the same keys,
	 * so the keys here must match those reads.
	 */
	public static ConversationListFragment newInstance(int docId, int docRole, String token) {
		ConversationListFragment fragment = new ConversationListFragment();
		Bundle args = new Bundle();
		args.putInt("docid", docId);
		args.putInt("docrole", docRole);
		args.putString("token", token);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments nothing is loaded, and datas, the provider and the image loader stay
		// null.
		if (getArguments() != null) {
			docId = getArguments().getInt("docid");
			docRole = getArguments().getInt("docrole");
			token = getArguments().getString("token");
			MediaUtil mediaUtil = MediaUtil.getInstance(getActivity(), getString(R.string.folder_name));
			loadImgTask = LoadImgTask.getInstance(mediaUtil);

			conversationHeaderProvider = new ConversationHeaderProvider(getActivity());

			// Stored rows are read synchronously so the list can show at once, before the server
			// refresh started in onResume.
			datas = conversationHeaderProvider.getAll("createtime desc");
			setUnReadConversationSize(datas);
		}
	}

	/**
	 * 统计未读消息更新UI
	 * 
	 * @param datas
	 */
	private void setUnReadConversationSize(List<ConversationHeader> datas) {
		// Sums the per-header unread counts, e.g. counts 2, 0 and 3 give 5, and hands the total to
		// MainActivity; an empty list reports 0.
		int size = 0;
		for (ConversationHeader data : datas) {
			size += data.getCount();
		}
		((MainActivity) getActivity()).setUnReadConversationSize(size);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so the adapter and listeners are set
		// up only once; onDestroyView detaches it from its old parent so it can be added again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_conversation_list,
					container, false);

			noDataHint = rootView.findViewById(R.id.conversation_no_data_hint);

			adapter = new ConversationListAdapter(getActivity(), datas, loadImgTask);
			ListView listView = (ListView) rootView.findViewById(R.id.conversation_list);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setAdapter(adapter);
		}

		// Runs on every call, not only the first, because datas may have changed while the view
		// was detached.
		noDataHint.setVisibility(!CollectionUtil.isEmpty(datas) ? View.GONE
				: View.VISIBLE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows first, e.g. after onItemClick cleared a count, then starts a new server
		// refresh.
		adapter.notifyDataSetChanged();

		getConversationHeadTask = new GetConversationHeadTask();
		getConversationHeadTask.execute(WebParams.CONVERSATION_LIST);
	}

	/**
	 * Replaces the field as well as the adapter contents so the click and delete handlers index
	 * the same list the adapter shows, then updates the empty hint and the unread badge.
	 */
	private void setDatas(List<ConversationHeader> datas) {
		this.datas = datas;
		noDataHint.setVisibility(CollectionUtil.isEmpty(datas) ? View.VISIBLE : View.GONE);
		adapter.update(datas);

		setUnReadConversationSize(datas);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling on pause keeps a late result from updating a fragment that is no longer in
		// front; each resume creates a new task.
		if (getConversationHeadTask != null) {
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

	private class GetConversationHeadTask extends
			AsyncTask<String, Void, ResponseList<ConversationHeader>> {

		protected ResponseList<ConversationHeader> doInBackground(
				String... params) {
			HttpClientImp httpClientImp = HttpClientImp.getInstance();
			NameValuePair nameValuePair = new BasicNameValuePair("docid", docId
					+ "");
			NameValuePair headerNameValuePair = new BasicNameValuePair("token", token);
			ResponseList<ConversationHeader> responseList = null;
			try {
				// The token goes as a header pair and the doctor id as a form parameter.
				String result = httpClientImp.postForString(params[0], headerNameValuePair, nameValuePair);
				Gson gson = new Gson();
				responseList = gson.fromJson(result,
						new TypeToken<ResponseList<ConversationHeader>>() {
						}.getType());
				// For a junior doctor, a non-empty response first marks every stored header as
				// read and replied, so only the headers in this response end up unreplied.
				if (responseList != null && responseList.getStatus() == Constant.RESPONSE_SUCCESS) {
					List<ConversationHeader> content = responseList.getContent();
					if (CollectionUtil.isNotEmpty(content)
							&& docRole == Constant.ROLE_DOCTOR_JUNIOR) {
						List<ConversationHeader> storedHeaders = conversationHeaderProvider
								.getAll();
						for (ConversationHeader conversationHeader : storedHeaders) {
							conversationHeader.setCount(0);
							conversationHeader.setReplied(true);
							conversationHeaderProvider.update(
									conversationHeader,
									conversationHeader.get_id());
						}
					}
					// Each returned header is flagged unreplied and upserted: it is matched by
					// patient id against the stored rows, updated in place when a match is found
					// and inserted otherwise.
					for (ConversationHeader conversationHeader : content) {
						conversationHeader.setReplied(false);
						ConversationHeader storedHeader = conversationHeaderProvider
								.get(ConversationHeaderColumn.COLUMN_PATIENTID, conversationHeader
										.getPatient().getUserid() + "");
						if (storedHeader != null) {
							conversationHeaderProvider.update(
									conversationHeader,
									storedHeader.get_id());
						} else {
							conversationHeaderProvider
									.insert(conversationHeader);
						}
					}
				}
			} catch (Exception e) {
				// A network or parse failure is only logged; responseList keeps whatever was
				// parsed, possibly null, and onPostExecute ignores null.
				e.printStackTrace();
			}
			return responseList;
		}

		protected void onPostExecute(ResponseList<ConversationHeader> result) {
			super.onPostExecute(result);
			if (result != null) {
				switch (result.getStatus()) {
				case Constant.RESPONSE_SUCCESS:
					// The list is reread from the provider rather than taken from the response, so
					// it still holds stored headers missing from this response and keeps
					// createtime order.
					setDatas(conversationHeaderProvider.getAll("createtime desc"));
					break;
				// On a relogin status the login screen opens with NEED_LOGIN set; any other status
				// leaves the list as it is.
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clears the row's unread count in the badge, the entity and the database before the
		// screen opens, so the row shows as read on return.
		ConversationHeader conversationHeader = datas.get(position);

		((MainActivity) getActivity()).decreaseUnReadConversationSize(
				conversationHeader.getCount());
		conversationHeader.setCount(0);
		conversationHeaderProvider.update(conversationHeader, conversationHeader.get_id());

		Intent intent;
		// A junior doctor opens a replied conversation in the detail screen; every other case
		// opens the chat screen.
		if (docRole == Constant.ROLE_DOCTOR_JUNIOR && conversationHeader.isReplied()) {
			intent = new Intent(getActivity(), ConversationDetailActivity.class);
		} else {
			intent = new Intent(getActivity(), ConversationActivity.class);
		}
		intent.putExtra("docid", docId);
		intent.putExtra("docrole", docRole);
		intent.putExtra("token", token);
		intent.putExtra("userid", conversationHeader.getPatientId());
		intent.putExtra("realname", conversationHeader.getPatient().getRealname());
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		showDeleteDialog(position);
		return true;
	}
	
	/**
	 * The dialog and its listener are built once and reused, so the position is kept in a field:
	 * the listener created on the first call has to read the latest long-pressed row, not the
	 * first one.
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
					ConversationHeader conversationHeader = datas.get(deletePosition);
					// The header is taken from datas before removeAt so its database id is still
					// at hand for the delete.
					adapter.removeAt(deletePosition);
					
					// 删除数据库
					conversationHeaderProvider.delete(conversationHeader.get_id());
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

}
