/*
 * Holds one parsed chapter as four plain string fields with no checks, so any field that is never
 * set reads as null.
 */
package com.ll.fishreader.library.bookparser.beans;

/**
 * A parsed chapter: its title and body, and the source and id it was loaded from.
 */
public class ChapterInfoBean {
    private String title;
    private String body;
    /**
     * In EntryTest the finished chapter's source stays null for a load at its own source, and is
     * s2 when the chapter is loaded from that backup source.
     */
    private String chapterSource;
    private String chapterId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getChapterSource() {
        return chapterSource;
    }

    public void setChapterSource(String chapterSource) {
        this.chapterSource = chapterSource;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
