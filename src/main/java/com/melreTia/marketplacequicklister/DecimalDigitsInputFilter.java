package com.melreTia.marketplacequicklister;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits a decimal field to a number of digits before and after the decimal point. An edit whose
 * result would exceed either limit is rejected and the text stays as it was; other characters are
 * not checked.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int digitsBeforeZero;
    private final int digitsAfterZero;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        this.digitsBeforeZero = digitsBeforeZero;
        this.digitsAfterZero = digitsAfterZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        // the text as it would be after the edit
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        int before = 0;
        int after = 0;
        boolean pointSeen = false;
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '.') {
                pointSeen = true;
            } else if (Character.isDigit(c)) {
                if (pointSeen) {
                    after++;
                } else {
                    before++;
                }
            }
        }

        if (before > digitsBeforeZero || after > digitsAfterZero) {
            // keep the replaced part of dest, so nothing changes
            return dest.subSequence(dstart, dend);
        }
        // null accepts the edit as it is
        return null;
    }
}
