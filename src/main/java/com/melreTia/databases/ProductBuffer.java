/*
 * Holds a flat buffer of product listings in its own SQLite database, with only product fields and
 * no status or submission columns. Callers run open() first; insert writes rows, readBuffer reads
 * them all back, and delete or clear empties the table. Each write and emptying method closes the
 * database when done, and readBuffer does so when it finds rows, so open() is needed again before
 * the next call.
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

import java.util.Vector;

public class ProductBuffer {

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

	public ProductBuffer(Context context)
	{
		this.myContext = context;
	}

	public void open()
	{
		helper = new DbHelper(myContext);
		database = helper.getWritableDatabase();
	}

	/**
	 * Inserts products one at a time in vector order and returns the last row id: 0 for an empty
	 * vector, or -1 if that last insert failed. It then closes the database.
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
			l = database.insert(DbHelper.TABLENAME, null, values);
		}


		database.close();
		return l;

	}

	/**
	 * Reads every row in cursor order into a vector and returns null rather than an empty vector
	 * when the table is empty; the database is closed only when rows were read.
	 */
	public Vector<ProductDetails> readBuffer() {
		String column[] = { keyImgUrl, keySalesRank, keyCurrency, keyQnt, keyPrice,
				keySku, keyTitle, keyAsin ,keyCurrency };

		Cursor cursor = database.query(DbHelper.TABLENAME, column, null,
				null, null, null, null);
		Log.i("Number",String.valueOf(cursor.getCount()));

		Vector<ProductDetails> products;
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			products = new Vector<ProductDetails>();
			do {
				ProductDetails product = new ProductDetails();
				product.setImageUrl(cursor.getString(cursor
						.getColumnIndex(keyImgUrl)));
				product.setSku(cursor.getString(cursor.getColumnIndex(keySku)));
				product.setTitle(cursor.getString(cursor
						.getColumnIndex(keyTitle)));
				product.setAsin(cursor.getString(cursor
						.getColumnIndex(keyAsin)));
				product.setQuantity(cursor.getString(cursor
						.getColumnIndex(keyQnt)));
				product.setPrice(cursor.getString(cursor
						.getColumnIndex(keyPrice)));
				product.setCurrency(cursor.getString(cursor
						.getColumnIndex(keyCurrency)));
				product.setSalesRank(cursor.getString(cursor
						.getColumnIndex(keySalesRank)));
				product.setCurrency(cursor.getString(cursor
						.getColumnIndex(keyCurrency)));

				products.add(product);

			} while (cursor.moveToNext());
			database.close();
		} else {
			Log.i("we","1");
			products = null;
		}

		cursor.close();
		return products;

	}

	/**
	 * Deletes all rows but keeps the table, unlike clear, which drops and recreates it.
	 */
	public void delete()
	{
		database.delete(DbHelper.TABLENAME,null,null);
		database.close();
	}

	public void clear()
	{
		// Drops the table itself and creates it again empty, so later reads and inserts still work.
		database.execSQL("drop table " + DbHelper.TABLENAME + ";");
		helper.onCreate(database);
		database.close();
	}

	/**
	 * Inserts a single product and closes the database; the result is the new row id, or -1 if the
	 * insert failed.
	 */
	public long insert(ProductDetails product) 
	{
		ContentValues values = new ContentValues();
		values.put(keyAsin, product.getAsin());
		values.put(keyTitle, product.getTitle());
		values.put(keySku, product.getSku());
		values.put(keyPrice, product.getPrice());
		values.put(keyQnt, product.getQuantity());
		values.put(keyImgUrl, product.getImageUrl());
		values.put(keySalesRank, product.getSalesRank());
		values.put(keyCurrency, product.getCurrency());
		long l = database.insert(DbHelper.TABLENAME, null, values);
		database.close();
		return l;
	}

	/**
	 * Creates the table with an INTEGER PRIMARY KEY _id and all data columns as Text; an upgrade
	 * drops it and recreates it empty.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public static final int Version = 1;
		public static final String DATABASENAME = "productBuffer";
		public static final String TABLENAME = "listBuffer";

		private DbHelper(Context context) {
			super(context, DATABASENAME, null, Version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sqlQuery = "Create Table " + TABLENAME + "(" + keyId
					+ " INTEGER PRIMARY KEY," + keyAsin + " Text," + keyTitle + " Text," + keySku + " Text," + keyPrice + " Text," + keyCurrency + " Text,"+ keyQnt + " Text," + keySalesRank + " Text," + keyImgUrl + " Text);";
			db.execSQL(sqlQuery);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("Drop Table If Exists " + TABLENAME + ";");
			onCreate(db);

		}

	}

}
