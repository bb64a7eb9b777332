package com.ll.fishreader.library.bookparser.constants;

public class ReportConstants {
    private static final String EVENT_KEY_PREFIX = "bookparser_";

    /**
     * The analytics event key of a report name.
     */
    public static String getEventKey(String name) {
        // For example, "chaptersuccess" becomes "bookparser_chaptersuccess", the key the tests
        // look for.
        return EVENT_KEY_PREFIX + name;
    }
}
