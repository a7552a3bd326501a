/*
 * Serves the reader's document operations, keeping all state in the shared cache. open downloads a
 * document into its own directory under TEMP_PATH, and decrypts it first if it starts with the
 * product code. It caches an OFDAttach under both a random uid and an encrypted token u, then
 * returns u to the client. Later calls turn u back into the uid with uid() and then call attach(),
 * which fails once the cache entry has expired. Edits are kept in a per-uid memory map, where
 * entryBytes reads them before the package does, until saveFile writes them into the zip. Every
 * successful reply is AES-encrypted by reply().
 */
package com.yh.zenrovo.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.license.LicenseService;
import com.yh.zenrovo.model.cache.MemoryData;
import com.yh.zenrovo.model.cache.OFDAttach;
import com.yh.zenrovo.model.cache.OFDCache;
import com.yh.zenrovo.model.sign.OESInfo;
import com.yh.zenrovo.model.sign.SignInfo;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.EHcacheUtil;
import com.yh.zenrovo.util.FileDownloader;
import com.yh.zenrovo.util.MimeTypeDetector;
import com.yh.zenrovo.util.OfdXmlFactory;
import com.yh.zenrovo.util.RuntimeConfig;
import com.yh.zenrovo.util.XmlResult;
import com.yh.zenrovo.util.YHHelp;
import com.yh.zenrovo.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 阅读服务的文档访问：打开、读取、编辑保存、摘要、搜索、下载、签章
 * <p>
 * 打开时文档下载到 AppConstants.TEMP_PATH/文件ID/ 下，文档以 uid 标识并缓存；客户端持有的 u 为 uid 的加密值。
 */
@Service("yhFileAccessService")
public class FileAccessService {

    private static final Logger logger = LoggerFactory.getLogger(FileAccessService.class);

    /**
     * 文档标识 u 的加密key
     */
    private static final String TOKEN_KEY = "YOUR-16-BYTE-KEY";

    /**
     * 应答内容的加密key
     */
    private static final String BODY_KEY = "CHANGE_ME_AESKEY";

    /**
     * 按分片读取（/fs/openFileRange）的包内文件类型
     */
    private static final List<String> RANGE_TYPES = Arrays.asList("ttf", "otf");

    /**
     * A single process-wide cache holds every key this service uses: uid, token, file ID,
     * per-document keys, and sign task IDs.
     */
    private final EHcacheUtil cache = EHcacheUtil.getInstance();

    @Autowired
    private WaterMarkService waterMarkService;

    @Autowired
    private SignatureService signatureService;

    @Autowired
    private DocumentSearchService documentSearchService;

    /**
     * 打开文档
     *
     * @param f      文档在调用方系统中的地址
     * @param c      前端安全加密配置参数
     * @param cookie 访问文档地址时携带的cookie
     */
    public XmlResult openOfdDocument(String f, String c, String cookie) throws Exception {
        // The licence is checked before anything is downloaded or written.
        LicenseService.assertLicensed();
        return open(f, cookie);
    }

