/*
 * Holds the number that the video layer shows as its countdown text.
 */
package com.cydavio.twelfy.app.dto;

public class UpdateCountdownData {
    private int countdown;

    public int getCountdown() {
        return countdown;
    }
}
