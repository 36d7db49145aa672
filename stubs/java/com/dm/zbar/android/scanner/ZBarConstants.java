package com.dm.zbar.android.scanner;

/**
 * Stand-in for the barcode scanner library's extra names (a camera device can't be had here).
 */
public interface ZBarConstants {
	String SCAN_MODES = "SCAN_MODES";
	String SCAN_RESULT = "SCAN_RESULT";
	String ERROR_INFO = "ERROR_INFO";
}
