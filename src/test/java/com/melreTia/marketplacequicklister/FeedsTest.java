/*
 * Exercises the listing and revise feeds from end to end. Products are queued in ProductBuffer or
 * ReviseBuffer, then sent either by the QueueFragment button or by SubmitFeedService and
 * ReviseProductService. Each send is recorded in LastBuffer as Pending rows sharing one feed id.
 * QListerService polls that feed, drops failed rows, moves listed products into ProductListHandler
 * and the backend, and posts a report notification that ShowResult opens. Offline and
 * unreachable-endpoint cases check that the queues are kept and that alarms or notifications are
 * set instead.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melreTia.databases.LastBuffer;
import com.melreTia.databases.ProductBuffer;
import com.melreTia.databases.ProductListHandler;
import com.melreTia.databases.ReviseBuffer;
import com.melreTia.helpers.ProductDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current nanosecond count in base 36, upper-cased, is appended to every SKU so that each
     * run's products are distinct at the shared backend.
     */
    private final String run = Long.toString(System.nanoTime(), 36).toUpperCase();
    /**
     * Expected as a notification title or a toast whenever the stored endpoint or the backend
     * cannot be reached.
     */
    private static final String FAILED = "Could not Connect to Server. Please Try Again.";

    /**
     * Runs before every test, so each one starts signed in with settings stored.
     */
    @Before
    public void signIn() {
        Stand.runTasksOnCaller();
        Stand.signIn(context);
        Stand.storeSettings(context);
    }

    private ProductDetails product(String asin, String sku, String price, String quantity) {
        ProductDetails product = new ProductDetails();
        product.setAsin(asin);
        product.setTitle("Title of " + asin);
        product.setSku(sku + "-" + run);
        product.setPrice(price);
        product.setQuantity(quantity);
        product.setCurrency("USD");
        product.setImageUrl("https://mws.amazonservices.com/images/" + asin + ".png");
        return product;
    }

    private void queueForListing(ProductDetails... products) {
        for (ProductDetails product : products) {
            // A new ProductBuffer is opened for each insert, and rows are written in argument
            // order.
            ProductBuffer buffer = new ProductBuffer(context);
            buffer.open();
            buffer.insert(product);
        }
    }

    private void queueForRevise(ProductDetails... products) {
        for (ProductDetails product : products) {
            // The revise fields copy the current price and quantity, so the queued revision asks
            // for the values the product already has.
            product.setRevisePrice(product.getPrice());
            product.setReviseQnt(product.getQuantity());
            ReviseBuffer buffer = new ReviseBuffer(context);
            buffer.open();
            buffer.insert(product);
        }
    }

    /** LastBuffer's rows as sku, status and feed id. */
    private List<String> lastBuffer() {
        List<String> rows = new ArrayList<>();
        // A LastBuffer is opened before the lastBuffer database is read directly. Rows come from
        // bufferList ordered by _id, so they appear in insertion order.
        new LastBuffer(context).open();
        SQLiteDatabase db = context.openOrCreateDatabase("lastBuffer", 0, null);
        try (Cursor cursor = db.rawQuery("select sku, status, feedSubmissionId from bufferList order by _id", null)) {
            while (cursor.moveToNext()) {
                // Each row is joined as sku, status and feed id with single spaces, for example
                // "TRAIN-K3X Pending 123"; the tests compare against exactly this form.
                rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        db.close();
        return rows;
    }

    private String pendingFeed() {
        LastBuffer buffer = new LastBuffer(context);
        buffer.open();
        // Exactly one feed id must be waiting for a status check, and it must be all digits. The
        // tests compare it with LastBuffer rows to show that every product went out in the same
        // feed.
        ArrayList<String> ids = buffer.getProductListForStatusCheck();
        assertEquals(1, ids.size());
        assertTrue(ids.get(0), ids.get(0).matches("\\d+"));
        return ids.get(0);
    }

    /** Points the stored MWS endpoint at a closed port, so feed requests fail to connect. */
    private void mwsUnreachable() {
        SQLiteDatabase db = context.openOrCreateDatabase("userSettings", 0, null);
        // The update has no where clause, so every row in tableAmazon gets the new endpoint, and
        // the next feed request fails to connect on port 1.
        db.execSQL("update tableAmazon set mwsEndPoint = 'https://127.0.0.1:1'");
        db.close();
    }

    private void feedResultReady() throws InterruptedException {
        // Submits the queue, then waits 2.5 s of real time. A poll made straight after submitting
        // still finds the feed pending (see feedResultsDropFailedRowsAndKeepListedOnes), while a
        // poll after the pause gets the result.
        Robolectric.buildService(SubmitFeedService.class).create().startCommand(0, 1);
        Stand.idle();
        Thread.sleep(2500);
    }

    private QueueFragment queueScreen(int tab) {
        QueueFragment screen = Robolectric.buildActivity(QueueFragment.class).setup().get();
        ((ViewPager) screen.findViewById(R.id.viewpagerQueue)).setCurrentItem(tab);
        Stand.layOut(screen.getWindow().getDecorView());
        return screen;
    }

    private static View page(QueueFragment screen, int tab) {
        // Indexes the fragment list by tab number, relying on the pager adding its fragments in
        // tab order: 0 is listing, 1 is revise.
        return screen.getSupportFragmentManager().getFragments().get(tab).getView();
    }

    private static Notification notification(Context context, int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void listNowSendsTheQueueAsOneFeed() {
        // Stores a trigger time one hour past the current elapsed time as an int of milliseconds,
        // so the countdown reads 00:59 followed by seconds.
        context.getSharedPreferences("listingTime", 0).edit()
                .putInt("triggerTime", (int) SystemClock.elapsedRealtime() + 3600000).commit();
        ProductDetails train = product("B0STDIN002", "TRAIN", "30.00", "3");
        ProductDetails bottle = product("B0STDIN004", "BOTTLE", "16.50", "2");
        queueForListing(train, bottle);

        QueueFragment screen = queueScreen(0);
        View listing = page(screen, 0);
        assertTrue(((TextView) listing.findViewById(R.id.tvCountDown)).getText().toString().matches("00:59:\\d\\d"));
        assertEquals(2, ((ListView) listing.findViewById(R.id.listQueue)).getAdapter().getCount());

        listing.findViewById(R.id.imgListNow).performClick();
        Stand.idle();
        String feed = pendingFeed();
        // Both rows carry the same feed id, so the whole queue went out as one feed. Once the
        // queue is empty, readBuffer returns null rather than an empty vector.
        assertEquals(List.of(train.getSku() + " Pending " + feed, bottle.getSku() + " Pending " + feed), lastBuffer());
        ProductBuffer buffer = new ProductBuffer(context);
        buffer.open();
        assertNull(buffer.readBuffer());
        assertNotNull(Stand.alarmFor(context, QListerService.class));
        assertEquals("You have no product in the queue for listing.",
                ((TextView) listing.findViewById(R.id.tvListEmpty)).getText().toString());
    }

    @Test
    public void anEmptyQueueSaysSo() {
        View listing = page(queueScreen(0), 0);
        assertEquals(View.GONE, listing.findViewById(R.id.imgListNow).getVisibility());
        assertEquals("You have no product in the queue for listing.",
                ((TextView) listing.findViewById(R.id.tvListEmpty)).getText().toString());
    }

    @Test
    public void submitFeedServiceListsTheQueueOrWaitsForTheNetwork() {
        ProductDetails train = product("B0STDIN002", "TRAIN", "30.00", "3");
        queueForListing(train);
        Robolectric.buildService(SubmitFeedService.class).create().startCommand(0, 1);
        Stand.idle();
        assertEquals(List.of(train.getSku() + " Pending " + pendingFeed()), lastBuffer());
        assertNotNull(Stand.alarmFor(context, QListerService.class));

        queueForListing(product("B0STDIN004", "BOTTLE", "16.50", "2"));
        // With the network off, the service sends nothing. It sets an alarm for itself, posts
        // notification 2 and stores 600000 under ketTime. LastBuffer still holds only the row from
        // the first start.
        Stand.offline(context);
        Robolectric.buildService(SubmitFeedService.class).create().startCommand(0, 2);
        assertNotNull(Stand.alarmFor(context, SubmitFeedService.class));
        assertEquals("Please Connect to internet.",
                notification(context, 2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(600000, context.getSharedPreferences("listingTime", 0).getInt("ketTime", 0));
        assertEquals(1, lastBuffer().size());
    }

    @Test
    public void feedResultsDropFailedRowsAndKeepListedOnes() throws Exception {
        ProductDetails train = product("B0STDIN002", "TRAIN", "30.00", "3");
        // This ASIN is expected to come back as an error, so a single feed holds one success and
        // one failure.
        ProductDetails unknown = product("B0NOSUCH99", "GHOST", "5.00", "1");
        queueForListing(train, unknown);
        Robolectric.buildService(SubmitFeedService.class).create().startCommand(0, 1);
        Stand.idle();
        String feed = pendingFeed();

        // Polled at once, the feed is still in progress: both rows stay Pending under the same id,
        // and no report notification (id 10) exists yet.
        Robolectric.buildService(QListerService.class).create().startCommand(0, 1);
        Stand.idle();
        assertEquals(2, lastBuffer().size());
        assertEquals(feed, pendingFeed());
        assertNull(notification(context, 10));

        // After the pause the result is ready. The poll empties LastBuffer, keeps only the listed
        // product in inventory and sends it to the backend, where the failed SKU must be absent.
        Thread.sleep(2500);
        Robolectric.buildService(QListerService.class).create().startCommand(0, 2);
        Stand.idle();
        Notification report = notification(context, 10);
        assertEquals("Amazon report is ready", report.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(lastBuffer().isEmpty());
        ProductListHandler inventory = new ProductListHandler(context);
        inventory.open();
        List<ProductDetails> listed = inventory.getProductList();
        assertEquals(1, listed.size());
        assertEquals(train.getSku(), listed.get(0).getSku());
        String atBackend = Stand.backend("/api/productdata.php",
                "{\"email_id\":\"" + Stand.EMAIL + "\",\"list_size\":\"0\"}");
        assertTrue(atBackend, atBackend.contains(train.getSku()));
        assertFalse(atBackend, atBackend.contains(unknown.getSku()));

        // On a device the PendingIntent keeps its own copy of the extras, which the service then
        // removes from its Intent; Robolectric keeps the same Intent, so the report comes from the log.
        String details = ShadowLog.getLogsForTag("Data:").get(0).msg;
        Intent open = new Intent(shadowOf(report.contentIntent).getSavedIntent()).putExtra("details", details);
        ShowResult result = Robolectric.buildActivity(ShowResult.class, open).setup().get();
        String summary = ((TextView) result.findViewById(R.id.tvReport)).getText().toString();
        assertTrue(summary, summary.startsWith("Feed Processing Summary:"));
        // The summary counts both records of the feed, and the error text opens with the failed
        // SKU.
        assertTrue(summary, summary.contains("Number of records processed\t\t2"));
        String errors = ((TextView) result.findViewById(R.id.tvError)).getText().toString();
        assertTrue(errors, errors.startsWith("Error at SKU: " + unknown.getSku() + "\nError Message: "));
    }

    @Test
    public void aReportWithoutFailuresHidesTheErrors() {
        // The input has one processed record, one successful record and no error lines. The
        // expected text shows ShowResult indenting each line with two tabs and dropping the final
        // newline.
        Intent open = new Intent(context, ShowResult.class).putExtra("details",
                "Feed Processing Summary:\n\tNumber of records processed\t\t1\n\tNumber of records successful\t\t1\n");
        ShowResult result = Robolectric.buildActivity(ShowResult.class, open).setup().get();
        assertEquals(View.GONE, result.findViewById(R.id.tvError).getVisibility());
        assertEquals("Feed Processing Summary:\n\t\tNumber of records processed\t\t1\n\t\tNumber of records successful\t\t1",
                ((TextView) result.findViewById(R.id.tvReport)).getText().toString());
    }

    @Test
    public void reviseNowSendsAPriceAndQuantityFeed() {
        context.getSharedPreferences("reviseTime", 0).edit()
                .putInt("triggerTime", (int) SystemClock.elapsedRealtime() + 1800000).commit();
        ProductDetails train = product("B0STDIN002", "TRAIN", "28.00", "4");
        queueForRevise(train);

        QueueFragment screen = queueScreen(1);
        View revise = page(screen, 1);
        Button now = revise.findViewById(R.id.imgListNow);
        // The revise page reuses the imgListNow id for its button, which is labelled Revise Now.
        assertEquals("Revise Now", now.getText().toString());
        assertTrue(((TextView) revise.findViewById(R.id.tvCountDown)).getText().toString().matches("00:29:\\d\\d"));
        now.performClick();
        Stand.idle();
        assertEquals(List.of(train.getSku() + " Pending " + pendingFeed()), lastBuffer());
        ReviseBuffer buffer = new ReviseBuffer(context);
        buffer.open();
        assertNull(buffer.readBuffer());
        assertNotNull(Stand.alarmFor(context, QListerService.class));
    }

    @Test
    public void reviseServiceSendsTheQueueOrWaitsForTheNetwork() {
        ProductDetails train = product("B0STDIN002", "TRAIN", "28.00", "4");
        queueForRevise(train);
        Stand.offline(context);
        Robolectric.buildService(ReviseProductService.class).create().startCommand(0, 1);
        assertNotNull(Stand.alarmFor(context, ReviseProductService.class));
        // When offline, the revise service sets its own alarm, posts notification 2 about waiting
        // products and stores 600000 under timeSet in reviseTime. Nothing is written to
        // LastBuffer.
        assertEquals("You have products waiting to be revised.",
                notification(context, 2).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(600000, context.getSharedPreferences("reviseTime", 0).getInt("timeSet", 0));
        assertTrue(lastBuffer().isEmpty());
    }

    @Test
    public void aFailedListingKeepsTheQueueAndSaysSo() {
        ProductDetails train = product("B0STDIN002", "TRAIN", "30.00", "3");
        queueForListing(train);
        mwsUnreachable();
        Robolectric.buildService(SubmitFeedService.class).create().startCommand(0, 1);
        Stand.idle();
        // A failed connection writes no LastBuffer row and leaves the product in ProductBuffer,
        // where the button tap below finds it again.
        assertTrue(lastBuffer().isEmpty());
        assertEquals(FAILED, notification(context, 2).extras.getString(Notification.EXTRA_TITLE));

        context.getSharedPreferences("listingTime", 0).edit()
                .putInt("triggerTime", (int) SystemClock.elapsedRealtime() + 3600000).commit();
        View listing = page(queueScreen(0), 0);
        listing.findViewById(R.id.imgListNow).performClick();
        Stand.idle();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        // After the failed tap the button stays visible and the queued product is still there.
        assertEquals(View.VISIBLE, listing.findViewById(R.id.imgListNow).getVisibility());
        assertTrue(lastBuffer().isEmpty());
        ProductBuffer buffer = new ProductBuffer(context);
        buffer.open();
        assertEquals(train.getSku(), buffer.readBuffer().get(0).getSku());
    }

    @Test
    public void aFailedRevisionKeepsTheQueueAndSaysSo() {
        ProductDetails train = product("B0STDIN002", "TRAIN", "28.00", "4");
        queueForRevise(train);
        mwsUnreachable();
        Robolectric.buildService(ReviseProductService.class).create().startCommand(0, 1);
        Stand.idle();
        assertTrue(lastBuffer().isEmpty());
        assertEquals(FAILED, notification(context, 2).extras.getString(Notification.EXTRA_TITLE));

        context.getSharedPreferences("reviseTime", 0).edit()
                .putInt("triggerTime", (int) SystemClock.elapsedRealtime() + 1800000).commit();
        View revise = page(queueScreen(1), 1);
        revise.findViewById(R.id.imgListNow).performClick();
        Stand.idle();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, revise.findViewById(R.id.imgListNow).getVisibility());
        assertTrue(lastBuffer().isEmpty());
        ReviseBuffer buffer = new ReviseBuffer(context);
        buffer.open();
        assertEquals(train.getSku(), buffer.readBuffer().get(0).getSku());
    }

    @Test
    public void reviseNowSendsASkuWithAnAccent() {
        context.getSharedPreferences("reviseTime", 0).edit()
                .putInt("triggerTime", (int) SystemClock.elapsedRealtime() + 1800000).commit();
        ProductDetails cafe = product("B0STDIN002", "CAF\u00c9", "28.00", "4");
        queueForRevise(cafe);
        page(queueScreen(1), 1).findViewById(R.id.imgListNow).performClick();
        Stand.idle();
        assertEquals(List.of(cafe.getSku() + " Pending " + pendingFeed()), lastBuffer());
    }

    @Test
    public void offlineFeedPollingWaitsForTheNetwork() throws Exception {
        queueForListing(product("B0STDIN002", "TRAIN", "30.00", "3"));
        feedResultReady();
        String feed = pendingFeed();
        Stand.offline(context);
        // When offline, polling posts notification 8 instead of a report and leaves the pending
        // feed id in place.
        Robolectric.buildService(QListerService.class).create().startCommand(0, 1);
        Stand.idle();
        assertEquals("Please Connect to internet.", notification(context, 8).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification(context, 10));
        assertEquals(feed, pendingFeed());
    }

    @Test
    public void listedRowsStayUntilTheBackEndTakesThem() throws Exception {
        ProductDetails train = product("B0STDIN002", "TRAIN", "30.00", "3");
        queueForListing(train);
        feedResultReady();
        String feed = pendingFeed();
        // Pointing backend.url at port 1 makes the upload of listed rows fail. The row then stays
        // in LastBuffer marked Success, and the property is restored in finally.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        try {
            Robolectric.buildService(QListerService.class).create().startCommand(0, 1);
            Stand.idle();
        } finally {
            System.setProperty("backend.url", Stand.BACKEND);
        }
        assertEquals(List.of(train.getSku() + " Success " + feed), lastBuffer());
        assertEquals(FAILED, notification(context, 8).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aLaterReportNotificationOpensItsOwnReport() throws Exception {
        // Runs two rounds, each queuing, submitting and polling one product. The second ASIN
        // fails, so the second report counts zero successful records.
        for (String asin : new String[] {"B0STDIN002", "B0NOSUCH99"}) {
            queueForListing(product(asin, "TRAIN", "30.00", "3"));
            feedResultReady();
            Robolectric.buildService(QListerService.class).create().startCommand(0, 1);
            Stand.idle();
        }
        // Notification 10 is posted again for each report, so its saved intent must carry the
        // second Data: log entry, not the first.
        String details = shadowOf(notification(context, 10).contentIntent).getSavedIntent().getStringExtra("details");
        assertEquals(ShadowLog.getLogsForTag("Data:").get(1).msg, details);
        assertTrue(details, details.contains("Number of records successful\t\t0"));
    }
}
