// Stand-in for the socket-verification library's request description.
package com.payu.socketverification.bean;

/**
 * A plain holder; the task sends GET when the method is null.
 */
public class PayUNetworkAsyncTaskData {

    private String url;
    private String postData;
    private String httpMethod;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }
}
