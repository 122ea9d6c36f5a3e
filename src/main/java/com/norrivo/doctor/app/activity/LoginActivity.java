/*
 * Decides on start whether the doctor goes straight to the main screen, is logged in again from
 * saved credentials, or must type them in, and then shows the login form. The account held by the
 * application object drives that choice: with an account and no NEED_LOGIN extra the main screen
 * opens, and with no account but a saved username a UserLoginTask starts at once. The login button
 * checks both fields and starts the same task with a progress view shown. A broadcast receiver,
 * registered at the end of onCreate and unregistered in onDestroy, closes the screen after
 * registration and hides the progress view when login fails.
 */
package com.norrivo.doctor.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.AidingDoctorApp;
import com.norrivo.doctor.asyntask.GetFeedBackTask;
import com.norrivo.doctor.asyntask.UserLoginTask;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.util.NetUtil;
import com.znisea.commons.util.StringUtil;

public class LoginActivity extends AbsAvtivity implements View.OnClickListener {
    private String username, password;

    /**
     * Boolean intent extra; when true, the login form stays on screen even if an account is
     * already held.
     */
    public final static String NEED_LOGIN = "need_login";

    private EditText usernameEt;
    private EditText passwordEt;
    private View progressView;
    /**
     * When registration finishes, this screen closes; a login failure only hides the progress
     * view, so the form can be used again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.ACTION_REGISTER_FINISH.equals(intent.getAction())) {
                finish();
            } else if (Constant.ACTION_LOGIN_FAIL.equals(intent.getAction())) {
                progressView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a warning: the rest of onCreate, including any login attempt, still runs without a
        // network.
        if (NetUtil.isNetworkNotAvialible(this)) {
            Toast.makeText(this, R.string.net_error, Toast.LENGTH_LONG).show();
        }

        //首先判断是否需要直接登录
        DoctorAccount doctorAccount = ((AidingDoctorApp) getApplication()).getDoctorAccount();
        // Senior doctors get their feedback fetched whenever an account is held, whether or not
        // the form is skipped below.
        if (doctorAccount != null && doctorAccount.getRole() == Constant.ROLE_DOCTOR_SENIOR) {
            new GetFeedBackTask(this, doctorAccount.getDocid()).execute(WebParams.GET_FEED_BACK);
        }

        boolean needLogin = getIntent().getBooleanExtra(NEED_LOGIN, false);
        if (doctorAccount != null && !needLogin) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            // finish() does not end onCreate, so the rest of it still runs. The receiver must
            // still be registered, because onDestroy always unregisters it.
            LoginActivity.this.finish();
        }

        // "empty" is the default returned when no username was saved, so this branch runs only for
        // a saved username with no account in the application. The progress view is not shown here
        // because the layout is not set yet.
        if (doctorAccount == null && !getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("username", "empty")
                .equals("empty")) {
            username = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("username", "empty");
            password = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("password", "empty");
            new UserLoginTask(username, password, this).execute(WebParams.DOCTOR_LOGIN);
        }

        setContentView(R.layout.activity_login);

        usernameEt = (EditText) findViewById(R.id.login_username);
        passwordEt = (EditText) findViewById(R.id.login_password);
        // Prefills the form with the held account, which happens when NEED_LOGIN kept the form
        // open.
        if (doctorAccount != null) {
            usernameEt.setText(doctorAccount.getUsername());
            passwordEt.setText(doctorAccount.getPassword());
        }

        progressView = findViewById(R.id.login_progress);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.ACTION_REGISTER_FINISH);
        intentFilter.addAction(Constant.ACTION_LOGIN_FAIL);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                attemptLogin();
                break;
            case R.id.login_register:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.TITLE, getString(R.string.login_register));
                intent.putExtra("url", WebParams.WEB_DOCTOR_REGISTER);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The username is checked before the password, so with both empty only the username hint
     * appears. The progress view is shown only when a task is actually started.
     */
    public void attemptLogin() {
        String username = usernameEt.getText().toString();
        String password = passwordEt.getText().toString();
        if (StringUtil.isEmpty(username)) {
            Toast.makeText(this, R.string.login_username_hint, Toast.LENGTH_SHORT).show();
        } else if (StringUtil.isEmpty(password)) {
            Toast.makeText(this, R.string.login_password_hint, Toast.LENGTH_SHORT).show();
        } else {
            progressView.setVisibility(View.VISIBLE);
            new UserLoginTask(username, password, this).execute(WebParams.DOCTOR_LOGIN);
        }
    }
}
