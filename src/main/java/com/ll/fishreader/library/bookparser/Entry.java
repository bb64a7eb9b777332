/*
 * Sends load requests to a single lazily created CommonLoader, but only for the method name
 * "method_common_loader". doLoad runs on the caller's thread with no listener and returns the
 * result. doLoadAsync runs on AsyncTask's shared executor, passes the options object on as the
 * listener and discards the result.
 */
package com.ll.fishreader.library.bookparser;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public final class Entry {
  private static final String METHOD_COMMON_LOADER = "method_common_loader";
  
  public JSONObject doLoad(final Context ctx, final String method, final JSONObject params) {
    if (METHOD_COMMON_LOADER.equals(method)) {
      return getCommonLoader().doLoad(ctx, params, null);
    }
    return null;
  }
  
  public void doLoadAsync(final Context ctx, final String method, final JSONObject params, final Object options) {
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        if (METHOD_COMMON_LOADER.equals(method)) {
          getCommonLoader().doLoad(ctx, params, options);
        }
      }
    });
  }
  
  private CommonLoader commonLoader;
  
  /**
   * Synchronized so that concurrent first calls still create only one loader.
   */
  public synchronized CommonLoader getCommonLoader() {
    if (commonLoader == null) {
      commonLoader = new CommonLoader();
    }
    return commonLoader;
  }
}
