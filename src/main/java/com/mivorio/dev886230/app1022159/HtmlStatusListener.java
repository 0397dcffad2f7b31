package com.mivorio.dev886230.app1022159;

import java.util.List;

/**
 * Receives a track's details on the main thread as label and value pairs, such as {"Artist:", "X"}.
 * html is the address the details were read from (null for an asset).
 */
interface HtmlStatusListener {
    /** The page at html could not be fetched or had no details; onHtmlResult(null, html) follows. */
    void onHtmlError(String html);

    /** The details, or null when none could be read. */
    void onHtmlResult(List<String[]> results, String html);
}
