package com.ll.fishreader.library.bookparser.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows a short toast from any thread, through the main looper.
     */
    public static void showToastOnThread(final String text, final Context ctx) {
        // Toasts need a looper thread, so this posts to the main looper and returns before the
        // toast shows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
