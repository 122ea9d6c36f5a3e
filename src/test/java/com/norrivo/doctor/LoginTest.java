package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.norrivo.doctor.app.activity.LoginActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.entity.ConversationHeader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void logsInAndListsTheDoctorsConversations() {
        LoginActivity login = typeLogin("junior", PASSWORD);
        waitUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Zhao Min", app().getDoctorAccount().getRealname());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.conversation_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(102, ((ConversationHeader) list.getAdapter().getItem(0)).getPatientId());
        assertEquals(101, ((ConversationHeader) list.getAdapter().getItem(1)).getPatientId());
    }
}
