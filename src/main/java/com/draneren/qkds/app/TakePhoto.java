/*
 * An activity started for the game that opens either the camera or the gallery picker, then turns
 * the returned picture into a small square JPEG head and reports its path. onCreate chooses the
 * source from which extra is present and keeps that extra's value as the callback.
 * onActivityResult decodes the picture, saveHead crops and scales it, and the outcome goes to
 * AppActivity.sendResult before the activity finishes. cameraFile is both the camera's output and
 * the anchor for the folder where heads are saved.
 */
package com.draneren.qkds.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// 拍照或从相册选图，裁成正方形头像保存，把路径回传给游戏
public class TakePhoto extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * Side length in pixels of every saved head.
     */
    private static final int HEAD_SIZE = 200;

    private String callback;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Camera output and saved heads share the app folder's cache on external storage, and
        // mkdirs does nothing when that folder already exists.
        File cache = new File(Environment.getExternalStorageDirectory(), AppActivity.appFolder + "/cache");
        cache.mkdirs();
        cameraFile = new File(cache, "camera.jpg");

        Intent intent = getIntent();
        if (intent.hasExtra("startCameraPicCut")) {
            callback = intent.getStringExtra("startCameraPicCut");
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full picture into cameraFile through a FileProvider URI,
            // and the write grant on the next line lets it do so.
            capture.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile));
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, REQUEST_CAMERA);
        } else {
            callback = intent.getStringExtra("startImageCapture");
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(pick, REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result stays "cancel" for a cancelled pick, an image that can't be decoded, or any
        // exception, so the game gets an answer in every case.
        String result = "cancel";
        if (resultCode == RESULT_OK) {
            try {
                // The request code picks the source: the camera's file, or the content URI the
                // gallery returned.
                InputStream in = requestCode == REQUEST_CAMERA ? new FileInputStream(cameraFile)
                        : getContentResolver().openInputStream(data.getData());
                Bitmap photo = BitmapFactory.decodeStream(in);
                in.close();
                if (photo != null) {
                    result = saveHead(photo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppActivity.sendResult(callback, result);
        finish();
    }

    // 居中裁成正方形，缩放后存为JPEG
    private String saveHead(Bitmap photo) throws IOException {
        int side = Math.min(photo.getWidth(), photo.getHeight());
        // Example: a 300x200 picture gives side 200 and a crop starting at (50, 0), which is then
        // scaled to 200x200.
        Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
        Bitmap head = Bitmap.createScaledBitmap(square, HEAD_SIZE, HEAD_SIZE, true);
        // The timestamp in the name keeps each save from overwriting an earlier head.
        File file = new File(cameraFile.getParentFile(), "head" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        head.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }
}
