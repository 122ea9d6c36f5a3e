/*
 * Covers the profile screens for doctor 1 after signing in as the senior account.
 * InfoUpdateActivity edits the real name and opens UploadAuthenticationActivity, which takes a
 * photo, crops it, previews it and uploads it. Camera and crop steps are answered by feeding
 * results back through Robolectric's activity shadow. Outcomes are checked in the recorded backend
 * requests, the stored account row, and the account held by the application.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.norrivo.doctor.app.activity.InfoUpdateActivity;
import com.norrivo.doctor.app.activity.UploadAuthenticationActivity;
import com.norrivo.doctor.entity.DoctorAccount;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InfoUpdateTest extends AppTest {
    /**
     * Launch intent shared by both screens, which read the doctor id from its docid extra.
     */
    private static final Intent DOC1 = new Intent().putExtra("docid", 1);

    /**
     * Reads the docid 1 account row from the table on every call, so polling sees new writes.
     */
    private static DoctorAccount stored() {
        return accounts().get("docid", "1");
    }

    // J18: the real name is posted and stored; empty is refused; the qualification screen opens
    @Test
    public void savesTheRealName() {
        signIn("senior");
        InfoUpdateActivity info = Robolectric.buildActivity(InfoUpdateActivity.class, DOC1).setup().get();
        EditText name = (EditText) info.findViewById(R.id.info_update_realname);
        // The field starts out holding the name the sign-in stored.
        assertEquals("Li Wen", name.getText().toString());
        info.findViewById(R.id.info_update_authentication).performClick();
        Intent upload = shadowOf(info).getNextStartedActivity();
        assertEquals(UploadAuthenticationActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(1, upload.getIntExtra("docid", 0));

        // An empty name shows the empty toast; only one UpdateInfo request is recorded below, so
        // nothing was sent for it.
        name.setText("");
        info.findViewById(R.id.info_update_save).performClick();
        assertEquals(info.getString(R.string.info_update_empty), ShadowToast.getTextOfLatestToast());
        name.setText("Li Wenjun");
        info.findViewById(R.id.info_update_save).performClick();
        // Saving finishes the activity after the response, so waiting on isFinishing waits for the
        // request and both stores.
        waitUntil(info::isFinishing);
        assertEquals("[{docid=1, realname=Li Wenjun}]", backend.requests("/IbabyWebService/3/Doctor/UpdateInfo").toString());
        assertEquals("Li Wenjun", stored().getRealname());
        // The new name must reach both the table row and the in-memory account of the application.
        assertEquals("Li Wenjun", app().getDoctorAccount().getRealname());
        assertEquals(info.getString(R.string.info_update_success), ShadowToast.getTextOfLatestToast());
    }

    // J19: camera, crop, round preview, upload, and the returned path stored in the account row
    @Test
    public void uploadsAQualificationPhoto() throws Exception {
        signIn("senior");
        // Registers a content provider under the media store authority so the activity's media
        // calls have a provider to reach.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        UploadAuthenticationActivity activity = Robolectric.buildActivity(UploadAuthenticationActivity.class, DOC1).setup().get();
        activity.findViewById(R.id.bt_upload_authentication).performClick();
        // The upload button opens a chooser dialog, and its camera entry starts an image-capture
        // intent for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.head_camera).performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent names its output file, and a 40 by 40 JPEG is written there as the
        // captured image before the result is returned.
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK for the capture makes the activity start the crop intent, with
        // request code 5.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(5, crop.requestCode);

        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // After the crop result, the preview holds a bitmap 250 pixels wide, so the 40-pixel
        // source is scaled for display.
        assertEquals(250, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.authentication_image)).getDrawable()).getBitmap().getWidth());
        // The upload and the row write finish later, so the test polls until the returned path is
        // stored.
        waitUntil(() -> stored().getQualification() != null);
        assertEquals("/upload/1.jpg", stored().getQualification());
        // Gson leaves out null fields by default, so this passes only if updatetime was set on the
        // row along with the path.
        assertTrue(new Gson().toJsonTree(stored()).getAsJsonObject().has("updatetime"));
        assertEquals(activity.getString(R.string.save_user_icon_success), ShadowToast.getTextOfLatestToast());
    }
}
