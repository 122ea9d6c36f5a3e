/*
 * Hosts the logged-in doctor's three-tab screen: a row of tab indicator views above a ViewPager
 * whose pages are built in the same order, so a page index and a child index in the indicator row
 * name the same tab. The middle tab depends on the role in the application's account: senior
 * doctors get a client page, others a senior-reply page. Clicking an indicator moves the pager,
 * and the pager's page-selected callback moves the highlight and sets the title. Unread badges are
 * set through TabIndicatorHolder, a background task refreshes the account from the server, and a
 * logout broadcast closes the screen.
 */
package com.norrivo.doctor.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.AidingDoctorApp;
import com.norrivo.doctor.app.fragment.ConversationListFragment;
import com.norrivo.doctor.app.fragment.ConversationSeniorReplyFragment;
import com.norrivo.doctor.app.fragment.MyClientFragment;
import com.norrivo.doctor.app.fragment.MyInfoFragment;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.entity.ResponseEntity;
import com.norrivo.doctor.util.SharedPreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.net.HttpClientImp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends AbsAvtivity implements ViewPager.OnPageChangeListener {
    private DoctorAccount doctorAccount;

    /**
     * Running unread count for the conversation tab, kept so decreaseUnReadConversationSize can
     * subtract from it.
     */
    private int unReadConversationSize;
    private static String TAG = "MainActivity";

    /**
     * Each tab indicator's view id is BASE_ID plus its page index, so the click listener gets the
     * index back by subtracting it.
     */
    private final int BASE_ID = 0xFFFF00;
    /**
     * True for ROLE_DOCTOR_SENIOR. It chooses the middle tab in both initTabIndicator and
     * initViewPager, which must agree.
     */
    private boolean senior;

    private ViewPager viewPager;
    private LinearLayout tabIndicators;
    /**
     * The indicator currently drawn as selected; it starts as the first tab and is replaced in
     * onPageSelected.
     */
    private View curTabIndicator;

    private TabIndicatorHolder conversationHolder;
    private TabIndicatorHolder myInfoHolder;

    private MyClientFragment myClientFragment;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.ACTION_LOGOUT.equals(intent.getAction())) {
                MainActivity.this.finish();
            }
        }
    };

    /**
     * Example: clicking the view with id BASE_ID + 2 moves the pager to page 2 without animation;
     * clicking the already selected tab does nothing.
     */
    private View.OnClickListener tabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() != curTabIndicator.getId()) {
                Log.i(TAG, "onPageClick position=" + (view.getId() - BASE_ID));
                viewPager.setCurrentItem(view.getId() - BASE_ID, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initToolbar(false);

        // Read without a null check, so an account must already be held; the path from
        // LoginActivity opens this screen only when one is.
        doctorAccount = ((AidingDoctorApp) getApplication()).getDoctorAccount();
        setTitle(String.format(getString(R.string.tab_conversation_list_title), doctorAccount.getRealname()));
        int role = doctorAccount.getRole();
        // Runs in the background; the role and name read here come from the account as it stood
        // before the refresh.
        new UpdateUserInfoTask().execute(WebParams.GET_INFO);

        senior = (role == Constant.ROLE_DOCTOR_SENIOR);
        tabIndicators = (LinearLayout) findViewById(R.id.main_tab_indicators);

        initTabIndicator();

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);

        initViewPager();

        registerReceiver(receiver, new IntentFilter(Constant.ACTION_LOGOUT));
    }

    private void initViewPager() {
        // List order is page order and must match the indicator order from initTabIndicator:
        // conversations, then the role-specific page, then my info.
        List<Fragment> fragments = new ArrayList<>(3);

        Fragment fragment = ConversationListFragment.newInstance(doctorAccount.getDocid(), doctorAccount.getRole(),
                doctorAccount.getToken());
        fragments.add(fragment);
        if (senior) {
            // Kept in a field because onPageSelected reloads its web view each time a senior
            // doctor selects page 1.
            myClientFragment = MyClientFragment.newInstance(doctorAccount.getDocid(), doctorAccount.getRole(),
                    doctorAccount.getToken());
            fragments.add(myClientFragment);
        } else {
            fragment = ConversationSeniorReplyFragment.newInstance(doctorAccount.getDocid(), doctorAccount.getToken());
            fragments.add(fragment);
        }

        fragment = MyInfoFragment.newInstance(doctorAccount.getDocid(), doctorAccount.getToken());
        fragments.add(fragment);

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void initTabIndicator() {
        View conversationListIndicator = getLayoutInflater().inflate(R.layout.widget_tab_indicator, null);
        // Zero width with weight 1 gives each indicator an equal share of the row; the same params
        // object is reused for all three indicators.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        conversationListIndicator.setLayoutParams(layoutParams);
        // Page 0 is the pager's starting page, so its indicator starts selected and becomes
        // curTabIndicator.
        conversationListIndicator.setSelected(true);
        conversationListIndicator.setOnClickListener(tabOnClickListener);
        conversationListIndicator.setId(BASE_ID);
        curTabIndicator = conversationListIndicator;

        conversationHolder = new TabIndicatorHolder(conversationListIndicator);
        // Holders are kept only for the conversation and my-info tabs; the middle tab's holder is
        // not stored, so its badge stays at 0.
        conversationHolder.setHolder(R.string.tab_conversation_list, R.drawable.tab_conversation_list, 0);

        tabIndicators.addView(conversationListIndicator);

        if (senior) {
            View clientIndicator = getLayoutInflater().inflate(R.layout.widget_tab_indicator, null);
            clientIndicator.setLayoutParams(layoutParams);
            clientIndicator.setOnClickListener(tabOnClickListener);
            clientIndicator.setId(BASE_ID + 1);

            new TabIndicatorHolder(clientIndicator).setHolder(R.string.tab_client, R.drawable.tab_client, 0);

            tabIndicators.addView(clientIndicator);
        } else {
            View seniorIndicator = getLayoutInflater().inflate(R.layout.widget_tab_indicator, null);
            seniorIndicator.setLayoutParams(layoutParams);
            seniorIndicator.setOnClickListener(tabOnClickListener);
            seniorIndicator.setId(BASE_ID + 1);

            new TabIndicatorHolder(seniorIndicator).setHolder(R.string.tab_senior_reply, R.drawable.tab_senior_reply, 0);

            tabIndicators.addView(seniorIndicator);
        }

        View myInfoIndicator = getLayoutInflater().inflate(R.layout.widget_tab_indicator, null);
        myInfoIndicator.setLayoutParams(layoutParams);
        myInfoIndicator.setOnClickListener(tabOnClickListener);
        myInfoIndicator.setId(BASE_ID + 2);

        myInfoHolder = new TabIndicatorHolder(myInfoIndicator);
        myInfoHolder.setHolder(R.string.tab_my_info, R.drawable.tab_my_info, 0);

        tabIndicators.addView(myInfoIndicator);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Moves the highlight from the old indicator to the row child at the new index, which
        // relies on the indicators and pages being added in the same order.
        Log.i(TAG, "onPageSelected position=" + position);
        curTabIndicator.setSelected(false);
        curTabIndicator = tabIndicators.getChildAt(position);
        curTabIndicator.setSelected(true);
        switch (position) {
            case 0:
                setTitle(String.format(getString(R.string.tab_conversation_list_title), doctorAccount.getRealname()));
                break;
            case 1:
                if (senior) {
                    setTitle(R.string.tab_client);
                    myClientFragment.reloadWebview();
                } else {
                    // For non-senior doctors, page 1 keeps the conversation-list title with the
                    // doctor's real name.
                    setTitle(String.format(getString(R.string.tab_conversation_list_title), doctorAccount.getRealname()));
                }
                break;
            case 2:
                setTitle(R.string.tab_my_info);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * The fragment instances built in initViewPager; getItem hands them out by index.
         */
        private List<Fragment> fragments;

        private TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    private class TabIndicatorHolder {
        private TextView titleTv, unReadTv;
        private ImageView badgeView;

        public TabIndicatorHolder(View rootView) {
            titleTv = (TextView) rootView.findViewById(R.id.tab_title);
            unReadTv = (TextView) rootView.findViewById(R.id.tab_unread_view);
            badgeView = (ImageView) rootView.findViewById(R.id.tab_badgeview);
        }

        public void setHolder(int titleId, int badgeRes, int unReadNum) {
            titleTv.setText(titleId);
            badgeView.setImageResource(badgeRes);
            setUnRead(unReadNum);
        }

        /**
         * Worked values: 0 or less hides the badge; 5 shows "5" on the one-digit background; 42
         * shows "42" on the two-digit background; 150 shows "99+" on the two-digit background.
         */
        public void setUnRead(int unReadNum) {
            unReadTv.setText(unReadNum + "");
            if (unReadNum > 99) {
                unReadTv.setVisibility(View.VISIBLE);
                unReadTv.setText("99+");
                unReadTv.setBackgroundResource(R.drawable.tab_unread_two);
            } else if (unReadNum > 9) {
                unReadTv.setVisibility(View.VISIBLE);
                unReadTv.setBackgroundResource(R.drawable.tab_unread_two);
            } else if (unReadNum > 0) {
                unReadTv.setVisibility(View.VISIBLE);
                unReadTv.setBackgroundResource(R.drawable.tab_unread_one);
            } else {
                unReadTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a stored feedback reply shows as a badge of 1 on the my-info
        // tab when the user returns.
        setUnReadMyInfoSize(new SharedPreferenceHelper().hasFeedbackReply(this) ? 1 : 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Posts the docid to the given URL. On a success status with content, it replaces both this
     * screen's account and the application's. It has no onPostExecute, so nothing on screen is
     * redrawn from the new account, and any exception is only printed.
     */
    private class UpdateUserInfoTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            Log.d("info", "execute info");
            Gson gson = new Gson();
            NameValuePair docidPair = new BasicNameValuePair("docid", doctorAccount.getDocid() + "");
            HttpClientImp httpClientImp = HttpClientImp.getInstance();
            try {
                String result = httpClientImp.postForString(params[0], docidPair);
                ResponseEntity<DoctorAccount> dataResponse = gson.fromJson(result, new
                        TypeToken<ResponseEntity<DoctorAccount>>() {
                        }.getType());
                // status 0 means success
                if (dataResponse.getStatus() == Constant.RESPONSE_SUCCESS) {
                    DoctorAccount account = dataResponse.getContent();
                    if (account != null) {
                        doctorAccount = account;
                        ((AidingDoctorApp) getApplication()).setDoctorAccount(doctorAccount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void setUnReadConversationSize(int size) {
        this.unReadConversationSize = size;
        // The null check lets this be called before initTabIndicator has created the holder.
        if (conversationHolder != null) {
            conversationHolder.setUnRead(size);
        }
    }

    public void decreaseUnReadConversationSize(int size) {
        // If the count drops to zero or below, setUnRead hides the badge.
        this.unReadConversationSize -= size;
        if (conversationHolder != null) {
            conversationHolder.setUnRead(unReadConversationSize);
        }
    }

    public void setUnReadMyInfoSize(int size) {
        // Unlike the conversation setters, this has no null check and needs initTabIndicator to
        // have run first. onResume comes after onCreate, which meets that.
        myInfoHolder.setUnRead(size);
    }

}
