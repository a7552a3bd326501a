/*
 * Runs a JDK HttpServer that answers every path with status 200 and reports the outcome in
 * errorCode: 0 on success, 401 for a wrong access id or Authorization, 404 for an unknown seal id
 * or serial number, and 500 for any exception. Only the af-access-id and af-date headers and the
 * raw body enter the HMAC compared with Authorization. Any body whose method is not sealList is
 * treated as a sign request. The key pair, the certificate valid for a year and the single seal
 * are made once in the constructor and shared by all requests. Signing uses ContinueSign, so
 * earlier signatures stay, and places the 40 by 40 seal at the requested page and position.
 */
package stubs.jit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yh.zenrovo.util.http.HmacSigner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.ofdrw.gm.cert.PKCGenerate;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v1.SES_Header;
import org.ofdrw.gm.ses.v4.CertInfoList;
import org.ofdrw.gm.ses.v4.SESeal;
import org.ofdrw.gm.ses.v4.SES_CertList;
import org.ofdrw.gm.ses.v4.SES_ESPropertyInfo;
import org.ofdrw.gm.ses.v4.SES_SealInfo;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.OFDSigner;
import org.ofdrw.sign.SignMode;
import org.ofdrw.sign.signContainer.SESV4Container;
import org.ofdrw.sign.stamppos.NormalStampPos;

/**
 * 替代实现（stand-in）：签章网关。
 * <p>
 * 真实的签章网关是外部服务，这里不可得，本类是它的一个小型可运行替代：在 127.0.0.1 上监听，
 * 用 HmacSigner 校验请求的 Authorization（密钥不符时拒绝），从自己持有的印章中返回印章列表，
 * 并用 ofdrw-sign 以启动时生成的 SM2 密钥和证书对收到的 OFD 做真实的电子签章（指定页和位置上的可见印章）。
 * <p>
 * 请求为 POST JSON：{"method":"sealList"} 返回 {"errorCode":"0","seals":[...]}；
 * {ofdData, sealId, serialNumber, x, y, page} 返回 {"errorCode":"0","ofdData":签章后的OFD（Base64）}。
 * 启动：main(端口, accessId, accessKey)。
 */
public class JitGatewayStub {

    private final String accessId;

    private final String accessKey;

    private final HttpServer server;

    private final KeyPair keyPair;

    private final X509Certificate cert;

    /**
     * 印章ID -> 印章
     */
    private final Map<String, Seal> seals = new LinkedHashMap<>();

    public JitGatewayStub(int port, String accessId, String accessKey) throws Exception {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.keyPair = PKCGenerate.GenerateKeyPair();
        X500Name name = new X500Name("CN=Stub Seal Signer");
        this.cert = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()), new Date(),
                        new Date(System.currentTimeMillis() + 86400000L * 365), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(new BouncyCastleProvider()).build(keyPair.getPrivate())));
        addSeal("seal-1", "测试公章", "SN-0001");
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static void main(String[] args) throws Exception {
        JitGatewayStub stub = new JitGatewayStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("签章网关替代服务已启动：http://127.0.0.1:" + stub.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        JSONObject reply = new JSONObject();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> headers = new HashMap<>();
            headers.put("af-access-id", exchange.getRequestHeaders().getFirst("af-access-id"));
            headers.put("af-date", exchange.getRequestHeaders().getFirst("af-date"));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!accessId.equals(headers.get("af-access-id")) || !HmacSigner.buildSignature(headers, body, accessKey).equals(auth)) {
                reply.put("errorCode", "401");
                reply.put("errorMsg", "请求签名校验失败");
            } else {
                JSONObject request = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
                if ("sealList".equals(request.getString("method"))) {
                    JSONArray list = new JSONArray();
                    seals.forEach((id, seal) -> list.add(seal.toJson(id)));
                    reply.put("errorCode", "0");
                    reply.put("seals", list);
                } else {
                    reply.putAll(sign(request));
                }
            }
        } catch (Exception e) {
            reply.put("errorCode", "500");
            reply.put("errorMsg", e.getMessage());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject sign(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject();
        Seal seal = seals.get(request.getString("sealId"));
        if (null == seal || !seal.serialNumber.equals(request.getString("serialNumber"))) {
            reply.put("errorCode", "404");
            reply.put("errorMsg", "印章不存在");
            return reply;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(Base64.getDecoder().decode(request.getString("ofdData"))));
             OFDSigner signer = new OFDSigner(reader, out)) {
            signer.setSignMode(SignMode.ContinueSign);
            signer.setSignContainer(new SESV4Container(keyPair.getPrivate(), seal.eseal, cert));
            signer.addApPos(new NormalStampPos(Integer.parseInt(request.getString("page")), Double.parseDouble(request.getString("x")),
                    Double.parseDouble(request.getString("y")), seal.width, seal.height));
            signer.exeSign();
        }
        reply.put("errorCode", "0");
        reply.put("ofdData", Base64.getEncoder().encodeToString(out.toByteArray()));
        return reply;
    }

    /**
     * 生成一枚印章：红色圆形印章图像，按 GB/T 38540 的 SESeal 结构由签章证书自签
     */
    private void addSeal(String id, String name, String serialNumber) throws Exception {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(10));
        g.drawOval(10, 10, 180, 180);
        g.fillOval(80, 80, 40, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        ASN1GeneralizedTime now = new ASN1GeneralizedTime(new Date());
        ASN1GeneralizedTime end = new ASN1GeneralizedTime(new Date(System.currentTimeMillis() + 86400000L * 365));
        SES_ESPropertyInfo property = new SES_ESPropertyInfo(new ASN1Integer(1), new DERUTF8String(name), SES_ESPropertyInfo.CertListType,
                new SES_CertList(new CertInfoList().add(new DEROctetString(cert.getEncoded()))), now, now, end);
        SES_SealInfo sealInfo = new SES_SealInfo(new SES_Header(SES_Header.V4, new DERIA5String("STUB")), new DERIA5String(id), property,
                new SES_ESPictrueInfo(new DERIA5String("PNG"), new DEROctetString(png.toByteArray()), new ASN1Integer(40), new ASN1Integer(40)), null);
        ASN1EncodableVector tbs = new ASN1EncodableVector();
        tbs.add(sealInfo);
        tbs.add(new DEROctetString(cert.getEncoded()));
        tbs.add(GMObjectIdentifiers.sm2sign_with_sm3);
        Signature signature = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        signature.initSign(keyPair.getPrivate());
        signature.update(new DERSequence(tbs).getEncoded("DER"));
        SESeal eseal = new SESeal(sealInfo, new DEROctetString(cert.getEncoded()), GMObjectIdentifiers.sm2sign_with_sm3,
                new DERBitString(signature.sign()));
        Seal seal = new Seal();
        seal.name = name;
        seal.serialNumber = serialNumber;
        seal.png = png.toByteArray();
        seal.eseal = eseal;
        seals.put(id, seal);
    }

    private static class Seal {
        String name;
        String serialNumber;
        double width = 40;
        double height = 40;
        byte[] png;
        SESeal eseal;

        JSONObject toJson(String id) {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            json.put("width", (int) width);
            json.put("height", (int) height);
            json.put("img", Base64.getEncoder().encodeToString(png));
            json.put("serialNumber", serialNumber);
            return json;
        }
    }
}
