/*
 * Names a sound by id, and says whether it plays under a silent ringer.
 */
package com.cydavio.twelfy.app.dto;

public class PlayStopAudioData {
    private int id;
    private boolean highPriority;

    public int getId() {
        return id;
    }

    public boolean isHighPriority() {
        return highPriority;
    }
}
