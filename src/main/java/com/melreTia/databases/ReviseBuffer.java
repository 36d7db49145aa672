/*
 * Keeps a local SQLite table of products, one row per ProductDetails, with every value stored as
 * text next to an integer _id. Every public method uses the connection that open() creates.
 * insert, delete and clear close that connection, and so does readBuffer when it finds rows, so
 * open() must run again before the next operation. check and replaceSKU leave it open. onCreate,
 * the writers and readBuffer share the public key constants as column names, so a renamed or added
 * column has to change in all of them.
 */
package com.melreTia.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melreTia.helpers.ProductDetails;

import java.util.Vector;

public class ReviseBuffer {
	/**
	 * Set by open() and null before it, so calling any other method first throws
	 * NullPointerException.
	 */
	SQLiteDatabase database;
	Context myContext;
	DbHelper helper;

	public ReviseBuffer(Context context) {
		myContext = context;
	}

	private class DbHelper extends SQLiteOpenHelper {
		public static final String DATABASENAME = "reviseBuffer";
		public static final String TABLENAME = "listBuffer";
		/**
		 * Raising this number makes onUpgrade run, which drops the table together with all
		 * buffered rows.
		 */
		public static final int Version = 1;

		private DbHelper(Context context) {
			super(context, DATABASENAME, null, Version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order here only sets the table layout; readBuffer looks each column up by
			// name, not by position.
			String sql="Create Table "+TABLENAME+"("+keyId+" INTEGER PRIMARY KEY,"+keyAsin+" Text,"+keyTitle+" Text,"+keySku+" Text,"+keyPrice+" Text,"+keyCurrency+" Text,"+keyRevisePrice+" Text,"+keyReviseQnt+" Text,"+keyQnt+" Text,"+keySalesRank+" Text,"+keyImgUrl+" Text);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String sql="Drop Table If Exists "+TABLENAME+";";
			db.execSQL(sql);
			onCreate(db);
		}

	}

	// creating field for Buffer database
	public static final String keyId = "_id";
	public static final String keyAsin = "asin";
	public static final String keyTitle = "title";
	public static final String keySku = "sku";
	public static final String keyPrice = "price";
	public static final String keyQnt = "qantity";
	public static final String keyImgUrl = "imageUrl";
	public static final String keySalesRank = "salesRank";
	public static final String keyCurrency = "currency";
	public static final String keyRevisePrice = "revisePrice";
	public static final String keyReviseQnt = "reviseQantity";

	public void open() {
		helper = new DbHelper(myContext);
		database = helper.getWritableDatabase();
	}

	/**
	 * Inserts one row per element and returns the row id of the last insert only, which
	 * SQLiteDatabase.insert gives as -1 when that insert fails; a failure on an earlier element is
	 * not reported. An empty vector inserts nothing and returns 0.
	 */
	public long insert(Vector<ProductDetails> listingProducts) throws SQLiteException {
		ContentValues cv;
		long row = 0;
		for (ProductDetails pd : listingProducts) {
			cv = new ContentValues();
			cv.put(ReviseBuffer.keyAsin, pd.getAsin());
			cv.put(ReviseBuffer.keyTitle, pd.getTitle());
			cv.put(ReviseBuffer.keySku, pd.getSku());
			cv.put(ReviseBuffer.keyPrice, pd.getPrice());
			cv.put(ReviseBuffer.keyQnt, pd.getQuantity());
			cv.put(ReviseBuffer.keyImgUrl, pd.getImageUrl());
			cv.put(ReviseBuffer.keySalesRank, pd.getSalesRank());
			cv.put(ReviseBuffer.keyCurrency, pd.getCurrency());
			cv.put(ReviseBuffer.keyRevisePrice, pd.getRevisePrice());
			cv.put(ReviseBuffer.keyReviseQnt, pd.getReviseQnt());
			row = database.insert(DbHelper.TABLENAME, null, cv);
		}
		// Runs even for an empty vector, so the connection is gone after every call.
		database.close();
		return row;
	}

