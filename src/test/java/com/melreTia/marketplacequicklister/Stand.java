/*
 * Shared fixtures for the Robolectric tests. They hold the seller keys, marketplace and email that
 * the tests store and expect. Their helpers sign in, store settings, run background work and
 * looper tasks, lay out views, cut the network, find a scheduled alarm and call the back end
 * directly. signIn and storeSettings write the same prefs and settings rows the app reads, so
 * tests call them before building activities.
 */
package com.melreTia.marketplacequicklister;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonUser;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What the tests share: the stand-ins' seller and signed-in user (stubs/), and small steps.
 */
final class Stand {

    static final String ACCESS_KEY = "AKIASTANDIN000000001";
    static final String SECRET_KEY = "standinSecretKey/For+Tests=1";
    static final String SELLER_ID = "A1SELLER000001";
    static final String US = "ATVPDKIKX0DER";
    static final String US_ENDPOINT = "https://mws.amazonservices.com";
    static final String EMAIL = "sam.seller@shop.example";
    /**
     * Read once at class load from the backend.url system property; tests that change the property
     * restore it to this value.
     */
    static final String BACKEND = System.getProperty("backend.url");

    private Stand() {
    }

    /** AsyncTasks run on the calling (main) thread; their onPostExecute waits for idle(). */
    static void runTasksOnCaller() {
        // An executor that calls run directly, so background work finishes inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every task queued on the paused main looper, including posted results, toasts and
        // fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays the view out on a phone-sized screen, as a frame would. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // Idles after layout so that work posted during measure or layout also runs.
        idle();
    }

    static void signIn(Context context) {
        // commit writes synchronously, so the signed-in state is visible to the next activity
        // built.
        context.getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE).edit()
                .putString("keyName", "Sam Seller").putString("keyEmail", EMAIL)
                .putString("keyuserId", "amzn1.account.STANDIN0001").putString("keyPostCode", "10001")
                .commit();
    }

    static void storeSettings(Context context) {
        AmazonUser user = new AmazonUser();
        user.setEmailId(EMAIL);
        user.setAccesskey(ACCESS_KEY);
        user.setSecretekey(SECRET_KEY);
        user.setMarchantId(SELLER_ID);
        user.setMarketPlace(US);
        user.setMarketPos("1");
        user.setMwsEndPoint(US_ENDPOINT);
        user.setAwsEndPoint("webservices.amazon.com");
        // Sets a markup of 2 and a launch quantity of 5; the queue test shows that values in prefs
        // override this markup.
        user.setMarkupPrice("2");
        user.setLaunchQnt("5");
        SettingsHandler handler = new SettingsHandler(context);
        handler.open();
        handler.insert(user);
    }

    /** The alarm set for the given service, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Context context, Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matches on the component class of the pending intent's saved intent; the first match
            // is returned.
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    static void offline(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** A request to the back-end stand-in, as the app makes them: JSON in, text out. */
    static String backend(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        // When json is given, requesting output makes HttpURLConnection send a POST with that
        // body; otherwise it sends a GET.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, so a failed request surfaces as an exception,
        // not as text.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
