/*
 * Sign-in runs in two steps: authorize asks for the profile and postal_code scopes, and only on
 * its success is the profile fetched through ProfileListener. A failure in either step goes to
 * showError, which logs it and shows a toast. ProfileListener saves the profile fields and opens
 * the drawer from inside runOnUiThread. openDrawer finishes Home, so Home leaves the back stack.
 */
package com.melreTia.marketplacequicklister;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.shared.APIListener;

/**
 * Launcher. A signed-in user goes straight on to DrawerActivity; otherwise the sign-in button
 * signs in, keeps the profile in the "amazonUserDetails" prefs and opens DrawerActivity.
 */
public class Home extends AppCompatActivity {

    AmazonAuthorizationManager mAuthManager;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences shrUserDetails = getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
        // The same test DrawerActivity makes: any keyName but the "n/a" default is signed in.
        if (!shrUserDetails.getString("keyName", "n/a").equals("n/a")) {
            // Returning here skips setContentView and the auth manager, which a signed-in launch
            // never uses.
            openDrawer();
            return;
        }
        setContentView(R.layout.activity_home);
        mAuthManager = new AmazonAuthorizationManager(this, Bundle.EMPTY);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAuthManager.authorize(new String[]{"profile", "postal_code"}, Bundle.EMPTY, new APIListener() {
                    @Override
                    public void onSuccess(Bundle results) {
                        // The profile is only requested after authorize has succeeded.
                        mAuthManager.getProfile(new ProfileListener());
                    }

                    @Override
                    public void onError(AuthError ae) {
                        showError(ae);
                    }
                });
            }
        });
    }

    private void openDrawer() {
        startActivity(new Intent(Home.this, DrawerActivity.class));
        // finish keeps Back in the drawer from returning to Home.
        finish();
    }

    private void showError(final AuthError ae) {
        Log.e("Home", "Sign in failed.", ae);
        // The toast is posted through runOnUiThread so that showError can be called from either
        // listener's callback, whatever thread that runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Home.this, "Sign in failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class ProfileListener implements APIListener {

        @Override
        public void onSuccess(final Bundle profile) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE).edit();
                    // A missing name arrives as null, and putString with null removes keyName, so
                    // the next launch reads "n/a" and shows the sign-in button again.
                    editor.putString("keyName", profile.getString("name"));
                    editor.putString("keyEmail", profile.getString("email"));
                    editor.putString("keyuserId", profile.getString("user_id"));
                    editor.putString("keyPostCode", profile.getString("postal_code"));
                    // commit writes before it returns, so DrawerActivity, started next, already
                    // finds the saved values.
                    editor.commit();
                    openDrawer();
                }
            });
        }

        @Override
        public void onError(AuthError ae) {
            showError(ae);
        }
    }
}
