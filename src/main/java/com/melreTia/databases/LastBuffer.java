/*
 * Stores product listings in a private SQLite table where each row also carries a feed submission
 * id and a status text. Rows enter through insert, or through update, which matches existing rows
 * by ASIN plus SKU. getProductListForStatusCheck lists submission ids whose rows are still
 * "Pending", and updateStatus switches a submission's rows to "Success". The read and delete
 * methods then act only on "Success" rows. The handle is created by open(), and insert, update,
 * checkData, deleteAll and close close it again, so open() must run before the next call.
 */
package com.melreTia.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melreTia.helpers.ProductDetails;

import java.util.ArrayList;
import java.util.Vector;

public class LastBuffer {

	/**
	 * Helper and database handle stay null until open() runs; every other method uses database
	 * without checking it.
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
	public static final String keyStatus = "status";
	public static final String keySalesRank = "salesRank";
	public static final String keyQnt = "qantity";
	public static final String keyImgUrl = "imageUrl";
	public static final String KeyFeedSubmissionId = "feedSubmissionId";

	public LastBuffer(Context context)
	{
		this.myContext = context;
	}

	public void open()
	{
		helper = new DbHelper(myContext);
		database = helper.getWritableDatabase();
	}

	/**
	 * Writes one row per product in vector order and returns the row id of the last insert: 0 for
	 * an empty vector, or -1 if that last insert failed. The database is closed afterwards.
	 */
	public long insert(Vector<ProductDetails> listingProducts) throws SQLiteException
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
			values.put(KeyFeedSubmissionId, product.getFeedSubmissionId());
			values.put(keyStatus, product.getStatus());
			l = database.insert(DbHelper.TABLENAME, null, values);
		}


		database.close();
		return l;

	}

	/**
	 * Returns the "Success" rows as products in the reverse of the cursor's order, since the loop
	 * starts at the last row and steps backwards. It returns null, not an empty vector, when none
	 * match. The database is closed only in the non-empty case, while the cursor is always closed.
	 */
	public Vector<ProductDetails> getProductList() {
		String column[] = { keyImgUrl, keySalesRank, keyCurrency, keyQnt, keyPrice,
				keySku, keyTitle, keyAsin ,keyCurrency,KeyFeedSubmissionId,keyStatus};

		Cursor cursor = database.query(DbHelper.TABLENAME, column,keyStatus+"=?",new String[] { "Success"},
				null, null, null);

		Vector<ProductDetails> products;
		if (cursor.getCount() > 0)
		{
			products = new Vector<ProductDetails>();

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
				products.add(product);

			} while (cursor.moveToPrevious());
			database.close();
		} else {

			products = null;
		}

		cursor.close();
		return products;

	}

	/**
	 * Returns true when the table has at least one row. The cursor and the database are closed
	 * either way.
	 */
	public boolean checkData()
	{


		String column[] = { keyId};

		Cursor cursor = database.query(DbHelper.TABLENAME, column,
				null, null, null, null, null,null);
		boolean isCursorValid ;

		if(cursor.getCount() > 0) {
			isCursorValid=true;
		}
		else {
			isCursorValid=false;
		}
		cursor.close();
		database.close();
		return isCursorValid;
	}
	public void deleteAll(){
		database.delete(DbHelper.TABLENAME, keyStatus+"=? ", new String[] { "Success" });
		database.close();
	}
	/**
	 * A row is removed only when SKU, submission id and "Success" status all match; the database
	 * is left open, so further calls can follow without open().
	 */
	public void deleteProduct(String sku,String subId){
		Log.i("sku",sku);
		database.delete(DbHelper.TABLENAME, keySku+" = ? AND " +
				keyStatus + "=? AND " + KeyFeedSubmissionId + "=?", new String[]{sku, "Success",subId});
	}
	
	/**
	 * Sets status "Success" on every row of the given submission whatever its previous status, and
	 * leaves the database open.
	 */
	public void updateStatus(String subId) {
		
	ContentValues values = new ContentValues();
	values.put(keyStatus,"Success");
	database.update(DbHelper.TABLENAME, values, KeyFeedSubmissionId + "=?",
	new String[]{subId});

	
	}
	/**
	 * Returns null instead of an empty list when no row is Pending; the database is closed only
	 * when ids were found.
	 */
	public ArrayList<String> getProductListForStatusCheck() {
		ArrayList<String> listIDs;

		String column[] = {KeyFeedSubmissionId, keyStatus};

		// Grouping by submission id makes each id appear once: Pending rows with ids A, A and B
		// yield [A, B].
		Cursor cursor = database.query(DbHelper.TABLENAME, column, keyStatus+"=?", new String[]{"Pending"}, KeyFeedSubmissionId, null, null, null);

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
	 * Upserts each product: if a row with the same ASIN and SKU exists, the first such row is
	 * overwritten through its _id, otherwise a new row is added. The return value comes from the
	 * last product only, so it is an affected-row count after an update but a row id, or -1, after
	 * an insert.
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

			Cursor cursor = database.query(DbHelper.TABLENAME, column, keyAsin + "=? AND " + keySku + "=?", new String[]{product.getAsin(), product.getSku()},
					null, null, null);
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				l = database.update(DbHelper.TABLENAME,values,keyId+"=?",
						new String[]{cursor.getString(cursor.getColumnIndex(keyId))});
			}
			else{

				l = database.insert(DbHelper.TABLENAME, null, values);
			}
			cursor.close();
		}


		database.close();
		return l;

	}

	/**
	 * Creates the table with an INTEGER PRIMARY KEY _id and every other column as Text, so prices,
	 * quantities and ranks are stored and read back as strings.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public static final int Version = 1;
		public static final String DATABASENAME = "lastBuffer";
		public static final String TABLENAME = "bufferList";

		public DbHelper(Context context) {
			super(context, DATABASENAME, null, Version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sqlQuery = "Create Table " + TABLENAME + "(" + keyId
					+ " INTEGER PRIMARY KEY," + keyAsin + " Text," + keyTitle + " Text," + keySku + " Text," + keyPrice + " Text," + keyCurrency + " Text," + keyStatus + " Text,"  + keyQnt + " Text," + keySalesRank + " Text," + KeyFeedSubmissionId +" Text,"+ keyImgUrl + " Text);";
			db.execSQL(sqlQuery);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it empty, discarding stored rows.
			db.execSQL("Drop Table If Exists " + TABLENAME + ";");
			onCreate(db);

		}

	}

}
