/*
 * Starts the reader service in a full Spring Boot context on a random port and drives its /fs
 * endpoints with form posts through TestRestTemplate. Before each test a three-page OFD is served
 * through ReaderTestSupport and opened via FileAccessService. The handle u it returns names the
 * document in every later request. Replies come wrapped in a yh element that
 * ReaderTestSupport.text unwraps, so most checks compare plain strings. The tests cover reading
 * entries and byte slices, writing and saving, search, download, range streaming, encrypted input,
 * missing parameters and the licence state of the running service.
 */
package com.yh.zenrovo.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yh.zenrovo.ReaderTestSupport;
import com.yh.zenrovo.TestFiles;
import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.OfdTextExtractor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdrw.reader.OFDReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 阅读服务的文档访问：文档从 127.0.0.1 下载，打开从证书校验之后开始，其余经由运行中的控制器
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileAccessJobsTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private FileAccessService service;

    @TempDir
    Path dir;

    /**
     * Address the test document is served at. The encryption test also fetches its plain bytes
     * from here.
     */
    private String url;

    /**
     * Handle taken from field u of the open reply, sent as parameter u on each request.
     */
    private String u;

    @BeforeEach
    void open() throws Exception {
        // Only the second page holds the keyword the search test looks for.
        Path ofd = TestFiles.ofd(dir, "a.ofd", false, "alpha", "beta needle", "gamma");
        url = ReaderTestSupport.serve("a.ofd", Files.readAllBytes(ofd));
        // open returns JSON. Field t gives the document type and must be ofd.
        Map<?, ?> body = new ObjectMapper().readValue(ReaderTestSupport.open(service, url), Map.class);
        assertThat(body.get("t")).isEqualTo("ofd");
        u = (String) body.get("u");
    }

    private ResponseEntity<String> post(String path, Object... params) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Parameters come as name, value pairs, so an odd count fails on params[i + 1]. A resource
        // value makes Spring send the form as a multipart upload.
        for (int i = 0; i < params.length; i += 2) {
            form.add((String) params[i], params[i + 1]);
        }
        return rest.postForEntity(path, form, String.class);
    }

    private String read(String entry) throws Exception {
        // Reads one package entry by its path inside the opened document.
        return ReaderTestSupport.text(post("/fs/read", "u", u, "f", entry).getBody());
    }

    @Test
    void opensAndReadsDocumentParts() throws Exception {
        assertThat(read("OFD.xml")).contains("DocBody");
        // Document.xml must reference the extra shading resource file. A later read finds that
        // file under Doc_0 by putting Doc_0/ before YH in its name.
        assertThat(read("Doc_0/Document.xml")).contains(AppConstants.SHADE_RES_FILE);
        assertThat(read("Doc_0/Pages/Page_1/Content.xml")).contains("beta needle");
        assertThat(read(AppConstants.SHADE_RES_FILE.replace("YH", "Doc_0/YH"))).contains("Res");
        // o selects an inclusive byte range of the entry: 0-4 is five bytes, the start of the XML
        // declaration.
        assertThat(ReaderTestSupport.text(post("/fs/read", "u", u, "f", "OFD.xml", "o", "0-4").getBody())).isEqualTo("<?xml");

        // interval answers ok while the handle is live. After close, which returns an empty
        // envelope, reads report the file as no longer valid.
        assertThat(ReaderTestSupport.text(post("/fs/interval", "u", u).getBody())).isEqualTo("ok");
        assertThat(post("/fs/close", "u", u).getBody()).isEqualTo("<yh/>");
        assertThat(read("OFD.xml")).isEqualTo("文件已失效！");
    }

    @Test
    void writesSavesAndReadsBack() throws Exception {
        // Overriding getFilename gives the resource a name, so Spring sends it as a file part.
        ByteArrayResource part = new ByteArrayResource("<Custom>1</Custom>".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "Custom.xml";
            }
        };
        // The written entry can be read at once, before any save.
        assertThat(ReaderTestSupport.text(post("/fs/write", "u", u, "f", "Doc_0/Custom.xml", "v", "0", "file", part).getBody())).isEqualTo("ok");
        assertThat(read("Doc_0/Custom.xml")).isEqualTo("<Custom>1</Custom>");

        // The entry is still readable after save. The SHA256 digest listing then names both the
        // new part and OFD.xml.
        assertThat(ReaderTestSupport.text(post("/fs/save", "u", u).getBody())).isEqualTo("ok");
        assertThat(read("Doc_0/Custom.xml")).isEqualTo("<Custom>1</Custom>");
        assertThat(ReaderTestSupport.text(post("/fs/digest", "u", u, "m", "SHA256", "d", "0").getBody()))
                .contains("Doc_0/Custom.xml", "OFD.xml");
    }

    @Test
    void searchesKeyword() throws Exception {
        // Page index 1 is the second page, counted from 0, and exactly one match is found.
        String json = ReaderTestSupport.text(post("/fs/search", "u", u, "k", "needle", "p", "0", "st", "true").getBody());
        Map<?, ?> result = new ObjectMapper().readValue(json, Map.class);
        assertThat(result.get("pageIndex")).isEqualTo(1);
        assertThat(result.get("totalCount")).isEqualTo(1);
        assertThat(json).contains("\"keyword\":\"needle\"");
    }

    @Test
    void buildsCharacterPositionsForSearch() throws Exception {
        // 字宽取 DeltaX（"g 2 2" 为两个2），不加 CTM 的平移；没有 DeltaX 的西文字符各占半个字号
        Element scaled = DocumentHelper.parseText("<TextObject Boundary=\"10 20 50 5\" CTM=\"1 0 0 1 5 2\" Size=\"4\">"
                + "<TextCode X=\"0\" Y=\"4\" DeltaX=\"g 2 2\">abc</TextCode></TextObject>").getRootElement();
        Element plain = DocumentHelper.parseText("<TextObject Boundary=\"0 30 50 5\" Size=\"4\">"
                + "<TextCode X=\"1\" Y=\"4\">ab</TextCode></TextObject>").getRootElement();
        List<String> positions = new ArrayList<>();

        // The returned text joins both objects, abc then ab. In scaled, x steps 15, 17, 19 by the
        // DeltaX widths of 2, and c is given width 4. In plain, each character is 2 wide, half of
        // size 4, starting at Boundary x 0 plus X 1. Height is the size 4, and y is the Boundary
        // y, 20 or 30.
        assertThat(OfdTextExtractor.buildTextPositions(positions, List.of(scaled, plain))).isEqualTo("abcab");
        assertThat(positions).containsExactly("15.0 20.0 2.0 4.0", "17.0 20.0 2.0 4.0", "19.0 20.0 4.0 4.0",
                "1.0 30.0 2.0 4.0", "3.0 30.0 2.0 4.0");
    }

    @Test
    void downloadsDocument() throws Exception {
        // download returns a link, not the file. Fetching it gives the original name a.ofd in
        // Content-Disposition, and the package still has three pages.
        String link = ReaderTestSupport.text(post("/fs/download", "u", u).getBody());
        assertThat(link).contains("/fs/downloadFile?u=");
        ResponseEntity<byte[]> file = rest.getForEntity(java.net.URI.create(link), byte[].class);
        assertThat(file.getHeaders().getContentDisposition().getFilename()).isEqualTo("a.ofd");
        Path saved = Files.write(dir.resolve("down.ofd"), file.getBody());
        try (OFDReader reader = new OFDReader(saved)) {
            assertThat(reader.getNumberOfPages()).isEqualTo(3);
        }
    }

    @Test
    void streamsByteRanges() throws Exception {
        // The bytes of another OFD package, used only as opaque content stored under a .ttf name.
        byte[] fontBytes = Files.readAllBytes(TestFiles.ofd(dir, "b.ofd", false, "x"));
        Map<?, ?> body = new ObjectMapper().readValue(ReaderTestSupport.open(service, ReaderTestSupport.serve("b.pdf",
                pdfBytes())), Map.class);
        // For a PDF, the open reply carries a stream URL in p instead of an OFD handle.
        String openPdf = (String) body.get("p");
        HttpHeaders range = new HttpHeaders();
        // The range is inclusive, so bytes 0-4 return five bytes, %PDF-, with status 206.
        range.set("Range", "bytes=0-4");
        ResponseEntity<String> part = rest.exchange(openPdf, org.springframework.http.HttpMethod.GET, new HttpEntity<>(range), String.class);
        assertThat(part.getStatusCode()).isEqualTo(HttpStatus.PARTIAL_CONTENT);
        assertThat(part.getBody()).isEqualTo("%PDF-");
        ResponseEntity<byte[]> whole = rest.getForEntity(openPdf, byte[].class);
        // Without a Range header the whole file comes back as octet-stream with its full length,
        // which relies on pdfBytes producing the same size on each call.
        assertThat(whole.getHeaders().getContentLength()).isEqualTo(pdfBytes().length);
        assertThat(whole.getHeaders().getContentType()).hasToString("application/octet-stream");

        // 字体类的包内文件按分片读取
        ByteArrayResource font = new ByteArrayResource(fontBytes) {
            @Override
            public String getFilename() {
                return "f.ttf";
            }
        };
        post("/fs/write", "u", u, "f", "Doc_0/Res/f.ttf", "v", "0", "file", font);
        post("/fs/save", "u", u);
        // Once written and saved, a .ttf entry is answered with an openFileRange URL instead of
        // its content.
        String rangeUrl = read("Doc_0/Res/f.ttf");
        assertThat(rangeUrl).contains("/fs/openFileRange?u=");
        ResponseEntity<byte[]> fontPart = rest.exchange(java.net.URI.create(rangeUrl), org.springframework.http.HttpMethod.GET,
                new HttpEntity<>(range), byte[].class);
        // The same five-byte range applies to the entry. A plain GET returns every byte, typed
        // application/x-font-ttf.
        assertThat(fontPart.getBody()).containsExactly(java.util.Arrays.copyOf(fontBytes, 5));
        ResponseEntity<byte[]> wholeFont = rest.getForEntity(java.net.URI.create(rangeUrl), byte[].class);
        assertThat(wholeFont.getBody()).containsExactly(fontBytes);
        assertThat(wholeFont.getHeaders().getContentType()).hasToString("application/x-font-ttf");
    }

    private static byte[] pdfBytes() throws Exception {
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void opensFilesOfTheEncryptionProduct() throws Exception {
        byte[] plain = IOUtils.toByteArray(new java.net.URL(url));
        // The layout is the product code bytes followed by the AES cipher text of the plain file.
        // isEncrypted answers true for it and false for the plain URL, and open still yields an
        // OFD.
        byte[] cipher = AESUtil.encrypt(plain, AppConstants.CIPHER_KEY);
        byte[] code = AppConstants.PRODUCT_CODE.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = new byte[code.length + cipher.length];
        System.arraycopy(code, 0, encrypted, 0, code.length);
        System.arraycopy(cipher, 0, encrypted, code.length, cipher.length);
        String encryptedUrl = ReaderTestSupport.serve("enc.ofd", encrypted);

        assertThat(ReaderTestSupport.text(post("/fs/isEncrypted", "f", encryptedUrl).getBody())).isEqualTo("true");
        assertThat(ReaderTestSupport.text(post("/fs/isEncrypted", "f", url).getBody())).isEqualTo("false");
        assertThat(ReaderTestSupport.open(service, encryptedUrl)).contains("\"t\":\"ofd\"");
    }

    @Test
    void rejectsMissingParameters() throws Exception {
        // With u missing, Spring rejects the request with 400. An empty u reaches the controller,
        // which replies 201 with a message inside exactly one yh envelope.
        assertThat(post("/fs/read", "f", "OFD.xml").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        ResponseEntity<String> blank = post("/fs/search", "u", "", "k", "needle");
        assertThat(blank.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(ReaderTestSupport.text(blank.getBody())).isEqualTo("必要参数不可为空！");
        assertThat(blank.getBody()).containsOnlyOnce("<yh");
    }

    /**
     * Posting to /fs/open with no licence yields an envelope whose l attribute is empty.
     */
    @Test
    void openRefusesWithoutLicence() {
        // 运行中的服务没有证书，启动监听器已将授权置为无效
        assertThat(post("/fs/open", "f", url).getBody()).isEqualTo("<yh l=\"\"/>");
    }
}
