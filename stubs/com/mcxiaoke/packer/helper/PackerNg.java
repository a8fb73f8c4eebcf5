package com.mcxiaoke.packer.helper;

import android.content.Context;

/**
 * Stand-in for the packer-ng channel reader (not served): this build carries no channel mark,
 * so it reports none and the app falls back to its default channel.
 */
public class PackerNg {
    public static String a(Context context) {
        return null;
    }
}
