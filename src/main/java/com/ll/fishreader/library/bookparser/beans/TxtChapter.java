/*
 * Holds one requested chapter as mutable fields with no checks: ids, link, title and source as
 * strings, plus start and end as longs.
 */
package com.ll.fishreader.library.bookparser.beans;

/**
 * One chapter that the app asks to load, as read from the load params.
 */
public class TxtChapter {
    private String chapterId;
    private String bookId;
    private String link;
    private String title;
    /**
     * The source the chapter was asked from; BackupChapterInfo copies it along with the link and
     * chapter id, and RulesTest shows this source is skipped when backups are looked up.
     */
    private String bookSource;
    /**
     * Never set, start and end read 0.
     */
    private long start;
    private long end;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBookSource() {
        return bookSource;
    }

    public void setBookSource(String bookSource) {
        this.bookSource = bookSource;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
