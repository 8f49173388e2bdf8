package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomePageTest extends ServerTest {

    static HomePage launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(HomePage.class, intent).setup().get();
    }

    @Test
    public void launcherShowsTabsAndHomeCardsFromServer() {
        HomePage home = launch();
        assertEquals(5, home.tabLayout.getTabCount());
        RecyclerView cards = home.findViewById(R.id.recycler_list_homepage);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
    }
}
