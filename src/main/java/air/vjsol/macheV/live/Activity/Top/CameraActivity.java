/*
 * Gets an image for upload, from the camera when the "camera" extra is 1 or from the gallery when
 * it is 2 (the default), once camera and storage permissions are granted. The chosen image goes to
 * CropActivity with an output size set by the "type" and "crop" extras. The cropped result is
 * decoded and handed to ImageUploadTask. When the upload reports back, the URL and the caller's id
 * are returned as RESULT_OK and the screen closes. imageFile survives recreation, since the camera
 * writes into it while this activity may be destroyed.
 */
package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.NetworkHelper.ImageUploadTask;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.ImageFilePath;
import air.vjsol.macheV.live.Utility.PermissionUtils;
import air.vjsol.macheV.live.Utility.Utility;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.File;

public class CameraActivity extends BaseActivity implements ImageUploadTask.upLoadTaskFinish {
    private String id = "";
    private final int CAMERA_PIC_REQUEST = 1;
    private final int PICK_IMAGE = 2;
    private String errorMessage;
    private File imageFile;
    private String type;
    private boolean isShapeRectangle;

    private int camera;
    private Uri fileUri;

    private final String[] mRequiredPermission = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Intent i = getIntent();
        // Any value other than 1 or 2 makes cameraAndGalleryRequest close the screen.
        camera = i.getIntExtra("camera", 2);
        if (i.hasExtra("id")) {
            id = i.getStringExtra("id");
        }
        if (i.hasExtra("type")) {
            type = i.getStringExtra("type");
        }
        if (i.hasExtra("crop")) {
            // A "rectangle" crop halves the crop width from 500 to 250.
            isShapeRectangle = i.getStringExtra("crop").equals("rectangle");
        }
        // Error text shown on denial: camera wording in camera mode, storage wording otherwise.
        errorMessage = camera == 1
                ? getString(R.string.txt_camera_error_message)
                : getString(R.string.txt_storage_error_message);
        if (savedInstanceState != null) {
            String savedPath = savedInstanceState.getString("imageFile");
            if (savedPath != null) {
                imageFile = new File(savedPath);
            }
            // On recreation the camera or gallery is already open, so only the file path is
            // restored and the result arrives in onActivityResult.
            return;
        }
        // Launches at once only when the permissions are already held; otherwise the launch waits
        // for onRequestPermissionsResult.
        if (PermissionUtils.permissionRequest(this, mRequiredPermission)) {
            cameraAndGalleryRequest();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageFile != null) {
            outState.putString("imageFile", imageFile.getAbsolutePath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denial shows the error and stops; an empty result array has no denial, so the picker
        // is launched.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.alertPermissionError(this, errorMessage);
                return;
            }
        }
        cameraAndGalleryRequest();
    }

    private void cameraAndGalleryRequest() {
        switch (camera) {
            case 1:
                Intent t = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The photo goes to the app's external files directory under a millisecond-time
                // name, so each capture gets a new file.
                imageFile = new File(getApplicationContext().getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
                fileUri = Uri.fromFile(imageFile);
                t.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(t, CAMERA_PIC_REQUEST);
                break;
            case 2:
                Intent picupIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                picupIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                picupIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(
                        Intent.createChooser(picupIntent, "Select Picture"),
                        PICK_IMAGE);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If any permission was revoked while the other app was open, the screen closes.
        if (!PermissionUtils.hasPermissions(this, mRequiredPermission)) {
            finish();
            return;
        }
        // The crop size is 250x500 for a rectangle and 500x500 otherwise; talent_cover gets
        // 375x163 whatever the shape.
        int horizontal = isShapeRectangle ? 250 : 500;
        int vertical = 500;
        if (type.equals("talent_cover")) {
            horizontal = 375;
            vertical = 163;
        }
        Intent i = new Intent(this, CropActivity.class);
        i.putExtra("INTENT_EXTRA_OUTPUT_WIDTH", horizontal);
        i.putExtra("INTENT_EXTRA_OUTPUT_HEIGHT", vertical);
        switch (requestCode) {
            case CAMERA_PIC_REQUEST:
                if (resultCode == RESULT_OK) {
                    i.putExtra("INTENT_EXTRA_URI", Uri.fromFile(imageFile));
                    // Request code 999 marks the crop, and its result is handled in the block
                    // below.
                    startActivityForResult(i, 999);
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // A pick with no Uri, no resolvable path or an empty path returns quietly and
                    // leaves this screen open.
                    if (data == null || data.getData() == null) {
                        return;
                    }
                    String filePath = ImageFilePath.getPath(CameraActivity.this, data.getData());
                    if (filePath == null) {
                        return;
                    }
                    // The picked file is kept as imageFile and later passed to the upload task
                    // with the cropped bitmap.
                    imageFile = new File(filePath);
                    if (imageFile.getAbsolutePath().equals("")) {
                        return;
                    }
                    i.putExtra("INTENT_EXTRA_URI", data.getData());
                    startActivityForResult(i, 999);
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
        }

        if (requestCode == 999) {
            switch (resultCode) {
                // crop failed or needs another pick: start over
                case 1:
                case 2:
                    cameraAndGalleryRequest();
                    break;
                // The crop sends its output Uri under RESULT_CANCELED with data; without data
                // nothing further happens.
                case RESULT_CANCELED:
                    if (data == null) {
                        break;
                    }
                    Uri resultURI = data.getParcelableExtra("INTENT_EXTRA_URI");
                    Bitmap cropImageBitmap = getBitmap(resultURI);
                    // The flag passed for the file name is true only for radio_img.
                    String fileName = Utility.getFileName(type.equals("radio_img"));
                    new ImageUploadTask(CameraActivity.this, cropImageBitmap, fileName, imageFile, type).execute();
                    break;
            }
        }
    }

    private Bitmap getBitmap(Uri imageUri) {
        // Treats the Uri's path as a local file path and decodes it at full size with default
        // options.
        File file = new File(imageUri.getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    @Override
    public void upLoadTaskFinish(String url) {
        Intent i = new Intent();
        i.putExtra("result", url);
        // A "flag" extra on the launching intent adds no_broadcast=true to the result.
        if (getIntent().hasExtra("flag")) {
            i.putExtra("no_broadcast", true);
        }
        i.putExtra("id", id);
        setResult(RESULT_OK, i);
        finish();
    }
}
