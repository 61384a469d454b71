/*
 * Attaches a session token to each outgoing request as an authorization header and decides whether
 * an attempt should go ahead. The token is read lazily from the Session on first use and then
 * cached. A 401 failure instead puts a freshly fetched id from the Session on the header.
 * Subclasses call shouldRetry first and add their own headers only when it returns false.
 */
package com.lenovo.leos.cloud.lcp.auth;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine.RequestInterceptor;
import com.lenovo.leos.cloud.lcp.http.exception.HttpStatusException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 处理认证反馈并设置认证请求头的简单拦截器。
 */
class AuthInterceptor implements RequestInterceptor {

    /**
     * Source of the session id, passed in by the operator that built this interceptor.
     */
    protected final Session connector;
    /**
     * Volatile and filled under the lock, so it is read from the Session at most once per
     * interceptor; the 401 path puts a fresh id on the header without updating this field.
     */
    protected volatile String token;

    public AuthInterceptor(Session connector) {
        this.connector = connector;
    }

    @Override
    public boolean shouldRetry(HttpRequestBase request,
            Exception retryReasonException) {
        try {
            synchronized (this) {
                if (token == null) {
                    //从Connection 获取Auth验证Token
                    token = connector.getSessionId();
                }
            }
            // With no exception, or an exception that carries no HTTP status, the status stays 200
            // and the cached token is sent.
            int statusCode = HttpStatus.SC_OK;
            if (retryReasonException instanceof HttpStatusException) {
                statusCode = ((HttpStatusException) retryReasonException).getStatusCode();
            }
            //401代表验证失败需重新获取Token
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                //重新获取Token
                request.setHeader("X-Lenovows-Authorization", connector.fetchSessionId(true));
                // After a 401 the header holds the forced-refresh id and false is returned.
                return false;
            }
            //正常的动作
            else if (statusCode == HttpStatus.SC_OK) {
                request.setHeader("X-Lenovows-Authorization", token);
                return false;
            }
            //其他异常情况直接跳出执行
            return true;
        } catch (ServerException e) {
            // A ServerException from the Session, on either the lazy fetch or the forced refresh,
            // is logged and also yields true, with no header set.
            Log.d("CosOperator", "BaseRequestIntercepter AuthenticationException ", e);
        }
         return true;
    }

    @Override
    public void onResponse(HttpRequestBase request, HttpResponse httpResponse) {
    }

}
