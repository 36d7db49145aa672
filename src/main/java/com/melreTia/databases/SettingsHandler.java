/*
 * Stores one set of account settings for the marketplace service in a single SQLite table and
 * reads them back as AmazonUser objects. open() creates the connection that the other methods use.
 * insert and getData close it, and getUserDetails closes it when a row exists, so each use needs a
 * fresh open(). clearTableForNewData leaves the connection open, so insert can follow it to
 * replace the stored row. Both readers take only the first row of their query and read different
 * column sets, so fields outside a reader's list stay null in what it returns.
 */
package com.melreTia.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melreTia.helpers.AmazonUser;

public class SettingsHandler {
	Context myContext;
	// maintaining database
	SQLiteDatabase myDatabase;

	public SettingsHandler(Context activity) {
		myContext = activity;
	}

	// inner class for database handling
	private class DbHelper extends SQLiteOpenHelper {
		public static final String USER_DATABASE = "userSettings";
		public static final String TABLE_AMAZON = "tableAmazon";
		public static final int DATA_VERSION = 1;

		public DbHelper(Context context) {
			super(context, USER_DATABASE, null, DATA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every setting is a Text column, including the markup price and launch quantity, so
			// numbers are kept as strings.
			String sqlAmzn = "Create Table "
					+ TABLE_AMAZON
					+ "("
					+ keyId
					+ " INTEGER PRIMARY KEY,"
					+ keyEmail
					+ " Text,"
					+ keyName
					+ " Text,"
					+ keyAmazonId
					+ " Text,"
					+ keyPostalCode
					+ " Text,"
					+ keyAccessKey
					+ " Text,"
					+ keyMarchantId
					+ " Text,"
					+ keySecretKey
					+ " Text,"
					+ keyMarketPlcPos
					+ " Text,"
					+ keyMarketPlace
					+ " Text,"
					+ keyMwsEndPoint
					+ " Text,"
					+ keyAwsEndPoint
					+ " Text,"
					+ keyMarkupPrice
					+ " Text,"
					+ keyLunchQnt + " Text);";
			db.execSQL(sqlAmzn);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// When database is updated database is going to delete without
			// notification
			db.execSQL("Drop Table If Exists " + TABLE_AMAZON + ";");
			onCreate(db);
		}

	}

	// constant Key for database
	public static final String keyId = "_id";

	// amazon table constants
	public static final String keyEmail = "emailId";
	public static final String keyName = "name";
	public static final String keyAmazonId = "amazonId";
	public static final String keyPostalCode = "postCode";
	public static final String keyAccessKey = "accessKey";
	public static final String keyMarchantId = "marchantId";
	public static final String keySecretKey = "secretKey";
	public static final String keyMarketPlcPos = "MarketPos";
	public static final String keyMarketPlace = "marketPlace";
	private AmazonUser data;
	public static final String keyMwsEndPoint = "mwsEndPoint";
	public static final String keyAwsEndPoint = "awsEndPoint";
	public static final String keyMarkupPrice = "markupPrice";
	public static final String keyLunchQnt = "launchQnt";

	DbHelper helper;

	// for opening database connection
	public void open() {
		helper = new DbHelper(myContext);
		myDatabase = helper.getWritableDatabase();
	}

	// for inserting amazon data
	public long insert(AmazonUser amazonUser) throws SQLiteException {
		// Writes all thirteen setting columns from the user and returns the new row id, or -1 if
		// the insert fails. Existing rows are not removed, so clearTableForNewData has to run
		// first to keep a single row. The connection is closed afterwards.
		ContentValues cv = new ContentValues();
		cv.put(SettingsHandler.keyName, amazonUser.getName());
		cv.put(SettingsHandler.keyEmail, amazonUser.getEmailId());
		cv.put(SettingsHandler.keyAmazonId, amazonUser.getAmazonUserId());
		cv.put(SettingsHandler.keyPostalCode, amazonUser.getPostal());
		cv.put(SettingsHandler.keyAccessKey, amazonUser.getAccesskey());
		cv.put(SettingsHandler.keyMarchantId, amazonUser.getMarchantId());
		cv.put(SettingsHandler.keySecretKey, amazonUser.getSecretekey());
		cv.put(SettingsHandler.keyMarketPlace, amazonUser.getMarketPlace());
		cv.put(SettingsHandler.keyMwsEndPoint, amazonUser.getMwsEndPoint());
		cv.put(SettingsHandler.keyMarkupPrice, amazonUser.getMarkupPrice());
		cv.put(SettingsHandler.keyLunchQnt, amazonUser.getLaunchQnt());
		cv.put(SettingsHandler.keyAwsEndPoint, amazonUser.getAwsEndPoint());
		cv.put(SettingsHandler.keyMarketPlcPos, amazonUser.getMarketPos());
		long row = myDatabase
				.insert(DbHelper.TABLE_AMAZON, null, cv);
		myDatabase.close();
		return row;
	}

