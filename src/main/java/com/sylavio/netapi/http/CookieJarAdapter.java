/*
 * Bridges okhttp's CookieJar to a java.net.CookieManager. saveFromResponse turns each okhttp
 * Cookie back into Set-Cookie text for the response URL. loadForRequest reads the manager's Cookie
 * header for the request URL and parses it back into okhttp cookies. Errors in either direction
 * are printed and swallowed, so a request goes out with whatever cookies were parsed before the
 * failure.
 */
package com.sylavio.netapi.http;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Lets okhttp keep its cookies in a java.net.CookieManager.
 */
public class CookieJarAdapter implements CookieJar {
    private final CookieManager cookieManager;

    public CookieJarAdapter(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        List<String> setCookies = new ArrayList<String>();
        for (Cookie cookie : cookies) {
            // Cookie.toString gives the Set-Cookie form, with its attributes, which
            // CookieManager.put can read.
            setCookies.add(cookie.toString());
        }
        try {
            cookieManager.put(url.uri(), Collections.singletonMap("Set-Cookie", setCookies));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        try {
            Map<String, List<String>> headers = cookieManager.get(url.uri(), Collections.<String, List<String>>emptyMap());
            List<String> values = headers.get("Cookie");
            if (values != null) {
                for (String value : values) {
                    // One Cookie header value may join several cookies, e.g. "a=1; b=2", so it is
                    // split into "a=1" and "b=2".
                    for (String pair : value.split(";\\s*")) {
                        // Each pair is parsed against the request URL, so it carries that URL's
                        // host and no other attributes. A pair that cannot be parsed gives null
                        // and is skipped.
                        Cookie cookie = Cookie.parse(url, pair);
                        if (cookie != null) {
                            cookies.add(cookie);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cookies;
    }
}
