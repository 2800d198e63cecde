package com.fenrebex.trackkit.server.track;

/**
 * URL and MD5 checksum of one resource. There are no setters, and both fields start null.
 */
public class ServerResources {
    private String url = null;
    private String md5 = null;

    public String getURL() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
