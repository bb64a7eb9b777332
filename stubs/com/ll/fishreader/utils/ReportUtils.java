package com.ll.fishreader.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the reader app's analytics class, which the library's utils.ReportUtils looks up by
 * this name: each event is printed and kept in EVENTS as "eventKey values".
 */
public class ReportUtils {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void count(Context context, String eventKey) {
        record(eventKey, "");
    }

    public static void count(Context context, String eventKey, int val) {
        record(eventKey, String.valueOf(val));
    }

    public static void count(Context context, String eventKey, String firstKey, String firstVal) {
        record(eventKey, firstKey + "=" + firstVal);
    }

    public static void count(Context context, String eventKey, String firstKey, int firstVal) {
        record(eventKey, firstKey + "=" + firstVal);
    }

    public static void count(Context context, String eventKey, HashMap<String, String> val) {
        record(eventKey, String.valueOf(val));
    }

    public static void error(Context context, String eventKey, String errMsg) {
        record(eventKey, errMsg);
    }

    private static void record(String eventKey, String values) {
        System.out.println("[report] " + eventKey + " " + values);
        EVENTS.add(eventKey + " " + values);
    }
}
