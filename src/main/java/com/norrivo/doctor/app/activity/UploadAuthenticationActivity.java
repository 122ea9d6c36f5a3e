/*
 * Lets the doctor replace the qualification picture. The stored account is read from the content
 * provider by docid, and any existing picture is loaded from the server. The upload button opens a
 * dialog offering camera or gallery, and each choice leads to a crop request. When the crop
 * returns, the image at filePath is read, shown rounded and uploaded on a background task, so
 * filePath is the state tying these steps together. A successful upload stores the returned
 * picture path and an update time in the local account record.
 */
package com.norrivo.doctor.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norrivo.doctor.R;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.columns.DoctorAccountColumn;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.entity.ResponseEntity;
import com.norrivo.doctor.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.LoadImgTask;
import com.znisea.commons.db.ContentProviderUtil;
import com.znisea.commons.db.ContentProviderUtilImp;
import com.znisea.commons.net.UrlConnectImp;
import com.znisea.commons.util.BitmapUtil;
import com.znisea.commons.util.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class UploadAuthenticationActivity extends AbsAvtivity implements View.OnClickListener {
    /**
     * Comes from the "docid" extra and keys both the lookup in onCreate and the update after
     * upload.
     */
    private int docId;
    private ImageView authentication_image_view;
    private DoctorAccount doctorAccount;
    private MediaUtil mediaUtil;
    private LoadImgTask loadImgTask;
    private ContentProviderUtil<DoctorAccount> doctorAccountContentProviderUtil;
    private Dialog dialog;
    /**
     * Set when a source is chosen and, for gallery picks, reset to the picked file's path; read
     * when the crop returns and handed to the upload task.
     */
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_authentication);
        initToolbar(true);
        setTitle(getString(R.string.user_authentication));
        docId = getIntent().getExtras().getInt("docid");
        mediaUtil = MediaUtil.getInstance(this, getString(R.string.folder_name));
        loadImgTask = LoadImgTask.getInstance(mediaUtil);
        doctorAccountContentProviderUtil = new ContentProviderUtilImp<>(this, new DoctorAccountColumn(),
                DoctorAccount.class);
        doctorAccount = doctorAccountContentProviderUtil.get("docid", docId + "");
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_upload_authentication:
                showSelectPicView();
                break;
            case R.id.head_photo:
                // A fresh timestamp-named path is made for gallery picks too, but case 2 of
                // onActivityResult replaces it with the picked file's path.
                filePath = mediaUtil.createJpgFilePath(System.currentTimeMillis() + "");
                // request code 2: pick local picture
                mediaUtil.takeLocalPic(UploadAuthenticationActivity.this, 2);
                break;
            case R.id.head_camera:
                filePath = mediaUtil.createJpgFilePath(System.currentTimeMillis() + "");
                // request code 1: take photo
                mediaUtil.takePic(UploadAuthenticationActivity.this, 1, filePath);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ss", requestCode + "");
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Both sources are cropped with the same 500 by 500 size.
            int width = 500;
            int height = 500;
            switch (requestCode) {
                case 1:
                    // The camera was told to write its picture to filePath, so the crop starts
                    // from that file.
                    Uri uri = Uri.fromFile(new File(filePath));
                    // request code 5: crop result
                    mediaUtil.cropPhoto(UploadAuthenticationActivity.this, 5, uri, width, height);
                    break;
                case 2:
                    mediaUtil.cropPhoto(UploadAuthenticationActivity.this, 5, data.getData(), width, height);
                    // From here on, filePath names the picked file, which case 5 decodes and
                    // uploads.
                    filePath = mediaUtil.getFilePath(data.getData());
                    break;
                case 5:
                    Bitmap bitmap = null;
                    Uri fileUri = Uri.fromFile(new File(filePath));
                    // On an IOException, bitmap stays null and the steps below still run.
                    try (InputStream inputStream = getContentResolver().openInputStream(fileUri)) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int px = 250; // 圆形图片的宽高
                    Bitmap roundBitmap = BitmapUtil.toRoundConner(bitmap, px);
                    // Only roundBitmap is displayed; the decoded source is recycled after
                    // toRoundConner returns.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    authentication_image_view.setImageBitmap(roundBitmap);
                    // The task uploads the file at filePath, not the rounded bitmap shown on
                    // screen.
                    new UploadAuthenticationTask(filePath, UploadAuthenticationActivity.this).execute(WebParams.FILE_UPLOAD);
                    // The dialog closes only after a crop result arrives; a pick or crop that does
                    // not return RESULT_OK skips this switch and leaves it open.
                    dialog.cancel();
                    break;
            }
        }
    }

    public void initView() {
        authentication_image_view = (ImageView) findViewById(R.id.authentication_image);
        findViewById(R.id.bt_upload_authentication).setOnClickListener(this);
        // A null qualification means nothing is loaded; otherwise the stored path is appended to
        // the server URL.
        if (doctorAccount.getQualification() != null) {
            int imgWidth = getResources().getDimensionPixelSize(R.dimen.user_authentication_pic_size);
            loadImgTask.setImage(WebParams.SERVER_URL + doctorAccount.getQualification(), authentication_image_view, imgWidth, true);
        }
    }

    /**
     * Runs the file post off the main thread and returns the parsed response, or null when the
     * request or parsing throws.
     */
    private class UploadAuthenticationTask extends AsyncTask<String, Void, ResponseEntity<String>> {
        private String filePath;
        private Context context;

        private UploadAuthenticationTask(String filePath, Context context) {
            this.filePath = filePath;
            this.context = context;
        }

        @Override
        protected ResponseEntity<String> doInBackground(String... params) {
            UrlConnectImp urlConnectImp = UrlConnectImp.getInstance();
            ResponseEntity<String> stringResponseEntity = null;
            try {
                String result = urlConnectImp.post(params[0], null, filePath);
                Gson gson = new Gson();
                stringResponseEntity = gson.fromJson(result, new TypeToken<ResponseEntity<String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return stringResponseEntity;
        }

        @Override
        protected void onPostExecute(ResponseEntity<String> stringResponseEntity) {
            super.onPostExecute(stringResponseEntity);
            // status 1 means failure
            if (stringResponseEntity == null || stringResponseEntity.getStatus() == Constant.RESPONSE_FAIL) {
                Toast.makeText(context, R.string.conversation_send_fail, Toast.LENGTH_LONG).show();
            } else {
                // The content is the server's path for the new picture, which initView prefixes
                // with SERVER_URL; the local record is rewritten by docid.
                doctorAccount.setQualification(stringResponseEntity.getContent());
                doctorAccount.setUpdatetime(DateUtil.formatFullDate(new Date()));
                doctorAccountContentProviderUtil.update(doctorAccount, "docid", docId + "");
                Toast.makeText(context, R.string.save_user_icon_success, Toast.LENGTH_LONG).show();
            }

        }
    }

    private void showSelectPicView() {
        // Kept in a field so the crop result can close it; both options route back to onClick
        // because this activity is their listener.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_select_heade_method);

        LinearLayout head_camera = (LinearLayout) window.findViewById(R.id.head_camera);
        LinearLayout head_photo = (LinearLayout) window.findViewById(R.id.head_photo);
        head_camera.setOnClickListener(this);
        head_photo.setOnClickListener(this);
    }
}