    /**
     * 下载并缓存文档（证书校验之后）
     */
    private XmlResult open(String f, String cookie) throws Exception {
        // The random file ID names both the temporary directory and the stored file, so each open
        // gets its own directory even for the same source.
        String fileId = DocumentUtils.randomId();
        Path dir = Files.createDirectories(Paths.get(AppConstants.TEMP_PATH, fileId));
        // 文件ID在缓存中时临时目录不会被清理
        cache.put(OFDCache.getOFDFileIDKey(fileId), fileId);
        byte[] bytes = download(f, cookie);
        if (isEncrypted(bytes)) {
            // The product code prefix is removed before decrypting the rest with the cipher key.
            bytes = AESUtil.decrypt(Arrays.copyOfRange(bytes, productCode().length, bytes.length), AppConstants.CIPHER_KEY);
        }
        String suffix = MimeTypeDetector.getFileSuffix(new ByteArrayInputStream(bytes));
        if (!"ofd".equals(suffix) && !"pdf".equals(suffix)) {
            throw new RuntimeException("不支持的文件格式【" + suffix + "】！");
        }
        // The file is named by the detected format, not by the source name, so format checks
        // elsewhere that use the path suffix see ".ofd" or ".pdf".
        Path file = Files.write(dir.resolve(fileId + "." + suffix), bytes);
        // The display name is the last path segment before any query, URL-decoded. For example,
        // a/b/report%20v2.ofd?t=1 gives "report v2.ofd". If that name lacks the detected suffix,
        // it is replaced by the file ID plus the suffix.
        String fileName = FilenameUtils.getName(URLDecoder.decode(f.split("\\?")[0], StandardCharsets.UTF_8.name()));
        if (!fileName.toLowerCase().endsWith("." + suffix)) {
            fileName = fileId + "." + suffix;
        }
        String uid = DocumentUtils.randomId();
        // The token encrypts the uid and the file ID, joined by UID_KEY; uid() later recovers the
        // part before that separator.
        String token = AESUtil.encryptToBase64(uid + AppConstants.UID_KEY + fileId, TOKEN_KEY);
        OFDAttach attach = new OFDAttach(uid, fileName, file.toString(), null, null, new HashSet<>());
        cache.put(uid, attach);
        // Caching the same attach under the token lets removeFile and closeFile work on the token
        // key directly.
        cache.put(token, attach);
        cache.put(OFDCache.getOFDFileNameKey(uid), fileName);
        cache.put(OFDCache.getOFDMemoryDataMapKey(uid), new HashMap<String, MemoryData>());
        // Only OFD packages have their structure read; a PDF is served through the /openPDF path
        // returned as "p".
        if ("ofd".equals(suffix)) {
            loadStructure(uid, file.toString());
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("u", token);
        body.put("n", fileName);
        body.put("t", suffix);
        if ("pdf".equals(suffix)) {
            body.put("p", "/openPDF?fileName=" + fileId + "/" + file.getFileName());
        }
        logger.info("打开文档【{}】，文档标识【{}】", fileName, uid);
        return reply(new ObjectMapper().writeValueAsString(body));
    }

    /**
     * 缓存各文档的入口文件、最大对象ID和水印公共资源文件
     */
    private void loadStructure(String uid, String filePath) throws Exception {
        byte[] ofdBytes = ZipUtils.readEntryBytes(filePath, "OFD.xml");
        if (null == ofdBytes) {
            throw new RuntimeException("OFD文档结构有误，OFD.xml不存在！");
        }
        Map<String, Integer> permissions = new LinkedHashMap<>();
        // Each DocBody is handled by its position i, which becomes the document index used in the
        // cache keys and in watermark layers.
        List<Element> docBodies = OfdXmlFactory.parseXml(new String(ofdBytes, StandardCharsets.UTF_8)).getRootElement().elements("DocBody");
        for (int i = 0; i < docBodies.size(); i++) {
            String docRoot = YHHelp.stripLeadingSlash(docBodies.get(i).element("DocRoot").getTextTrim());
            // Maps each document's root entry path to its index. readFileContent uses the keys to
            // spot root files, and removeFile uses the values to delete per-document keys.
            permissions.put(docRoot, i);
            byte[] docBytes = ZipUtils.readEntryBytes(filePath, docRoot);
            if (null == docBytes) {
                throw new RuntimeException("OFD文档结构有误，入口文件【" + docRoot + "】不存在！");
            }
            Element commonData = OfdXmlFactory.parseXml(new String(docBytes, StandardCharsets.UTF_8)).getRootElement().element("CommonData");
            // Throws if CommonData or MaxUnitID is missing or not an integer, and the whole open
            // then fails.
            cache.put(OFDCache.getDocumentMaxUnitIDKey(uid, i), Integer.parseInt(commonData.elementTextTrim("MaxUnitID")));
            Document shadeRes = OfdXmlFactory.createOfdDocument("Res");
            shadeRes.getRootElement().addAttribute("BaseLoc", "Res");
            // Stores an empty Res file under the uid plus its package path. entryBytes finds it by
            // the same key when the client requests the PublicRes that readFileContent adds to the
            // root file.
            cache.put(uid + YHHelp.resolvePath(AppConstants.SHADE_RES_FILE, docRoot), shadeRes.asXML().getBytes(StandardCharsets.UTF_8));
        }
        cache.put(OFDCache.getOFDPermissionKey(uid), permissions);
    }

    /**
     * 读取文档包内的文件
     *
     * @param u          文档标识
     * @param f          包内文件路径
     * @param c          前端安全加密配置参数
     * @param o          读取范围（字节偏移 起-止），为空时读取全部
     * @param requestUrl 本次请求地址
     */
    @SuppressWarnings("unchecked")
    public XmlResult readFileContent(String u, String f, String c, String o, String requestUrl) throws Exception {
        String uid = uid(u);
        OFDAttach attach = attach(uid);
        String entry = YHHelp.stripLeadingSlash(f);
        String ext = FilenameUtils.getExtension(entry).toLowerCase();
        // Font files are not returned inline. The reply is instead a /openFileRange address that
        // carries the same token and entry.
        if (RANGE_TYPES.contains(ext)) {
            // 字体等较大的文件返回分片读取地址
            return reply(requestUrl.replaceAll("/read$", "/openFileRange") + "?u=" + URLEncoder.encode(u, StandardCharsets.UTF_8.name())
                    + "&f=" + URLEncoder.encode(entry, StandardCharsets.UTF_8.name()));
        }
        byte[] data = entryBytes(uid, attach, entry);
        if (null == data) {
            throw new RuntimeException("文件【" + entry + "】不存在！");
        }
        Map<String, Integer> permissions = (Map<String, Integer>) cache.get(OFDCache.getOFDPermissionKey(uid));
        // For a document root file, a PublicRes reference to the stored watermark resource file is
        // added into CommonData.
        if (null != permissions && permissions.containsKey(entry)) {
            // 文档入口文件中加入水印公共资源文件
            Document document = OfdXmlFactory.parseXml(new String(data, StandardCharsets.UTF_8));
            document.getRootElement().element("CommonData").add(OfdXmlFactory.createOfdTextElement("PublicRes", AppConstants.SHADE_RES_FILE));
            data = document.asXML().getBytes(StandardCharsets.UTF_8);
        } else if (null != permissions && entry.endsWith("Content.xml")) {
            data = addWatermarkLayer(uid, attach, entry, data, permissions);
        }
        if (StringUtils.isNotBlank(o)) {
            String[] range = o.split("-");
            int start = Integer.parseInt(range[0].trim());
            // The range is inclusive, and its end is clamped to the data. For example, "0-99" on
            // 50 bytes returns bytes 0–49, and "100-" (which splits into one part) reads to the
            // end. A start outside the data makes copyOfRange throw.
            int end = range.length > 1 ? Math.min(Integer.parseInt(range[1].trim()), data.length - 1) : data.length - 1;
            data = Arrays.copyOfRange(data, start, end + 1);
        }
        // XML is returned as text and everything else as Base64; both are then encrypted by
        // reply().
        return reply("xml".equals(ext) ? new String(data, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(data));
    }

    /**
     * 页面内容中加入当前的水印图层
     */
    private byte[] addWatermarkLayer(String uid, OFDAttach attach, String entry, byte[] data, Map<String, Integer> permissions) throws Exception {
        for (Map.Entry<String, Integer> doc : permissions.entrySet()) {
            // Every document root is parsed and its Pages searched for the page whose resolved
            // BaseLoc equals the requested entry.
            Document document = OfdXmlFactory.parseXml(new String(entryBytes(uid, attach, doc.getKey()), StandardCharsets.UTF_8));
            List<Element> pages = document.getRootElement().element("Pages").elements("Page");
            for (int i = 0; i < pages.size(); i++) {
                if (entry.equals(YHHelp.resolvePath(pages.get(i).attributeValue("BaseLoc"), doc.getKey()))) {
                    // i is the page index within its document and doc.getValue() is the document
                    // index. A null layer means no watermark, and the content is returned
                    // unchanged.
                    Element layer = waterMarkService.createWatermarkLayerEle(uid, i, doc.getValue());
                    if (null == layer) {
                        return data;
                    }
                    Document page = OfdXmlFactory.parseXml(new String(data, StandardCharsets.UTF_8));
                    page.getRootElement().element("Content").add(layer);
                    return page.asXML().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return data;
    }

    /**
     * 包内文件内容：先取已编辑未保存的内容，再取缓存中的附加文件，最后读取文档包
     */
    @SuppressWarnings("unchecked")
    private byte[] entryBytes(String uid, OFDAttach attach, String entry) throws Exception {
        Map<String, MemoryData> memory = (Map<String, MemoryData>) cache.get(OFDCache.getOFDMemoryDataMapKey(uid));
        // Unsaved edits take precedence over everything else, so a client reads back what it wrote
        // before saveFile.
        if (null != memory && memory.containsKey(entry)) {
            return memory.get(entry).getData();
        }
        Object cached = cache.get(uid + entry);
        // Only byte arrays are taken from the cache, since the same uid-prefixed key space also
        // holds other values.
        if (cached instanceof byte[]) {
            return (byte[]) cached;
        }
        return ZipUtils.readEntryBytes(attach.getFilePath(), entry);
    }

    /**
     * 文档摘要
     *
     * @param m 摘要算法
     * @param d 文档序号
     */
    public XmlResult readDocument(String u, String c, String m, String d) throws Exception {
        OFDAttach attach = attach(uid(u));
        // A missing or non-numeric document index falls back to 0.
        return reply(signatureService.buildDigest(attach, m, NumberUtils.toInt(d, 0)));
    }

    /**
     * 写入包内文件（分块写入时按顺序号追加），保存前只在内存中
     *
     * @param f    包内文件路径
     * @param v    分块顺序号，0或空为第一块
     * @param file 文件内容
     */
    @SuppressWarnings("unchecked")
    public XmlResult saveFileContent(String u, String f, String v, String c, MultipartFile file) throws Exception {
        String uid = uid(u);
        // Called only to fail early when the document has expired.
        attach(uid);
        Map<String, MemoryData> memory = (Map<String, MemoryData>) cache.get(OFDCache.getOFDMemoryDataMapKey(uid));
        String entry = YHHelp.stripLeadingSlash(f);
        byte[] data = null == file ? new byte[0] : file.getBytes();
        MemoryData previous = memory.get(entry);
        // A blank or "0" sequence number replaces the stored entry; any other value appends to the
        // data already stored. For example, "0" with 100 bytes and then "1" with 50 bytes stores
        // 150 bytes. With no earlier data, the chunk is stored alone.
        if (null != previous && StringUtils.isNotBlank(v) && !"0".equals(v)) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(previous.getData());
            joined.write(data);
            data = joined.toByteArray();
        }
        // The type depends only on the ".xml" suffix of the entry path.
        memory.put(entry, new MemoryData(entry.endsWith(".xml") ? MemoryData.DataType.TEXT : MemoryData.DataType.BYTE, data));
        return reply("ok");
    }

    /**
     * 把已写入的内容保存到文档
     */
    @SuppressWarnings("unchecked")
    public XmlResult saveFile(String u) throws Exception {
        String uid = uid(u);
        OFDAttach attach = attach(uid);
        Map<String, MemoryData> memory = (Map<String, MemoryData>) cache.get(OFDCache.getOFDMemoryDataMapKey(uid));
        // An empty map leaves the package untouched. After writing, the map is cleared, so later
        // reads go back to the package.
        if (!memory.isEmpty()) {
            ZipUtils.saveToZip(attach.getFilePath(), memory);
            memory.clear();
        }
        return reply("ok");
    }

    /**
     * 关闭文档，删除缓存；deleteFiles 时同时删除临时文件
     */
    @SuppressWarnings("unchecked")
    public void removeFile(String u, boolean deleteFiles) throws Exception {
        String uid = uid(u);
        OFDAttach attach = (OFDAttach) cache.get(uid);
        Map<String, Integer> permissions = (Map<String, Integer>) cache.get(OFDCache.getOFDPermissionKey(uid));
        // Per-document keys are found through the root path map, so they are deleted before the
        // map itself goes with the uid keys.
        if (null != permissions) {
            for (Map.Entry<String, Integer> doc : permissions.entrySet()) {
                cache.delete(OFDCache.getDocumentMaxUnitIDKey(uid, doc.getValue()));
                cache.delete(uid + YHHelp.resolvePath(AppConstants.SHADE_RES_FILE, doc.getKey()));
            }
        }
        OFDCache.getKeysByUUID(uid).forEach(cache::delete);
        cache.delete(uid);
        cache.delete(u);
        // Files are deleted only when the attach was still cached, because its path is needed to
        // find the directory.
        if (null != attach && deleteFiles) {
            // The parent is TEMP_PATH/fileId, so its name is the file ID whose cache key kept the
            // directory from being cleaned.
            Path dir = Paths.get(attach.getFilePath()).getParent();
            cache.delete(OFDCache.getOFDFileIDKey(dir.getFileName().toString()));
            ZipUtils.deleteRecursively(dir.toString());
        }
    }

    /**
     * 保持文档活动状态（访问缓存以延长其有效期）
     */
    public XmlResult closeFile(String u) throws Exception {
        String uid = uid(u);
        OFDAttach attach = attach(uid);
        // Values are read only for their side effect on expiry; nothing is changed.
        cache.get(u);
        cache.get(OFDCache.getOFDFileIDKey(Paths.get(attach.getFilePath()).getParent().getFileName().toString()));
        OFDCache.getKeysByUUID(uid).forEach(cache::get);
        return reply("ok");
    }

    /**
     * 生成下载地址 /fs/downloadFile?u=..&uwm=..
     *
     * @param m 是否添加下载水印（加密值）
     */
    public XmlResult buildFileUrl(String u, String requestUrl, String m) throws Exception {
        attach(uid(u));
        // Only a trailing "/download" in the request URL is replaced.
        String url = requestUrl.replaceAll("/download$", "/downloadFile") + "?u=" + URLEncoder.encode(u, StandardCharsets.UTF_8.name());
        if (StringUtils.isNotBlank(m)) {
            url += "&uwm=" + URLEncoder.encode(m, StandardCharsets.UTF_8.name());
        }
        return reply(url);
    }

    /**
     * 下载文档，OFD文档带上当前水印
     */
    public ResponseEntity<FileSystemResource> downloadFile(String u, boolean withWatermark) {
        try {
            String uid = uid(u);
            OFDAttach attach = attach(uid);
            Path path = Paths.get(attach.getFilePath());
            if (path.toString().endsWith(".ofd")) {
                // Only OFD files get a watermarked copy, and the copy is used only if it exists as
                // a regular file; otherwise the stored file is sent.
                Path marked = waterMarkService.addWaterMark(uid, withWatermark);
                if (Files.isRegularFile(marked)) {
                    path = marked;
                }
            }
            String fileName = (String) cache.get(OFDCache.getOFDFileNameKey(uid));
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString())
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(new FileSystemResource(path));
        } catch (Exception e) {
            // Any failure, including an expired token, is logged and answered with 404 instead of
            // being thrown.
            logger.error("文件下载异常", e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
    }

    /**
     * /openPDF 读取的本地文件（临时目录下的相对路径）
     */
    public String resolveFilePath(String fileName, String cookie) {
        Path base = Paths.get(AppConstants.TEMP_PATH).toAbsolutePath().normalize();
        // Normalising before the prefix check makes paths such as "../x" that resolve outside
        // TEMP_PATH fail, as do missing files. open's "p" value supplies fileId/fileId.pdf,
        // relative to this base.
        Path file = base.resolve(fileName).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            throw new RuntimeException("文件【" + fileName + "】不存在！");
        }
        return file.toString();
    }

    /**
     * 搜索关键字
     *
     * @param k  关键字
     * @param d  文档序号
     * @param v  版本号
     * @param s  搜索顺序
     * @param p  起始页序号
     * @param st 是否统计全部页面
     */
    public XmlResult searchDocument(String u, String k, String c, String d, String v, String s, String p, String st) throws Exception {
        OFDAttach attach = attach(uid(u));
        // A blank document index, start page or order defaults to "0", and a non-numeric version
        // becomes 0.
        Object result = documentSearchService.search(attach.getFilePath(), StringUtils.defaultIfBlank(d, "0"), NumberUtils.toInt(v, 0),
                StringUtils.defaultIfBlank(p, "0"), k, StringUtils.defaultIfBlank(s, "0"), Boolean.parseBoolean(st));
        return reply(new ObjectMapper().writeValueAsString(result));
    }

    /**
     * 签章服务提供方列表
     */
    public XmlResult listOesInfo(String u, String c) throws Exception {
        attach(uid(u));
        // The list always has one entry with a fixed provider code.
        OESInfo oes = new OESInfo();
        oes.setP("JIT");
        return reply(new ObjectMapper().writeValueAsString(Collections.singletonList(oes)));
    }

    /**
     * 签章网关中可用的印章列表（不含证书序列号）
     *
     * @param sp 签章服务提供方
     */
    public XmlResult listSignInfo(String u, String sp, String c) throws Exception {
        attach(uid(u));
        return reply(new ObjectMapper().writeValueAsString(signatureService.listSeals(signatureService.jitInfo())));
    }

    /**
     * 发起签章任务，返回任务ID；签章在后台执行，进度写入缓存
     */
    public XmlResult startSignTask(SignInfo signInfo) throws Exception {
        String taskId = DocumentUtils.randomId();
        // Progress starts at INIT so a poll made before the task runs finds a value.
        cache.put(taskId, AppConstants.ProgressStatus.INIT.getValue());
        // With no executor given, the task runs on the common ForkJoinPool. Any exception is
        // logged and sets the progress to ERROR.
        CompletableFuture.runAsync(() -> {
            try {
                signatureService.sign(taskId, signInfo);
            } catch (Exception e) {
                logger.error("签章任务【{}】失败", taskId, e);
                cache.put(taskId, AppConstants.ProgressStatus.ERROR.getValue());
            }
        });
        return reply(taskId);
    }

    /**
     * 签章任务进度
     *
     * @param t 任务ID
     */
    public XmlResult getSignProgress(String u, String t) throws Exception {
        attach(uid(u));
        Object progress = cache.get(t);
        // A task ID with no cached progress is reported as ERROR.
        return reply(String.valueOf(null == progress ? AppConstants.ProgressStatus.ERROR.getValue() : progress));
    }

    /**
     * 文档中的签章信息
     */
    public XmlResult getSignInfo(String u, String i, String c) throws Exception {
        OFDAttach attach = attach(uid(u));
        return reply(new ObjectMapper().writeValueAsString(signatureService.getSignatureResults(attach.getFilePath())));
    }

    /**
     * 文档是否为文件加密产品加密的文件
     */
    public XmlResult isEncrypted(String f, String c) throws Exception {
        return reply(String.valueOf(isEncrypted(download(f, null))));
    }

    private boolean isEncrypted(byte[] bytes) {
        byte[] code = productCode();
        // The content must be strictly longer than the product code and start with it. For
        // example, with a 4-byte code, a 4-byte file that equals the code is not treated as
        // encrypted.
        return bytes.length > code.length && Arrays.equals(Arrays.copyOf(bytes, code.length), code);
    }

    private static byte[] productCode() {
        return AppConstants.PRODUCT_CODE.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] download(String f, String cookie) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileDownloader.download(f, cookie, out);
        return out.toByteArray();
    }

    /**
     * 解密文档标识，取 UID_KEY 之前的部分
     */
    private static String uid(String u) throws Exception {
        // String.split treats UID_KEY as a regular expression, and the first part is the uid.
        return AESUtil.decryptFromBase64ToString(u, TOKEN_KEY).split(AppConstants.UID_KEY)[0];
    }

    private OFDAttach attach(String uid) {
        OFDAttach attach = (OFDAttach) cache.get(uid);
        if (null == attach) {
            throw new RuntimeException("文件已失效！");
        }
        return attach;
    }

    /**
     * 成功应答：内容加密，长度为明文字节数，附带授权密钥
     */
    private static XmlResult reply(String text) throws Exception {
        XmlResult result = new XmlResult();
        // The length is the UTF-8 byte count of the plaintext, not of the encrypted text. For
        // example, "ok" gives "2".
        result.setFileLength(text.getBytes(StandardCharsets.UTF_8).length + "");
        result.setText(AESUtil.encryptToBase64(text, BODY_KEY));
        result.setFk(RuntimeConfig.appKey);
        return result;
    }
}
