/*
 * Runs one blocking HTTP request per execute call through HttpURLConnection, applying the
 * timeouts, method, content type and extra headers set beforehand, and optionally writing a text
 * body. The status code, the message and, for 200 only, the body go into a single HttpResponse
 * that is reset and reused on every call. That response is passed to the callback at the end,
 * whether or not the request succeeded, so a callback that keeps it will see it overwritten by the
 * next call.
 */
package com.pridelix.StreamPusher.http;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public final class HttpRequest {

	/**
	 * Timeouts of 0 or below are not applied, which leaves the connection's default in place.
	 */
	private int readTimeout = 0;
	private int connectTimeout = 0;
	
	private String method = "GET";
	
	private String contentType = "application/json";
	
	private HttpURLConnection connection = null;
	
	private HttpResponse response = null;

    private Callback callback = null;

    /**
     * Guards only the assignment of connection.
     */
    private final Object mutex = new Object();

    private volatile boolean abort = false;

    private HashMap<String, String> requestHeaders = new HashMap<String, String>();

    private CommandTextProvider body = null;

    public HttpRequest() {
        response = new HttpResponse();
    }

    public void setReadTimeout(int timeoutMillis) {
    	readTimeout = timeoutMillis;
    }

    public void setConnectTimeout(int timeoutMillis) {
    	connectTimeout = timeoutMillis;
    }

    public void setMethod(String method) {
    	this.method = method;
    }

    public void setContentType(String contentType) {
    	this.contentType = contentType;
    }
    
	public void setBody(CommandTextProvider body) {
    	this.body = body;
    }

    public void setCallback(Callback callback) {
    	this.callback = callback;
    }

	/**
	 * An empty url returns at once without calling the callback. Otherwise the callback always
	 * runs, with status -1 when no response code was read, for example after a malformed URL or a
	 * failed connect.
	 */
	public void execute(String url, int port) {
		
		if (TextUtils.isEmpty(url)) return;

        this.abort = false;
        int statusCode = -1;
        String responseMessage = null;
        OutputStreamWriter osw = null;

        try {
        	
        	//2.创建URL对象
        	URL requestUrl = new URL(url);
        	
            // 打开连接
        	try {
        		
        		synchronized (this.mutex) {
	            	
        			//3.获取HttpURLConnection对象
	        		this.connection = (HttpURLConnection) requestUrl.openConnection();
	            }
        		
	        	//连接超时
	        	if (connectTimeout > 0) {
	        		this.connection.setConnectTimeout(connectTimeout);
	        	}
	        	//读取超时
	        	if (readTimeout > 0) {
	        		this.connection.setReadTimeout(readTimeout);
	        	}
	        	//请求类型
	        	if (!TextUtils.isEmpty(method)) {
	        		this.connection.setRequestMethod(method);
	        	}
	        	this.connection.setRequestProperty("accept", "*/*");
	        	this.connection.setRequestProperty("Connection", "Keep-Alive");
	        	this.connection.setRequestProperty("Charset", "UTF-8");
	        	// 设置内容类型  
	        	this.connection.setRequestProperty("Content-Type", this.contentType);
	        	// Output only for a body: a connection with output on sends GET as POST.
	        	this.connection.setDoOutput(body != null);
	        	this.connection.setDoInput(true);
	        	this.connection.setUseCaches(false);
	            // 添加请求头
	            for (String k : requestHeaders.keySet()) {
	            	// addRequestProperty adds a value rather than replacing one, so a header with
	            	// the same name as a fixed header above ends up with a second value.
	            	this.connection.addRequestProperty(k, requestHeaders.get(k));
	            }		
				// 发送数据
	            if (body != null) {
	            	//4.设置请求主体，OutputStream
	            	osw = new OutputStreamWriter(this.connection.getOutputStream());
	            	osw.write(body.toCommandText());
					osw.flush();
	            }
				// Asking for the message first makes the connection send the request. If that
				// fails, the exception text becomes the message in the catch blocks below.
				responseMessage = this.connection.getResponseMessage();
				// 获取响应状态码和消息
				statusCode = this.connection.getResponseCode();
				this.response.reset();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					// If reading the body fails, readBody rethrows the IOException unwrapped, so
					// it lands in the catch below. The status already read is still reported, with
					// a null body.
					this.response.readBody(this.connection.getInputStream());
				}
				
	        } catch (IOException e) {
	        	if (responseMessage == null) {
	        		responseMessage = e.getMessage();
	        	}
	        	e.printStackTrace();
	        } catch (Exception e) {
	        	if (responseMessage == null) {
	        		responseMessage = e.getMessage();
	        	}
	        	e.printStackTrace();
	        }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } finally {
        	this.response.setStatusCode(statusCode);
        	this.response.setMessage(responseMessage);
        	// The tag passed is always 0, and the callback runs before the writer is closed and
        	// the connection disconnected.
        	if (this.callback != null) {
        		this.callback.onComplete(0, this.response);
            }
	        if (osw != null) {
	        	try {
	        		osw.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
	        if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }
	
	public static abstract interface Callback {

		public abstract void onComplete(int tag, HttpResponse response);
	}
}
