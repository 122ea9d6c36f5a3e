/*
 * Logs a doctor in. doInBackground posts the name and password to the URL in params[0] and returns
 * the account only when the response status is success. onPostExecute runs on the UI thread and
 * either stores the session and opens MainActivity or reports the failure. The credentials held in
 * the fields go into the request and are later copied onto the returned account.
 */
package com.norrivo.doctor.asyntask;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.AidingDoctorApp;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.entity.ResponseEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.net.HttpClientImp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户登录异步类
 * 
 */
public class UserLoginTask extends AsyncTask<String, Void, DoctorAccount> {
	private String username;
	private String password;

	private Activity activity;

	public UserLoginTask(String username, String password, Activity activity) {
		this.username = username;
		this.password = password;
		this.activity = activity;
	}

	@Override
	protected DoctorAccount doInBackground(String... params) {
		HttpClientImp httpClientImp = HttpClientImp.getInstance();
		// Capacity 2 matches the two parameters added below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("docname",
				username));
		nameValuePairs.add(new BasicNameValuePair("password",
				password));
		// Null covers every failure: network or parse exceptions, a null parsed body reaching
		// getStatus, and any non-success status.
		DoctorAccount doctor = null;
		try {
			String resultJson = httpClientImp.postForString(params[0],
					nameValuePairs);
			ResponseEntity<DoctorAccount> responseEntity = new Gson().fromJson(
					resultJson, new TypeToken<ResponseEntity<DoctorAccount>>() {
					}.getType());
			if (responseEntity.getStatus() == Constant.RESPONSE_SUCCESS) {
				doctor = responseEntity.getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doctor;
	}

	@Override
	protected void onPostExecute(DoctorAccount doctorAccount) {
		if (doctorAccount != null) {
			// The credentials the user entered are set on the account before it is kept on the
			// Application object.
			doctorAccount.setUsername(username);
			doctorAccount.setPassword(password);
			((AidingDoctorApp) activity.getApplication())
					.setDoctorAccount(doctorAccount);

			// The preferences file is named after the package. Each value goes through its own
			// edit and is written with a synchronous commit before the next screen starts.
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName(), Activity.MODE_PRIVATE);
			preferences.edit()
					.putString("username", username)
					.commit();
			preferences.edit()
					.putString("password", password)
					.commit();

			// 跳转到主界面
			activity.startActivity(new Intent(activity, MainActivity.class));
			// Broadcasts ACTION_REGISTER_FINISH to any registered receivers, then finish() removes
			// this screen so Back does not return to it.
			activity.sendBroadcast(new Intent(
					Constant.ACTION_REGISTER_FINISH));
			activity.finish();
		} else {
			Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT)
					.show();
			// On failure the activity stays open after the toast and the ACTION_LOGIN_FAIL
			// broadcast.
			activity.sendBroadcast(new Intent(Constant.ACTION_LOGIN_FAIL));
		}
	}
}
