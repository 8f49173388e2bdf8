/*
 * Launches the home screen against the test server and checks that it shows five tabs and that its
 * home list fills with at least one card.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class HomePageTest extends ServerTest {

    @Test
    public void launcherShowsTabsAndHomeCardsFromServer() {
        HomePage home = launch();
        assertEquals(5, home.tabLayout.getTabCount());
        RecyclerView cards = home.findViewById(R.id.recycler_list_homepage);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
    }
}
