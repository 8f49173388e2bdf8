/*
 * Covers picture intake started from the web app bridge. CameraActivity asks for permissions,
 * starts a capture or gallery pick, passes the photo to CropActivity and uploads the crop. The
 * image id is then reported to the page through a javascript:uploadComplete call. The static
 * helpers stand in for the system and the other apps: allow answers the permission prompt, photo
 * writes an image, answer returns the capture or pick result, and cropAndUpload routes results
 * back up the chain.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Top.CameraActivity;
import air.vjsol.macheV.live.Activity.Top.CropActivity;
import air.vjsol.macheV.live.DataManager.ImageUploadManager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CameraUploadTest extends ServerTest {

    /**
     * The order here matches the three GRANTED results that allow passes back.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The system's permission dialog, answered "allow" when the screen asks. */
    static CameraActivity allow(CameraActivity camera) {
        // Permissions are granted only when the screen actually asked for them. Otherwise the
        // activity is returned untouched.
        if (shadowOf(camera).getLastRequestedPermission() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            // The permission callback is invoked directly with request code 4 and one GRANTED per
            // permission, in the same order.
            camera.onRequestPermissionsResult(4, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                    PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        return camera;
    }

    /** A small photo, as the camera or the gallery would hold it. */
    static File photo(File file) throws Exception {
        // A blank 640x480 RGB image written as JPEG. Its content does not matter, only that a
        // decodable file sits at the path.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The camera or gallery app answers the capture/pick that CameraActivity started. */
    static void answer(CameraActivity camera, int resultCode, Intent data) {
        // The recorded request is taken off the queue here, so each call answers one capture or
        // pick.
        Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(request, resultCode, data);
    }

    /** The user confirms the crop; CameraActivity uploads it and returns its result to the caller. */
    static void cropAndUpload(Activity caller, CameraActivity camera, CropActivity crop) {
        crop.findViewById(R.id.btn_crop_ok).performClick();
        // The crop's result is forwarded by hand. CameraActivity must then upload, finish with
        // RESULT_OK and have its own result forwarded to the caller.
        shadowOf(camera).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(caller).receiveResult(camera.getIntent(), Activity.RESULT_OK, shadowOf(camera).getResultIntent());
    }

    @Test
    public void webAppPhotoIsCroppedUploadedAndReportedAndCancelledPickUploadsNothing() throws Exception {
        HomePage home = login(launch(), "hanako@example.com", "hanako1234");
        bridge(home, "asGetImage", "{\"camera\":1}");
        CameraActivity camera = allow(next(home, CameraActivity.class));
        // Peeking leaves the request queued for answer to take later.
        Intent capture = shadowOf(camera).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written to the EXTRA_OUTPUT path, as a camera app would, so RESULT_OK with
        // null data is enough.
        photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        answer(camera, Activity.RESULT_OK, null);
        CropActivity crop = next(camera, CropActivity.class);
        // The crop is asked for an output 500 wide.
        assertEquals(500, crop.getIntent().getIntExtra("INTENT_EXTRA_OUTPUT_WIDTH", 0));
        cropAndUpload(home, camera, crop);

        // The upload manager's singleton keeps the last uploaded image's id and URL.
        String id = ImageUploadManager.Companion.getInstance().getImgId();
        assertTrue(shadowOf(home.webView).getLastLoadedUrl().startsWith("javascript:uploadComplete({\"image_id\":\"" + id + "\""));
        // A real connection to the stored URL must answer with a JPEG content type.
        HttpURLConnection stored = (HttpURLConnection) new URL(ImageUploadManager.Companion.getInstance().getImgUrl()).openConnection();
        assertEquals("image/jpeg", stored.getContentType());

        // The harmless mistake: the user opens the gallery and backs out of it.
        bridge(home, "asGetImage", "{\"camera\":2}");
        CameraActivity pick = allow(next(home, CameraActivity.class));
        // Cancelling the gallery pick finishes CameraActivity with RESULT_CANCELED, and the stored
        // image id stays the earlier one, so nothing was uploaded.
        answer(pick, Activity.RESULT_CANCELED, null);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
        assertEquals(id, ImageUploadManager.Companion.getInstance().getImgId());
    }
}
