/*
 * Holds the config version read from the "meta_data" object; generateConfig stores -1 when "ver"
 * is missing.
 */
package com.ll.fishreader.library.bookparser.parser.web.config;

public class MetaData {
    private int configVersion;

    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }
}
