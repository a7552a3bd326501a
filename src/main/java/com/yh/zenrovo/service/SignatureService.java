/*
 * Signs OFD files through a remote seal gateway and reads back the seals already embedded in an
 * OFD package. The signing path decrypts the request fields and loads the user's cached file. It
 * then queries the gateway's seal list to find the seal's certificate serial number, posts the
 * file with its stamp position, and overwrites the file with the returned signed bytes, recording
 * progress in the cache under the task id. buildDigest hashes the package entries under one
 * document root into a Digest XML of Reference elements. getSignatureResults walks OFD.xml, each
 * document's Signatures file and each signature's ASN.1 data on a shared thread pool to build seal
 * images and stamp positions.
 */
package com.yh.zenrovo.service;

import com.alibaba.fastjson.JSONObject;
import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.model.cache.MemoryData;
import com.yh.zenrovo.model.cache.OFDAttach;
import com.yh.zenrovo.model.cache.OFDCache;
import com.yh.zenrovo.model.sign.JitInfo;
import com.yh.zenrovo.model.sign.SealInfo;
import com.yh.zenrovo.model.sign.SignInfo;
import com.yh.zenrovo.sign.SignatureResult;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.EHcacheUtil;
import com.yh.zenrovo.util.IoUtils;
import com.yh.zenrovo.util.OfdXmlFactory;
import com.yh.zenrovo.util.YHHelp;
import com.yh.zenrovo.util.http.ByteHolder;
import com.yh.zenrovo.util.http.DataCodec;
import com.yh.zenrovo.util.http.HmacSigner;
import com.yh.zenrovo.util.http.HttpRequester;
import com.yh.zenrovo.util.ZipUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.jcajce.provider.digest.MD5;
import org.bouncycastle.jcajce.provider.digest.SHA1;
import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.bouncycastle.jcajce.provider.digest.SHA512;
import org.bouncycastle.jcajce.provider.digest.SM3;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 签名逻辑类
 */