	/**
	 * Deletes every row but keeps the table and leaves the connection open.
	 */
	public void clearTableForNewData() {
		myDatabase
				.delete(DbHelper.TABLE_AMAZON,
						null, null);
	}

	/**
	 * Builds a user from the first row's seven columns: access key, marchant id, both endpoints,
	 * secret key, marketplace and email. It returns null for an empty table and leaves the
	 * connection open in that case; otherwise it closes the connection.
	 */
	public AmazonUser getUserDetails() throws SQLiteException {
		AmazonUser amazonUser = null;
		String columns[] = { keyAccessKey, keyMarchantId, keyMwsEndPoint,
				keySecretKey, keyAwsEndPoint, keyMarketPlace, keyEmail };
		Cursor cursor = myDatabase
				.query(DbHelper.TABLE_AMAZON,
						columns, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			amazonUser = new AmazonUser();
			cursor.moveToFirst();
			amazonUser.setAwsEndPoint(cursor.getString(cursor
					.getColumnIndex(keyAwsEndPoint)));
			amazonUser.setAccesskey(cursor.getString(cursor
					.getColumnIndex(keyAccessKey)));
			amazonUser.setMarchantId(cursor.getString(cursor
					.getColumnIndex(keyMarchantId)));
			amazonUser.setSecretekey(cursor.getString(cursor
					.getColumnIndex(keySecretKey)));
			amazonUser.setMarketPlace(cursor.getString(cursor
					.getColumnIndex(keyMarketPlace)));
			amazonUser.setMwsEndPoint(cursor.getString(cursor
					.getColumnIndex(keyMwsEndPoint)));
			amazonUser.setEmailId(cursor.getString(cursor
					.getColumnIndex(keyEmail)));
			myDatabase.close();
		}
		cursor.close();
		return amazonUser;
	}

	/**
	 * Like getUserDetails, but reads the eight columns that include marketplace position, markup
	 * price and launch quantity, and leaves out email and the AWS endpoint. With an empty table it
	 * returns the current value of the data field.
	 */
	public AmazonUser getData() throws SQLiteException {
		AmazonUser amazonUser = data;
		String[] columns = { keyMarchantId, keyAccessKey, keySecretKey,
				keyMarketPlace, keyMarketPlcPos, keyMarkupPrice, keyLunchQnt,
				keyMwsEndPoint };
		Cursor cursor = myDatabase
				.query(DbHelper.TABLE_AMAZON,
						columns, null, null, null, null, null);
		// Cursor and database are closed after this branch, whether or not a row was found.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			amazonUser = new AmazonUser();
			amazonUser.setAccesskey(cursor.getString(cursor
					.getColumnIndex(keyAccessKey)));
			amazonUser.setMarchantId(cursor.getString(cursor
					.getColumnIndex(keyMarchantId)));
			amazonUser.setSecretekey(cursor.getString(cursor
					.getColumnIndex(keySecretKey)));
			amazonUser.setMarketPlace(cursor.getString(cursor
					.getColumnIndex(keyMarketPlace)));
			amazonUser.setMarketPos(cursor.getString(cursor
					.getColumnIndex(keyMarketPlcPos)));
			amazonUser.setMarkupPrice(cursor.getString(cursor
					.getColumnIndex(keyMarkupPrice)));
			amazonUser.setLaunchQnt(cursor.getString(cursor
					.getColumnIndex(keyLunchQnt)));
			amazonUser.setMwsEndPoint(cursor.getString(cursor
					.getColumnIndex(keyMwsEndPoint)));
		}
		cursor.close();
		myDatabase.close();
		return amazonUser;
	}
}
