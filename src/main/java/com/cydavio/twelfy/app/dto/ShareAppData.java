/*
 * Holds the link the page asks to share through a chooser.
 */
package com.cydavio.twelfy.app.dto;

public class ShareAppData {
    private String url;

    public String getUrl() {
        return url;
    }
}
