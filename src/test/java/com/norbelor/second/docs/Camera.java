package com.norbelor.second.docs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.norbelor.second.CreateAndUploadDocActivity;
import com.norbelor.second.R;
import com.yashoid.instacropper.InstaCropperActivity;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: answers the scan button as the device would. The camera app is not there in
 * Robolectric: the photo is written to the capture Uri the activity chose and the activity gets the
 * camera's result; the cropper stand-in then runs on the intent the activity started.
 */
final class Camera {

    private Camera() {
    }

    /**
     * Grants the camera and storage permissions. FileProvider keeps each authority's root folder
     * in a static map; every test has a fresh files folder, so the map is emptied first.
     */
    static void grant(Activity activity) throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Taps scan and shoots a width x 400 photo of one colour. */
    static void scan(CreateAndUploadDocActivity upload, int width, int color) throws Exception {
        // captures are named by the second: a person takes longer than that
        nextSecond();
        upload.findViewById(R.id.scanIV).performClick();
        Intent camera = shadowOf(upload).getNextStartedActivity();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (OutputStream stream = upload.getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        nextSecond();
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(upload).getNextStartedActivity();
        InstaCropperActivity cropper = Robolectric.buildActivity(InstaCropperActivity.class, crop).setup().get();
        shadowOf(upload).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Lets frames and Glide's loads run until the condition holds (at most 15 s). */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not shown in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void nextSecond() throws InterruptedException {
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
    }
}
