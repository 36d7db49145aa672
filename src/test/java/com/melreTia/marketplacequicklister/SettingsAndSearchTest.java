/*
 * Drives the signed-in drawer screens end to end. Store settings are saved only after the keys
 * check out and the back end accepts them. A search by typed or scanned barcode, or by words,
 * opens a product list whose rows lead to a queue dialog. Every test starts from the prefs
 * Stand.signIn writes, and tests that search call Stand.storeSettings first, because a search
 * without settings is sent to the settings screen. AsyncTasks run on the calling thread, and
 * Stand.idle then drains the main looper so their results, toasts and fragment changes are visible
 * before the asserts.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.melreTia.databases.ProductBuffer;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.ProductDetails;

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
public class SettingsAndSearchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DrawerActivity drawer;

    /**
     * Runs before every test and before any activity is built, so the drawer finds a signed-in
     * user and tasks run on the test thread.
     */
    @Before
    public void signIn() {
        Stand.runTasksOnCaller();
        Stand.signIn(context);
    }

    private void openDrawer() {
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    }

    private Fragment shown() {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Position 2 of the drawer list is the settings screen; idling lets its fragment transaction
     * commit before its view is read.
     */
    private View openSettings() {
        ((ListView) drawer.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        Stand.idle();
        return shown().getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Fills every settings field, picks spinner position 1 and submits; position 1 is where the
     * stored MarketPos "1" and the marketplace id US come from.
     */
    private void submitSettings(String accessKey, String secretKey) {
        View settings = openSettings();
        type(settings, R.id.etAccessKey, accessKey);
        type(settings, R.id.etMarchantId, Stand.SELLER_ID);
        type(settings, R.id.etSecretKey, secretKey);
        type(settings, R.id.etMarkupPrice, "2.5");
        type(settings, R.id.etLaunchQnt, "5");
        ((Spinner) settings.findViewById(R.id.spnCountry)).setSelection(1);
        // Gives the window a measured layout before the click, as a shown screen would have.
        Stand.layOut(drawer.getWindow().getDecorView());
        settings.findViewById(R.id.btnSubmitSettings).performClick();
        Stand.idle();
    }

    /**
     * Returns null when nothing has been stored, which the failure tests rely on.
     */
    private AmazonUser stored() {
        SettingsHandler handler = new SettingsHandler(context);
        handler.open();
        return handler.getData();
    }

    @Test
    public void verifiedSettingsAreStoredAndShownAgain() throws Exception {
        openDrawer();
        submitSettings(Stand.ACCESS_KEY, Stand.SECRET_KEY);

        // A successful save switches back to the listing screen.
        assertEquals("Thank You. Now you can proceed.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof PlaceOrderFragment);
        AmazonUser user = stored();
        assertEquals(Stand.ACCESS_KEY, user.getAccesskey());
        assertEquals(Stand.US, user.getMarketPlace());
        assertEquals(Stand.US_ENDPOINT, user.getMwsEndPoint());
        assertEquals("1", user.getMarketPos());
        // The launch quantity 5 and markup 2.5 typed above are also kept in the priceAndQnt prefs,
        // as an int and a float.
        assertEquals(5, context.getSharedPreferences("priceAndQnt", 0).getInt("keyQnt", 0));
        assertEquals(2.5f, context.getSharedPreferences("priceAndQnt", 0).getFloat("keyPrice", 0), 0);
        // Reads what the back end holds for this email, to show the keys were sent there too.
        String atBackend = Stand.backend("/fortest/app/amazon/usersetting.php?email_id=" + Stand.EMAIL, null);
        assertTrue(atBackend, atBackend.contains(Stand.ACCESS_KEY));

        // Opening settings again must fill the form from what was stored.
        View settings = openSettings();
        assertEquals(Stand.ACCESS_KEY, ((EditText) settings.findViewById(R.id.etAccessKey)).getText().toString());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spnCountry)).getSelectedItemPosition());
        assertEquals("Sam Seller", ((TextView) settings.findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void wrongKeysOrAnEmptyFieldStoreNothing() {
        openDrawer();
        // A wrong secret key is caught before anything is stored; an empty access key is caught on
        // the form itself.
        submitSettings(Stand.ACCESS_KEY, "not-the-secret");
        assertEquals("Please Provide The Correct Details.", ShadowToast.getTextOfLatestToast());
        assertNull(stored());

        submitSettings("", Stand.SECRET_KEY);
        assertEquals("Accesskey Field Can Not Be Empty",
                ((EditText) shown().getView().findViewById(R.id.etAccessKey)).getError().toString());
        assertNull(stored());
    }

    @Test
    public void aBackEndFailureStoresNothing() {
        openDrawer();
        // Points the app's back-end URL at a local port with nothing listening; the finally block
        // restores it so later tests still reach the back end.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        try {
            submitSettings(Stand.ACCESS_KEY, Stand.SECRET_KEY);
        } finally {
            System.setProperty("backend.url", Stand.BACKEND);
        }
        assertEquals("Could not Connect to Server. Please Try Again.", ShadowToast.getTextOfLatestToast());
        assertNull(stored());
        // On failure the user stays on the settings screen.
        assertTrue(shown() instanceof SettingFragment);
    }

    private View listing() {
        return shown().getView();
    }

    /**
     * Types the code into the listing screen and submits it. Returns the next activity the drawer
     * started, or null when the search started none.
     */
    private Intent search(String code) {
        type(listing(), R.id.etBarcode, code);
        listing().findViewById(R.id.btnSubmitBarcode).performClick();
        Stand.idle();
        return shadowOf(drawer).getNextStartedActivity();
    }

    /**
     * Asserts that the intent opens the product list, then builds it, lets its loading finish and
     * lays it out. The layout is needed because the RecyclerView creates its row views only during
     * layout.
     */
    private ListAmazonProduct results(Intent intent) {
        assertEquals(ListAmazonProduct.class.getName(), intent.getComponent().getClassName());
        ListAmazonProduct list = Robolectric.buildActivity(ListAmazonProduct.class, intent).setup().get();
        Stand.idle();
        Stand.layOut(list.getWindow().getDecorView());
        return list;
    }

    @Test
    public void aTypedBarcodeListsTheProductWithItsLowestPrice() {
        Stand.storeSettings(context);
        openDrawer();
        ListAmazonProduct list = results(search("4006381333931"));

        RecyclerView rows = list.findViewById(R.id.recyclerviewListProduct);
        // A barcode search yields one row, showing the title, the lowest offer price, the currency
        // and the sales rank.
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        assertEquals("Fineliner Pens, Pack of 10", ((TextView) row.findViewById(R.id.tvTitleList)).getText().toString());
        assertEquals("10.49", ((TextView) row.findViewById(R.id.tvListPrice)).getText().toString());
        assertEquals("USD", ((TextView) row.findViewById(R.id.tvListCrrncy)).getText().toString());
        assertEquals("1520", ((TextView) row.findViewById(R.id.tvSLRankList)).getText().toString());

        // A search by words goes through the same steps and also gives one row.
        ListAmazonProduct byWords = results(search("wooden train"));
        assertEquals(1, ((RecyclerView) byWords.findViewById(R.id.recyclerviewListProduct)).getAdapter().getItemCount());
    }

    @Test
    public void searchErrors() {
        openDrawer();
        // An empty search starts nothing and marks the field with an error.
        assertNull(search(""));
        assertEquals("Search field can not be empty",
                ((EditText) listing().findViewById(R.id.etBarcode)).getError().toString());

        // No settings are stored yet, so the search sends the user to the settings screen with a
        // toast.
        search("4006381333931");
        assertEquals("Please Provide All the Details First.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof SettingFragment);

        Stand.storeSettings(context);
        // The drawer is rebuilt because the old one now shows the settings screen, and listing()
        // would read that view.
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // A code with no match starts no list and shows a Sorry dialog instead.
        assertNull(search("0000000000000"));
        Dialog sorry = ShadowDialog.getLatestDialog();
        assertTrue(sorry.isShowing());
        assertEquals("Sorry", shadowOf((android.app.AlertDialog) sorry).getTitle().toString());
    }

    @Test
    public void aListWithoutDataAsksToTryAgain() {
        // A list opened with no data extra shows a toast and finishes itself.
        ListAmazonProduct list = Robolectric.buildActivity(ListAmazonProduct.class,
                new Intent(context, ListAmazonProduct.class).putExtra("data", (String) null)).setup().get();
        Stand.idle();
        assertEquals("Please try again!!", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void aScannedBarcodeGivesTheSameList() {
        Stand.storeSettings(context);
        openDrawer();
        // Without the camera feature on the device, Scan only shows a toast.
        listing().findViewById(R.id.btnScan).performClick();
        assertEquals("Rear Facing Camera Unavailable", ShadowToast.getTextOfLatestToast());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        listing().findViewById(R.id.btnScan).performClick();
        Intent scan = shadowOf(drawer).getNextStartedActivity();
        assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
        ZBarScannerActivity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, scan).setup().get();
        // Hands the scanner's result code and intent back to the drawer as the result of its scan
        // request; the drawer then starts the same product list a typed search would.
        shadowOf(drawer).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Stand.idle();

        ListAmazonProduct list = results(shadowOf(drawer).getNextStartedActivity());
        RecyclerView rows = list.findViewById(R.id.recyclerviewListProduct);
        assertEquals("Fineliner Pens, Pack of 10",
                ((TextView) rows.getChildAt(0).findViewById(R.id.tvTitleList)).getText().toString());
    }

    @Test
    public void aFoundProductIsQueuedWithTheMarkupAndLaunchQuantity() {
        Stand.storeSettings(context);
        // The markup and quantity in prefs, not the stored settings' markup of 2, set the dialog's
        // defaults: 10.49 plus 0.15 gives 10.64.
        context.getSharedPreferences("priceAndQnt", 0).edit().putInt("keyQnt", 5).putFloat("keyPrice", 0.15f).commit();
        ShadowSystemClock.advanceBy(Duration.ofDays(25));
        openDrawer();
        ListAmazonProduct list = results(search("4006381333931"));
        ((RecyclerView) list.findViewById(R.id.recyclerviewListProduct)).getChildAt(0).performClick();

        Dialog queue = ShadowDialog.getLatestDialog();
        assertEquals("10.64", ((EditText) queue.findViewById(R.id.etQuePrice)).getText().toString());
        assertEquals("5", ((EditText) queue.findViewById(R.id.etQueQnt)).getText().toString());
        // With the SKU empty, the dialog stays open and marks the field.
        queue.findViewById(R.id.imgAddToQue).performClick();
        assertEquals("SKU Field can not be empty.",
                ((EditText) queue.findViewById(R.id.etQueSku)).getError().toString());
        assertTrue(queue.isShowing());

        ((EditText) queue.findViewById(R.id.etQueSku)).setText("PEN-10");
        // With a SKU, the dialog closes and the product is queued with the marked-up price.
        queue.findViewById(R.id.imgAddToQue).performClick();
        assertTrue(!queue.isShowing());
        ProductBuffer buffer = new ProductBuffer(context);
        buffer.open();
        Vector<ProductDetails> queued = buffer.readBuffer();
        assertEquals(1, queued.size());
        assertEquals("PEN-10", queued.get(0).getSku());
        assertEquals("10.64", queued.get(0).getPrice());
        assertEquals("B0STDIN001", queued.get(0).getAsin());
        // Queuing sets an alarm for the feed service one hour (3,600,000 ms) after the current
        // elapsed real time.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, Stand.alarmFor(context, SubmitFeedService.class).getTriggerAtMs());
    }
}
