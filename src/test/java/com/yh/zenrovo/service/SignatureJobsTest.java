/*
 * Boots the application on a random port and drives the seal endpoints against a local signing
 * gateway shared by the whole class. Before each test the service's gateway settings are reset by
 * reflection, and a generated OFD is served and opened, giving the token u that every request
 * carries. Sign jobs run in the background, so a test submits one, polls its progress, and only
 * then reads the result back.
 */
package com.yh.zenrovo.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yh.zenrovo.ReaderTestSupport;
import com.yh.zenrovo.TestFiles;
import com.yh.zenrovo.model.sign.SignInfo;
import com.yh.zenrovo.util.AESUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.jit.JitGatewayStub;

/**
 * 阅读服务签章：印章列表、签章任务与进度、读取签章信息，签章网关为 stubs/ 中的替代服务
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SignatureJobsTest {

    /**
     * The sign and verify fields are AES-encrypted with this key, so the tests pass only when the
     * service decrypts them with the same one.
     */
    private static final String FIELD_KEY = "AES_KEY_16_BYTES";

    private static JitGatewayStub gateway;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private FileAccessService service;

    @Autowired
    private SignatureService signatureService;

    @TempDir
    Path dir;

    private String u;

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with port(); the id and key
        // here must match the ones open() puts on the service.
        gateway = new JitGatewayStub(0, "reader", "secret-key");
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    @BeforeEach
    void open() throws Exception {
        // The service is a shared Spring bean, so these fields are reset before each test;
        // otherwise the wrong key from wrongAccessKeyEndsInFailure would carry into later tests.
        ReflectionTestUtils.setField(signatureService, "jitHost", "http://127.0.0.1:" + gateway.port() + "/");
        ReflectionTestUtils.setField(signatureService, "jitAccessId", "reader");
        ReflectionTestUtils.setField(signatureService, "jitAccessKey", "secret-key");
        Path ofd = TestFiles.ofd(dir, "a.ofd", false, "contract");
        String url = ReaderTestSupport.serve("sign.ofd", Files.readAllBytes(ofd));
        u = (String) new ObjectMapper().readValue(ReaderTestSupport.open(service, url), Map.class).get("u");
    }

    private String post(String path, String... params) throws Exception {
        return ReaderTestSupport.post(rest, path, params);
    }

    /**
     * Names and values alternate, which leaves the values at odd indexes 1 to 13 for the failure
     * test to copy; only u is sent plain, and i names the gateway's one seal.
     */
    private String[] signForm() throws Exception {
        return new String[]{"u", u, "d", AESUtil.encryptToBase64("0", FIELD_KEY), "p", AESUtil.encryptToBase64("1", FIELD_KEY),
                "i", AESUtil.encryptToBase64("seal-1", FIELD_KEY), "x", AESUtil.encryptToBase64("50", FIELD_KEY),
                "y", AESUtil.encryptToBase64("60", FIELD_KEY), "b", AESUtil.encryptToBase64("1", FIELD_KEY)};
    }

    /**
     * Polls every 100 ms while the value is 0 or 60, for at most 200 rounds; 100 or -1 ends the
     * loop at once, and a job still pending after about 20 s returns that value, so the assertion
     * fails rather than hangs.
     */
    private String progressOf(String task) throws Exception {
        String progress = "0";
        for (int i = 0; i < 200 && ("0".equals(progress) || "60".equals(progress)); i++) {
            Thread.sleep(100);
            progress = post("/fs/signProgress", "u", u, "t", task);
        }
        return progress;
    }

    @Test
    void listsProvidersAndSeals() throws Exception {
        assertThat(post("/fs/oesList", "u", u, "c", "x")).isEqualTo("[{\"p\":\"JIT\"}]");
        List<Map<String, Object>> seals = new ObjectMapper().readValue(post("/fs/sealList", "u", u, "sp", "JIT", "c", "x"),
                new com.fasterxml.jackson.core.type.TypeReference<List<Map<String, Object>>>() { });
        assertThat(seals).hasSize(1);
        // The gateway sends a serial number with each seal, and the service must not pass it on to
        // the client.
        assertThat(seals.get(0)).containsEntry("id", "seal-1").containsEntry("width", 40)
                .containsKey("img").doesNotContainKey("serialNumber");
    }

    @Test
    void signsDocumentAndReadsTheSignatureBack() throws Exception {
        String task = post("/fs/signSeal", signForm());

        assertThat(progressOf(task)).isEqualTo("100");

        String signatures = post("/fs/getSignInfo", "u", u, "i", "0");
        assertThat(signatures).contains("\"pageIndex\":0", "\"format\":\"png\"", "\"imageData\":\"");
        assertThat(post("/fs/read", "u", u, "f", "OFD.xml")).contains("Signatures");
        MultiValueMap<String, Object> verify = new LinkedMultiValueMap<>();
        verify.add("u", u);
        verify.add("i", AESUtil.encryptToBase64("1", FIELD_KEY));
        assertThat(rest.postForEntity("/fs/verifySign", verify, String.class).getBody()).isEqualTo("<yh/>");

        // Signing again adds a second signature rather than replacing the first: two pageIndex
        // keys split the reply into three pieces.
        assertThat(progressOf(post("/fs/signSeal", signForm()))).isEqualTo("100");
        assertThat(post("/fs/getSignInfo", "u", u, "i", "0").split("\"pageIndex\"")).hasSize(3);
    }

    @Test
    void wrongAccessKeyEndsInFailure() throws Exception {
        ReflectionTestUtils.setField(signatureService, "jitAccessKey", "wrong-key");

        // The gateway's HMAC check fails, it answers with error code 401, and the background job
        // ends at -1.
        assertThat(progressOf(post("/fs/signSeal", signForm()))).isEqualTo("-1");

        // Calling the service directly with the same values lets the gateway's error message
        // surface in the exception; the task id "t" is arbitrary.
        String[] form = signForm();
        SignInfo info = new SignInfo();
        info.setU(form[1]);
        info.setD(form[3]);
        info.setP(form[5]);
        info.setI(form[7]);
        info.setX(form[9]);
        info.setY(form[11]);
        info.setB(form[13]);
        assertThatThrownBy(() -> signatureService.sign("t", info)).hasMessageContaining("请求签名校验失败");
    }
}
