package com.amazon.identity.auth.device;

/**
 * Stand-in for the sign-in SDK's error type: the sign-in service can't be had here.
 */
public class AuthError extends Exception {

	public AuthError(String message) {
		super(message);
	}
}
