/*
 * Holds the result of one HTTP call, namely its status code, message and body bytes, as filled in
 * by HttpRequest. It starts with code -1 and is reset between calls.
 */
package com.pridelix.StreamPusher.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 *
 * <p>Description: Http响应再封装</p>
 */
public final class HttpResponse {
	
    private int statusCode; 	//状态码
    private String message; //消息
    private byte[] body; //响应体
    
    HttpResponse() {
    	this.statusCode = -1;
    }
    
    /**
     * Sets the code to 0 and drops the body. HttpRequest overwrites code and message in its finally
     * block.
     */
    public void reset() {
    	this.statusCode = 0;
        this.message = null;
        this.body = null;
    }

    public void setStatusCode(int statusCode) {
    	this.statusCode = statusCode;
    }
    
    public int getStatusCode() {
        return this.statusCode;
    }
    
    public void setMessage(String message) {
    	this.message = message;
    }
    
    public String getMessage() {
        return this.message;
    }

    public byte[] getBody() {
        return this.body;
    }

    /**
     * 读取Body
     * @param inputStream
     */
	public void readBody(InputStream inputStream) {
		// Reads 1024 bytes at a time until read returns -1; the stream is not closed here.
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while ((len = inputStream.read(buffer)) >= 0) {
			    baos.write(buffer, 0, len);
			}
			baos.flush();
			this.body = baos.toByteArray();
		} catch (Throwable ex) {
			// Any failure, checked or not, propagates unchanged even though readBody declares no
			// exception, and body keeps its previous value.
			throw HttpResponse.<RuntimeException>sneakyThrow(ex);
		}
	}

	// 原样抛出受检异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked exception pass the compiler's check, and the
		// return type only lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
