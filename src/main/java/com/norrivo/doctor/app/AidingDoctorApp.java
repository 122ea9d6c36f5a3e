/*
 * Keeps the signed-in doctor account in memory for the whole process. At startup it loads the
 * entry fetched by get(1) through a content provider helper, and later writes changes back through
 * the same helper. setDoctorAccount picks insert or update depending on whether an account is
 * already held, while clearUser drops only the in-memory copy and leaves stored data alone.
 */
package com.norrivo.doctor.app;

import android.app.Application;

import com.norrivo.doctor.db.columns.DoctorAccountColumn;
import com.norrivo.doctor.entity.DoctorAccount;
import com.znisea.commons.db.ContentProviderUtil;
import com.znisea.commons.db.ContentProviderUtilImp;

public class AidingDoctorApp extends Application {

    private DoctorAccount doctorAccount;

    private ContentProviderUtil<DoctorAccount> doctorAccountProviderUtil;

    @Override
    public void onCreate() {
        super.onCreate();

        doctorAccountProviderUtil = new ContentProviderUtilImp<>(this,
                new DoctorAccountColumn(), DoctorAccount.class);
        doctorAccount = doctorAccountProviderUtil.get(1);
    }

    public DoctorAccount getDoctorAccount() {
        return doctorAccount;
    }

    public void setDoctorAccount(DoctorAccount doctorAccount) {
        // Null here means nothing was loaded at startup or clearUser has run, so a new entry is
        // inserted; otherwise the entry keyed by 1 is overwritten.
        if (this.doctorAccount == null) {
            doctorAccountProviderUtil.insert(doctorAccount);
        } else {
            doctorAccountProviderUtil.update(doctorAccount, 1);
        }

        this.doctorAccount = doctorAccount;
    }

    public void clearUser(){
        this.doctorAccount = null;
    }
}
