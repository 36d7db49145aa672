/*
 * Pins two input rules. The price field's filter caps the digits before and after the point. The
 * response parsers recognise an error response, and empty or non-XML input, instead of reading
 * them as results.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.widget.EditText;

import com.melreTia.parsers.ListingParser;
import com.melreTia.parsers.ParticipationsResultParser;
import com.melreTia.parsers.ProductParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * An error response whose Error Type is Sender, fed to all three parsers.
     */
    private static final String ERROR = "<ErrorResponse xmlns=\"https://mws.amazonservices.com/\"><Error>"
            + "<Type>Sender</Type><Code>SignatureDoesNotMatch</Code><Message>no</Message></Error></ErrorResponse>";

    @Test
    public void priceFieldKeepsTwoDecimals() {
        EditText price = new EditText(RuntimeEnvironment.getApplication());
        price.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(8, 2)});
        price.setText("12.99");
        assertEquals("12.99", price.getText().toString());
        // A third decimal digit is refused, so the text stays as it was.
        price.getText().append("5");
        assertEquals("12.99", price.getText().toString());
        // Nine digits before the point exceed the limit of 8, so the whole text is refused and the
        // field stays empty.
        price.setText("123456789");
        assertEquals("", price.getText().toString());
    }

    @Test
    public void mwsErrorsAreNotTakenForResults() {
        assertEquals("Sender", ParticipationsResultParser.parse(ERROR).getType());
        // Null input still gives a result object, typed Error.
        assertEquals("Error", ParticipationsResultParser.parse(null).getType());
        assertNull(ListingParser.parse(ERROR));
        assertNull(ListingParser.parse(null));
        assertNull(ProductParser.parse(ERROR));
        assertNull(ProductParser.parse("not xml"));
    }
}
