/*
 * Input filter that limits how many digits may follow a decimal separator, accepting either '.' or
 * ',' as the separator. The limit is either fixed or, when a callable is given, read again on
 * every edit. If the callable fails, the previous limit stays in place.
 */
package com.galdetro.ffm.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.concurrent.Callable;

public class DecimalDigitsInputFilter implements InputFilter {
    private int decimalDigits;
    private Callable<Integer> decimalDigitsFunc = null;

    public DecimalDigitsInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public DecimalDigitsInputFilter(Callable<Integer> func) {
        this.decimalDigitsFunc = func;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (this.decimalDigitsFunc != null) {
            try {
                // When the call throws, the last known limit is kept; with the callable
                // constructor and no successful call yet, that limit is 0.
                this.decimalDigits = this.decimalDigitsFunc.call();
            } catch (Throwable ignored) {

            }
        }
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        // Only the existing text is inspected; when it contains no separator, every edit passes.
        if (dotPos >= 0) {

            // protects against many dots
            if( source.equals(".") || source.equals(",") ) {
                return "";
            }
            // If the text is before the decimal point, let it continue
            if (dend <= dotPos) {
                return null;
            }

            // Otherwise, make sure it doesn't exceed maxDecimalDigits
            if(len - (dend - dstart) - dotPos > decimalDigits) {
                return "";
            }
        }

        return null;
    }

}
