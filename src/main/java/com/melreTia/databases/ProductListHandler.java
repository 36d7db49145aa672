/*
 * Keeps a short history of product listings in SQLite, each row carrying a feed submission id and
 * status text alongside the product fields. The vector insert, and update when it adds a row, call
 * countAndDelete() first, so a table already holding ten rows stays at ten. The single-product
 * insert skips that check. getProductListForStatusCheck yields distinct submission ids still
 * "Pending", and setStatus rewrites the status of those submissions' rows. open() creates the
 * handle and most methods close it when done, so open() must precede the next call.
 */
package com.melreTia.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melreTia.helpers.ProductDetails;

import java.util.ArrayList;
import java.util.Vector;

public class ProductListHandler {

	/**
	 * Null until open(); every other method uses database without a check.
	 */
	DbHelper helper;
	Context myContext;
	SQLiteDatabase database;
	public static final String keyId = "_id";
	public static final String keyAsin = "asin";
	public static final String keyTitle = "title";
	public static final String keySku = "sku";
	public static final String keyPrice = "price";
	public static final String keyCurrency = "currency";
	public static final String keySalesRank = "salesRank";
	public static final String keyQnt = "qantity";
	public static final String keyImgUrl = "imageUrl";
	public static final String keyStatus = "status";
	public static final String KeyFeedSubmissionId = "feedSubmissionId";

	public ProductListHandler(Context context) {
		this.myContext = context;
	}

	public void open() {
		helper = new DbHelper(myContext);
		database = helper.getWritableDatabase();
	}

	/**
	 * Before each insert, countAndDelete() removes one row if ten or more exist, so with 10 rows
	 * stored, inserting 3 products removes 3 rows and the count stays 10. Returns the last
	 * insert's row id: 0 for an empty vector, or -1 on a failed last insert. The database is
	 * closed afterwards.
	 */
	public long insert(Vector<ProductDetails> listingProducts) throws SQLiteException {
		long l = 0;
		for (ProductDetails product : listingProducts) {
			ContentValues values = new ContentValues();
			values.put(keyAsin, product.getAsin());
			values.put(keyTitle, product.getTitle());
			values.put(keySku, product.getSku());
			values.put(keyPrice, product.getPrice());
			values.put(keyQnt, product.getQuantity());
			values.put(keyImgUrl, product.getImageUrl());
			values.put(keySalesRank, product.getSalesRank());
			values.put(keyCurrency, product.getCurrency());
			values.put(KeyFeedSubmissionId, product.getFeedSubmissionId());
			values.put(keyStatus, product.getStatus());
			countAndDelete();
			l = database.insert(DbHelper.TABLENAME, null, values);
		}


		database.close();
		return l;

	}

	/**
	 * Returns every row, regardless of status, in the reverse of cursor order because the walk
	 * starts at the last row. It returns null when the table is empty, and the database is closed
	 * only when rows exist.
	 */
	public ArrayList<ProductDetails> getProductList() {
		ArrayList<ProductDetails> newListOfProducts;

		String column[] = {keyImgUrl, keySalesRank, keyCurrency, keyQnt, keyPrice,
				keySku, keyTitle, keyAsin, keyCurrency, KeyFeedSubmissionId, keyStatus};

		Cursor cursor = database.query(DbHelper.TABLENAME, column, null, null, null, null, null);

		if (cursor.getCount() > 0) {
			newListOfProducts = new ArrayList<ProductDetails>();

			cursor.moveToLast();
			do {
				ProductDetails product = new ProductDetails();
				product.setImageUrl(cursor.getString(cursor.getColumnIndex(keyImgUrl)));
				product.setSku(cursor.getString(cursor.getColumnIndex(keySku)));
				product.setTitle(cursor.getString(cursor.getColumnIndex(keyTitle)));
				product.setAsin(cursor.getString(cursor.getColumnIndex(keyAsin)));
				product.setQuantity(cursor.getString(cursor.getColumnIndex(keyQnt)));
				product.setPrice(cursor.getString(cursor.getColumnIndex(keyPrice)));
				product.setCurrency(cursor.getString(cursor.getColumnIndex(keyCurrency)));
				product.setSalesRank(cursor.getString(cursor.getColumnIndex(keySalesRank)));
				product.setCurrency(cursor.getString(cursor.getColumnIndex(keyCurrency)));
				product.setFeedSubmissionId(cursor.getString(cursor.getColumnIndex(KeyFeedSubmissionId)));
				product.setStatus(cursor.getString(cursor.getColumnIndex(keyStatus)));
				newListOfProducts.add(product);

			} while (cursor.moveToPrevious());
			database.close();
		} else

			newListOfProducts = null;

		cursor.close();
		return newListOfProducts;

	}

