/*
 * Picks a parser for one HTTP response by asking a fixed list, in order, whether it accepts the
 * request, and returns the first acceptor's chapter. Site-specific parsers come first and
 * CommonWebParser last, so a page that either could take goes to its site parser. A null response,
 * no acceptor, or any exception gives null; exceptions are also logged and reported as
 * bookparser_parseerror.
 */
package com.ll.fishreader.library.bookparser.parser;

import android.content.Context;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.constants.ReportConstants;
import com.ll.fishreader.library.bookparser.parser.channel.KongLanXiaoShuoParser;
import com.ll.fishreader.library.bookparser.parser.channel.LiuQiShuBaParser;
import com.ll.fishreader.library.bookparser.parser.channel.QiDuShuWuParser;
import com.ll.fishreader.library.bookparser.parser.channel.SanGBookParser;
import com.ll.fishreader.library.bookparser.parser.channel.SnwxParser;
import com.ll.fishreader.library.bookparser.parser.channel.XcxsParser;
import com.ll.fishreader.library.bookparser.parser.channel.YYZSParaer;
import com.ll.fishreader.library.bookparser.parser.channel.YlswParser;
import com.ll.fishreader.library.bookparser.parser.channel.ZssqParser;
import com.ll.fishreader.library.bookparser.parser.web.CommonWebParser;
import com.ll.fishreader.library.bookparser.utils.LogUtils;
import com.ll.fishreader.library.bookparser.utils.ReportUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

/**
 * Hands a page to the first parser that accepts its request; the config-driven web parser comes
 * last.
 */
public class ParserChain {
    private Context context;
    private List<AbstractParser> parsers;
    /**
     * Every non-null response that parse received, kept open until release closes them.
     */
    private List<Response> responses = new ArrayList<>();

    public ParserChain(Context context) {
        this.context = context;
        parsers = Arrays.asList(new KongLanXiaoShuoParser(), new LiuQiShuBaParser()
                , new QiDuShuWuParser(), new SanGBookParser(), new SnwxParser(), new XcxsParser()
                , new YYZSParaer(), new YlswParser(), new ZssqParser(), new CommonWebParser());
    }

    public ChapterInfoBean parse(Response response) {
        if (response == null) {
            return null;
        }
        // Recorded before parsing, so a response whose parser throws is still closed by release.
        responses.add(response);
        try {
            for (AbstractParser parser : parsers) {
                if (parser.acceptType(response.request(), response)) {
                    // The first acceptor ends the search even if it returns null.
                    return parser.parse(response);
                }
            }
        } catch (Throwable e) {
            LogUtils.e("[ParserChain] parse error! " + response.request().url(), e);
            // The report holds only String.valueOf(e), which is the exception's class name and
            // message.
            ReportUtils.error(context, ReportConstants.getEventKey("parseerror"), String.valueOf(e));
        }
        return null;
    }

    /**
     * Closes every response handed to parse since the last release.
     */
    public void release() {
        for (Response response : responses) {
            response.close();
        }
        // Cleared so the next release skips responses it already closed.
        responses.clear();
    }
}
