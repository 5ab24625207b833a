// Stand-in for the unserved rxhttp library (rxhttp.wrapper.exception.ParseException): the failure a parser
// raises for a reply it refuses, with the server's error code and message and the request it answered.
package rxhttp.wrapper.exception;

import java.io.IOException;

import okhttp3.Response;

public class ParseException extends IOException {

    private final String errorCode;
    private final String requestMethod;
    private final String requestUrl;

    public ParseException(String errorCode, String errorMsg, Response response) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.requestMethod = response == null ? null : response.request().method();
        this.requestUrl = response == null ? null : response.request().url().toString();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + requestMethod + " " + requestUrl + " code=" + errorCode + " " + getMessage();
    }
}
