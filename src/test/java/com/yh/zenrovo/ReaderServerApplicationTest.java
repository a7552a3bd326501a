/*
 * Boots the whole Spring application on a random port and checks its HTTP answers through
 * TestRestTemplate. One test checks the plain text answer for an unknown path and the licence
 * endpoint's answer; the other checks that the PC and mobile reader pages both load the reader
 * script, and that the script is served as JavaScript and contains the global reader object and
 * the open endpoint.
 */
package com.yh.zenrovo;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/**
 * 服务启动测试：上下文启动，无证书时 /fs/license 不返回授权密钥；阅读页面与脚本
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ReaderServerApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswers() {
        assertThat(rest.getForObject("/noAccess", String.class)).isEqualTo("404 not found!");
        // With no certificate present the answer is an empty yh element, so it carries no licence
        // key text.
        assertThat(rest.getForObject("/fs/license", String.class)).isEqualTo("<yh/>");
    }

    @Test
    void servesReaderPagesAndScript() {
        assertThat(rest.getForObject("/home/pc", String.class)).contains("<script src=\"/home/screader.js\">");
        assertThat(rest.getForObject("/home/mobi", String.class)).contains("<script src=\"/home/screader.js\">");
        ResponseEntity<String> script = rest.getForEntity("/home/screader.js", String.class);
        assertThat(script.getHeaders().getContentType().toString()).startsWith("application/javascript");
        assertThat(script.getBody()).contains("global.ZENROVOReader", "/fs/open");
    }
}
