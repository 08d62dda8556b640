/*
 * Non-instantiable holder of the Listener through which tag results and the tag request's reply
 * are delivered.
 */
package com.daldaro;

/**
 * Reader of a stream's tags.
 */
final class TagReader {
    private TagReader() {
    }

    interface Listener {
        void onTagInfo(TagInfo tagInfo);

        /**
         * The reply to a tag request: the request's URL and its response code.
         */
        void onResponse(String requestUrl, int responseCode);
    }
}
