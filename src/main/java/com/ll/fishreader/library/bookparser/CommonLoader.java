/*
 * Loads chapter text for a list of requested chapters by fetching each chapter's link over HTTP
 * and handing the response to a parser chain. When parsing fails, it asks the server for the
 * book's alternative sources, finds the matching chapter in each source's chapter list and retries
 * until one parses. Progress goes to a listener wrapper that is set for each call and cleared
 * afterwards, and each chapter's outcome is reported. Parsed chapters come back as a JSON object
 * under "chapters", or null when nothing loaded.
 */
package com.ll.fishreader.library.bookparser;

import android.content.Context;
import android.text.TextUtils;

import com.ll.fishreader.library.bookparser.beans.BackupChapterInfo;
import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.beans.TxtChapter;
import com.ll.fishreader.library.bookparser.cache.LRUCache;
import com.ll.fishreader.library.bookparser.constants.UrlConstants;
import com.ll.fishreader.library.bookparser.listener.LoadStateChangeListenerWrapper;
import com.ll.fishreader.library.bookparser.network.HttpService;
import com.ll.fishreader.library.bookparser.parser.ParserChain;
import com.ll.fishreader.library.bookparser.utils.LogUtils;
import com.ll.fishreader.library.bookparser.utils.ParamsUtils;
import com.ll.fishreader.library.bookparser.utils.ReportUtils;
import com.ll.fishreader.library.bookparser.utils.ResponseUtils;
import com.ll.fishreader.library.bookparser.utils.ToastUtils;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载类
 */
public class CommonLoader extends AbstractLoader {
  
  /**
   * Created on the first load because it needs a Context, and released after every load.
   */
  private ParserChain parserChain;
  
  /**
   * Chapter lists of backup sources, keyed by book id followed by source key, so retries for
   * several chapters of one book can reuse one network fetch.
   */
  private Map<String, JSONArray> bookChaptersCache = new LRUCache<>(2);
  
  private HttpService httpService;
  
  /**
   * Holds only the current call's options object; doLoad clears it in finally so events never
   * reach a listener from an earlier call.
   */
  private LoadStateChangeListenerWrapper listenerWrapper;
  
  public CommonLoader() {
    httpService = HttpService.getInstance();
    listenerWrapper = new LoadStateChangeListenerWrapper();
    LogUtils.i(String.format(Locale.getDefault(), "Create CommonLoader version=[%s]", "1.1.8"));
  }
  
  @Override
  public synchronized JSONObject doLoad(Context ctx, JSONObject params, Object options) {
    if (parserChain == null) {
      parserChain = new ParserChain(ctx);
    }
    listenerWrapper.setListener(options);
    
    JSONObject ret = null;
    try {
      List<TxtChapter> chapters = ParamsUtils.obtainChapterList(params);
      if (chapters == null) {
        return ret;
      }
      List<ChapterInfoBean> beans = new ArrayList<>();
      for (TxtChapter chapter : chapters) {
        ChapterInfoBean javaBean = null;
        LogUtils.i(String.format(Locale.getDefault(), "[CommonParser] begin loading [%s] source [%s]", chapter.getTitle(), chapter.getBookSource()));
        // Event codes used in this class: 0 start, 1 loaded, -1 primary source failed, 2 retrying
        // a backup source, 3 backup succeeded, -2 backup failed.
        listenerWrapper.onChapterLoad(0, chapter, null);
        // Chapters without a link or book id are skipped after the start event, with no report and
        // no entry in the result.
        if (!TextUtils.isEmpty(chapter.getLink())
            && !TextUtils.isEmpty(chapter.getBookId())) {
          Response response = fetchRemoteChapter(ctx, chapter.getLink());
          // fetchRemoteChapter returns null on a network failure, so the parser chain can receive
          // null here.
          javaBean = parserChain.parse(response);
          if (javaBean == null) {
            listenerWrapper.onChapterLoad(-1, chapter, null);
            // Backup sources are tried only after the chapter's own link fails to parse.
            javaBean = retryProcess(ctx, chapter);
          }
          if (javaBean != null) {
            fixChapterData(chapter, javaBean);
            listenerWrapper.onChapterLoad(1, chapter, null);
            LogUtils.i(String.format(Locale.getDefault(), "[CommonParser] load chapter [%s] success!"
                , javaBean.getTitle()));
            beans.add(javaBean);
            ReportUtils.reportChapterSuccess(ctx, chapter.getTitle(), chapter.getLink()
                , chapter.getBookId());
          } else {
            ReportUtils.reportChapterFailed(ctx, chapter.getTitle(), chapter.getLink()
                , chapter.getBookId());
          }
        }
      }
      // The batch succeeds if at least one chapter parsed; for example, 3 requested and 1 loaded
      // returns a one-element array.
      if (beans.size() == 0) {
        listenerWrapper.onChapterListLoadFailed();
        return ret;
      }
      ret = new JSONObject();
      ret.put("chapters", ParamsUtils.toChapterDataJsonArray(beans));
      listenerWrapper.onChapterListLoadFinish(beans);
    } catch (Throwable e) {
      LogUtils.e("load Error!", e);
      listenerWrapper.onChapterListLoadFailed();
      return null;
    } finally {
      // Runs on every exit, including the early returns above.
      parserChain.release();
      listenerWrapper.setListener(null);
    }
    return ret;
  }
  
