/*
 * Holds one host's parsing rules: the host name, a charset name as a string, and the title and
 * body selectors with their replacements.
 */
package com.ll.fishreader.library.bookparser.parser.web.config;

/**
 * The parsing rules of one host of the parser config.
 */
public class HostConfig {
    private String host;
    /**
     * RulesTest shows that a rule giving only a charset, with no host, is left out of the config.
     */
    private String charset;
    private TitleConfig titleConfig;
    private BodyConfig bodyConfig;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public TitleConfig getTitleConfig() {
        return titleConfig;
    }

    public void setTitleConfig(TitleConfig titleConfig) {
        this.titleConfig = titleConfig;
    }

    public BodyConfig getBodyConfig() {
        return bodyConfig;
    }

    public void setBodyConfig(BodyConfig bodyConfig) {
        this.bodyConfig = bodyConfig;
    }
}
