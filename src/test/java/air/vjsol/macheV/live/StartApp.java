/*
 * Runs the app's start path once under Robolectric and prints what it shows instead of asserting
 * on it. The test launches HomePage, plays the web app's first bridge report and logs in only when
 * the login property is set. It then waits until the home list has cards and the first-load
 * indicator has closed, and prints the tab titles, the text of each laid-out card, the drawer
 * header and the visible drawer entries. Failure comes only from a waitFor timeout.
 */
package air.vjsol.macheV.live;

import static org.robolectric.Shadows.shadowOf;


import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start command (README): the host's part and no more. Starts HomePage from the launcher,
 * plays the web app's first report, logs in through the login screen when -Dlogin=email:password
 * is given, and prints what the screen shows.
 */
public class StartApp extends ServerTest {

    @Test
    public void start() {
        HomePage home = launch();
        bridge(home, "asInitHtmlCommon", "{}");
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            home = login(home, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        RecyclerView cards = home.findViewById(R.id.recycler_list_homepage);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
        // The lambda below needs an effectively final variable, and home may have been reassigned
        // by the login above, so it is copied first.
        HomePage shown = home;
        waitFor(() -> !shown.firstLoad.isShowing());

        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < home.tabLayout.getTabCount(); i++) tabs.add(String.valueOf(home.tabLayout.getTabAt(i).getText()));
        System.out.println("Tabs: " + String.join(" | ", tabs));
        System.out.println("Home tab:");
        // A RecyclerView's children are only the rows it has laid out, so cards off the screen are
        // not printed.
        for (int i = 0; i < cards.getChildCount(); i++) System.out.println("  " + texts(cards.getChildAt(i)));
        Menu menu = home.navigationView.getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).isVisible()) continue;
            CharSequence title = menu.getItem(i).getTitle();
            // An entry prints its title if it has one, otherwise the visible text of its action
            // view, otherwise an empty string.
            entries.add(title != null ? title.toString() : menu.getItem(i).getActionView() != null ? texts(menu.getItem(i).getActionView()) : "");
        }
        // Header 1 is read after a login and header 0 otherwise.
        System.out.println("Drawer: " + texts(home.navigationView.getHeaderView(login.isEmpty() ? 0 : 1)));
        System.out.println("  " + String.join(" | ", entries));
    }

    /**
     * Walks the tree depth first: a hidden view and its subtree give "", a TextView gives its
     * trimmed text, and a group joins its non-empty parts with " / ". For example, a card holding
     * "Mika", a hidden badge and "12" gives "Mika / 12".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString().trim();
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) parts.add(text);
            }
        }
        return String.join(" / ", parts);
    }
}