	/**
	 * Returns true when the table has at least one row. The cursor and the database are closed
	 * either way.
	 */
	public boolean checkData() {

		String column[] = {keyId};

		Cursor cursor = database.query(DbHelper.TABLENAME, column,
				null, null, null, null, null, null);
		boolean isCursorValid;

		if (cursor.getCount() > 0) {
			isCursorValid = true;
		} else {
			isCursorValid = false;
		}
		cursor.close();
		database.close();
		return isCursorValid;
	}

	/**
	 * Removes every row regardless of status and closes the database.
	 */
	public void deleteAll() {
		database.delete(DbHelper.TABLENAME, null, null);
		database.close();
	}

	/**
	 * Looks up by ASIN and SKU and fills the result from the first match with only title, sales
	 * rank, price, quantity, currency and image URL. With a match the database stays open; with
	 * none it is closed and null is returned.
	 */
	public ProductDetails getProduct(String id, String sKU) throws SQLiteException {
		ProductDetails productDetails;
		String column[] = {keyAsin, keySku, keyPrice, keyQnt, keySalesRank, keyTitle, keyImgUrl, keyCurrency};
		Cursor cursor = database.query(DbHelper.TABLENAME, column,
				keyAsin + "=? AND " + keySku + "=?",
				new String[]{id, sKU},
				null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			productDetails = new ProductDetails();
			productDetails.setTitle(cursor.getString(cursor.getColumnIndex(keyTitle)));
			productDetails.setSalesRank(cursor.getString(cursor.getColumnIndex(keySalesRank)));
			productDetails.setPrice(cursor.getString(cursor.getColumnIndex(keyPrice)));
			productDetails.setQuantity(cursor.getString(cursor.getColumnIndex(keyQnt)));
			productDetails.setCurrency(cursor.getString(cursor.getColumnIndex(keyCurrency)));
			productDetails.setImageUrl(cursor.getString(cursor.getColumnIndex(keyImgUrl)));
		} else {
			database.close();
			productDetails = null;
		}

		cursor.close();
		return productDetails;
	}
	
	// Trims the oldest rows so that the table holds at most 10 after adding listingProductSize more
	public void countAndDelete(int listingProductSize){
		
		int rowsToDelete;

		String column[]={keyId,keyAsin};
		Cursor cursor = database.query(DbHelper.TABLENAME, column, null, null, null, null, null);
		
		if((cursor.getCount()+listingProductSize)>10){

			// Example: 8 stored rows and 5 incoming products give 13 - 10 = 3, so the first three
			// rows the cursor returns are deleted one by one through their _id.
			rowsToDelete=(cursor.getCount()+listingProductSize)-10;
			
			cursor.moveToFirst();
			
			for(int i=0;i<rowsToDelete;i++){

				String id=cursor.getString(cursor.getColumnIndex(keyId));
				database.delete(DbHelper.TABLENAME,keyId+"=?",new String[]{id});
				cursor.moveToNext();
			}
		}
		cursor.close();

	}
	
	// Removes the oldest row once the table holds 10 or more rows
	public void countAndDelete(){
		
		String column[]={keyId,keyAsin};
		Cursor cursor = database.query(DbHelper.TABLENAME, column, null, null, null, null, null);

		// Deletes at most one row per call, the first one the query returns, since the query has
		// no ordering clause; repeated inserts hold the count at ten only if this runs before
		// every one of them.
		if(cursor.getCount()>=10){

			cursor.moveToFirst();

			String id=cursor.getString(cursor.getColumnIndex(keyId));
			database.delete(DbHelper.TABLENAME,keyId+"=?",new String[]{id});
		}
		cursor.close();

	}

