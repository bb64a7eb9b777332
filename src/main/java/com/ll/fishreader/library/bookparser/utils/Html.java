/*
 * Converts an HTML string to styled text, using the legacy mode flag on API 24 and later and the
 * one-argument call on older releases.
 */
package com.ll.fishreader.library.bookparser.utils;

import android.os.Build;
import android.text.Spanned;

//兼容 7.0以下的版本
public class Html {
    public static Spanned fromHtmlCompat(String source) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY)
                : android.text.Html.fromHtml(source);
    }

}
