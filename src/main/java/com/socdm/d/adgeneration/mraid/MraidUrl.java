package com.socdm.d.adgeneration.mraid;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

/**
 * Holds a URL-decoded URI and a validity flag.
 */
public class MraidUrl {
    private boolean valid;
    private Uri uri = null;

    public Uri getUri() {
        return this.uri;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Carries only a validity flag, and uri stays null.
     */
    MraidUrl(boolean valid) {
        this.valid = valid;
    }

    /**
     * A null or empty url, or one whose percent escapes do not decode, throws
     * MalformedURLException. Otherwise the url is URL-decoded once before parsing, so "%2F"
     * becomes "/".
     */
    MraidUrl(String url) throws MalformedURLException {
        this.valid = true;
        if (TextUtils.isEmpty(url)) {
            throw new MalformedURLException("openURL");
        }

        try {
            this.uri = Uri.parse(URLDecoder.decode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException("openURL");
        }
    }
}
