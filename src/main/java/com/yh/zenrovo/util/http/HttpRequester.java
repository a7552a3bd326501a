package com.yh.zenrovo.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/** HTTP请求。 */
public class HttpRequester {

    /**
     * 发送POST请求。
     *
     * @param url 请求地址
     * @param headers 请求头
     * @param data 请求数据
     * @return 响应内容
     * @throws Exception 请求过程中发生异常
     */
    public ByteHolder post(String url, Map<String, String> headers,
            byte[] data) throws Exception {
        // Stays null if execute throws, so the finally block must skip closing it.
        CloseableHttpResponse response = null;
        ByteHolder result = new ByteHolder();

        try {
            CloseableHttpClient httpclient = HttpClientPool.getHttpClient();
            HttpPost httpPost = createPost(url);
            if (data != null) {
                HttpEntity entity = new ByteArrayEntity(data);
                httpPost.setEntity(entity);
            }

            if (headers != null) {
                Iterator<Entry<String, String>> iterator = headers.entrySet()
                        .iterator();
                while (iterator.hasNext()) {
                    Entry<String, String> header = iterator.next();
                    String key = header.getKey();
                    String value = header.getValue();
                    // Replaces any header already on the request, such as one the entity set, so
                    // each key ends up with exactly one value from the map.
                    if (httpPost.containsHeader(key)) {
                        httpPost.removeHeaders(key);
                    }
                    httpPost.addHeader(key, value);
                }
            }

            // Pool-backed client: the response holds a pooled connection until closed in the
            // finally block.
            response = httpclient.execute(httpPost);

            // Repeated header names collapse to the last value, since attributes is keyed by name.
            for (Header header : response.getAllHeaders()) {
                result.attributes.put(header.getName(), header.getValue());
            }

            // The underlying HTTP connection is still held by the response
            // object
            // to allow the response content to be streamed directly from the
            // network socket.
            // In order to ensure correct deallocation of system resources the
            // user MUST call CloseableHttpResponse#close() from a finally
            // clause.
            // Please note that if response content is not fully consumed the
            // underlying
            // connection cannot be safely re-used and will be shut down and
            // discarded
            // by the connection manager.
            HttpEntity entity = response.getEntity();
            if (entity != null) {

                InputStream ins = entity.getContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                this.copyStream(ins, out);
                byte[] responseData = out.toByteArray();
                // Only reached when copying succeeds; on an exception the stream is left to
                // response.close() in the finally block.
                ins.close();

                result.setData(responseData);
            }
        } finally {
            // Runs on both success and exception, returning or discarding the pooled connection;
            // close failures are printed, not thrown.
            closeQuietly(response);
        }
        return result;
    }

    /** 复制流。 */
    private int copyStream(InputStream in, OutputStream out)
            throws IOException {
        long size = this.transferBytes(in, out);
        // Counts past int range are reported as -1; post ignores the return value.
        if (size > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) size;
    }

    /** 转移流内容。*/
    private long transferBytes(InputStream in, OutputStream out)
            throws IOException {
        // Small 63-byte buffer, so large bodies take many read calls; only the byte count changes
        // with the size.
        byte[] buffer = new byte[63];
        int oneReadCount = 0;
        long totalReadCount = 0;
        while (-1 != (oneReadCount = in.read(buffer))) {
            out.write(buffer, 0, oneReadCount);
            totalReadCount += oneReadCount;
        }
        return totalReadCount;
    }

    /**
     * 创建POST请求。
     *
     * @param url
     *            POST请求地址。
     * @return POST请求。
     */
    private HttpPost createPost(String url) {
        HttpPost httpPost = new HttpPost(url);

        // 120000 ms, two minutes each, for leasing a pooled connection, connecting, and waiting
        // between data packets.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(120000)
                .setSocketTimeout(120000).setConnectTimeout(120000).build();
        httpPost.setConfig(requestConfig);

        return httpPost;
    }

    /**
     * 安静的关闭响应结果。
     *
     * @param response
     *            响应结果。
     */
    private void closeQuietly(CloseableHttpResponse response) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