	/**
	 * Reads every row in the order the query returns them into a new vector. It returns null, not
	 * an empty vector, when the table has no rows, so callers must test for null.
	 */
	public Vector<ProductDetails> readBuffer() {
		String[] columns = { keyImgUrl, keySalesRank, keyCurrency, keyQnt, keyPrice, keySku, keyTitle, keyAsin, keyCurrency, keyRevisePrice, keyReviseQnt};
		Vector<ProductDetails> listBuffer = null;
		Cursor c = database.query(DbHelper.TABLENAME, columns, null, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			listBuffer = new Vector<ProductDetails>();
			do {
				ProductDetails pd = new ProductDetails();
				pd.setImageUrl(c.getString(c.getColumnIndex(keyImgUrl)));
				pd.setSku(c.getString(c.getColumnIndex(keySku)));
				pd.setTitle(c.getString(c.getColumnIndex(keyTitle)));
				pd.setAsin(c.getString(c.getColumnIndex(keyAsin)));
				pd.setQuantity(c.getString(c.getColumnIndex(keyQnt)));
				pd.setPrice(c.getString(c.getColumnIndex(keyPrice)));
				pd.setCurrency(c.getString(c.getColumnIndex(keyCurrency)));
				pd.setSalesRank(c.getString(c.getColumnIndex(keySalesRank)));
				pd.setCurrency(c.getString(c.getColumnIndex(keyCurrency)));
				pd.setRevisePrice(c.getString(c.getColumnIndex(keyRevisePrice)));
				pd.setReviseQnt(c.getString(c.getColumnIndex(keyReviseQnt)));
				listBuffer.add(pd);
			} while (c.moveToNext());
			// The connection is closed only when rows were read; for an empty table it stays open.
			database.close();
		}
		c.close();
		return listBuffer;
	}

	/**
	 * Removes all rows but keeps the table, then closes the connection.
	 */
	public void delete() {
		database.delete(DbHelper.TABLENAME, null, null);
		database.close();
	}

	/**
	 * Drops the table itself and creates it again empty, since open() runs onCreate only for a
	 * new database file.
	 */
	public void clear() {
		database.execSQL("drop table "+DbHelper.TABLENAME+";");
		helper.onCreate(database);
		database.close();
	}
	
	/**
	 * True when at least one row has this sku, so a sku stored twice still gives true. The
	 * connection stays open, so replaceSKU or insert can follow on it.
	 */
	public boolean check(String sku){
		boolean flag = false;
		String[] columns = {keySku};
		Cursor c = database.query(DbHelper.TABLENAME, columns, keySku+"=?", new String[] { sku}, null, null, null);
		if (c.getCount() > 0) {
			flag = true;
		}
		c.close();
		return flag;
	}
	
	/**
	 * Changes the price, quantity, revise price and revise quantity on every row with this sku.
	 * Returns the number of rows changed, which is 0 when none match. Does not close the database.
	 */
	public long replaceSKU(String sku, ProductDetails pd) throws SQLiteException {
		ContentValues cv;
		long row = 0;
		cv = new ContentValues();
		cv.put(keyPrice, pd.getPrice());
		cv.put(keyQnt, pd.getQuantity());
		cv.put(keyRevisePrice, pd.getRevisePrice());
		cv.put(keyReviseQnt, pd.getReviseQnt());
		row = database.update(DbHelper.TABLENAME, cv, keySku+"=?", new String[] { sku});
		return row;
	}
	
	/**
	 * Writes the same ten columns as the vector insert for one product, closes the connection and
	 * returns the new row id, or -1 if the insert fails.
	 */
	public long insert(ProductDetails pd) {
		ContentValues cv;
		cv = new ContentValues();
		cv.put(keyAsin, pd.getAsin());
		cv.put(keyTitle, pd.getTitle());
		cv.put(keySku, pd.getSku());
		cv.put(keyPrice, pd.getPrice());
		cv.put(keyQnt, pd.getQuantity());
		cv.put(keyImgUrl, pd.getImageUrl());
		cv.put(keySalesRank, pd.getSalesRank());
		cv.put(keyCurrency, pd.getCurrency());
		cv.put(keyRevisePrice, pd.getRevisePrice());
		cv.put(keyReviseQnt, pd.getReviseQnt());
		long row = database.insert(DbHelper.TABLENAME, null, cv);
		database.close();
		return row;
	}

}
