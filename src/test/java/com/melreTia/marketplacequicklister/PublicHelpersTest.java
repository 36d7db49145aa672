/*
 * Checks two helpers without a device: the product-lookup URL builder and the lookup-response
 * parser. The URL is checked by rebuilding its HMAC-SHA256 signature from the URL's own query, and
 * the parser by the products it returns for each Item element. Robolectric supplies the Android
 * Uri class that the first test parses with.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.melreTia.helpers.AwsSignatureHelper;
import com.melreTia.helpers.ProductDetails;
import com.melreTia.helpers.XmlPullParserHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    /**
     * Turns form encoding into the percent-encoding the signature is compared in. For example,
     * URLEncoder turns "a b*~" into "a+b*%7E", and this method then gives "a%20b%2A~".
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    @Test
    public void itemLookupUrlIsSignedOverEveryParameter() throws Exception {
        String url = new AwsSignatureHelper().getSignature("seller-20", "Medium,OfferSummary", "All",
                "AWSECommerceService", "2013-08-01", "EAN", "4006381333931", "webservices.amazon.com");
        Uri uri = Uri.parse(url);
        assertEquals("webservices.amazon.com", uri.getHost());
        assertEquals("/onca/xml", uri.getPath());
        assertEquals("ItemLookup", uri.getQueryParameter("Operation"));
        assertEquals("4006381333931", uri.getQueryParameter("ItemId"));
        assertEquals("EAN", uri.getQueryParameter("IdType"));
        assertEquals("Medium,OfferSummary", uri.getQueryParameter("ResponseGroup"));
        assertEquals("seller-20", uri.getQueryParameter("AssociateTag"));

        String query = uri.getEncodedQuery();
        // Everything before the signature is what was signed, so the test needs Signature to be
        // the last parameter.
        String signed = query.substring(0, query.indexOf("&Signature="));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_AWS_SECRET_KEY".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(("GET\nwebservices.amazon.com\n/onca/xml\n" + signed).getBytes(StandardCharsets.UTF_8)));
        // A Base64 signature can contain +, / and =, so it is compared after encoding; 11 is the
        // length of "&Signature=".
        assertEquals(encode(expected), query.substring(query.indexOf("&Signature=") + 11));
    }

    @Test
    public void itemLookupResponseGivesOneProductPerItem() {
        // The second Item has no SalesRank, SmallImage or currency, which shows how missing fields
        // come back.
        String xml = "<ItemLookupResponse><Items>"
                + "<Item><ASIN>B0STDIN001</ASIN><SalesRank>1520</SalesRank><SmallImage>bad url</SmallImage>"
                + "<ItemAttributes>Fineliner Pens</ItemAttributes><OfferSummary>10.49</OfferSummary>"
                + "<CurrencyCode>USD</CurrencyCode></Item>"
                + "<Item><ASIN>B0STDIN002</ASIN><ItemAttributes>Train</ItemAttributes></Item>"
                + "</Items></ItemLookupResponse>";
        ArrayList<ProductDetails> products = new XmlPullParserHelper().parse(xml);
        assertEquals(2, products.size());
        assertEquals("B0STDIN001", products.get(0).getAsin());
        assertEquals("1520", products.get(0).getSalesRank());
        assertEquals("USD", products.get(0).getCurrency());
        assertEquals("10.49", products.get(0).getPrice());
        assertEquals("B0STDIN002", products.get(1).getAsin());
        // A missing CurrencyCode yields an empty string, not null.
        assertEquals("", products.get(1).getCurrency());

        // An Items element with no Item gives null rather than an empty list.
        assertNull(new XmlPullParserHelper().parse("<ItemLookupResponse><Items/></ItemLookupResponse>"));
    }
}
