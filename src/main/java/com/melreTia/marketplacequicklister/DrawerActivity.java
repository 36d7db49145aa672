/*
 * Main screen after login. If no Amazon user name is stored, it sends the user back to Home;
 * otherwise it builds a seven-entry navigation drawer whose click position picks the fragment
 * shown in R.id.frame, or starts another activity, or asks to log out. Logout wipes the SQLite
 * stores, the preferences and the Amazon authorization state. callIntent starts a ZBar EAN-13
 * scan, and onActivityResult passes the scanned code with the stored user to CollectProductData.
 * Back must be pressed twice within three seconds to leave.
 */
package com.melreTia.marketplacequicklister;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.shared.APIListener;
import com.dm.zbar.android.scanner.ZBarConstants;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.melreTia.adapters.CustomDrawerAdapter;
import com.melreTia.databases.ProductBuffer;
import com.melreTia.databases.ProductListHandler;
import com.melreTia.databases.ReviseBuffer;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.CollectProductData;
import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.DrawerItem;

import net.sourceforge.zbar.Symbol;

import java.util.ArrayList;

public class DrawerActivity extends AppCompatActivity {
    /**
     * Window in milliseconds within which a second back press closes the activity.
     */
    private static final int TIME_INTERVAL = 3000;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    CustomDrawerAdapter adapter;
    ArrayList<DrawerItem> dataList;
    FragmentManager fragmentManager;
    Fragment fragment;
    Toolbar toolbar;
    ConnectionDetector detector;
    AlertDialog dialog;
    String userName;
    AmazonUser user;
    /**
     * Time of the last back press that only showed the toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long mBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector = new ConnectionDetector(DrawerActivity.this);
        // checkUserData also fills userName. Without a stored user, finish() runs and no layout,
        // drawer or toggle is created, so only the else branch sets up the views the other methods
        // use.
        if (!checkUserData()) {
            Intent iBack = new Intent(DrawerActivity.this, Home.class);
            startActivity(iBack);
            finish();
        } else {
            setContentView(R.layout.drawer_layout);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("LISTING");
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setTitleTextColor(Color.WHITE);
            }

            dataList = new ArrayList<DrawerItem>();
            // Both titles start as the activity title and are not changed elsewhere in this class.
            mTitle = mDrawerTitle = getTitle();
            fragmentManager = getSupportFragmentManager();

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ListView) findViewById(R.id.left_drawer);
            // The order of these entries is the contract with the switch in onItemClick: position
            // 0 is LISTING through position 6 LOGOUT, so reordering or inserting here changes
            // which screen each row opens.
            dataList.add(new DrawerItem("LISTING", R.drawable.icon_listing));
            dataList.add(new DrawerItem("INVENTORY",
                    R.drawable.icon_invetntory));
            dataList.add(new DrawerItem("AMAZON SETTINGS",
                    R.drawable.icon_settings));
            dataList.add(new DrawerItem("QUEUE", R.drawable.icon_queue));
            dataList.add(new DrawerItem("HELP", R.drawable.icon_help));
            dataList.add(new DrawerItem("FEEDBACK", R.drawable.icon_feedback));
            dataList.add(new DrawerItem("LOGOUT", R.drawable.icon_logout));
            adapter = new CustomDrawerAdapter(this, dataList);
            // LISTING is shown on first entry, matching drawer position 0.
            fragment = new PlaceOrderFragment();
            toolbar.setTitle("LISTING");
            toolbar.setTitleTextColor(Color.WHITE);
            fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame, fragment).commit();
            mDrawerList.setAdapter(adapter);
            // Binds the toolbar navigation icon to the drawer; the two string resources are the
            // open and close descriptions the toggle reports.
            drawerToggle = new ActionBarDrawerToggle(this,
                    mDrawerLayout,
                    toolbar, R.string.drawer_open,
                    R.string.drawer_close);

            // Registering the toggle as the drawer listener lets it follow drawer slides and open
            // or close events.
            mDrawerLayout
                    .setDrawerListener(drawerToggle);

            mDrawerList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0,
                                                View view, int position, long arg3) {
                            // Reset first so that the queue and logout cases, which never assign a
                            // fragment, leave it null and skip the transaction below.
                            fragment = null;
                            switch (position) {
                                case 0:
                                    fragment = new PlaceOrderFragment();
                                    toolbar.setTitle("LISTING");
                                    toolbar.setTitleTextColor(Color.WHITE);
                                    mDrawerLayout.closeDrawer(Gravity.START);
                                    break;
                                case 1:
                                    fragment = new OrderHistryFragment();
                                    toolbar.setTitle("INVENTORY");
                                    toolbar.setTitleTextColor(Color.WHITE);
                                    mDrawerLayout.closeDrawer(Gravity.START);
                                    break;
                                case 2:
                                    fragment = new SettingFragment();
                                    toolbar.setTitle("AMAZON SETTING");
                                    toolbar.setTitleTextColor(Color.WHITE);
                                    mDrawerLayout.closeDrawer(Gravity.START);
                                    break;
                                case 3:
                                    // Unlike the other entries, QueueFragment is launched as an
                                    // activity through an Intent, so the frame and toolbar title
                                    // stay as they were.
                                    Intent intent = new Intent(DrawerActivity.this, QueueFragment.class);
                                    startActivity(intent);
                                    mDrawerLayout.closeDrawer(Gravity.START);
                                    break;
                                case 4:
                                    fragment = new Help();
                                    toolbar.setTitle("HELP");
                                    toolbar.setTitleTextColor(Color.WHITE);
                                    mDrawerLayout.closeDrawer(Gravity.START);
                                    break;
                                case 5:
                                    fragment = new FeedBack();
                                    toolbar.setTitle("FEEDBACK");
                                    toolbar.setTitleTextColor(Color.WHITE);
                                    mDrawerLayout.closeDrawer(Gravity.START);
                                    break;
                                case 6:
                                    fragment = null;
                                    // Logout asks for confirmation in a custom dialog, and the
                                    // drawer is left open while it shows.
                                    final Dialog dialog = new Dialog(DrawerActivity.this);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        /* setting dialog layout */
                                    dialog.setContentView(R.layout.dialog_layout);
                                    TextView tvTitle = (TextView) dialog
                                            .findViewById(R.id.txtDialogTitle);
                                    TextView tvMsg = (TextView) dialog
                                            .findViewById(R.id.txtDialogMessage);
                                    Button btnNo = (Button) dialog
                                            .findViewById(R.id.btnDialogNo);
                                    Button btnYes = (Button) dialog
                                            .findViewById(R.id.btnDialogYes);
                                    ImageView ivIcon = (ImageView) dialog
                                            .findViewById(R.id.imageView);
                                    ivIcon.setImageResource(R.drawable.warning);
                                    tvTitle.setText("Warning!!");
                                    tvMsg.setText("All of your data will be lost including the listing and revise " +
                                            "queue. Are you sure you want to LOGOUT?");
                                    btnNo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    btnYes.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Clears local data in this order and then returns to
                                            // Home. clearAmazonData is asynchronous, so Home can
                                            // start before the stored user name is removed in its
                                            // success callback.
                                            dialog.dismiss();
                                            clearSettings();
                                            cleaProductData();
                                            clearAmazonData();
                                            clearBuffer();
                                            clearPriceQnt();
                                            Intent intent = new Intent(
                                                    DrawerActivity.this, Home.class);
                                            startActivity(intent);
                                            finish();
                                        }

                                    });

                                    dialog.show();
                                    break;
                                default:
                                    // Any position outside 0 to 6 falls back to the LISTING
                                    // screen.
                                    fragment = new PlaceOrderFragment();
                                    toolbar.setTitle("LISTING");
                                    toolbar.setTitleTextColor(Color.WHITE);
                                    mDrawerLayout.closeDrawer(Gravity.START);
                            }
                            if (fragment != null) {
                                fragmentManager.beginTransaction()
                                        .replace(R.id.frame, fragment).commit();
                            }
                        }
                    });
        }
    }

    /**
     * Swaps in the given fragment and sets the title from no: 1 gives AMAZON SETTING, 2 gives
     * LISTING, and any other value keeps the current title. onActivityResult uses 1 when user
     * details are missing.
     */
    public void makeTranSaction(Fragment f, int no) {
        fragmentManager.beginTransaction()
                .replace(R.id.frame, f)
                .commit();
        if (no == 1) {
            toolbar.setTitle("AMAZON SETTING");
        }
        if (no == 2) {
            toolbar.setTitle("LISTING");
        }
    }

    private boolean checkUserData() {
        // "n/a" is the default that means no user. A stored name that is literally "n/a" is
        // treated the same way, as not logged in.
        SharedPreferences shrUserDetails = getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
        userName = shrUserDetails.getString("keyName", "n/a");
        if (userName.equals("n/a")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handling the touch event of app icon
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar home button opens the drawer instead of navigating up.
            case android.R.id.home:
                mDrawerLayout.openDrawer(Gravity.START);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle icon is only synced when online. Offline, a dialog that cannot be cancelled
        // appears, and its only button finishes the activity.
        if (detector.isConnectingToInternet()) {
            drawerToggle.syncState();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
            builder.setTitle("No Internet Connection.");
            builder.setMessage("Please connect to internet and come back again.");
            builder.setIcon(R.drawable.error);
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Empties both the product buffer and the revise buffer, the listing and revise queues named
     * in the logout warning.
     */
    private void clearBuffer() {
        ProductBuffer handler = new ProductBuffer(this);
        handler.open();
        handler.delete();
        ReviseBuffer reviseBuffer = new ReviseBuffer(this);
        reviseBuffer.open();
        reviseBuffer.delete();
    }

    /**
     * Drops every stored price and quantity entry; apply() writes the change to disk
     * asynchronously.
     */
    private void clearPriceQnt() {
        SharedPreferences shrPriceAndQnt = getSharedPreferences("priceAndQnt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shrPriceAndQnt.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * A SQLiteException is printed and swallowed so the remaining logout steps still run.
     */
    private void clearSettings() {
        SettingsHandler handler = new SettingsHandler(this);
        try {
            handler.open();
            handler.clearTableForNewData();
        } catch (SQLiteException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Removes every saved product row; database errors are only printed, as in clearSettings.
     */
    private void cleaProductData() {
        ProductListHandler handler = new ProductListHandler(this);
        try {
            handler.open();
            handler.deleteAll();
        } catch (SQLiteException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Signs the user out of Login with Amazon. The callbacks may arrive off the UI thread, so the
     * success path posts clearUserData to it. On error only a log line is written and the stored
     * user name survives, so checkUserData still passes on the next launch.
     */
    private void clearAmazonData() {
        AmazonAuthorizationManager mAuthManager = new AmazonAuthorizationManager(
                this, Bundle.EMPTY);
        mAuthManager.clearAuthorizationState(new APIListener() {
            @Override
            public void onSuccess(Bundle results) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearUserData();
                    }
                });
            }

            @Override
            public void onError(AuthError ae) {
                Log.e("MainActivity", "Error clearing authorization state.", ae);
            }
        });
    }

    /**
     * Removing keyName is what makes checkUserData return false on the next onCreate.
     */
    private void clearUserData() {
        SharedPreferences shrUserDetails = getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = shrUserDetails.edit();
        userEditor.clear();
        userEditor.apply();
    }

    /**
     * Starts the scanner with request code 0, limited to EAN-13 barcodes. The result arrives in
     * onActivityResult.
     */
    public void callIntent() {
        if (isCameraAvailable()) {
            Intent intent = new Intent(this, ZBarScannerActivity.class);
            intent.putExtra(ZBarConstants.SCAN_MODES, new int[]{Symbol.EAN13});
            startActivityForResult(intent, 0);
        } else {
            Toast.makeText(this, "Rear Facing Camera Unavailable",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        // FEATURE_CAMERA reports a rear-facing camera, which is why the else branch toast mentions
        // that camera.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful scan reads the barcode and the saved user. With no saved details the
        // settings screen opens with its title; otherwise the barcode goes to CollectProductData
        // for the HTTP lookup.
        if (resultCode == RESULT_OK) {
            Log.i("BarCode", data.getStringExtra(ZBarConstants.SCAN_RESULT));

            String bar_code = data
                    .getStringExtra(ZBarConstants.SCAN_RESULT);
            SettingsHandler settingsHandler = new SettingsHandler(this);
            settingsHandler.open();
            try {
                user = settingsHandler.getUserDetails();
                if (user == null) {
                    makeTranSaction(new SettingFragment(), 1);
                    Toast.makeText(this, "Please Provide All the Details First.", Toast.LENGTH_SHORT).show();
                } else {
                    CollectProductData collectProductData = new CollectProductData(this, user);
                    collectProductData.prepairDataforHttpCall(bar_code);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } else if (resultCode == RESULT_CANCELED && data != null) {
            String error = data.getStringExtra(ZBarConstants.ERROR_INFO);
            if (!TextUtils.isEmpty(error)) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a first press at 10000 ms stores 10000. A second press at 12000 gives 10000 +
        // 3000 = 13000 > 12000, so the activity closes; at 14000 the toast shows again and 14000
        // becomes the new mark.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), "Press again to exit", Toast.LENGTH_SHORT).show();
            mBackPressed = System.currentTimeMillis();
        }
    }

}
