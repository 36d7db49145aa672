package com.amazon.identity.auth.device.shared;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

/**
 * Stand-in for the sign-in SDK's callback: the sign-in service can't be had here.
 */
public interface APIListener {

	void onSuccess(Bundle results);

	void onError(AuthError ae);
}
