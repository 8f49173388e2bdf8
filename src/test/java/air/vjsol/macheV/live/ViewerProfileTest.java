/*
 * Drives the viewer profile screen end to end against the test server: a freshly registered member
 * logs in, opens the profile from the navigation menu, sets a hair colour, backs out of the skin
 * picker, takes a gallery photo as avatar through crop and upload, edits name and intro, then
 * saves. Success is checked twice, on the reloaded screen and in the server's account page.
 * Robolectric does not pass a started activity's result back to its caller, so each picker's
 * result is handed to the profile by hand.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.ColorPickerActivity;
import air.vjsol.macheV.live.Activity.Menu.ViewerProfileActivity;
import air.vjsol.macheV.live.Activity.Top.CameraActivity;
import air.vjsol.macheV.live.Activity.Top.CropActivity;
import air.vjsol.macheV.live.DataManager.ImageUploadManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.skydoves.colorpickerview.ColorPickerView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ViewerProfileTest extends ServerTest {

    /**
     * Taps the given picker button on the profile and returns the ColorPickerActivity that the tap
     * starts.
     */
    private static ColorPickerActivity picker(ViewerProfileActivity profile, int pickerId) {
        profile.findViewById(pickerId).performClick();
        return next(profile, ColorPickerActivity.class);
    }

    @Test
    public void profileSavesNameIntroColoursAndGalleryAvatarAndReloadsThem() throws Exception {
        String nick = register();
        HomePage home = login(launch(), nick + "@example.com", "pass1234");
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        ViewerProfileActivity profile = next(home, ViewerProfileActivity.class);
        EditText name = profile.findViewById(R.id.user_name);
        // The profile fills in asynchronously; waiting for the registered nickname makes sure the
        // server's data is on screen before anything is edited.
        waitFor(() -> name.getText().toString().equals(nick));

        // Hair: the user touches red on the palette (what the palette does with the colour under the finger) and saves.
        ColorPickerActivity hair = picker(profile, R.id.hair_picker);
        ColorPickerView palette = hair.findViewById(R.id.colorPickerView);
        // setPureColor only moves the palette; fireColorListener with fromUser true is what runs
        // the app's listener the way a real touch would.
        palette.setPureColor(Color.RED);
        palette.fireColorListener(Color.RED, true);
        hair.findViewById(R.id.save).performClick();
        // Replays the picker's result code and intent into the profile, as if it had returned by
        // itself.
        shadowOf(profile).receiveResult(hair.getIntent(), shadowOf(hair).getResultCode(), shadowOf(hair).getResultIntent());

        // The harmless mistake: skin picker opened and left with back, so no colour comes back.
        ColorPickerActivity skin = picker(look(profile), R.id.skin_picker);
        // Back sets no result intent, so the skin colour must stay at its default; the server
        // check below expects #FFFFFF.
        skin.findViewById(R.id.back).performClick();
        shadowOf(profile).receiveResult(skin.getIntent(), shadowOf(skin).getResultCode(), shadowOf(skin).getResultIntent());

        // Avatar from the gallery: the options sheet, the gallery answering with a photo, the crop, the upload.
        look(profile).findViewById(R.id.profile_image).performClick();
        look(profile).findViewById(R.id.rl_gallery).performClick();
        CameraActivity camera = CameraUploadTest.allow(next(profile, CameraActivity.class));
        File photo = CameraUploadTest.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg"));
        CameraUploadTest.answer(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CameraUploadTest.cropAndUpload(profile, camera, next(camera, CropActivity.class));

        // Name and intro are set only after the avatar flow, so they are among the values the
        // single save below sends.
        name.setText("Kumo Sora");
        profile.<EditText>findViewById(R.id.user_intro).setText("Hello");
        profile.findViewById(R.id.save_btn).performClick();
        // Saved, the screen reloads: the new avatar is approved here, and the reload says so.
        waitFor(() -> PointsTest.shows("画像が承認されました"));
        assertEquals("Kumo Sora", name.getText().toString());

        // Reads the account page for the member id stored at login, independently of what the
        // screen shows.
        JSONObject info = server("/android/get_viewer_acct_page/?male_member_id=" + MainApplication.preferencesManager.getMaleMemberId(), null).getJSONObject("acct_info");
        assertEquals("Kumo Sora", info.getString("name"));
        assertEquals("Hello", info.getString("intro"));
        // Color.RED is 0xFFFF0000, so the hair colour is stored with its alpha as #AARRGGBB, while
        // the untouched skin keeps a six-digit value.
        assertEquals("#FFFF0000", info.getString("hair_color"));
        assertEquals("#FFFFFF", info.getString("skin_color"));
        // The stored image URL must be the one the upload manager recorded for the cropped photo.
        assertEquals(ImageUploadManager.Companion.getInstance().getImgUrl(), info.getString("img_url"));
    }
}
