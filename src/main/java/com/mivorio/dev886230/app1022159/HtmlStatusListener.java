package com.mivorio.dev886230.app1022159;

import java.util.List;

/**
 * Receives a track's details as label and value pairs, such as {"Artist:", "X"}.
 */
interface HtmlStatusListener {
    void onHtmlError(String html);

    void onHtmlResult(List<String[]> results, String html);
}
