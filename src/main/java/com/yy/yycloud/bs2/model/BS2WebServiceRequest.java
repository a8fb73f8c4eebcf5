package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.DnsResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类是BS2客户端请求类的基类，封装了统一的连接超时、请求超时、重试次数、重试间隔等参数
 *
 * @param <T> 请求类类型定义。与具体的请求对象相关
 */
public class BS2WebServiceRequest<T extends BS2WebServiceRequest> {
    /**
     * 设置请求的重试次数。
     *
     * @param retryTimes 请求重试次数。
     */

    public void setRetryTimes(int retryTimes) {
        // Stores into a boxed field, so once set the retry count cannot go back to null through
        // this API.
        this.retryTimes = retryTimes;
    }

    /**
     * 获取请求的重试次数。
     *
     * @return 请求重试次数。
     */
    public Integer getRetryTimes() {
        // Returns null when no retry count was set on this request.
        return this.retryTimes;
    }

    /**
     * 设置请求的重试次数。
     *
     * @param retryTimes 请求重试次数。
     * @return 请求。
     */
    @SuppressWarnings("unchecked")
    public T withRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
        // The cast is unchecked and yields the right type only because each subclass names itself
        // as T. A subclass passing another type would fail with ClassCastException where the
        // caller uses the result, not here.
        return (T) this;
    }

    /**
     * 设置请求的重试间隔，单位是毫秒。
     *
     * @param retryInterval 请求重试间隔。
     */
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * 获取请求的重试间隔，单位是毫秒。
     *
     * @return 请求重试间隔。
     */
    public Integer getRetryInterval() {
        // Null when never set, and unboxing it into an int then throws NullPointerException.
        return this.retryInterval;
    }

    /**
     * 设置请求的重试间隔，单位是毫秒。
     *
     * @param retryInterval 请求重试间隔。
     * @return 请求。
     */
    @SuppressWarnings("unchecked")
    public T withRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return (T) this;
    }

    /**
     * 设置该请求的连接超时时间，单位是毫秒。
     *
     * @param connectTimeout 连接超时时间。
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * 获取该请求的连接超时时间。
     *
     * @return 连接超时时间。
     */
    public Integer getConnectTimeout() {
        return this.connectTimeout;
    }

    /**
     * 设置该请求的连接超时时间，单位是毫秒。
     *
     * @param connectTimeout 连接超时时间。
     * @return 请求。
     */
    @SuppressWarnings("unchecked")
    public T withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return (T) this;
    }

    /**
     * 设置该请求的请求超时时间，单位是毫秒。
     *
     * @param readTimeout 请求超时时间。
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * 获取该请求的请求超时时间。
     *
     * @return 请求超时时间。
     */
    public Integer getReadTimeout() {
        return readTimeout;
    }

    /**
     * 设置该请求的请求超时时间，单位是毫秒。
     *
     * @param readTimeout 请求超时时间。
     * @return 请求。
     */
    @SuppressWarnings("unchecked")
    public T withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return (T) this;
    }

    /**
     * 设置该请求的写操作超时时间，单位是毫秒。
     *
     * @param writeTimeout 写操作超时时间。
     */
    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    /**
     * 获取该请求的写操作超时时间。
     *
     * @return 写操作超时时间。
     */
    public Integer getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * 设置该请求的写操作超时时间，单位是毫秒。
     *
     * @param writeTimeout 写操作超时时间
     * @return 该请求实例。
     */
    @SuppressWarnings("unchecked")
    public T withWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
        return (T) this;
    }

    /**
     * 设置该请求访问BS2服务的自定义查询参数。
     *
     * @param paramName  自定义查询参数的名字。
     * @param paramValue 自定义查询参数的值。
     */
    public void putCustomQueryParameter(String paramName, String paramValue) {
        // The map is created on first put, so a request without parameters keeps null here.
        if (customQueryParameters == null) {
            customQueryParameters = new HashMap<String, String>();
        }
        // A repeated name replaces the earlier value. HashMap also accepts a null name or value.
        customQueryParameters.put(paramName, paramValue);
    }

    /**
     * 获取该请求中指定的自定义请求参数。
     *
     * @return 自定义请求参数map。
     */
    public Map<String, String> getCustomQueryParameters() {
        // Null when nothing was ever put, not an empty map. Otherwise it is a read-only view
        // backed by the field, so later puts show through it.
        return customQueryParameters == null
                ? null : Collections.unmodifiableMap(customQueryParameters);
    }

    /**
     * 设置该请求访问BS2服务的自定义查询参数。
     *
     * @param paramName  自定义查询参数的名字。
     * @param paramValue 自定义查询参数的值。
     * @return 此次访问请求。
     */
    @SuppressWarnings("unchecked")
    public T withCustomQueryParameter(String paramName, String paramValue) {
        if (customQueryParameters == null) {
            customQueryParameters = new HashMap<String, String>();
        }
        customQueryParameters.put(paramName, paramValue);
        return (T) this;
    }

    /**
     * 设置该请求中指定的自定义请求头。
     *
     * @param headerName  自定义请求头的名字。
     * @param headerValue 自定义请求头的值。
     * @return 如果该请求之前已设置同名的请求头，则之前的值会被返回。否则返回null。
     */
    public String putCustomRequestHeader(String headerName, String headerValue) {
        if (customRequestHeaders == null) {
            customRequestHeaders = new HashMap<String, String>();
        }
        // Returns the replaced value, or null. Null is also returned when the earlier value was
        // itself null.
        return customRequestHeaders.put(headerName, headerValue);
    }

    /**
     * 获取该请求中指定的自定义请求头。
     *
     * @return 自定义请求头map。
     */
    public Map<String, String> getCustomRequestHeaders() {
        return customRequestHeaders == null
                ? null : Collections.unmodifiableMap(customRequestHeaders);
    }

    /**
     * 设置该请求中指定的自定义请求头。
     *
     * @param headerName  自定义请求头的名字。
     * @param headerValue 自定义请求头的值。
     * @return 此次访问请求。
     */
    @SuppressWarnings("unchecked")
    public T withCustomRequestHeader(String headerName, String headerValue) {
        if (customRequestHeaders == null) {
            customRequestHeaders = new HashMap<String, String>();
        }
        // Unlike putCustomRequestHeader, the replaced value is dropped here.
        customRequestHeaders.put(headerName, headerValue);
        return (T) this;
    }

    /**
     * 设置该请求访问BS2的会话凭证。
     *
     * @param requestCredentials 请求使用的临时会话凭证。
     */
    public void setRequestCredentials(BS2SessionCredentials requestCredentials) {
        this.requestCredentials = requestCredentials;
    }

    /**
     * 获取该请求访问BS2的会话凭证。
     *
     * @return 请求使用的临时会话凭证。
     */
    public BS2SessionCredentials getRequestCredentials() {
        return this.requestCredentials;
    }

    /**
     * 设置该请求访问BS2的会话凭证。
     *
     * @param requestCredentials 请求使用的临时会话凭证。
     * @return 此次访问请求。
     */
    @SuppressWarnings("unchecked")
    public T withRequestCredentials(BS2SessionCredentials requestCredentials) {
        this.requestCredentials = requestCredentials;
        return (T) this;
    }

    /**
     * 设置该请求访问BS2服务的DNS域名解析获取方法。
     *
     * @param dnsResolver DNS域名解析获取方法。
     */
    public void setDnsResolver(DnsResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
    }

    /**
     * 获取该请求访问BS2服务的DNS域名解析获取方法。
     *
     * @return DNS域名解析获取方法。
     */
    public DnsResolver getDnsResolver() {
        return dnsResolver;
    }

    /**
     * 设置该请求访问BS2服务的DNS域名解析获取方法。
     *
     * @param dnsResolver DNS域名解析获取方法。
     * @return 此次访问请求。
     */
    @SuppressWarnings("unchecked")
    public T withDnsResolver(DnsResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
        return (T) this;
    }

    /**
     * 设置该请求的Content-Type请求头。
     *
     * @param contentType Content-Type请求头的值。
     */
    public void setContentType(String contentType) {
        // Content-Type is stored in the custom header map. It shares that map's entry with any
        // header put under exactly this name, and it makes getCustomRequestHeaders non-null. Keys
        // are case-sensitive, so "content-type" would be a second entry.
        putCustomRequestHeader(CONTENTTYPE_HEADER, contentType);
    }

    /**
     * 设置该请求的Content-Type请求头。
     *
     * @param contentType Content-Type请求头的值。
     * @return 此次访问请求。
     */
    @SuppressWarnings("unchecked")
    public T withContentType(String contentType) {
        putCustomRequestHeader(CONTENTTYPE_HEADER, contentType);
        return (T) this;
    }

    /**
     * All numeric options are boxed, so null means not set on this request.
     */
    private Integer retryTimes;
    private Integer retryInterval;

    private Integer connectTimeout;
    private Integer readTimeout;
    private Integer writeTimeout;

    private static final String CONTENTTYPE_HEADER = "Content-Type";

    /**
     * Both maps stay null until the first put.
     */
    private Map<String, String> customQueryParameters;
    private Map<String, String> customRequestHeaders;
    private BS2SessionCredentials requestCredentials;

    private DnsResolver dnsResolver;
}
