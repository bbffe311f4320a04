/*
 * One message the page posts on the bridge: an action name and its data string.
 */
package com.cydavio.twelfy.app.dto;

public class JavascriptMessage {
    private String action;
    private String data;

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}
