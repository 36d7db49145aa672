/*
 * Covers the drawer's inventory screen. Listed products come from ProductListHandler and fill a
 * RecyclerView, which loads more from the backend when scrolled past its end. Tapping a row opens
 * a revise dialog that queues a new price or quantity in ReviseBuffer and sets a
 * ReviseProductService alarm. Each test signs in with stored settings, and a per-run suffix on
 * SKUs and on the email keeps backend data from other runs apart. openInventory keeps the drawer
 * in a field that the tests use for layout and fragment lookups.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melreTia.databases.ProductListHandler;
import com.melreTia.databases.ReviseBuffer;
import com.melreTia.helpers.ProductDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String run = Long.toString(System.nanoTime(), 36).toUpperCase();
    private DrawerActivity drawer;

    @Before
    public void signIn() {
        Stand.runTasksOnCaller();
        Stand.signIn(context);
        Stand.storeSettings(context);
    }

    /**
     * Inserts a product with status Success, quantity 2 and the run suffix on its SKU into local
     * inventory, and returns it for later comparisons.
     */
    private ProductDetails listed(String asin, String sku, String price) {
        ProductDetails product = new ProductDetails();
        product.setAsin(asin);
        product.setTitle("Title " + sku);
        product.setSku(sku + "-" + run);
        product.setPrice(price);
        product.setQuantity("2");
        product.setCurrency("USD");
        product.setImageUrl("https://mws.amazonservices.com/images/" + asin + ".png");
        product.setStatus("Success");
        ProductListHandler inventory = new ProductListHandler(context);
        inventory.open();
        inventory.insert(product);
        return product;
    }

    private RecyclerView openInventory() {
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((ListView) drawer.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        Stand.idle();
        Stand.layOut(drawer.getWindow().getDecorView());
        return drawer.findViewById(R.id.recyclerviewInventory);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void inventoryShowsListedProductsOrItsEmptyText() {
        // With nothing listed there is no RecyclerView at all. The frame's fragment view is itself
        // the TextView that shows the no-listed-products text.
        assertEquals(null, openInventory());
        View empty = drawer.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        assertEquals(context.getString(R.string.no_listed_products), ((TextView) empty).getText().toString());

        listed("B0STDIN002", "TRAIN", "30.00");
        RecyclerView rows = openInventory();
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        assertEquals("Title TRAIN", text(row, R.id.tvHistryTitle));
        assertEquals("30.00", text(row, R.id.tvHisPrice));
        assertEquals("USD", text(row, R.id.tvHisCrrnc));
        assertEquals("2", text(row, R.id.tvHisQntity));
        assertEquals("No History Found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingToTheEndLoadsMoreFromTheBackEnd() throws Exception {
        // A new email for each run gives the backend call its own product list, so rows stored by
        // other runs do not change the counts.
        String email = "inventory-" + run + "@shop.example";
        context.getSharedPreferences("amazonUserDetails", 0).edit().putString("keyEmail", email).commit();
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 12; i++) {
            // Prices cycle from 30.00 to 30.09 by i % 10; for example, i = 11 gives "30.01".
            ProductDetails product = listed("B0STDIN002", "ROW" + i, "30.0" + (i % 10));
            stored.put(new JSONObject().put("sku", product.getSku()).put("asin", product.getAsin())
                    .put("title", product.getTitle()).put("image_url", "").put("currency", "USD")
                    .put("price", product.getPrice()).put("quantity", "2").put("sales_rank", "")
                    .put("feedSubmissionId", "1").put("status", "Success"));
        }
        // The same twelve rows are stored at the backend under this email.
        Stand.backend("/api/productdetail.php", new JSONObject().put("email_id", email)
                .put("product", stored.toString()).toString());
        ProductListHandler inventory = new ProductListHandler(context);
        inventory.open();
        inventory.countAndDelete(0);

        RecyclerView rows = openInventory();
        // The screen first shows a page of 10 of the 12 products; scrolling past the end brings in
        // the last 2.
        assertEquals(10, rows.getAdapter().getItemCount());
        rows.scrollToPosition(9);
        Stand.layOut(drawer.getWindow().getDecorView());
        // Scrolling far beyond the content reaches the last row, which must make the adapter grow
        // from 10 to 12 items.
        rows.scrollBy(0, 10000);
        Stand.idle();
        assertEquals(12, rows.getAdapter().getItemCount());
    }

    private Dialog revise(RecyclerView rows) {
        rows.getChildAt(0).performClick();
        Stand.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void revisingAListedProductQueuesItsNewPrice() {
        ProductDetails pens = listed("B0STDIN001", "PENS", "11.00");
        RecyclerView rows = openInventory();
        // The clock moves forward 25 days before the dialog opens. The alarm check below is made
        // against this advanced clock.
        ShadowSystemClock.advanceBy(Duration.ofDays(25));

        Dialog dialog = revise(rows);
        EditText price = dialog.findViewById(R.id.etHPrice);
        assertEquals("11.00", price.getText().toString());
        // A positive width shows the dialog was laid out, not just created.
        assertTrue(price.getWidth() > 0);
        dialog.findViewById(R.id.imgRelodPrice).performClick();
        Stand.idle();
        // The reload button replaces the typed price with a fetched one, 10.49 here, before the
        // revision is queued.
        assertEquals("10.49", price.getText().toString());
        dialog.findViewById(R.id.ibRevise).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Product has been added to Revise Queue", ShadowToast.getTextOfLatestToast());
        // The revise alarm is set exactly one hour past the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, Stand.alarmFor(context, ReviseProductService.class).getTriggerAtMs());

        dialog = revise(rows);
        ((EditText) dialog.findViewById(R.id.etHPrice)).setText("9.99");
        dialog.findViewById(R.id.ibRevise).performClick();
        // Revising a SKU that is already queued opens a Warning! dialog. Confirming it replaces
        // the entry, so the buffer still holds a single row for that SKU.
        AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning!", shadowOf(replace).getTitle().toString());
        replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.idle();
        assertFalse(dialog.isShowing());
        ReviseBuffer buffer = new ReviseBuffer(context);
        buffer.open();
        Vector<ProductDetails> queued = buffer.readBuffer();
        assertEquals(1, queued.size());
        assertEquals(pens.getSku(), queued.get(0).getSku());
        buffer.open();
        assertTrue(buffer.check(pens.getSku()));

        dialog = revise(rows);
        dialog.findViewById(R.id.ibRevise).performClick();
        // Submitting unchanged values is refused with a "not changed" toast. An empty price is
        // refused with its own toast, and the dialog stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("is not changed"));
        ((EditText) dialog.findViewById(R.id.etHPrice)).setText("");
        dialog.findViewById(R.id.ibRevise).performClick();
        assertEquals("Please Enter Valid Price Or Quantity", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theRevisionQueuedLastIsTheOneReadBack() {
        listed("B0STDIN001", "PENS", "11.00");
        RecyclerView rows = openInventory();
        Dialog dialog = revise(rows);
        ((EditText) dialog.findViewById(R.id.etHPrice)).setText("12.5");
        ((EditText) dialog.findViewById(R.id.etHQnt)).setText("3");
        dialog.findViewById(R.id.ibRevise).performClick();
        ReviseBuffer buffer = new ReviseBuffer(context);
        buffer.open();
        // The first read returns the price and quantity typed in the dialog. After the replacement
        // is confirmed, both price and revise price read 9.99, so the later entry wins.
        ProductDetails queued = buffer.readBuffer().get(0);
        assertEquals("12.5", queued.getRevisePrice());
        assertEquals("3", queued.getReviseQnt());

        dialog = revise(rows);
        ((EditText) dialog.findViewById(R.id.etHPrice)).setText("9.99");
        dialog.findViewById(R.id.ibRevise).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.idle();
        buffer.open();
        queued = buffer.readBuffer().get(0);
        assertEquals("9.99", queued.getPrice());
        assertEquals("9.99", queued.getRevisePrice());
    }
}
