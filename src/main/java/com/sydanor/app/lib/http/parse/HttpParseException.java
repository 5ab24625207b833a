package com.sydanor.app.lib.http.parse;

import okhttp3.Response;

import rxhttp.wrapper.exception.ParseException;

public class HttpParseException extends ParseException {

    /**
     * Only the five-argument constructor sets httpCode and cause. The three-argument one leaves
     * them as 0 and null.
     */
    private int httpCode;
    private Exception cause;

    /**
     * @param errorCode 异常对应的错误码
     * @param errorMsg  异常信息
     * @param response  Response
     */
    public HttpParseException(String errorCode, String errorMsg, Response response) {
        super(errorCode, errorMsg, response);
    }


    /**
     * @param errorCode 异常对应的错误码
     * @param errorMsg  异常信息
     * @param response  Response
     */
    public HttpParseException(String errorCode, String errorMsg, Response response, int pInt, Exception e) {
        super(errorCode, errorMsg, response);
        this.httpCode = pInt;
        this.cause = e;
    }

}
