package net.sourceforge.zbar;

/**
 * Stand-in for the barcode library's symbol types (a camera device can't be had here).
 */
public class Symbol {
	public static final int EAN13 = 13;
}
