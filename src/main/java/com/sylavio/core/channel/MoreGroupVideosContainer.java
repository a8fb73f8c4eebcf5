package com.sylavio.core.channel;

/**
 * The last link of DeviceToolUtils' init chain; there is nothing for it to set up.
 */
class MoreGroupVideosContainer {
    static void init() {
    }
}