  /**
   * Tries each backup source in the order the server lists it, skipping the chapter's current
   * source (compared ignoring case), and stops at the first one whose page parses. Null means
   * every source failed or none could be listed.
   */
  private ChapterInfoBean retryProcess(Context ctx, TxtChapter chapter) throws Throwable {
    ChapterInfoBean javaBean = null;
    if (chapter == null) {
      return javaBean;
    }
    String[] keys = getBackupSources(chapter.getBookId());
    if (keys == null) {
      ReportUtils.reportChapterRetryFailed(ctx, chapter.getTitle()
          , null, null, chapter.getBookId());
      return javaBean;
    }
    for (String key : keys) {
      if (key.equalsIgnoreCase(chapter.getBookSource())) {
        continue;
      }
      LogUtils.i(String.format(Locale.getDefault(), "[CommonParser] begin retryProcess [%s], source [%s]", chapter.getTitle(), key));
      BackupChapterInfo bean = lookupChapterBackupChapter(ctx, chapter, key);
      if (bean == null || TextUtils.isEmpty(bean.getLink())) {
        continue;
      }
      listenerWrapper.onChapterLoad(2, chapter, key);
      Response response = fetchRemoteChapter(ctx, bean.getLink());
      javaBean = parserChain.parse(response);
      if (javaBean != null) {
        ReportUtils.reportChapterRetrySuccess(ctx, chapter.getTitle(), bean.getLink()
            , keys, chapter.getBookId());
        // Overwrites the source and id so the returned chapter records where its text actually
        // came from.
        javaBean.setChapterSource(bean.getBookSource());
        javaBean.setChapterId(bean.getChapterId());
        LogUtils.i(String.format(Locale.getDefault(), "[CommonParser] retry success [%s], source [%s]", chapter.getTitle(), key));
        listenerWrapper.onChapterLoad(3, chapter, key);
        break;
      }
      LogUtils.i(String.format(Locale.getDefault(), "[CommonParser] retry failed [%s], source [%s]", chapter.getTitle(), key));
      listenerWrapper.onChapterLoad(-2, chapter, key);
    }
    if (javaBean == null) {
      ReportUtils.reportChapterRetryFailed(ctx, chapter.getTitle()
          , null, keys, chapter.getBookId());
    }
    return javaBean;
  }
  
  /**
   * Returns null instead of throwing, so a network error is handled like a parse failure and leads
   * to the retry path.
   */
  private Response fetchRemoteChapter(Context ctx, String link) {
    try {
      Request request = new Request.Builder().url(link).build();
      return httpService.newCall(request).execute();
    } catch (Throwable e) {
      LogUtils.e("error fetching chapter data!" + link, e);
      // InterruptedIOException also covers socket timeouts, so those are logged and reported
      // without a toast.
      if (!(e instanceof InterruptedIOException)) {
        ToastUtils.showToastOnThread("网络异常！", ctx);
      }
      ReportUtils.reportNetWorkError(ctx, link, e);
    }
    return null;
  }
  
  /**
   * Reads the "from" array of the book detail response. Returns null when the server data or the
   * array is missing or malformed, because every exception is caught.
   */
  private String[] getBackupSources(String bookId) {
    try {
      Request request = UrlConstants.getBookDetail(bookId);
      Response response = httpService.newCall(request).execute();
      JSONObject response_json = ResponseUtils.obtainServerData(response);
      if (response_json == null) {
        return null;
      }
      JSONArray array = response_json.getJSONArray("from");
      String[] ret = new String[array.length()];
      for (int i = 0; i < array.length(); i++) {
        ret[i] = array.getString(i);
      }
      return ret;
    } catch (Exception e) {
      LogUtils.e("error!", e);
    }
    return null;
  }
  
