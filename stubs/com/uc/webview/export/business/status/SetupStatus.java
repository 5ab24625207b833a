// Stand-in for the unserved UC web core (com.uc.webview.export): the state of a set-up task.
package com.uc.webview.export.business.status;

public enum SetupStatus {
    EXCEPTION
}
