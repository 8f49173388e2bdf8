/*
 * Signs in as kenta through the login screen, then has the web app open airi's profile through the
 * bridge. From there it covers follow, the follower list, a photo purchase, a recommend comment
 * and both share targets. Each step waits for what the screen or the stub server shows, in the
 * order the profile enables them. The purchase is checked on the DownloadManager request it makes
 * and on the points the server reports afterwards. The comment is checked first as refused when
 * empty, then as saved on the server.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.TalentCommentsActivity;
import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2;
import air.vjsol.macheV.live.Activity.Menu.TalentProfileFollowerActivity2;
import air.vjsol.macheV.live.Activity.Top.LoginActivity;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TalentProfileTest extends ServerTest {

    @Test
    public void profileFollowBuyPhotoCommentFollowersShare() throws Exception {
        // The permissions are granted before any screen starts, so the photo download is not held
        // up by a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomePage home = launch();
        home.findViewById(R.id.login_button).performClick();
        LoginActivity login = next(home, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText("kenta@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("kenta1234");
        login.findViewById(R.id.btn_login).performClick();
        // Here the same HomePage stays in use after login, since the bridge call is made on it
        // directly.
        waitFor(login::isFinishing);

        // the web app opens the profile by talent code
        bridge(home, "asTalentProfile", "{\"talent_code\":\"airi\"}");
        TalentProfileActivity2 profile = next(home, TalentProfileActivity2.class);
        TextView name = profile.findViewById(R.id.tv_talent_name);
        TextView more = profile.findViewById(R.id.see_more);
        RecyclerView gallery = profile.findViewById(R.id.gallery_recycler);
        // All three must hold before the test goes on: airi's name, the see-more link, and both
        // gallery rows laid out.
        waitFor(() -> "Airi Sato".contentEquals(name.getText()) && more.getVisibility() == View.VISIBLE && gallery.getChildCount() == 2);
        look(profile);
        more.performClick();
        RecyclerView awards = profile.findViewById(R.id.awards_recycler);
        RecyclerView related = profile.findViewById(R.id.related_recycler);
        waitFor(() -> awards.getChildCount() == 1 && related.getChildCount() == 2);

        profile.findViewById(R.id.follow_btn).performClick();
        TextView follow = profile.findViewById(R.id.follow_text);
        // The tap only sends a request, so the test polls until the follow label changes to the
        // followed text.
        waitFor(() -> "フォロー済".contentEquals(follow.getText()));

        look(profile).findViewById(R.id.follow_button_container).performClick();
        TalentProfileFollowerActivity2 followers = next(profile, TalentProfileFollowerActivity2.class);
        RecyclerView followerList = followers.findViewById(R.id.following_list_recycler);
        waitFor(() -> followerList.getChildCount() == 2);
        // Kenta is expected as the second follower row, after the one already seeded.
        assertEquals("Kenta", ((TextView) followerList.getChildAt(1).findViewById(R.id.tv_user_name)).getText().toString());

        // the shop: choose a photo, confirm, buy; the photo downloads
        ((ViewGroup) ((ViewGroup) profile.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        RecyclerView shop = profile.findViewById(R.id.shopping_recycler);
        waitFor(() -> shop.getChildCount() == 2);
        // Row 1 is the photo set with its own inner photo list, which is waited on separately.
        View set = shop.getChildAt(1);
        RecyclerView photos = set.findViewById(R.id.recycler);
        waitFor(() -> photos.getChildCount() == 2);
        photos.getChildAt(0).findViewById(R.id.check_circle).performClick();
        set.findViewById(R.id.purchase_button).performClick();
        // Idling lets the confirmation fragment attach before it is looked up in the pop-up
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        View confirm = profile.getSupportFragmentManager().findFragmentById(R.id.pop_up_layout_container).getView();
        confirm.findViewById(R.id.purchase_button).performClick();
        DownloadManager downloads = (DownloadManager) profile.getSystemService(Context.DOWNLOAD_SERVICE);
        // A finished purchase shows up as exactly one request to the download service, and that
        // request's URI names the bought photo.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/images/photos/airi211.png"));
        // The member's points are read from the server's side menu under male_member_id=8, not
        // from the screen.
        assertEquals(2000, server("/android/get_updated_side_menu/?male_member_id=8", null).getJSONObject("login_info").getInt("points"));

        // comments: an empty one is refused, a written one is saved
        look(profile).findViewById(R.id.comment_btn).performClick();
        TalentCommentsActivity comments = next(profile, TalentCommentsActivity.class);
        RecyclerView commentList = comments.findViewById(R.id.comments_recycler);
        waitFor(() -> commentList.getChildCount() == 1);
        look(comments).findViewById(R.id.btn_comment).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        write.findViewById(R.id.btn_save).performClick();
        // An empty save opens an error dialog, which becomes the latest dialog, while the writing
        // dialog stays open.
        assertEquals("コメントが\n入力されていません。", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
        assertTrue(write.isShowing());
        ((EditText) write.findViewById(R.id.et_recommendation)).setText("Lovely songs");
        write.findViewById(R.id.btn_save).performClick();
        TextView button = comments.findViewById(R.id.btn_comment);
        // A saved comment adds a second row and turns the button into its edit label.
        waitFor(() -> commentList.getChildCount() == 2 && "推薦コメントを編集する".contentEquals(button.getText()));
        assertTrue(server("/android/get_talent_recommend_comment_list/?talent_code=airi", null).toString().contains("Lovely songs"));

        // share
        look(profile).findViewById(R.id.share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_twitter).performClick();
        // Twitter sharing starts an activity whose data URL must end in airi's profile path.
        String tweet = shadowOf(profile).getNextStartedActivity().getDataString();
        assertTrue(tweet, tweet.endsWith("/talent/airi/profile"));
        look(profile).findViewById(R.id.share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_fb).performClick();
        // Facebook sharing is checked by the component of the activity it starts.
        assertEquals("com.facebook.FacebookActivity", shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
