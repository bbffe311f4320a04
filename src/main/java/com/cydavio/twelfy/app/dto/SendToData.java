/*
 * Holds the recipient the page gives for an email or chat link.
 */
package com.cydavio.twelfy.app.dto;

public class SendToData {
    private String to;

    public String getTo() {
        return to;
    }
}
