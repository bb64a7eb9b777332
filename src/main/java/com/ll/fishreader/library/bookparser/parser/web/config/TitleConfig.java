package com.ll.fishreader.library.bookparser.parser.web.config;

import java.util.Map;

/**
 * Where the title is on the page, and the regular expressions replaced in it.
 */
public class TitleConfig {
    private String selector;
    /**
     * Same form as in BodyConfig: each regular expression key is replaced by its value, which may
     * be empty.
     */
    private Map<String, String> replaceAll;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public Map<String, String> getReplaceAll() {
        return replaceAll;
    }

    public void setReplaceAll(Map<String, String> replaceAll) {
        this.replaceAll = replaceAll;
    }
}
