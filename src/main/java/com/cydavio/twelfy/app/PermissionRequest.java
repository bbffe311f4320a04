/*
 * Collects what a permission prompt needs: the permission names in the order added, with
 * duplicates kept, the outcome listener, the explanation body, and whether the explanation dialog
 * may be offered, which defaults to true. getPermissions returns a fresh array on each call, and
 * the String form of setBody parses its HTML with Html.fromHtml.
 */
package com.cydavio.twelfy.app;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;

public class PermissionRequest {
    private final ArrayList<String> permissions = new ArrayList<>();
    private PermissionListener permissionListener;
    private Spanned body;
    private boolean shouldShow = true;

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public String[] getPermissions() {
        return permissions.toArray(new String[0]);
    }

    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    public PermissionListener getPermissionListener() {
        return permissionListener;
    }

    public void setBody(String htmlBody) {
        setBody(Html.fromHtml(htmlBody));
    }

    public void setBody(Spanned body) {
        this.body = body;
    }

    public Spanned getBody() {
        return body;
    }

    public void setShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
    }

    public boolean isShouldShow() {
        return shouldShow;
    }
}
