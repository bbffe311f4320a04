/*
 * Holds the address of a video that the page asks to play.
 */
package com.cydavio.twelfy.app.dto;

public class PlayStopVideoData {
    private String url;

    public String getUrl() {
        return url;
    }
}
