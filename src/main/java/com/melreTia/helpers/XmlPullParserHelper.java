/*
 * Turns an XML response string into a list of ProductDetails, one per Item element.
 * ProductXmlPullParser builds the DOM and reads each child value by tag, and getImageBitmap
 * downloads each item's small image so it is stored alongside its URL.
 */
package com.melreTia.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melreTia.parsers.ProductXmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlPullParserHelper {
	static final String KEY_ITEM = "Item"; // parent node
	static final String KEY_TITLE = "ItemAttributes";
	static final String KEY_PRICE = "OfferSummary";
	static final String KEY_IMG = "SmallImage"; // URL To Image
	static final String KEY_SALESRANK = "SalesRank";
	static final String KEY_ASIN = "ASIN";
	static final String KEY_currency = "CurrencyCode";
	static final String KEY_BRAND = "Brand";
	static final String KEY_ERROR = "Error";

	/**
	 * Returns null rather than an empty list when the document has no Item elements, so callers
	 * must check for null. Each Item costs one blocking image download on the calling thread,
	 * because getImageBitmap opens the URL synchronously.
	 */
	public ArrayList<ProductDetails> parse(String xmldata) {
		ArrayList<ProductDetails> menuItems = null;
		ProductXmlPullParser xmlParser = new ProductXmlPullParser();

		Document doc = xmlParser.getDomElement(xmldata); // getting DOM element

		NodeList nl = doc.getElementsByTagName(KEY_ITEM); // all Item nodes
		Log.i("Tag", String.valueOf(nl.getLength()));
		if (nl.getLength() > 0) {
			menuItems = new ArrayList<ProductDetails>();
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				ProductDetails pDetails = new ProductDetails();
				pDetails.setTitle(xmlParser.getValue(e, KEY_TITLE));
				pDetails.setPrice(xmlParser.getValue(e, KEY_PRICE));
				pDetails.setSalesRank(xmlParser.getValue(e, KEY_SALESRANK));
				pDetails.setImage(getImageBitmap(xmlParser
						.getValue(e, KEY_IMG)));
				pDetails.setImageUrl(xmlParser.getValue(e, KEY_IMG));
				pDetails.setAsin(xmlParser.getValue(e, KEY_ASIN));
				pDetails.setCurrency(xmlParser.getValue(e, KEY_currency));
				menuItems.add(pDetails);
			}
		}
		return menuItems;
	}

	// downloads the image at the given URL, null on I/O failure
	private Bitmap getImageBitmap(String tempVal) {
		// Stays null if opening or reading the URL throws an IOException, which also covers a
		// malformed URL string, so the item is stored with a null image.
		Bitmap bitmap = null;
		URL newurl;
		try {
			newurl = new URL(tempVal);
			InputStream in = newurl.openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
