// Stand-in for the unserved UC web core (com.uc.webview.export): the result of one set-up or download step.
package com.uc.webview.export.internal.setup;

public class SetupResult {
    public final String step;
    public final Throwable error;

    public SetupResult(String step, Throwable error) {
        this.step = step;
        this.error = error;
    }

    @Override
    public String toString() {
        return "SetupResult{" + step + (error != null ? ", " + error : "") + "}";
    }
}
