package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the barcode scanner's activity (a camera device can't be had here). It "scans"
 * the code written in the file named by the system property "scanner.code.file" (default
 * stubs/scanner-code.txt) and returns it as SCAN_RESULT; with no code it returns RESULT_CANCELED
 * with ERROR_INFO.
 */
public class ZBarScannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		String code = "";
		try {
			code = new String(Files.readAllBytes(Paths.get(System.getProperty(
					"scanner.code.file", "stubs/scanner-code.txt"))), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			code = "";
		}
		if (code.isEmpty()) {
			result.putExtra(ZBarConstants.ERROR_INFO, "No barcode was scanned.");
			setResult(RESULT_CANCELED, result);
		} else {
			result.putExtra(ZBarConstants.SCAN_RESULT, code);
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
