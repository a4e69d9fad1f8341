/*
 * Pairs an HTTP status code with a response body of any type.
 */
package com.brabevel;

public final class HttpResponse
{
    public int code;
    public Object body;

    public HttpResponse(int code, Object body)
    {
        this.code = code;
        this.body = body;
    }
}
