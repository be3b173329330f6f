/*
 * Copies what one URL returns into dir/fileName in a single blocking call on the caller's thread,
 * with no resume: each success rewrites the file from its start.
 */
package com.baidu.easyroot.appdownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResourceDownloader {
    /**
     * Saves what the URL answers as dir/fileName; false, leaving any earlier file, when it answers
     * no content.
     */
    public static boolean download(String url, String dir, String fileName) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returns before the file is opened, so a non-200 reply leaves an earlier file
                    // untouched.
                    return false;
                }
                new File(dir).mkdirs();
                InputStream in = conn.getInputStream();
                // Opening the stream truncates any existing file.
                OutputStream out = new FileOutputStream(new File(dir, fileName));
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                return true;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // Connection errors and read errors both give false.
            return false;
        }
    }
}
