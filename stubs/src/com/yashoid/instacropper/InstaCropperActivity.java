/*
 * Stand-in for the InstaCropper library: there is no cropping screen and no crop gesture. The
 * activity reads the image at the input Uri, scales it down to at most the given width keeping
 * its aspect ratio, writes it as JPEG at the given quality to the output Uri (which may be the
 * input Uri), and finishes with RESULT_OK and the output Uri as the result's data, or with
 * RESULT_CANCELED if the image can't be read or written.
 */
package com.yashoid.instacropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstaCropperActivity extends Activity {

    private static final String EXTRA_INPUT = "com.yashoid.instacropper.INPUT";
    private static final String EXTRA_OUTPUT = "com.yashoid.instacropper.OUTPUT";
    private static final String EXTRA_MAX_WIDTH = "com.yashoid.instacropper.MAX_WIDTH";
    private static final String EXTRA_QUALITY = "com.yashoid.instacropper.QUALITY";

    public static Intent getIntent(Context context, Uri in, Uri out, int maxWidth, int quality) {
        Intent intent = new Intent(context, InstaCropperActivity.class);
        intent.putExtra(EXTRA_INPUT, in);
        intent.putExtra(EXTRA_OUTPUT, out);
        intent.putExtra(EXTRA_MAX_WIDTH, maxWidth);
        intent.putExtra(EXTRA_QUALITY, quality);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri in = intent.getParcelableExtra(EXTRA_INPUT);
        Uri out = intent.getParcelableExtra(EXTRA_OUTPUT);
        int maxWidth = intent.getIntExtra(EXTRA_MAX_WIDTH, 0);
        int quality = intent.getIntExtra(EXTRA_QUALITY, 100);
        try {
            // The whole image is read before the output is opened: both may be the same file.
            Bitmap bitmap;
            InputStream input = getContentResolver().openInputStream(in);
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
            if (bitmap == null) {
                throw new IOException("not an image: " + in);
            }
            if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
                int height = Math.max(1, Math.round(
                        bitmap.getHeight() * (maxWidth / (float) bitmap.getWidth())));
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            }
            // "wt" truncates: the output may be the input file, which can be longer.
            OutputStream output = getContentResolver().openOutputStream(out, "wt");
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    throw new IOException("could not write JPEG to " + out);
                }
            } finally {
                output.close();
            }
            Intent data = new Intent();
            data.setData(out);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
