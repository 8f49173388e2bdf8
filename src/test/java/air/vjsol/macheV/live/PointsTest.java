/*
 * Tests buying points and talent products as logged-in members. row() forces a fixed-size layout
 * so that a RecyclerView row exists and can be clicked. payUnpaid() takes the PurchaseActivity
 * intent its caller started, runs it until it finishes with RESULT_CANCELED, and hands that result
 * back to the caller. After that, no thank-you dialog may be showing. shows() and contains()
 * search the dialogs that are showing for a piece of text.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.TalentPurchaseActivity;
import air.vjsol.macheV.live.Activity.PointPurchaseActivity;
import air.vjsol.macheV.live.Activity.PointPurchaseDetailActivity;
import air.vjsol.macheV.live.Activity.Top.PurchaseActivity;
import air.vjsol.macheV.live.Fragment.Menu.ProductDetailFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PointsTest extends ServerTest {

    static View row(RecyclerView list, int position) {
        // Before the adapter has more than position items, findViewHolderForAdapterPosition would
        // return null.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // The list is measured and laid out at an exact 480x4000, so rows bind without a window. A
        // row laid out past 4000 px has no holder, and the call below throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The store step: PurchaseActivity asks Play Billing, which no store answers here. */
    static void payUnpaid(Activity from) {
        // The next intent is only peeked until it is the PurchaseActivity one, so it stays queued
        // until the get below takes it.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && PurchaseActivity.class.getName().equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        // The request's transaction id must start with "T".
        assertTrue(request.getStringExtra("transaction_id").startsWith("T"));
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, request).setup().get();
        waitFor(purchase::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        // The cancelled result, with its data intent, goes back to the caller's onActivityResult.
        shadowOf(from).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(purchase).getResultIntent());
        look(from);
        assertFalse("no success dialog", shows("ご購入ありがとうございます"));
    }

    /** Whether a dialog on screen shows the text. */
    static boolean shows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shown-dialogs list also keeps dialogs that were dismissed, so isShowing filters
            // those out.
            if (d.isShowing() && contains(d.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    private static boolean contains(View view, String text) {
        // This is a substring match, unlike HomeTabsTest's exact one, and hidden views are
        // searched too.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void pointPanelLogsPurchaseAndEndsUnpaid() {
        HomePage home = login(launch(), "taro@example.com", "taro1234");
        // The drawer menu item is invoked directly instead of tapping the drawer.
        home.navigationView.getMenu().performIdentifierAction(R.id.black_point, 0);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.slide_up_layout) != null);
        Fragment panel = look(home).getSupportFragmentManager().findFragmentById(R.id.slide_up_layout);
        RecyclerView rates = panel.getView().findViewById(R.id.point_purhcase_recycler);
        View first = row(rates, 0);
        // The panel offers three rates. The first shows 120 once every non-digit character is
        // stripped.
        assertEquals(3, rates.getAdapter().getItemCount());
        assertEquals("120", ((TextView) first.findViewById(R.id.tv_points)).getText().toString().replaceAll("\\D", ""));
        first.findViewById(R.id.LL_point_container).performClick();
        payUnpaid(home);
        // After a cancelled payment the panel stays open.
        assertTrue("the panel stays open", panel.isVisible());
    }

    @Test
    public void talentProductTooFewPointsThenPointScreensThenBuysWhatPointsAllow() throws Exception {
        HomePage home = login(launch(), "saki@example.com", "saki1234");
        home.navigationView.getMenu().performIdentifierAction(R.id.black_talent_purchase, 0);
        TalentPurchaseActivity products = next(home, TalentPurchaseActivity.class);
        RecyclerView list = products.findViewById(R.id.rv_products);
        // row(list, 2) first makes sure all three products are bound before the second is clicked.
        row(list, 2);
        row(list, 1).findViewById(R.id.product).performClick();
        ProductDetailFragment detail = next(products, ProductDetailFragment.class);
        RadioGroup variants = detail.findViewById(R.id.radio_group);
        waitFor(() -> variants.getChildCount() == 2);
        assertEquals("1,500Pt", ((TextView) detail.findViewById(R.id.tv_current_points)).getText().toString());

        // The harmless mistake: the large variant costs more than the talent has.
        variants.getChildAt(1).findViewById(R.id.variant).performClick();
        // With too few points, the confirm dialog hides its confirm button and shows
        // confirm_error.
        detail.findViewById(R.id.button_purchase_product).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, confirm.findViewById(R.id.dialog_confirm).getVisibility());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.confirm_error).getVisibility());
        confirm.findViewById(R.id.dialog_cancel).performClick();

        // So the talent goes to buy points: the list, the confirmation, and the store, which stays unpaid.
        detail.findViewById(R.id.bt_route_to_point_purchase).performClick();
        PointPurchaseActivity rates = next(detail, PointPurchaseActivity.class);
        row(rates.findViewById(R.id.pointsList), 0).findViewById(R.id.ll_point).performClick();
        PointPurchaseDetailActivity pay = next(rates, PointPurchaseDetailActivity.class);
        // The detail screen repeats the chosen rate's 120.
        assertEquals("120pt", ((TextView) pay.findViewById(R.id.tv_real_price)).getText().toString());
        pay.findViewById(R.id.btn_enter).performClick();
        payUnpaid(pay);
        // The detail screen stays open after the cancelled store step.
        assertFalse(pay.isFinishing());

        // Back on the product, the small variant is within the points: it is bought.
        variants.getChildAt(0).findViewById(R.id.variant).performClick();
        // The small variant is chosen first, then the purchase is asked for again.
        look(detail).findViewById(R.id.button_purchase_product).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        waitFor(() -> detail.findViewById(R.id.layout_success).getVisibility() == View.VISIBLE);
        // Member 5's balance reads 500 after the purchase, down from the 1,500Pt shown before it.
        assertEquals("500", server("/android/get_product_details/?product_id=41&male_member_id=5", null).getJSONObject("res").getString("male_virtual_money"));
    }
}
