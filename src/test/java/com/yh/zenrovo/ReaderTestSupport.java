/*
 * Shared helpers for reader service tests. serve publishes byte arrays by name on a local HTTP
 * server that it starts lazily, so a test can hand the returned URL to open. open calls a
 * FileAccessService's open step directly, and post submits a form. Each of them decrypts the
 * Base64 AES text of the answer with BODY_KEY, so every helper hands back plain text.
 */
package com.yh.zenrovo;

import com.sun.net.httpserver.HttpServer;
import com.yh.zenrovo.service.FileAccessService;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.XmlResult;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 阅读服务测试的公共部分：在 127.0.0.1 上提供文档下载，打开文档（从证书校验之后开始），解密应答
 */
public final class ReaderTestSupport {

    /**
     * Key passed to AESUtil for every answer this class decrypts.
     */
    public static final String BODY_KEY = "CHANGE_ME_AESKEY";

    /**
     * Published files by name; a concurrent map because the server thread reads it while tests add
     * entries.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /**
     * Created on the first serve call and then reused; serve is synchronized so only one server is
     * ever started.
     */
    private static HttpServer server;

    private ReaderTestSupport() {
    }

    /**
     * 发布文件，返回其地址
     */
    public static synchronized String serve(String name, byte[] bytes) throws Exception {
        if (null == server) {
            // Port 0 lets the system choose a free port, which is read back from getAddress when
            // building the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The request path without its leading slash is the lookup key, so serve("a.ofd",
                // ...) answers /a.ofd; unknown names get 404 with length -1, meaning no body.
                byte[] body = FILES.get(exchange.getRequestURI().getPath().substring(1));
                exchange.sendResponseHeaders(null == body ? 404 : 200, null == body ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (null != body) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }
        FILES.put(name, bytes);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * 打开文档，返回应答JSON明文
     */
    public static String open(FileAccessService service, String url) throws Exception {
        // Calls the service's open method by reflection with the URL and a null second argument;
        // the result text is Base64 AES ciphertext.
        XmlResult result = ReflectionTestUtils.invokeMethod(service, "open", url, null);
        return AESUtil.decryptFromBase64ToString(result.getText(), BODY_KEY);
    }

    /**
     * 以表单提交请求，返回应答中的明文
     */
    public static String post(TestRestTemplate rest, String path, String... params) throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // params are read as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // when it reaches the last name.
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        return text(rest.postForEntity(path, form, String.class).getBody());
    }

    /**
     * 应答XML中的明文
     */
    public static String text(String xml) throws Exception {
        // Takes the first run of non-tag text just before a closing yh tag; returns null when
        // there is none, as for an empty <yh/> answer.
        Matcher m = Pattern.compile(">([^<]+)</yh>").matcher(xml);
        return m.find() ? AESUtil.decryptFromBase64ToString(m.group(1), BODY_KEY) : null;
    }
}
