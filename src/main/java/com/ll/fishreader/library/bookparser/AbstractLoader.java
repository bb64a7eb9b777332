/*
 * Loaders take a Context, JSON parameters and an options object, returning JSON.
 */
package com.ll.fishreader.library.bookparser;

import android.content.Context;

import org.json.JSONObject;

public abstract class AbstractLoader {
  
  public abstract JSONObject doLoad(Context ctx, JSONObject params, Object options);
}
