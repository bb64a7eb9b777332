/*
 * Converts chapter data between JSON and the TxtChapter and ChapterInfoBean types.
 * obtainChapterList reads the "chapters" array into TxtChapter objects, and txtChapterToJson
 * writes one back with the same keys, including the camel-case "bookId". The list helpers map each
 * ChapterInfoBean through toChapterData and drop any that fail.
 */
package com.ll.fishreader.library.bookparser.utils;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.beans.TxtChapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsUtils {

    public static List<TxtChapter> obtainChapterList(JSONObject params) {
        if (params == null) {
            return null;
        }
        try {
            // getJSONArray throws when "chapters" is missing or not an array, and the catch turns
            // that into a null result. An empty array gives an empty list.
            JSONArray jsonArray = params.getJSONArray("chapters");
            List<TxtChapter> txtChapters = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject data = jsonArray.optJSONObject(i);
                // Elements that are not objects are skipped rather than failing the whole list.
                if (data == null) {
                    continue;
                }
                // Missing strings read as "" and missing positions read as 0.
                String chapterId = data.optString("chapter_id");
                String bookId = data.optString("bookId");
                String link = data.optString("link");
                String title = data.optString("title");
                String bookSource = data.optString("book_source");
                long start = data.optLong("start");
                long end = data.optLong("end");

                TxtChapter chapter = new TxtChapter();
                chapter.setChapterId(chapterId);
                chapter.setBookSource(bookSource);
                chapter.setBookId(bookId);
                chapter.setLink(link);
                chapter.setTitle(title);
                chapter.setStart(start);
                chapter.setEnd(end);

                txtChapters.add(chapter);
            }
            return txtChapters;
        } catch (JSONException e) {
            LogUtils.e("parse params error!", e);
            return null;
        }
    }

    public static JSONArray toChapterDataJsonArray(List<ChapterInfoBean> chapterList) {
        // A null list gives null, while an empty list gives an empty array.
        if (chapterList == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (ChapterInfoBean data : chapterList) {
            JSONObject jsonData = toChapterData(data);
            if (jsonData != null) {
                jsonArray.put(jsonData);
            }
        }
        return jsonArray;
    }

    public static List<JSONObject> toChapterDataList(List<ChapterInfoBean> chapterList) {
        if (chapterList == null) {
            return null;
        }
        List<JSONObject> chapterDataList = new ArrayList<>();
        for (ChapterInfoBean data : chapterList) {
            JSONObject jsonData = toChapterData(data);
            if (jsonData != null) {
                chapterDataList.add(jsonData);
            }
        }
        return chapterDataList;
    }

    /**
     * Expects a non-null bean. org.json's put removes the key when the value is null, so a bean
     * with no title yields an object without "title". A JSONException returns null, which both
     * list helpers skip.
     */
    public static JSONObject toChapterData(ChapterInfoBean data) {

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("title", data.getTitle());
            jsonData.put("body", data.getBody());
            jsonData.put("chapter_source", data.getChapterSource());
            jsonData.put("chapter_id", data.getChapterId());
        } catch (JSONException e) {
            jsonData = null;
        }
        return jsonData;
    }

    /**
     * Unlike toChapterData, an error here is only logged, and the partly filled object is still
     * returned.
     */
    public static JSONObject txtChapterToJson(TxtChapter txtChapter) {
        if (txtChapter == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bookId", txtChapter.getBookId());
            jsonObject.put("link", txtChapter.getLink());
            jsonObject.put("title", txtChapter.getTitle());
            jsonObject.put("start", txtChapter.getStart());
            jsonObject.put("end", txtChapter.getEnd());
            jsonObject.put("chapter_id", txtChapter.getChapterId());
            jsonObject.put("book_source", txtChapter.getBookSource());
        } catch (JSONException e) {
            LogUtils.e("txtChapterToJson error!", e);
        }


        return jsonObject;
    }

}
