package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Center-crops the image at "INTENT_EXTRA_URI" to the aspect of "INTENT_EXTRA_OUTPUT_WIDTH" x
 * "INTENT_EXTRA_OUTPUT_HEIGHT", scales it to that size and shows it.
 * Result protocol, as CameraActivity reads it: OK returns RESULT_CANCELED with a file:// Uri of the
 * cropped JPEG in the "INTENT_EXTRA_URI" extra; an image that cannot be read returns 1 and Cancel
 * returns 2, both of which make CameraActivity start the capture or pick again.
 */
public class CropActivity extends BaseActivity {

    private static final int RESULT_FAILED = 1;
    private static final int RESULT_RETRY = 2;

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        Intent intent = getIntent();
        int width = intent.getIntExtra("INTENT_EXTRA_OUTPUT_WIDTH", 500);
        int height = intent.getIntExtra("INTENT_EXTRA_OUTPUT_HEIGHT", 500);
        Uri source = intent.getParcelableExtra("INTENT_EXTRA_URI");

        cropped = crop(source, width, height);
        if (cropped == null) {
            setResult(RESULT_FAILED);
            finish();
            return;
        }

        ImageView image = findViewById(R.id.crop_image);
        image.setImageBitmap(cropped);

        findViewById(R.id.btn_crop_ok).setOnClickListener(v -> save());
        findViewById(R.id.btn_crop_cancel).setOnClickListener(v -> {
            setResult(RESULT_RETRY);
            finish();
        });
    }

    /**
     * Returns null when the uri cannot be opened or decoded.
     */
    private Bitmap crop(Uri source, int width, int height) {
        if (source == null) return null;
        try {
            // Bounds first, so a large photo is decoded at the smallest power-of-two reduction
            // that still covers the output size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= width
                    && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;

            // The largest centered area with the output's aspect ratio.
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            int cropWidth = srcWidth;
            int cropHeight = Math.round((float) srcWidth * height / width);
            if (cropHeight > srcHeight) {
                cropHeight = srcHeight;
                cropWidth = Math.round((float) srcHeight * width / height);
            }
            Bitmap centered = Bitmap.createBitmap(bitmap, (srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2, cropWidth, cropHeight);
            return Bitmap.createScaledBitmap(centered, width, height, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the crop to a JPEG in the cache directory. CameraActivity reads it back by path.
     */
    private void save() {
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_FAILED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra("INTENT_EXTRA_URI", Uri.fromFile(file));
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
