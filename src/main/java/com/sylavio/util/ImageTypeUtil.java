/*
 * Reads the first 12 bytes and reports WEBP only when bytes 0–3 read "RIFF" and bytes 8–11 read
 * "WEBP". Every other file counts as OTHER.
 */
package com.sylavio.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an image file's format from its first bytes.
 */
public class ImageTypeUtil {
    public enum ImageType {
        WEBP, OTHER
    }

    public static ImageType getImageType(String path) throws IOException {
        byte[] head = new byte[12];
        InputStream in = new FileInputStream(path);
        try {
            // A single read can return fewer than 12 bytes. Files shorter than 12 bytes then count
            // as OTHER.
            int read = in.read(head);
            boolean webp = read == 12 && new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(head, 8, 4, "US-ASCII").equals("WEBP");
            return webp ? ImageType.WEBP : ImageType.OTHER;
        } finally {
            // The stream is closed even when the read throws.
            in.close();
        }
    }
}