@Service("yhSignatureService")
public class SignatureService {
    private static final Logger logger = LoggerFactory.getLogger(SignatureService.class);
    private Integer sequence = 1;
    /**
     * One static HTTP client is shared by every instance of this service and serves both gateway
     * requests, the seal list query and the signing post.
     */
    private static HttpRequester httpClient = new HttpRequester();
    // 多线程处理图片相关
    private static final int poolSize = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * Fixed pool sized at half the available processors but at least one thread (8 cores give 4).
     * The unbounded queue means extra seal-parsing tasks wait instead of being rejected, and
     * daemon threads do not keep the JVM alive.
     */
    ExecutorService executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue(), new BasicThreadFactory.Builder().namingPattern("task-sign-pool-%d").daemon(true).build());

    /**
     * 签章网关地址
     */
    @Value("${jit.host:}")
    private String jitHost;

    /**
     * Defaults to empty when the property is absent; the blank value is copied into JitInfo, and
     * callers refuse to proceed when checkParams returns false.
     */
    @Value("${jit.accessId:}")
    private String jitAccessId;

    /**
     * Used only as the HMAC key for the Authorization header in sign and listSeals.
     */
    @Value("${jit.accessKey:}")
    private String jitAccessKey;

    /**
     * 签章请求字段的解密密钥
     */
    @Value("${sign.fieldKey}")
    private String fieldKey;


    /**
     * 调用jit接口对文件签章
     *
     * @param taskId    任务id
     * @param signInfo  签名信息
     * @throws Exception 抛出异常
     */
    public void sign(String taskId, SignInfo signInfo) throws Exception {
        // 对信息进行解密，解密为明文信息
        decryptInfo(signInfo, fieldKey);

        // After decryptInfo, U holds the plain user id, which keys both the cached OFDAttach and,
        // through OFDCache, the cached file name.
        String userId = signInfo.getU();
        EHcacheUtil cache = EHcacheUtil.getInstance();
        OFDAttach attach = (OFDAttach) cache.get(userId);
        String fileName = (String) cache.get(OFDCache.getOFDFileNameKey(userId));
        // If either cache entry is missing, the file is no longer available, so signing stops
        // before anything is read or sent.
        if ((null == attach) || (null == fileName)) {
            throw new RuntimeException("文件已失效！");
        }
        // The whole OFD is read into memory because it travels Base64-encoded inside the JSON
        // body.
        byte[] data = Files.readAllBytes(Paths.get(attach.getFilePath()));
        // 进度条状态-转动
        putStatus(taskId, 60);

        // 获取jit印章接口配置
        JitInfo jitInfo = jitInfo();
        // Checking here gives a clear configuration error before the seal list request; listSeals
        // repeats the same check on its own.
        if(null==jitInfo||!jitInfo.checkParams()){
            throw new RuntimeException("签章失败，jit签章配置信息不可为空");
        }
        //1、查询印章列表
        List<SealInfo> sealInfos = listSeals(jitInfo);
        List<SealInfo> realSealInfo = sealInfos.stream().filter(t -> t.getId().equals(signInfo.getI())).collect(Collectors.toList());
        String serialNumberStr="";
        if(null != realSealInfo && realSealInfo.size() >0){
            serialNumberStr = realSealInfo.get(0).getSerialNumber();
            if (StringUtils.isBlank(serialNumberStr)) {
                throw new RuntimeException("签章失败，未找到签章["+signInfo.getI()+"]对应的证书id");
            }
        }else{
            throw new RuntimeException("签章失败，未找到签章["+signInfo.getI()+"]对应的证书id");
        }

        Map<String, String> headerMap = new HashMap<>();
        // Second-precision server-local timestamp; it must be in headerMap before buildSignature
        // runs because the signature covers the headers present at that moment.
        String afDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        headerMap.put("af-access-id",jitInfo.getAccessId());
        headerMap.put("af-date", afDate);
        JSONObject requestBody = new JSONObject();
        // ofd文件base64
        requestBody.put("ofdData", DataCodec.encode(data));
        requestBody.put("sealId",signInfo.getI());
        requestBody.put("serialNumber",serialNumberStr);
        requestBody.put("x",signInfo.getX());
        requestBody.put("y",signInfo.getY());
        requestBody.put("page",signInfo.getP());
        // The HMAC covers the headers collected so far plus the UTF-8 body bytes. The body is
        // serialised again for the post, so requestBody must not change between the two
        // toJSONString calls.
        String auth = HmacSigner.buildSignature(headerMap,requestBody.toJSONString().getBytes(StandardCharsets.UTF_8), jitInfo.getAccessKey());
        // Authorization is added after the signature is computed, so it is not part of the signed
        // headers.
        headerMap.put("Authorization",auth);
        // 调用jit印章接口，获得签章后的OFD数据
        ByteHolder res=null;
        // Any transport failure is replaced by a generic signing error; the original stack trace
        // only goes to standard error.
        try {
             res =httpClient.post(jitInfo.getHost(),headerMap, requestBody.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("签章失败，签章过程发生异常！");
        }
        // errorCode "0" marks success; any other value, including a missing errorCode, takes the
        // else branch and reports the gateway's code and message.
        JSONObject returnResultJson = JSONObject.parseObject(new String(res.getData()));
        if ("0".equals(returnResultJson.getString("errorCode"))) {
            // The signed OFD overwrites the original in place, so the cached attach path now
            // points at the signed version. Progress is set to finished only after this write
            // succeeds.
            Files.write(Paths.get(attach.getFilePath()), DataCodec.decode(returnResultJson.getString("ofdData")));
            putStatus(taskId, AppConstants.ProgressStatus.FINISHED.getValue());
        } else {
            throw new RuntimeException("签章失败，错误码[" + returnResultJson.getString("errorCode")  + "]，错误信息[" + returnResultJson.getString("errorMsg")+ "]");
        }


    }

    /**
     * @param taskId    任务id
     * @param signInfo  签名信息
     * @throws Exception 抛出异常
     */
    public void preSign(String taskId, SignInfo signInfo) throws Exception {

    }

    /**
     * 解密签名信息中的加密字段
     *
     * @param signInfo  签名信息对象，存储加密字段密文
     * @throws Exception 抛出异常
     */
    private void decryptInfo(SignInfo signInfo, String secretKey) throws Exception {
        // 解密各字段
        signInfo.setU(AESUtil.decryptFromBase64ToString(signInfo.getU(),"YOUR-16-BYTE-KEY").split(AppConstants.UID_KEY)[0]);
        // Unlike U, which is split on UID_KEY and keeps only the part before it, these fields are
        // decrypted whole with the configured field key. Each setter replaces the ciphertext in
        // the same object, so the SignInfo must still hold ciphertext when this runs.
        signInfo.setD(AESUtil.decryptFromBase64ToString(signInfo.getD(),secretKey));
        signInfo.setP(AESUtil.decryptFromBase64ToString(signInfo.getP(),secretKey));
        signInfo.setI(AESUtil.decryptFromBase64ToString(signInfo.getI(),secretKey));
        signInfo.setX(AESUtil.decryptFromBase64ToString(signInfo.getX(),secretKey));
        signInfo.setY(AESUtil.decryptFromBase64ToString(signInfo.getY(),secretKey));
        signInfo.setB(AESUtil.decryptFromBase64ToString(signInfo.getB(),secretKey));
    }

    /**
     * 计算字节数据的摘要，计算后关闭流
     *
     * @param data 数据
     */
    private byte[] digestBytes(MessageDigest messageDigest,byte[] data) throws IOException {
        // Wrapping the array in DigestInputStream feeds every byte read into the digest.
        try (InputStream is = new ByteArrayInputStream(data); DigestInputStream dis = new DigestInputStream(is, messageDigest)) {
            byte[] buffer = new byte[4096];
            // The loop body is empty because reading is what updates the digest; digest() then
            // returns the hash and resets the MessageDigest.
            while (dis.read(buffer) > -1) {
            }
            return messageDigest.digest();
        }
    }

    /**
     * 查找签名用的印章
     *
     * @param sealId 印章id
     * @return 签名印签
     */
    private SealInfo findSeal(String sealId, String tempId) throws Exception {
        // 从印章列表获取签名用的印章
        List<SealInfo> sealInfos = listSeals(jitInfo());
        // Uses the same first-match rule as sign but reports an absent seal by its id.
        List<SealInfo> realSealInfo =  sealInfos.stream().filter(t -> t.getId().equals(sealId)).collect(Collectors.toList());
        if(null==realSealInfo||realSealInfo.size()<1){
            throw new RuntimeException("签章失败，签章不存在，id["+sealId+"]");
        }else{
            return realSealInfo.get(0);
        }
    }

    /**
     * 签章网关配置（host、accessId、accessKey 来自服务配置）
     */
    public JitInfo jitInfo() {
        // A new JitInfo is built from the injected properties on every call, so changing a
        // returned object does not affect later calls.
        JitInfo jitInfo = new JitInfo();
        jitInfo.setHost(jitHost);
        jitInfo.setAccessId(jitAccessId);
        jitInfo.setAccessKey(jitAccessKey);
        return jitInfo;
    }

    /**
     * 向签章网关查询印章列表（与签章请求相同的签名请求）
     */
    public List<SealInfo> listSeals(JitInfo jitInfo) throws Exception {
        // Throws before any request is built when the config fails checkParams.
        if (!jitInfo.checkParams()) {
            throw new RuntimeException("签章失败，jit签章配置信息不可为空");
        }
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("af-access-id", jitInfo.getAccessId());
        headerMap.put("af-date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JSONObject body = new JSONObject();
        // The body only names the sealList method; the same byte array is both signed and posted,
        // so the HMAC always matches what is sent.
        body.put("method", "sealList");
        byte[] bodyBytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        headerMap.put("Authorization", HmacSigner.buildSignature(headerMap, bodyBytes, jitInfo.getAccessKey()));
        // Unlike sign, the response is decoded as UTF-8 and transport errors reach the caller
        // unchanged.
        JSONObject result = JSONObject.parseObject(new String(httpClient.post(jitInfo.getHost(), headerMap, bodyBytes).getData(), StandardCharsets.UTF_8));
        if (!"0".equals(result.getString("errorCode"))) {
            throw new RuntimeException("查询印章失败，错误码[" + result.getString("errorCode") + "]，错误信息[" + result.getString("errorMsg") + "]");
        }
        // On success the seals array is mapped field by field onto SealInfo; sign and findSeal
        // then match these entries by getId.
        return result.getJSONArray("seals").toJavaList(SealInfo.class);
    }

    /**
     * 向缓存中存入签名进度
     *
     * @param taskId 任务id
     * @param status 状态
     */
    private void putStatus(String taskId, int status) {
        // Progress shares the cache with the file data and is keyed by the raw task id; sign
        // writes 60 before the gateway call and the FINISHED value after the signed file is saved.
        EHcacheUtil.getInstance().put(taskId, status);
    }

    /**
     * 路径统一处理,前面是否有/
     *
     * @param path   文件路径
     * @param header 路径前是否有/ true是有
     */
    private String normalizePath(String path, boolean header) {
        // With header true a missing slash is added, so "Doc_0/Document.xml" becomes
        // "/Doc_0/Document.xml". With header false one leading slash is removed, so "//a" becomes
        // "/a". Otherwise the path is returned unchanged.
        if (header && !path.startsWith("/")) {
            return "/" + path;
        }
        if (!header && path.startsWith("/")) {
            return path.substring(1);
        }
        return path;
    }

    /**
     * 小数点后保留2位
     *
     * @param origin 要小数拆分的数字
     * @return 保留2位小数的小数，重新赋值
     */
    private double roundTwo(Double origin) {
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros: 3.14159 gives
        // 3.14 and 2.5 stays 2.5.
        return Double.parseDouble(new DecimalFormat("#.##").format(origin));
    }

    /**
    * 遍历固定目录下以指定前缀开头的文件
    *
    * @param folder   文件名前缀
    * @return 文件数据
    * @throws IOException IO异常
    */
    public static Map<String,byte[]> loadFiles (String folder)throws IOException{
        Map<String,byte[]> data=new HashMap<>();
        File ofdFiles=new File("D:\\拷贝\\公司文件\\可信阅读器\\新建文件夹");
        File[]files=ofdFiles.listFiles();
        for(File file:files){
            if(file.getName().startsWith(folder)){
            }
        }
        return data;
    }

    /**
     * 构建文档摘要
     *
     * @param doc       要签名的文档
     * @param signMethod 摘要算法
     * @param docIndex  文档索引
     * @throws Exception 抛出异常
     */
    public String buildDigest(OFDAttach doc,String signMethod,Integer docIndex) throws Exception {
        // OFD.xml引用文件的摘要保存
        byte[] entryData = ZipUtils.readEntryBytes(doc.getFilePath(), "OFD.xml");

        // OFD.xml is required because its DocBody elements decide which document root is hashed.
        if (null==entryData) {
            throw new RuntimeException("OFD.xml is not found");
        }
        // One MessageDigest is reused for every entry; digest() already resets it, and the
        // explicit reset after each call keeps each entry's hash independent.
        MessageDigest messageDigest =createDigest(signMethod);
        org.dom4j.Document entryDocument = OfdXmlFactory.parseXml(new String(entryData, StandardCharsets.UTF_8));
        List<Element> docBodyList = entryDocument.getRootElement().elements("DocBody");
        // docIndex is zero-based: with two DocBody elements, 0 and 1 are valid and 2 throws.
        if(null==docBodyList||docBodyList.size()<=docIndex){
            throw new RuntimeException("docIndex "+docIndex+" is not found");
        }
        // Only the first segment of DocRoot is kept as a name prefix, so "Doc_0/Document.xml"
        // yields "Doc_0".
        String docRoot=docBodyList.get(docIndex).element("DocRoot").getText().split("/")[0].trim();
        ZipFile zipFile = new ZipFile(doc.getFilePath());
        org.dom4j.Document refDocument = OfdXmlFactory.createPlainDocument("Digest");
        // Entries held in memory for this document's uuid are hashed from the cached bytes instead
        // of the zip, so the digest reflects unsaved edits; a missing map counts as empty.
        Map<String, MemoryData> memoryMap = (Map<String, MemoryData>) EHcacheUtil.getInstance().get(OFDCache.getOFDMemoryDataMapKey(doc.getUuid()));
        if (memoryMap == null) {
            memoryMap = new HashMap<>();
        }
        if (memoryMap.size() > 0) {
            for (Map.Entry<String, MemoryData> iter : memoryMap.entrySet()) {
                String key = iter.getKey();
                // Signature-related entries are skipped, so adding a signature does not change the
                // digest that the signature covers.
                if (this.isExcluded(key)){
                    continue;
                }
                ByteArrayInputStream fin = new ByteArrayInputStream(iter.getValue().getData());
                byte[] checkValue = digestStream(messageDigest, fin);
                messageDigest.reset();
                IoUtils.closeQuietly(fin);
                if (null==checkValue) {
                    throw new RuntimeException("file " + key + " checkValue is null");
                }
                Element refEl = buildReference(key, checkValue);
                refDocument.getRootElement().add(refEl);
            }
        }
        Enumeration<?> enu = zipFile.entries();
        while (enu.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) enu.nextElement();
            String name = entry.getName();
            // A zip entry is hashed when it is under the document root or is OFD.xml, is not
            // signature data or a directory, and was not already hashed from memory. This way no
            // name gets two References.
            if ((name.startsWith(docRoot) || name.equals("OFD.xml")) && !isExcluded(name)
                    && !entry.isDirectory()&&!memoryMap.containsKey(name)) {
                InputStream fin = zipFile.getInputStream(entry);
                byte[] checkValue = digestStream(messageDigest, fin);
                messageDigest.reset();
                fin.close();
                if (null==checkValue) {
                    throw new RuntimeException("file " + name + " checkValue is null");
                }
                Element refEl = buildReference(name, checkValue);
                refDocument.getRootElement().add(refEl);
            }
        }
        zipFile.close();
        // The Digest root holds one Reference per hashed entry, with memory entries first and then
        // zip entries in zip order.
        return refDocument.asXML();
    }

    /**
     * FileRef is the entry name with a leading slash, for example "/Doc_0/Document.xml", and
     * CheckValue is the Base64 of the raw hash bytes.
     */
    private Element buildReference(String fileRef, byte[] checkValue) {
        Element refEl = OfdXmlFactory.createElement("Reference", false).addAttribute("FileRef", "/" + fileRef);
        Element checkValueEl = OfdXmlFactory.createElement("CheckValue", false)
                .addText(Base64.getEncoder().encodeToString(checkValue));
        refEl.add(checkValueEl);
        return refEl;
    }

    /**
     * Accepts an algorithm name or a dotted OID, compared after upper-casing; SHA512 is recognised
     * by name only. Other spellings such as "SHA-256" throw, and each match returns a fresh Bouncy
     * Castle digest.
     */
    private MessageDigest createDigest(String algorithmID) {
        String id = algorithmID.toUpperCase();
        if (id.equals("SM3") || id.equals("1.2.156.10197.1.401")) {
            return new SM3.Digest();
        } else if (id.equals("SHA256") || id.equals("2.16.840.1.101.3.4.2.1")) {
            return new SHA256.Digest();
        } else if ( id.equals("SHA512")) {
            return new SHA512.Digest();
        } else if (id.equals("MD5") || id.equals("1.2.840.113549.2.5")) {
            return new MD5.Digest();
        } else if (id.equals("SHA1") || id.equals("1.3.14.3.2.26")) {
            return new SHA1.Digest();
        }
        throw new RuntimeException(id + " not supported");
    }


    /**
     * Closing the DigestInputStream also closes the wrapped stream, and digest() returns the hash
     * and resets the MessageDigest for the next entry.
     */
    private byte[] digestStream(MessageDigest messageDigest, InputStream is) throws IOException {
        try (DigestInputStream dis = new DigestInputStream(is, messageDigest)) {
            byte[] buffer = new byte[4096];
            while (dis.read(buffer) > -1) {
            }
            return messageDigest.digest();
        }
    }

    /**
     * This is a substring test, not an exact match, so a path such as
     * "Doc_0/Signs/Sign_0/Signature.xml" is excluded through several of these names at once.
     */
    private boolean isExcluded(String name) {
        return name.contains("Signature.xml") || name.contains("SignedValue")
                || name.contains("Signs") || name.contains("Signatures.xml");
    }

    /**
     * 解析OFD文件中的签章信息
     *
     * @param ofdPath OFD文件路径
     * @return 签名结果列表
     * @throws Exception 超时异常
     */
    public List<SignatureResult> getSignatureResults(String ofdPath) throws Exception {
        List<SignatureResult> results = new ArrayList<>();
        byte[] entryData = ZipUtils.readEntryBytes(ofdPath, "OFD.xml");
        // A package without OFD.xml yields an empty list instead of an error.
        if (null == entryData) {
            return results;
        }
        org.dom4j.Document entryDocument = OfdXmlFactory.parseXml(new String(entryData, StandardCharsets.UTF_8));
        int docIndex=0;
        for (Element docBody : entryDocument.getRootElement().elements("DocBody")) {
            // The leading slash is stripped because zip entries are looked up without one.
            String docRootEntry = YHHelp.stripLeadingSlash(docBody.elementText("DocRoot"));
            byte[] docRootData = ZipUtils.readEntryBytes(ofdPath, docRootEntry);
            if (null == docRootData) {
                throw new RuntimeException("文档入口文件【" + docRootEntry + "】不存在！");
            }
            org.dom4j.Document docRootDocument = OfdXmlFactory.parseXml(new String(docRootData, StandardCharsets.UTF_8));
            // This document's Pages element is passed to every signature task so that PageRef ids
            // can be turned into zero-based page positions.
            Element pagesElement = docRootDocument.getRootElement().element("Pages");
            Element sigsElement = docBody.element("Signatures");
            // A DocBody without a Signatures reference, or with an empty one, contributes no
            // results.
            if (null == sigsElement || StringUtils.isBlank(sigsElement.getText())) {
                continue;
            }

            String sigsEntry = YHHelp.stripLeadingSlash(sigsElement.getTextTrim());
            byte[] sigsData = ZipUtils.readEntryBytes(ofdPath, sigsEntry);
            if (null == sigsData) {
                throw new RuntimeException("签章入口文件【" + sigsEntry + "】不存在！");
            }
            org.dom4j.Document sigsDocument = OfdXmlFactory.parseXml(new String(sigsData, StandardCharsets.UTF_8));
            List<Element> signatureElements = sigsDocument.getRootElement().elements("Signature");
            if (null == signatureElements || signatureElements.size() <= 0) {
                docIndex++;
                continue;
            }
            // Each Signature element gets its own task; tasks of one document run in parallel on
            // the shared pool, while documents are processed one after another.
            List<Callable<SignatureResult>> tasks = new ArrayList<>();
            for (Element signatureElement : signatureElements) {
                tasks.add(createSignTask(pagesElement, ofdPath, sigsEntry, signatureElement,docIndex));
            }
            List<Future<SignatureResult>> futures;
            try {
                // invokeAll waits at most 30 seconds for the whole batch and cancels any
                // unfinished tasks. future.get then throws for a cancelled task or rethrows a task
                // failure wrapped in ExecutionException. Results keep the order of the Signature
                // elements.
                futures = executor.invokeAll(tasks, 30000L, TimeUnit.MILLISECONDS);
                for (Future<SignatureResult> future : futures) {
                    results.add(future.get(30000L, TimeUnit.MILLISECONDS));
                }
            } catch (InterruptedException e) {
                // Only an interrupt of the waiting thread produces this timeout message.
                throw new RuntimeException("印章图像处理超过30秒，请提供OFD文件分析原因！");
            }
            docIndex++;
        }
        return results;
    }

    /**
     * Returns the zero-based position of the Page whose ID equals pageId, ignoring case: PageRef
     * "2" with pages 1, 2, 3 gives 1. Missing Pages, a blank id or no match all give -1.
     */
    private int findPageIndex(Element pagesElement, String pageId) {
        if(null == pagesElement|| null == pagesElement.elements("Page")||StringUtils.isBlank(pageId)){
            return -1;
        }
        List<Element> pages = pagesElement.elements("Page");
        for (int i = 0; i < pages.size(); i++) {
            if (pageId.equalsIgnoreCase(pages.get(i).attributeValue("ID"))) {
                return i;
            }
        }
        return -1;
    }

    private Callable<SignatureResult> createSignTask(Element pagesElement, String ofdPath, String sigsEntry, Element signatureElement, int docIndex)
            throws Exception {
        // The body runs when the pool calls the lambda, not when createSignTask returns, so
        // missing-entry errors reach the caller through the Future.
        return () -> {
            SignatureResult signatureResult = new SignatureResult();
            // The Signature ID must parse as an integer, otherwise the task fails.
            signatureResult.setId(Integer.parseInt(signatureElement.attributeValue("ID")));
            // Any Type other than "ofd", including none, counts as "img"; this value is used only
            // when the ASN.1 data supplies no picture format.
            String signType = "ofd".equalsIgnoreCase(signatureElement.attributeValue("Type")) ? "ofd" : "img";
            // BaseLoc is resolved relative to the Signatures file's own path.
            String signCertDescEntry = YHHelp.resolvePath(signatureElement.attributeValue("BaseLoc"), sigsEntry);
            byte[] certDescData = ZipUtils.readEntryBytes(ofdPath, signCertDescEntry);
            if (null == certDescData) {
                throw new RuntimeException("签章描述文件【" + signCertDescEntry + "】不存在！");
            }
            org.dom4j.Document certDescDocument = OfdXmlFactory.parseXml(new String(certDescData, StandardCharsets.UTF_8));
            Element signedValueElement = certDescDocument.getRootElement().element("SignedValue");
            Element signedInfoElement = certDescDocument.getRootElement().element("SignedInfo");
            Element sealElement = signedInfoElement.element("Seal");
            byte[] imgData = null;
            // With a Seal element the appearance comes from the separate seal file; without one,
            // it is extracted from the signed value data.
            if (null != sealElement) {
                String sealEntry = YHHelp.resolvePath(sealElement.element("BaseLoc").getTextTrim(), signCertDescEntry);
                byte[] sealData = ZipUtils.readEntryBytes(ofdPath, sealEntry);
                if (null == sealData) {
                    throw new RuntimeException("签章外观文件【" + sealEntry + "】不存在！");
                }
                imgData = parseSealImage(sealData, signatureResult);
            } else {
                String signedValueEntry = YHHelp.resolvePath(signedValueElement.getTextTrim(), signCertDescEntry);
                byte[] signedValueData = ZipUtils.readEntryBytes(ofdPath, signedValueEntry);
                if (null == signedValueData) {
                    throw new RuntimeException("签章数据文件【" + signedValueEntry + "】不存在！");
                }
                imgData = parseSignedValueImage(signedValueData, signatureResult);
            }
            if (StringUtils.isBlank(signatureResult.getFormat())) {
                signatureResult.setFormat(signType);
            }
            // A non-OFD picture is decoded, stripped of its white background and re-encoded as
            // PNG, while an OFD-format appearance is Base64-encoded unchanged. When the parser
            // returned null, imageData stays unset.
            if (null != imgData) {
                if (!"ofd".equalsIgnoreCase(signatureResult.getFormat())) {
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    BufferedImage sealImage = ImageIO.read(new ByteArrayInputStream(imgData));
                    sealImage = YHHelp.removeWhiteBackground(sealImage);
                    ImageIO.write(sealImage, "png", os);
                    signatureResult.setImageData(Base64.getEncoder().encodeToString(os.toByteArray()));
                } else {
                    signatureResult.setImageData(Base64.getEncoder().encodeToString(imgData));
                }

            }
            // Each StampAnnot with a resolvable PageRef adds one Page entry, so a seal shown on
            // three pages lists three; unresolved references are only logged.
            List<Element> stampList = signedInfoElement.elements("StampAnnot");
            if (null != stampList && stampList.size() > 0) {
                for (Element stampAnnotElement : stampList) {
                    int pageIndex=findPageIndex(pagesElement, stampAnnotElement.attributeValue("PageRef"));
                    if(pageIndex!=-1){
                        SignatureResult.Page page = new SignatureResult.Page();
                        page.setPageIndex(pageIndex);
                        page.setBoundary(stampAnnotElement.attributeValue("Boundary"));
                        page.setClip(stampAnnotElement.attributeValue("Clip"));
                        page.setDocIndex(docIndex);
                        signatureResult.getPage().add(page);
                    }else{
                        logger.warn("未从OFD文档中找到页面ID为【{}】的映射页面索引，该页面可能不存在！", stampAnnotElement.attributeValue("PageRef"));
                    }

                }
            }
            return signatureResult;
        };
    }

    /**
     * The seal file is read as an ASN.1 sequence whose element 0 is the seal data; element 3 of
     * that is the picture sequence of format followed by picture bytes. Input that is not a
     * sequence, or that ends early, returns null.
     */
    private byte[] parseSealImage(byte[] signCertDescData, SignatureResult signatureResult) throws Exception {
        DLSequence dataSeq;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(signCertDescData); ASN1InputStream ais = new ASN1InputStream(bais)) {
            ASN1Primitive obj = ais.readObject();
            if (!(obj instanceof DLSequence)) {
                return null;
            }
            dataSeq = (DLSequence) obj;
        } catch (EOFException eof) {
            return null;
        }
        DLSequence sealSeq = (DLSequence) dataSeq.getObjectAt(0);
        DLSequence pictureSeq = (DLSequence) sealSeq.getObjectAt(3);
        ASN1Encodable picFormat = pictureSeq.getObjectAt(0);
        if (picFormat != null) {
            // The format is lower-cased, so "PNG" becomes "png"; a value of "ofd" later skips
            // image re-encoding.
            signatureResult.setFormat(picFormat.toString().toLowerCase());
        }
        DEROctetString pictureData = (DEROctetString) pictureSeq.getObjectAt(1);
        return pictureData.getOctets();
    }

    private byte[] parseSignedValueImage(byte[] signCertDescData, SignatureResult signatureResult)
            throws Exception {
        DLSequence dataSeq, imgDataSeq;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(signCertDescData); ASN1InputStream ais = new ASN1InputStream(bais)) {
            ASN1Primitive obj = ais.readObject();
            if (!(obj instanceof DLSequence)) {
                return null;
            }
            dataSeq = (DLSequence) obj;
        } catch (EOFException eof) {
            return null;
        }
        DLSequence imgSeq = (DLSequence) dataSeq.getObjectAt(0);
        // Element 1 comes in three layouts. If it is an octet string, its bytes are parsed again
        // as DER and element 0 of that sequence is used. If it is a nested sequence, its element 0
        // is used. Otherwise element 0 of the first sequence is used.
        ASN1Encodable signedContent = imgSeq.getObjectAt(1);
        if (signedContent instanceof DEROctetString) {
            byte[] data = ((DEROctetString) imgSeq.getObjectAt(1)).getOctets();
            imgSeq = (DLSequence) ASN1Sequence.fromByteArray(data);
            imgDataSeq = (DLSequence) imgSeq.getObjectAt(0);
        } else if (signedContent instanceof DLSequence) {
            imgDataSeq = (DLSequence) ((DLSequence) signedContent).getObjectAt(0);
        } else {
            imgDataSeq = (DLSequence) imgSeq.getObjectAt(0);
        }
        // In every layout the picture sits at index 3 of the seal data, as format then bytes,
        // matching parseSealImage.
        DLSequence pictureSeq = (DLSequence) imgDataSeq.getObjectAt(3);
        ASN1Encodable picFormat = pictureSeq.getObjectAt(0);
        if (picFormat != null) {
            signatureResult.setFormat(picFormat.toString().toLowerCase());
        }
        DEROctetString pictureData = (DEROctetString) pictureSeq.getObjectAt(1);
        return pictureData.getOctets();
    }
}
