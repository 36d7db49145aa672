package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the sign-in SDK (the sign-in service can't be had here). The signed-in profile is
 * read from the properties file named by the system property "signin.profile" (default
 * stubs/signin-profile.properties) with the keys name, email, user_id and postal_code. Listeners
 * are called on the caller's thread.
 */
public class AmazonAuthorizationManager {

	public static final String PROFILE_FILE = "signin.profile";

	public AmazonAuthorizationManager(Context context, Bundle options) {
	}

	/**
	 * Succeeds when a profile is given, and fails with an AuthError when none is.
	 */
	public void authorize(String[] scopes, Bundle options, APIListener listener) {
		try {
			readProfile();
			listener.onSuccess(Bundle.EMPTY);
		} catch (IOException e) {
			listener.onError(new AuthError("Sign-in failed: " + e.getMessage()));
		}
	}

	/**
	 * Answers the profile as a Bundle holding name, email, user_id and postal_code.
	 */
	public void getProfile(APIListener listener) {
		try {
			Properties profile = readProfile();
			Bundle results = new Bundle();
			for (String key : profile.stringPropertyNames()) {
				results.putString(key, profile.getProperty(key));
			}
			listener.onSuccess(results);
		} catch (IOException e) {
			listener.onError(new AuthError("No profile: " + e.getMessage()));
		}
	}

	public void clearAuthorizationState(APIListener listener) {
		listener.onSuccess(Bundle.EMPTY);
	}

	private Properties readProfile() throws IOException {
		Properties profile = new Properties();
		try (InputStream in = new FileInputStream(
				System.getProperty(PROFILE_FILE, "stubs/signin-profile.properties"))) {
			profile.load(in);
		}
		return profile;
	}
}