  /**
   * Finds the chapter's counterpart in the given source's chapter list. It tries three matches in
   * order: the same chapter id (server-mapped or the chapter's own), an identical trimmed title,
   * then an identical second whitespace-separated title token. Errors in each stage are only
   * logged, so the next stage still runs; null means no stage matched.
   */
  private BackupChapterInfo lookupChapterBackupChapter(Context ctx, TxtChapter chapter, String key) {
    if (chapter == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(chapter.getTitle())) {
      return null;
    }
    JSONArray chapters = null;
    JSONObject response_json = null;
    try {
      // Concatenated without a separator: book "12" with source "ab" gives "12ab".
      String cache_key = chapter.getBookId() + key;
      chapters = bookChaptersCache.get(cache_key);
      if (chapters == null) {
        Request request = UrlConstants.getBookChapters(chapter.getBookId(), key
          , chapter.getBookSource(), chapter.getChapterId());
        Response response = httpService.newCall(request).execute();
        response_json = ResponseUtils.obtainServerData(response);
        // A failed list fetch is not cached, so the next chapter asks the network again.
        if (response_json == null) {
          ReportUtils.reportChapterListFailed(ctx, chapter.getTitle(), key, chapter.getBookId());
          return null;
        }
        chapters = response_json.getJSONArray("chapters");
        bookChaptersCache.put(cache_key, chapters);
        LogUtils.i(String.format(Locale.getDefault(), "Load chapter list from network, book=[%s], source=[%s]", chapter.getBookId(), key));
      } else {
        LogUtils.i(String.format(Locale.getDefault(), "Load chapter list from cache, book=[%s], source=[%s]", chapter.getBookId(), key));
      }
    } catch (Throwable e) {
      LogUtils.e(String.format(Locale.getDefault(), "获取章节列表错误![%s], source [%s]", chapter.getTitle(), key), e);
      return null;
    }
    BackupChapterInfo info = new BackupChapterInfo(chapter);
    
    //查找id相同章节
    try {
      String oldId = chapter.getChapterId();
      if (TextUtils.isEmpty(oldId)) {
        // Thrown to skip straight to the title match; the catch below only logs it.
        throw new RuntimeException("该章节没有id");
      }
      // On a cache hit response_json stays null: the server's mapped id belongs to the chapter that
      // fetched the list, so the chapter's own id is looked up instead.
      String newId = response_json != null ? response_json.optString("chapter_id") : null;
      if (TextUtils.isEmpty(newId)) {
        LogUtils.i(String.format(Locale.getDefault(), "服务端没有映射新id,使用旧id[%s]查找![%s], source [%s]", oldId, chapter.getTitle(), key));
        newId = oldId;
      }
      for (int i = 0; i < chapters.length(); i++) {
        JSONObject json = chapters.getJSONObject(i);
        String tmp = json.optString("chapter_id");
        // newId is non-empty here, so entries without chapter_id (optString gives "") never match.
        if (newId.equals(tmp)) {
          info.setLink(json.getString("link"));
          info.setBookSource(key);
          info.setChapterId(newId);
          return info;
        }
      }
    } catch (Throwable e) {
      LogUtils.e("lookupChapterBackupChapter error!", e);
    }
    //查找title完全相同章节
    try {
      String title = chapter.getTitle().trim();
      for (int i = 0; i < chapters.length(); i++) {
        JSONObject json = chapters.getJSONObject(i);
        // getString throws if an entry has no title, which ends this whole stage, not just the one
        // entry.
        String tmp = json.getString("title");
        if (!TextUtils.isEmpty(tmp)) {
          tmp = tmp.trim();
          if (title.equals(tmp)) {
            // Unlike the id match, no chapter id is set on the result here or in the number match.
            info.setLink(json.getString("link"));
            info.setBookSource(key);
            return info;
          }
        }
      }
    } catch (Throwable e) {
      LogUtils.e("lookupChapterBackupChapter error!", e);
    }
    
    //查找第几章相同章节
    try {
      String title = chapter.getTitle().trim();
      // For example, "Chapter 12 Reunion" splits into ["Chapter","12","Reunion"], and parts[1]
      // "12" matches any listed title whose second token is "12", such as "Chapter 12 Homecoming".
      String[] parts = title.split("\\s+");
      // Single-word titles cannot be matched this way.
      if (parts.length < 2) {
        throw new RuntimeException("不支持该类型");
      }
      String chapter_num = parts[1];
      for (int i = 0; i < chapters.length(); i++) {
        JSONObject json = chapters.getJSONObject(i);
        String tmp = json.getString("title");
        if (!TextUtils.isEmpty(tmp)) {
          tmp = tmp.trim();
          parts = tmp.split("\\s+");
          if (parts.length < 2) {
            continue;
          }
          String tmpNum = parts[1];
          if (chapter_num.equals(tmpNum)) {
            info.setLink(json.getString("link"));
            info.setBookSource(key);
            return info;
          }
        }
      }
    } catch (Throwable e) {
      LogUtils.e("lookupChapterBackupChapter error!", e);
    }
    // Reached only when none of the three stages found a match.
    ReportUtils.reportRetryTitleMiss(ctx, chapter.getTitle(), key, chapter.getBookId());
    return null;
  }
  
  /**
   * Keeps the parser's chapter id when present and otherwise uses the requested chapter's id.
   */
  private void fixChapterData(TxtChapter chapter, ChapterInfoBean bean) {
    if (TextUtils.isEmpty(bean.getChapterId())) {
      bean.setChapterId(chapter.getChapterId());
    }
  }
}
