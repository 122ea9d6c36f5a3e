/*
 * Shows the account settings screen with a change-password link, a logout button and the app
 * version. It reads a doctor id and token from the launching intent and passes them on to the web
 * page for password changes. Logout takes two steps: showLogoutDialog builds a dialog whose
 * buttons route back into the same onClick. Confirming wipes the stored account, conversation
 * header and feedback records, clears the in-memory user and overwrites the saved credentials. It
 * then opens the login screen and broadcasts a logout action.
 */
package com.norrivo.doctor.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.AidingDoctorApp;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.columns.ConversationHeaderColumn;
import com.norrivo.doctor.db.columns.DoctorAccountColumn;
import com.norrivo.doctor.db.columns.FeedbackColumn;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.entity.Feedback;
import com.znisea.commons.db.ContentProviderUtil;
import com.znisea.commons.db.ContentProviderUtilImp;
import com.znisea.commons.util.PackageUtil;

public class AccountSettingActivity extends AbsAvtivity implements View.OnClickListener {

    private int docId;

    private String token;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        initToolbar(true);

        setTitle(getString(R.string.account_setting));

        // getExtras() is used directly, so the launching intent must carry extras; a missing docid
        // reads as 0 and a missing token as null.
        docId = getIntent().getExtras().getInt("docid");
        token = getIntent().getExtras().getString("token");

        initView();
    }

    private void initView() {
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.bt_logout).setOnClickListener(this);

        ((TextView) findViewById(R.id.version_name)).setText(String.format(getString(R.string.version, PackageUtil.getVersionName(this))));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password: {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", WebParams.WEB_DOCTOR_EDIT_PASSWORD);
                intent.putExtra("docid", docId);
                intent.putExtra("token", token);
                intent.putExtra(WebViewActivity.TITLE, getString(R.string.doctor_edit_password));
                startActivity(intent);
                break;
            }
            case R.id.bt_logout:
                showLogoutDialog();
                break;
            // The dialog buttons share this listener, and dialog is assigned in showLogoutDialog,
            // which has always run before these ids can be clicked.
            case R.id.logout_cancel:
                dialog.cancel();
                break;
            // Every row of the three tables is deleted before the in-memory user is cleared, so
            // the next AidingDoctorApp.setDoctorAccount call inserts into an empty table rather
            // than updating.
            case R.id.logout_confirm:
                ContentProviderUtil<DoctorAccount> doctorAccountContentProviderUtil = new ContentProviderUtilImp<DoctorAccount>(this,
                        new DoctorAccountColumn(), DoctorAccount.class);
                doctorAccountContentProviderUtil.deleteAll();

                ContentProviderUtil<ConversationHeader> headerContentProviderUtil = new ContentProviderUtilImp<ConversationHeader>(this,
                        new ConversationHeaderColumn(), ConversationHeader.class);
                headerContentProviderUtil.deleteAll();

                ContentProviderUtil<Feedback> feedbackContentProviderUtil = new ContentProviderUtilImp<Feedback>(this,
                        new FeedbackColumn(), Feedback.class);
                feedbackContentProviderUtil.deleteAll();

                ((AidingDoctorApp) getApplication()).clearUser();

                // Both credentials are replaced with the literal "empty" rather than removed, and
                // commit() writes them synchronously before the login screen starts.
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                        .edit()
                        .putString("username", "empty")
                        .commit();

                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                        .edit()
                        .putString("password", "empty")
                        .commit();

                // The dialog is dismissed before finish() so its window is not left attached to a
                // finishing activity.
                dialog.cancel();

                startActivity(new Intent(this, LoginActivity.class));
                finish();

                // Sent after the login screen is started, so any component listening for this
                // action can react to the logout.
                sendBroadcast(new Intent(Constant.ACTION_LOGOUT));
                break;
        }
    }

    private void showLogoutDialog() {
        // show() comes before getWindow().setContentView because the AlertDialog builds its
        // default layout when shown, and this call then replaces it; the buttons are looked up in
        // that replaced window.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_logout);

        Button cancel = (Button) window.findViewById(R.id.logout_cancel);
        Button confirm = (Button) window.findViewById(R.id.logout_confirm);

        // Routing both buttons to this activity's onClick keeps all logout handling in one switch.
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }
}
