package com.yh.zenrovo;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * 服务启动测试：上下文启动，无证书时 /fs/license 不返回授权密钥
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ReaderServerApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswers() {
        assertThat(rest.getForObject("/noAccess", String.class)).isEqualTo("404 not found!");
        assertThat(rest.getForObject("/fs/license", String.class)).isEqualTo("<yh/>");
    }
}
