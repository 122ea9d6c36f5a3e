/*
 * Edits the doctor's real name and opens the qualification upload screen. onCreate loads the
 * account row by docid and shows its realname. The save click posts docid and the new name to
 * UPDATE_INFO in UpdateInfoTask. Only on a success status is the name written to both the stored
 * row and the application's account object, and then the screen closes; otherwise a toast shows
 * and the screen stays open.
 */
package com.norrivo.doctor.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.AidingDoctorApp;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.columns.DoctorAccountColumn;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.entity.ResponseHead;
import com.google.gson.Gson;
import com.znisea.commons.db.ContentProviderUtil;
import com.znisea.commons.db.ContentProviderUtilImp;
import com.znisea.commons.net.HttpClientImp;
import com.znisea.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 编辑信息: the doctor's real name, and the way to the qualification upload.
 */
public class InfoUpdateActivity extends AbsAvtivity implements View.OnClickListener {

    private int docId;
    private EditText realnameEt;
    /**
     * Rows are looked up and updated by the "docid" column, with the id passed as text.
     */
    private ContentProviderUtil<DoctorAccount> doctorAccountContentProviderUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_update);
        initToolbar(true);
        setTitle(R.string.info_update);

        // Callers must pass "docid"; the stored account row is found by it and must exist.
        docId = getIntent().getExtras().getInt("docid");
        doctorAccountContentProviderUtil = new ContentProviderUtilImp<>(this, new DoctorAccountColumn(),
                DoctorAccount.class);

        realnameEt = (EditText) findViewById(R.id.info_update_realname);
        // docId + "" turns the int into the text key, so 37 becomes "37".
        realnameEt.setText(doctorAccountContentProviderUtil.get("docid", docId + "").getRealname());
        findViewById(R.id.info_update_save).setOnClickListener(this);
        findViewById(R.id.info_update_authentication).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id decides between save and upload.
        switch (v.getId()) {
            case R.id.info_update_save:
                String name = realnameEt.getText().toString();
                // An empty name shows a toast and sends nothing.
                if (StringUtil.isEmpty(name)) {
                    Toast.makeText(this, R.string.info_update_empty, Toast.LENGTH_SHORT).show();
                } else {
                    new UpdateInfoTask(name).execute(WebParams.UPDATE_INFO);
                }
                break;
            case R.id.info_update_authentication:
                Intent intent = new Intent(this, UploadAuthenticationActivity.class);
                // The upload screen gets the same docid, so both screens work on one account row.
                intent.putExtra("docid", docId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private class UpdateInfoTask extends AsyncTask<String, Void, ResponseHead> {
        /**
         * The name as it was at the click; it is used for the post and for both local writes.
         */
        private String name;

        private UpdateInfoTask(String name) {
            this.name = name;
        }

        @Override
        protected ResponseHead doInBackground(String... params) {
            List<NameValuePair> paramList = new ArrayList<>(2);
            // The id goes under WebParams.DOC_ID here, and the name goes under USER_NAME.
            paramList.add(new BasicNameValuePair(WebParams.DOC_ID, docId + ""));
            paramList.add(new BasicNameValuePair(WebParams.USER_NAME, name));
            ResponseHead result = null;
            // Any exception leaves result null, which counts as a failure below.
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
            if (result != null && result.getStatus() == Constant.RESPONSE_SUCCESS) {
                // The row is read again here: UploadAuthenticationActivity, opened from this
                // screen, may have changed it since onCreate.
                DoctorAccount doctorAccount = doctorAccountContentProviderUtil.get("docid", docId + "");
                // Only realname changes; every other field is written back as just read.
                doctorAccount.setRealname(name);
                doctorAccountContentProviderUtil.update(doctorAccount, "docid", docId + "");
                ((AidingDoctorApp) getApplication()).getDoctorAccount().setRealname(name);
                Toast.makeText(InfoUpdateActivity.this, R.string.info_update_success, Toast.LENGTH_SHORT).show();
                // The screen closes only after a successful save.
                finish();
            } else {
                Toast.makeText(InfoUpdateActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
