/*
 * Stores and reads one flag, whether a feedback reply is waiting, in the private preferences file
 * named AidingDoctor; the flag defaults to false until set.
 */
package com.norrivo.doctor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 对SharePreferences的存和取
 */
public class SharedPreferenceHelper {

    private static final String HAS_FEEDBACK_REPLY = "has_feedback_reply";

    public SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences("AidingDoctor", Context.MODE_PRIVATE);
    }

    public boolean hasFeedbackReply(Context context) {
        return getSharedPreference(context).getBoolean(HAS_FEEDBACK_REPLY, false);
    }

    /**
     * commit writes synchronously on the calling thread, so the new value is stored by the time
     * this returns.
     */
    public void setHasFeedbackReply(Context context, boolean hasFeedBackReply) {
        getSharedPreference(context).edit().putBoolean(HAS_FEEDBACK_REPLY, hasFeedBackReply).commit();
    }

}
