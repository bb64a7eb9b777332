package com.ll.fishreader.library.bookparser.beans;

/**
 * Where a failed chapter can be found at another source; starts from the chapter it backs up.
 */
public class BackupChapterInfo {
    private String link;
    private String bookSource;
    private String chapterId;

    /**
     * Copies the link, source and id when built. Later setter calls on the chapter do not reach
     * this object, and a null chapter throws NullPointerException.
     */
    public BackupChapterInfo(TxtChapter chapter) {
        this.link = chapter.getLink();
        this.bookSource = chapter.getBookSource();
        this.chapterId = chapter.getChapterId();
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getBookSource() {
        return bookSource;
    }

    public void setBookSource(String bookSource) {
        this.bookSource = bookSource;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
