/*
 * Forwards analytics events to a reporting class looked up by name at runtime, so this library
 * does not depend on it at compile time. init loads that class and caches one Method per overload
 * of its count and error methods in static fields. Each public count or error call runs init while
 * its own Method is still unset, then invokes it with a null receiver. Every lookup or invoke
 * failure is logged and swallowed, so a missing reporter only costs log lines. The report helpers
 * build a string map for one event, add "parser_vc", and send it through the HashMap overload of
 * count.
 */
package com.ll.fishreader.library.bookparser.utils;

import android.content.Context;

import com.ll.fishreader.library.bookparser.constants.ReportConstants;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ReportUtils {
    /**
     * The fully qualified name of the class whose methods receive the events.
     */
    private static final String REPORT_CLASS_NAME = "com.ll.fishreader.utils.ReportUtils";
    private static final String METHOD_COUNT = "count";
    private static final String METHOD_ERROR = "error";

    /**
     * Cached reflective handles, each matching one signature of the target class; each stays null
     * until init finds it.
     */
    private static Method count1;
    private static Method count2;
    private static Method count3;
    private static Method count4;
    private static Method count5;
    private static Method error1;

    /**
     * Fills only the handles that are still null, so repeat calls keep earlier hits and retry the
     * misses. If the class cannot be loaded, every handle stays null and init runs again on each
     * later call.
     */
    private static void init() {
        LogUtils.i("start init ReportUtils...");
        Class<?> clas = null;
        try {
            clas = ReportUtils.class.getClassLoader().loadClass(REPORT_CLASS_NAME);
        } catch (Throwable e) {
            LogUtils.e("Class:ReportUtils not found!", e);
        }
        if (clas != null) {
            if (count1 == null) {
                try {
                    // getDeclaredMethod needs the exact parameter types, so each overload is
                    // looked up by its own signature. setAccessible lets non-public methods be
                    // called.
                    count1 = clas.getDeclaredMethod(METHOD_COUNT, Context.class, String.class);
                    count1.setAccessible(true);
                } catch (Throwable e) {
                    LogUtils.e("Failed to find method [count1]", e);
                }
            }
            if (count2 == null) {
                try {
                    // This uses int.class, not Integer.class, so it matches a primitive int
                    // parameter; invoke later unboxes the boxed argument.
                    count2 = clas.getDeclaredMethod(METHOD_COUNT, Context.class, String.class, int.class);
                    count2.setAccessible(true);
                } catch (Throwable e) {
                    LogUtils.e("Failed to find method [count2]", e);
                }
            }
            if (count3 == null) {
                try {
                    count3 = clas.getDeclaredMethod(METHOD_COUNT, Context.class, String.class, String.class, String.class);
                    count3.setAccessible(true);
                } catch (Throwable e) {
                    LogUtils.e("Failed to find method [count3]", e);
                }
            }
            if (count4 == null) {
                try {
                    count4 = clas.getDeclaredMethod(METHOD_COUNT, Context.class, String.class, String.class, int.class);
                    count4.setAccessible(true);
                } catch (Throwable e) {
                    LogUtils.e("Failed to find method [count4]", e);
                }
            }
            if (count5 == null) {
                try {
                    // Matches only a parameter declared exactly as HashMap, not Map.
                    count5 = clas.getDeclaredMethod(METHOD_COUNT, Context.class, String.class, HashMap.class);
                    count5.setAccessible(true);
                } catch (Throwable e) {
                    LogUtils.e("Failed to find method [count5]", e);
                }
            }
            if (error1 == null) {
                try {
                    error1 = clas.getDeclaredMethod(METHOD_ERROR, Context.class, String.class, String.class);
                    error1.setAccessible(true);
                } catch (Throwable e) {
                    LogUtils.e("Failed to find method [error1]", e);
                }
            }
        }
    }

    public static void count(Context context, String eventKey) {
        // init runs only while this handle is null. If the handle is still null afterwards, invoke
        // throws a NullPointerException, which the catch logs.
        if (count1 == null) {
            init();
        }
        try {
            // A null receiver only works for a static target method; any other outcome ends in the
            // logged catch.
            count1.invoke(null, context, eventKey);
        } catch (Throwable e) {
            LogUtils.e("Failed to call method [count1]", e);
        }
    }

    public static void count(Context context, String eventKey, int val) {
        if (count2 == null) {
            init();
        }
        try {
            count2.invoke(null, context, eventKey, val);
        } catch (Throwable e) {
            LogUtils.e("Failed to call method [count2]", e);
        }
    }

    public static void count(Context context, String eventKey, String firstKey, String firstVal) {
        if (count3 == null) {
            init();
        }
        try {
            count3.invoke(null, context, eventKey, firstKey, firstVal);
        } catch (Throwable e) {
            LogUtils.e("Failed to call method [count3]", e);
        }
    }

    public static void count(Context context, String eventKey, String firstKey, int firstVal) {
        if (count4 == null) {
            init();
        }
        try {
            count4.invoke(null, context, eventKey, firstKey, firstVal);
        } catch (Throwable e) {
            LogUtils.e("Failed to call method [count4]", e);
        }
    }

    /**
     * Every report helper below goes through this overload, so all their events depend on count5
     * being found.
     */
    public static void count(Context context, String eventKey, HashMap<String, String> val) {
        if (count5 == null) {
            init();
        }
        try {
            count5.invoke(null, context, eventKey, val);
        } catch (Throwable e) {
            LogUtils.e("Failed to call method [count5]", e);
        }
    }

    public static void error(Context context, String eventKey, String errMsg) {
        if (error1 == null) {
            init();
        }
        try {
            error1.invoke(null, context, eventKey, errMsg);
        } catch (Throwable e) {
            LogUtils.e("Failed to call method [error1]", e);
        }
    }

    public static void reportRetryTitleMiss(Context context, String firstChapterTitle, String bookSource, String bookId) {
        // The event key comes from ReportConstants.getEventKey with this short name.
        String key = ReportConstants.getEventKey("retrytitlemiss");
        HashMap<String, String> values = new HashMap<>(4);
        values.put("chapter_title", firstChapterTitle);
        values.put("book_source", bookSource);
        values.put("book_id", bookId);
        // Every helper adds this same fixed "parser_vc" value as a string.
        values.put("parser_vc", String.valueOf(118));
        ReportUtils.count(context, key, values);
    }

    public static void reportChapterListFailed(Context context, String firstChapterTitle, String bookSource, String bookId) {
        String key = ReportConstants.getEventKey("chapterlistfailed");
        HashMap<String, String> values = new HashMap<>(4);
        values.put("chapter_title", firstChapterTitle);
        values.put("book_source", bookSource);
        values.put("book_id", bookId);
        values.put("parser_vc", String.valueOf(118));
        ReportUtils.count(context, key, values);
    }


    public static void reportChapterRetryFailed(Context context, String titleFirst, String url, String[] candidateSources, String bookId) {
        String key = ReportConstants.getEventKey("chapterretryfailed");
        HashMap<String, String> values = new HashMap<>(5);
        values.put("chapter_title", titleFirst);
        // A null url is stored as "" here, while reportChapterRetrySuccess stores the url as
        // given.
        values.put("chapter_link", url != null ? url : "");
        values.put("book_id", bookId);
        values.put("parser_vc", String.valueOf(118));
        if (candidateSources != null) {
            // Each source is followed by one space, so {"a", "b"} becomes "a b " with a trailing
            // space. A null array gives "".
            StringBuilder stringBuilder = new StringBuilder();
            for (String candidateSource : candidateSources) {
                stringBuilder.append(candidateSource).append(' ');
            }
            values.put("book_source_list", stringBuilder.toString());
        } else {
            values.put("book_source_list", "");
        }
        ReportUtils.count(context, key, values);
    }

    public static void reportChapterRetrySuccess(Context context, String titleFirst, String url, String[] candidateSources, String bookId) {
        String key = ReportConstants.getEventKey("chapterretrysuccess");
        HashMap<String, String> values = new HashMap<>(5);
        values.put("chapter_title", titleFirst);
        values.put("chapter_link", url);
        values.put("book_id", bookId);
        values.put("parser_vc", String.valueOf(118));
        if (candidateSources != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String candidateSource : candidateSources) {
                stringBuilder.append(candidateSource).append(' ');
            }
            values.put("book_source_list", stringBuilder.toString());
        } else {
            values.put("book_source_list", "");
        }
        ReportUtils.count(context, key, values);
    }

    public static void reportChapterSuccess(Context context, String titleFirst, String url, String bookId) {
        String key = ReportConstants.getEventKey("chaptersuccess");
        HashMap<String, String> values = new HashMap<>(4);
        values.put("chapter_title", titleFirst);
        values.put("chapter_link", url);
        values.put("book_id", bookId);
        values.put("parser_vc", String.valueOf(118));
        ReportUtils.count(context, key, values);
    }

    public static void reportChapterFailed(Context context, String titleFirst, String url, String bookId) {
        String key = ReportConstants.getEventKey("chapterfailed");
        HashMap<String, String> values = new HashMap<>(4);
        values.put("chapter_title", titleFirst);
        values.put("chapter_link", url);
        values.put("book_id", bookId);
        values.put("parser_vc", String.valueOf(118));
        ReportUtils.count(context, key, values);
    }

    /**
     * e must be non-null, because getMessage and getStackTrace are called on it directly.
     */
    public static void reportNetWorkError(Context context, String url, Throwable e) {
        String key = ReportConstants.getEventKey("networkerr");
        HashMap<String, String> values = new HashMap<>(4);
        values.put("url", url);
        values.put("err_msg", e.getMessage());
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null) {
            StringBuilder builder = new StringBuilder();
            // One frame per line, and the last line also ends with a newline.
            for (StackTraceElement stackTraceElement : stackTrace) {
                builder.append(stackTraceElement.toString()).append("\n");
            }
            values.put("stack_trace", builder.toString());
        }
        values.put("parser_vc", String.valueOf(118));
        ReportUtils.count(context, key, values);
    }


}
