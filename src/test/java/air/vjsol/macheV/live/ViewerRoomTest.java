package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.Fragment.Viewer.FragmentViewerVideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// Real bitmaps: with Robolectric's legacy graphics a scaled bitmap keeps no pixels, and the room's
// background blur reads them.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerRoomTest extends ServerTest {

    @Test
    public void watchRoomChatGiftUntilTalentEndsIt() throws Exception {
        // the talent's device starts a free room of its own for this test
        String talent = server("/android/login/", "{\"login_id\":\"airi@example.com\",\"password\":\"airi1234\"}").getJSONObject("login_info").getString("token");
        String vcr = server("/android/start_broadcast/", "{\"login_token\":\"" + talent + "\"}").getString("vcr_id");
        String nick = register();
        HomePage home = login(nick + "@example.com", "pass1234");
        ViewerActivity2 room = enterRoom(home, "Airi Sato");

        // video: the fragment plays the stream URL built from the join answer
        waitFor(() -> room.getSupportFragmentManager().findFragmentById(R.id.video_frame_layout) instanceof FragmentViewerVideo);
        Fragment video = room.getSupportFragmentManager().findFragmentById(R.id.video_frame_layout);
        assertTrue(video.getArguments().getString("videoUrl").matches("rtmp://.+/live/room" + vcr + "_aac live=1 buffer=1000"));
        closeBonusDialog();

        // chat: shown through the socket's echo to the room
        waitFor(() -> ShadowLog.getLogsForTag("[MV_SOCKET]").stream().anyMatch(l -> l.msg.equals("onConnect")));
        String chat = "hello " + System.nanoTime();
        ((EditText) room.findViewById(R.id.et_comment)).setText(chat);
        room.findViewById(R.id.tv_send).performClick();
        RecyclerView chats = room.findViewById(R.id.viewer_chat_recycler);
        waitFor(() -> texts(chats).contains(chat));

        // a smile gift: the balance shown in the picker drops from the 500 joining bonus
        room.findViewById(R.id.ib_gifting).performClick();
        look(room);
        TextView smiles = room.findViewById(R.id.smile_points);
        assertEquals("500", smiles.getText().toString());
        gift(room, "Heart").performClick();
        waitFor(() -> smiles.getText().toString().equals("490"));
        String logs = "/android/get_vcr_gifting_logs/?vcr_id=" + vcr;
        waitFor(() -> server(logs, null).toString().contains("\"name\":\"" + nick + "\",\"gift_name\":\"Heart\""));

        // harmless mistake: a point gift with no points asks to buy points and sends nothing
        View picker = room.getSupportFragmentManager().findFragmentById(R.id.slide_up_layout).getView();
        ((ViewPager) picker.findViewById(R.id.view_pager)).setCurrentItem(1);
        look(room);
        gift(room, "Bouquet").performClick();
        look(room);
        assertEquals(room.getString(R.string.short_points_gifting), dialogText());
        assertTrue(!server(logs, null).toString().contains("Bouquet"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();

        // rankings: the user ranking tab, brought up after the gift, lists the viewer with its points
        ((ViewPager) room.findViewById(R.id.view_pager)).setCurrentItem(2);
        look(room);
        ((TabLayout) room.findViewById(R.id.right_tablayout)).getTabAt(1).select();
        look(room);
        Fragment ranks = room.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        View users = ranks.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.right_view_pager + ":1").getView();
        waitFor(() -> texts(users.findViewById(R.id.recycler)).contains(nick) && texts(users.findViewById(R.id.recycler)).contains("10pt"));

        // the talent ends the room: the socket's stopVCR shows the end; closing it leaves
        server("/android/stop_broadcast/", "{\"login_token\":\"" + talent + "\",\"vcr_id\":\"" + vcr + "\"}");
        waitFor(() -> dialogText().equals(room.getString(R.string.txt_no_broadcaster_connection)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertEquals("1", shadowOf(room).getResultIntent().getStringExtra("talent_id"));
    }

    @Test
    public void paidRoomAsksToSpendPointsThenOffersPurchase() {
        HomePage home = login(register() + "@example.com", "pass1234");
        ViewerActivity2 room = enterRoom(home, "Saki Ito");
        waitFor(() -> dialogText().equals(room.getString(R.string.txt_ticket_broadcast, "300")));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> dialogText().startsWith("購入に失敗しました"));
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d != null && d.isShowing() ? d.findViewById(R.id.dialog_content) : null;
        return t != null ? t.getText().toString() : "";
    }

    // --- helpers shared with SurveyTest ---

    /** Logs in through the login screen and comes back to a fresh HomePage from the launcher. */
    static HomePage login(String email, String password) {
        HomePage again = login(launch(), email, password);
        waitFor(() -> !again.firstLoad.isShowing());
        return again;
    }

    /** Taps the home tab's card of the talent and opens the room it starts. */
    static ViewerActivity2 enterRoom(HomePage home, String talent) {
        RecyclerView cards = home.findViewById(R.id.recycler_list_homepage);
        waitFor(() -> card(cards, talent) != null);
        card(cards, talent).findViewById(R.id.card).performClick();
        return next(home, ViewerActivity2.class);
    }

    /** Closes the joining-bonus dialog that a member's first room of the day shows. */
    static void closeBonusDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.close_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
    }

    /** Leaves through the close button and its dialog; returns the result the caller gets. */
    static Intent leave(ViewerActivity2 room) {
        look(room);
        room.findViewById(R.id.close).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        return shadowOf(room).getResultIntent();
    }

    private static View card(RecyclerView cards, String talent) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (texts(cards.getChildAt(i)).contains(talent)) return cards.getChildAt(i);
        }
        return null;
    }

    /** The gift's cell in the gift picker's grids. */
    private static View gift(ViewerActivity2 room, String name) {
        View picker = room.getSupportFragmentManager().findFragmentById(R.id.slide_up_layout).getView();
        for (View grid : views(picker, R.id.gifting_recycler)) {
            for (int i = 0; i < ((ViewGroup) grid).getChildCount(); i++) {
                View item = ((ViewGroup) grid).getChildAt(i);
                if (((TextView) item.findViewById(R.id.gift_name)).getText().toString().equals(name)) return item.findViewById(R.id.gift_container);
            }
        }
        throw new AssertionError("no gift " + name);
    }

    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) parts.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        return String.join(" | ", parts);
    }
}
