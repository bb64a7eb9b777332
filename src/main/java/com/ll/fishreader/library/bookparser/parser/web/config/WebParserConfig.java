/*
 * Holds the parsed parser config: its meta data and one HostConfig per host rule, read from
 * meta_data and web_parser.
 */
package com.ll.fishreader.library.bookparser.parser.web.config;

import java.util.List;

public class WebParserConfig {
    private MetaData metaData;
    /**
     * Rules missing a host are not in this list.
     */
    private List<HostConfig> hostConfigList;

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public List<HostConfig> getHostConfigList() {
        return hostConfigList;
    }

    public void setHostConfigList(List<HostConfig> hostConfigList) {
        this.hostConfigList = hostConfigList;
    }
}
