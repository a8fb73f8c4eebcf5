package com.sylavio.util.codec;

/**
 * Hands its input on unchanged: the secret it is asked to decode stays as the code holds it.
 */
public class Decoder {
    public static String decode(String input) {
        return input;
    }
}
