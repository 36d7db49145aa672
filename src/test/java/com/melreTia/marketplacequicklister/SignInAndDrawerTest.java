/*
 * Covers the sign-in screen and the navigation drawer behind it. Sign-in writes the profile prefs
 * and moves on to the drawer. Each drawer position opens its fragment or activity and sets the
 * toolbar title. The offline, back and logout paths each end the drawer, and logout must clear the
 * prefs, the stored settings, both buffers and the inventory only after Yes is pressed.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.melreTia.databases.ProductBuffer;
import com.melreTia.databases.ProductListHandler;
import com.melreTia.databases.ReviseBuffer;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.ProductDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInAndDrawerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the signed-in prefs first, so the drawer is built for a signed-in user.
     */
    private DrawerActivity drawer() {
        Stand.signIn(context);
        return Robolectric.buildActivity(DrawerActivity.class).setup().get();
    }

    /**
     * Clicks a drawer entry by position and idles, so the fragment swap and title change are done
     * before the asserts.
     */
    private static void pick(DrawerActivity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        list.performItemClick(null, position, position);
        Stand.idle();
    }

    private static String title(DrawerActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static Fragment shown(DrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void signInStoresTheProfileAndOpensTheDrawer() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btnLogin).performClick();

        // The prefs are asserted right after the click with no idle, so sign-in must write them
        // during the click.
        SharedPreferences user = context.getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
        assertEquals("Sam Seller", user.getString("keyName", null));
        assertEquals(Stand.EMAIL, user.getString("keyEmail", null));
        assertEquals("amzn1.account.STANDIN0001", user.getString("keyuserId", null));
        assertEquals("10001", user.getString("keyPostCode", null));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
        // Home finishes after starting the drawer.
        assertTrue(home.isFinishing());

        // With the profile now stored, a new Home goes straight to the drawer without a login
        // click.
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(DrawerActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithoutAProfileStaysOnHome() {
        // Points sign-in at a profile path that yields no profile; clearing the property in
        // finally restores the unset state for later tests.
        System.setProperty("signin.profile", "stubs/no-such-profile.properties");
        try {
            Home home = Robolectric.buildActivity(Home.class).setup().get();
            home.findViewById(R.id.btnLogin).performClick();
            Stand.idle();
            assertEquals("Sign in failed. Please try again.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            System.clearProperty("signin.profile");
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        DrawerActivity activity = drawer();
        // The drawer has seven entries, and the listing screen is shown first.
        assertEquals(7, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertTrue(shown(activity) instanceof PlaceOrderFragment);

        pick(activity, 1);
        assertEquals("INVENTORY", title(activity));
        assertTrue(shown(activity) instanceof OrderHistryFragment);
        pick(activity, 2);
        assertEquals("AMAZON SETTING", title(activity));
        assertTrue(shown(activity) instanceof SettingFragment);
        pick(activity, 5);
        assertEquals("FEEDBACK", title(activity));
        assertTrue(shown(activity) instanceof FeedBack);
        pick(activity, 0);
        assertEquals("LISTING", title(activity));
        assertTrue(shown(activity) instanceof PlaceOrderFragment);

        // Position 3 starts QueueFragment as a separate activity rather than swapping a fragment,
        // so it is built from the started intent.
        pick(activity, 3);
        Intent queue = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueueFragment.class.getName(), queue.getComponent().getClassName());
        QueueFragment queueScreen = Robolectric.buildActivity(QueueFragment.class, queue).setup().get();
        assertEquals("QUEUE", ((Toolbar) queueScreen.findViewById(R.id.toolbarQueue)).getTitle());
        // The queue screen has two tabs.
        assertEquals(2, ((android.support.design.widget.TabLayout) queueScreen.findViewById(R.id.tabsQueue)).getTabCount());
    }

    @Test
    public void helpShowsItsText() {
        DrawerActivity activity = drawer();
        pick(activity, 4);
        assertEquals("HELP", title(activity));
        TextView help = shown(activity).getView().findViewById(R.id.tvHelp);
        // The help view shows the help_text string resource, which points the user to the settings
        // screen.
        assertEquals(context.getString(R.string.help_text), help.getText().toString());
        assertTrue(help.getText().toString().contains("AMAZON SETTINGS"));
    }

    @Test
    public void offlineStartShowsTheDialogAndOkayCloses() {
        Stand.signIn(context);
        // Removes the active network before the drawer starts, so its start-up check sees no
        // connection.
        Stand.offline(context);
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet Connection.",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button finishes the drawer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceExits() {
        DrawerActivity activity = drawer();
        // The first back press only shows a warning; the second one finishes the drawer.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClearsEverythingOnlyAfterYes() {
        DrawerActivity activity = drawer();
        // Seeds every store that logout should clear: the settings, the priceAndQnt prefs, the
        // queue, the revise buffer and the inventory, each with the same product.
        Stand.storeSettings(context);
        context.getSharedPreferences("priceAndQnt", Context.MODE_PRIVATE).edit().putInt("keyQnt", 5).commit();
        ProductDetails product = new ProductDetails();
        product.setAsin("B000STAND1");
        product.setSku("SKU-LOGOUT");
        ProductBuffer queue = new ProductBuffer(context);
        queue.open();
        queue.insert(product);
        ReviseBuffer revise = new ReviseBuffer(context);
        revise.open();
        revise.insert(product);
        ProductListHandler inventory = new ProductListHandler(context);
        inventory.open();
        inventory.insert(product);

        pick(activity, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No only closes the dialog; the profile and settings stay.
        dialog.findViewById(R.id.btnDialogNo).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(context.getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE).contains("keyName"));
        SettingsHandler settings = new SettingsHandler(context);
        settings.open();
        assertNotNull(settings.getUserDetails());

        pick(activity, 6);
        // Yes clears both prefs files, the settings table, both buffers and the inventory, then
        // starts Home.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        assertTrue(context.getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(context.getSharedPreferences("priceAndQnt", Context.MODE_PRIVATE).getAll().isEmpty());
        settings.open();
        assertNull(settings.getUserDetails());
        queue.open();
        // readBuffer gives null for an empty buffer, not an empty vector.
        assertNull(queue.readBuffer());
        revise.open();
        assertNull(revise.readBuffer());
        inventory.open();
        assertFalse(inventory.checkData());
        assertEquals(Home.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
