/*
 * Boots the application on a random port and, before each test, opens a generated two-page OFD
 * whose first page holds alpha and whose second holds beta. Watermarks are sent AES-encrypted in
 * p. Their effect is checked by reading package entries back through /fs/read or by unpacking a
 * download. The last test checks ImageWaterMark on its own.
 */
package com.yh.zenrovo.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yh.zenrovo.ReaderTestSupport;
import com.yh.zenrovo.TestFiles;
import com.yh.zenrovo.model.watermark.ImageWaterMark;
import com.yh.zenrovo.util.AESUtil;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * 阅读服务水印：设置、在页面中看到、删除、下载时写入文档
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WaterMarkJobsTest {

    /**
     * A single text mark at 10, 10 that does not repeat; its color and alpha reappear verbatim in
     * the downloaded annotation.
     */
    private static final String TEXT_MARK = "{\"textWaterMark\":{\"content\":\"SECRET\",\"fontName\":\"宋体\",\"fontSize\":20,"
            + "\"color\":\"255 0 0\"},\"repeat\":false,\"alpha\":128,\"rotate\":0,"
            + "\"position\":{\"x\":10,\"y\":10,\"alignX\":\"ABSOLUTE\",\"alignY\":\"ABSOLUTE\"},\"watermarkType\":0}";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private FileAccessService service;

    @TempDir
    Path dir;

    private String u;

    @BeforeEach
    void open() throws Exception {
        Path ofd = TestFiles.ofd(dir, "a.ofd", false, "alpha", "beta");
        String url = ReaderTestSupport.serve("wm.ofd", Files.readAllBytes(ofd));
        u = (String) new ObjectMapper().readValue(ReaderTestSupport.open(service, url), Map.class).get("u");
    }

    private String post(String path, String... params) throws Exception {
        return ReaderTestSupport.post(rest, path, params);
    }

    /**
     * Uses ReaderTestSupport.BODY_KEY, not the key SignatureJobsTest uses for its form fields.
     */
    private static String encrypt(String text) throws Exception {
        return AESUtil.encryptToBase64(text, ReaderTestSupport.BODY_KEY);
    }

    private String page(int index) throws Exception {
        return post("/fs/read", "u", u, "f", "Doc_0/Pages/Page_" + index + "/Content.xml");
    }

    @Test
    void setsTextWatermarkAndRemovesItFromPages() throws Exception {
        assertThat(post("/fs/setWaterMark", "u", u, "p", encrypt(TEXT_MARK))).isEqualTo("ok");
        // 只给出内容的水印，其余参数取默认值
        assertThat(post("/fs/setWaterMark", "u", u, "p", encrypt("{\"textWaterMark\":{\"content\":\"MINIMAL\"}}"))).isEqualTo("ok");
        // A mark set without any pages lands on every page, and both marks sit beside the page's
        // own text.
        assertThat(page(0)).contains("SECRET", "MINIMAL", "alpha");
        assertThat(page(1)).contains("SECRET");
        assertThat(post("/fs/read", "u", u, "f", "Doc_0/YH-ShadePublicRes.xml")).contains("FontName=\"宋体\"");

        // p holds one-based page numbers separated by commas: 1 clears Page_0 only, so Page_1
        // keeps both marks, while 1,2 in the download test clears both pages.
        assertThat(post("/fs/removeWaterMark", "u", u, "p", encrypt("1"))).isEqualTo("ok");
        assertThat(page(0)).doesNotContain("SECRET").doesNotContain("MINIMAL");
        assertThat(page(1)).contains("SECRET", "MINIMAL");
    }

    @Test
    void setsImageWatermarkWithItsResource() throws Exception {
        String png = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(TestFiles.png(dir)));
        String mark = "{\"imageWaterMark\":{\"imageData\":\"" + png + "\",\"width\":40,\"height\":40},"
                + "\"alpha\":200,\"rotate\":0,\"position\":{\"x\":0,\"y\":0},\"watermarkType\":0}";

        assertThat(post("/fs/setWaterMark", "u", u, "p", encrypt(mark))).isEqualTo("ok");

        String res = post("/fs/read", "u", u, "f", "Doc_0/YH-ShadePublicRes.xml");
        assertThat(res).contains("MultiMedia", "Type=\"Image\"");
        // The regex keeps only the text of MediaFile, which is the resource's file name under
        // Doc_0/Res.
        String mediaFile = res.replaceAll("(?s).*<ofd:MediaFile>([^<]+)</ofd:MediaFile>.*", "$1");
        // Binary entries come back from /fs/read as Base64, so decoding them must give the exact
        // bytes of red.png.
        assertThat(Base64.getDecoder().decode(post("/fs/read", "u", u, "f", "Doc_0/Res/" + mediaFile)))
                .isEqualTo(Files.readAllBytes(dir.resolve("red.png")));
        assertThat(page(0)).contains("ImageObject");
    }

    @Test
    void downloadsWithWatermarkBurnedIn() throws Exception {
        post("/fs/setWaterMark", "u", u, "p", encrypt(TEXT_MARK));
        // With uwm encrypted as true, the downloaded file carries the mark as an annotation on
        // page 0.
        String link = post("/fs/download", "u", u, "uwm", encrypt("true"));

        byte[] file = rest.getForObject(URI.create(link), byte[].class);

        Path saved = Files.write(dir.resolve("down.ofd"), file);
        assertThat(TestFiles.entry(saved, "Doc_0/Annots/Page_0/Annotation_1.xml")).contains("Watermark", "SECRET", "Value=\"255 0 0\"", "Alpha=\"128\"");

        // 删除所有页面的水印后再下载，文档不再带水印
        post("/fs/removeWaterMark", "u", u, "p", encrypt("1,2"));
        // Fetching the same link again now gives a file without any Annot entry, so the link
        // reflects the current marks.
        Path clean = Files.write(dir.resolve("clean.ofd"), rest.getForObject(URI.create(link), byte[].class));
        assertThat(TestFiles.names(clean)).noneMatch(name -> name.contains("Annot"));
    }

    @Test
    void imageMarksDifferingOnlyInRepeatAreNotDuplicates() {
        ImageWaterMark once = new ImageWaterMark();
        once.setImageData("x".repeat(40));
        once.setWidth(10d);
        once.setHeight(10d);
        once.setRepeat(false);
        ImageWaterMark tiled = new ImageWaterMark();
        tiled.setImageData("x".repeat(40));
        tiled.setWidth(10d);
        tiled.setHeight(10d);
        tiled.setRepeat(true);
        assertThat(once.getCacheKey()).isNotEqualTo(tiled.getCacheKey());
    }
}
