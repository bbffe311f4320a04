/*
 * Callbacks that PermissionManager sends with the outcome of one permission request.
 */
package com.cydavio.twelfy.app;

import java.util.List;

public interface PermissionListener {
    void onAllGranted(boolean fromDialog);

    void onAllNotGranted(List<String> granted, List<String> notGranted);

    void onDialogNotNow();
}