	/**
	 * Adds one product including status and submission id without calling countAndDelete(), so the
	 * ten-row trim is not applied. It closes the database and returns the row id, or -1.
	 */
	public long insert(ProductDetails product) {
		ContentValues values = new ContentValues();
		values.put(keyAsin, product.getAsin());
		values.put(keyTitle, product.getTitle());
		values.put(keySku, product.getSku());
		values.put(keyPrice, product.getPrice());
		values.put(keyQnt, product.getQuantity());
		values.put(keyImgUrl, product.getImageUrl());
		values.put(keySalesRank, product.getSalesRank());
		values.put(keyCurrency, product.getCurrency());
		values.put(keyStatus, product.getStatus());
		values.put(KeyFeedSubmissionId, product.getFeedSubmissionId());
		long l = database.insert(DbHelper.TABLENAME, null, values);
		database.close();
		return l;
	}

	/**
	 * For each submission id, every row with that id gets the status text "Successful"; an empty
	 * list just closes the database.
	 */
	public void setStatus(ArrayList<String> listIds) {

		ContentValues values;
		for (String id : listIds) {
			values = new ContentValues();

			values.put(keyStatus, "Successful");

			database.update(DbHelper.TABLENAME, values, KeyFeedSubmissionId + "=?",
					new String[]{id});
		}

		database.close();
	}

	public ArrayList<String> getProductListForStatusCheck() {
		ArrayList<String> listIDs;

		String column[] = {KeyFeedSubmissionId, keyStatus};
		// Grouping by submission id returns each Pending id once, e.g. rows with ids A, A, B give
		// [A, B]. Null is returned when none are Pending, and the database is closed only when ids
		// were found.
		Cursor cursor = database.query(DbHelper.TABLENAME, column, keyStatus + "=?",
				new String[]{"Pending"},
				KeyFeedSubmissionId, null, null, null);

		if (cursor.getCount() > 0) {
			listIDs = new ArrayList<>();

			cursor.moveToFirst();
			do {
				listIDs.add(cursor.getString(cursor.getColumnIndex(KeyFeedSubmissionId)));
			}

			while (cursor.moveToNext());
			database.close();
		} else

			listIDs = null;

		cursor.close();
		return listIDs;
	}

	public void close() {
		database.close();

	}

	/**
	 * Upserts by ASIN and SKU: the first matching row is overwritten through its _id, otherwise
	 * countAndDelete() makes room and a new row is inserted. The return value reflects only the
	 * last product: an updated-row count, or a new row id, or -1.
	 */
	public long update(Vector<ProductDetails> listingProducts)
	{
		long l = 0;
		for (ProductDetails product : listingProducts) {
			ContentValues values = new ContentValues();
			values.put(keyAsin, product.getAsin());
			values.put(keyTitle, product.getTitle());
			values.put(keySku, product.getSku());
			values.put(keyPrice, product.getPrice());
			values.put(keyQnt, product.getQuantity());
			values.put(keyImgUrl, product.getImageUrl());
			values.put(keySalesRank, product.getSalesRank());
			values.put(keyCurrency, product.getCurrency());
			values.put(keyStatus, product.getStatus());
			values.put(KeyFeedSubmissionId, product.getFeedSubmissionId());

			String column[] = { keyId,keyAsin ,keySku};

			Cursor cursor = database.query(DbHelper.TABLENAME, column, keyAsin + "=? AND " + keySku + "=?",
					new String[]{product.getAsin(), product.getSku()},
					null, null, null);
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				l = database.update(DbHelper.TABLENAME,values,keyId+"=?",
						new String[]{cursor.getString(cursor.getColumnIndex(keyId))});
			}
			else{

				countAndDelete();
				l = database.insert(DbHelper.TABLENAME, null, values);
			}
			cursor.close();

		}


		database.close();
		return l;
}
	/**
	 * Schema is an INTEGER PRIMARY KEY _id plus Text columns that include status and submission
	 * id; any upgrade drops and recreates the table empty.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public static final int Version = 1;
		public static final String DATABASENAME = "productDatabase";
		public static final String TABLENAME = "listProduct";

		public DbHelper(Context context) {
			super(context, DATABASENAME, null, Version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sqlQuery = "Create Table " + TABLENAME + "(" + keyId
					+ " INTEGER PRIMARY KEY," + keyAsin + " Text," + keyTitle + " Text," + keySku + " Text," + keyPrice + " Text," + keyCurrency + " Text," + keyStatus + " Text," + keyQnt + " Text," + keySalesRank + " Text," + KeyFeedSubmissionId + " Text," + keyImgUrl + " Text);";
			db.execSQL(sqlQuery);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("Drop Table If Exists " + TABLENAME + ";");
			onCreate(db);

		}

	}
}
