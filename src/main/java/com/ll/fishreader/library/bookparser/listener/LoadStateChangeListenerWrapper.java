/*
 * Forwards load events by reflection to a listener object of any class, first converting the
 * TxtChapter or bean list through ParamsUtils. All three events go through call, which needs a
 * public method with exactly the given name and parameter types; a mismatch is logged and skipped,
 * and an exception thrown by the listener never reaches the caller.
 */
package com.ll.fishreader.library.bookparser.listener;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.beans.TxtChapter;
import com.ll.fishreader.library.bookparser.utils.LogUtils;
import com.ll.fishreader.library.bookparser.utils.ParamsUtils;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

/**
 * Calls the app's listener, which comes from the app's own class loader, by reflection: its public
 * methods onChapterLoad(int, JSONObject, String), onChapterListLoadFinish(List) and
 * onChapterListLoadFailed(). A null listener calls nothing.
 */
public class LoadStateChangeListenerWrapper {
    private Object listener;

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public void onChapterLoad(int state, TxtChapter chapter, String source) {
        call("onChapterLoad", new Class<?>[]{int.class, JSONObject.class, String.class}
                , state, ParamsUtils.txtChapterToJson(chapter), source);
    }

    public void onChapterListLoadFinish(List<ChapterInfoBean> beans) {
        call("onChapterListLoadFinish", new Class<?>[]{List.class}, ParamsUtils.toChapterDataList(beans));
    }

    public void onChapterListLoadFailed() {
        call("onChapterListLoadFailed", new Class<?>[0]);
    }

    private void call(String name, Class<?>[] types, Object... args) {
        if (listener == null) {
            return;
        }
        try {
            // Parameter types must match exactly; a List<JSONObject> parameter still matches
            // List.class because generics are erased.
            Method method = listener.getClass().getMethod(name, types);
            // Lets invoke reach a public method declared in a non-public class, which reflection
            // would otherwise refuse.
            method.setAccessible(true);
            method.invoke(listener, args);
        } catch (Throwable e) {
            LogUtils.e("Failed to call listener method [" + name + "]", e);
        }
    }
}
