package com.cydavio.twelfy.app.dto;

/**
 * One language's text of a push message: l is the language key, t the title and b the body.
 */
public class Translation {
    private String l;
    private String t;
    private String b;

    public String getL() {
        return l;
    }

    public String getT() {
        return t;
    }

    public String getB() {
        return b;
    }
}
