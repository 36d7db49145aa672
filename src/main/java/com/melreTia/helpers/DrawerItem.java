package com.melreTia.helpers;

/**
 * One navigation drawer row: its label and the drawable resource id of its icon.
 */
public class DrawerItem {

	String itemName;
	int imgResID;

	public DrawerItem(String itemName, int imgResID) {
		this.itemName = itemName;
		this.imgResID = imgResID;
	}

	public String getItemName() {
		return itemName;
	}

	public int getImgResID() {
		return imgResID;
	}
}
