/*
 * Checks that LoginActivity starts under Robolectric with AidingDoctorApp as its application and
 * shows the username, password and login controls.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norrivo.doctor.app.AidingDoctorApp;
import com.norrivo.doctor.app.activity.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void loginFormShows() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.getApplication() instanceof AidingDoctorApp);
        assertNotNull(a.findViewById(R.id.login_username));
        assertNotNull(a.findViewById(R.id.login_password));
        // isShown is true only if the view and all its ancestors are visible, which is stricter
        // than the non-null checks above.
        assertTrue(a.findViewById(R.id.login).isShown());
    }
}
