/*
 * Exposes the /fs endpoints that open a document by its external id and then read, digest, write
 * in blocks, save, keep alive and close it. Each delegates to FileAccessService using the file URL
 * u. Every handler answers with one yh XML element through writeXmlResponse. Most handlers answer
 * blank input and runtime errors with 201 and an encrypted message, and other exceptions with 500.
 * The exceptions are open, which answers 200 with an empty length on failure, and close and
 * interval, which send 500 for every exception.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.service.FileAccessService;
import com.yh.zenrovo.util.OfdImageUtil;
import com.yh.zenrovo.util.RuntimeConfig;
import com.yh.zenrovo.util.XmlResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController("yhFileAccessController")
@RequestMapping("/fs")
public class FileAccessController extends BaseController {

  private static final Logger logger = LoggerFactory.getLogger(FileAccessController.class);

  @Autowired
  private FileAccessService fileAccessService;

  /**
   * 打开文件
   * @param c        前端安全加密配置参数
   * @param f        文件第三方系统唯一识别id
   * @param request
   * @param response
   * @throws Exception
   */
  @RequestMapping(value = "/open", method = RequestMethod.POST)
  public void open(@RequestParam(value = "c", required = false) String c,
                   @RequestParam(value = "f", required = true) String f,
                   HttpServletRequest request, HttpServletResponse response) throws Exception {
    XmlResult xmlResult = new XmlResult();
    // Every open response carries the application key as attribute c, including the failure
    // responses built from this object.
    xmlResult.setFk(RuntimeConfig.appKey);
    if (StringUtils.isBlank(f)) {
      // An empty length with status 200 is the only failure form open uses. Spring rejects a
      // missing f because it is required, so this branch handles an empty or blank value.
      xmlResult.setFileLength("");
      writeXmlResponse(response, xmlResult, HttpStatus.OK);
      return;
    }
    try {
      // The third argument is passed as null. When the service returns null, nothing is written
      // here.
      XmlResult xml = fileAccessService.openOfdDocument(f, c, null);
      if (null != xml) {
        xml.setFk(RuntimeConfig.appKey);
        writeXmlResponse(response, xml, HttpStatus.OK);
      }
    } catch (RuntimeException e) {
      logger.error("文件打开异常", e);
      e.printStackTrace();
      // Failures keep status 200 and differ from success only by the empty length.
      xmlResult.setFileLength("");
      writeXmlResponse(response, xmlResult, HttpStatus.OK);
    } catch (Exception e) {
      logger.error("文件打开异常", e);
      xmlResult.setFileLength("");
      writeXmlResponse(response, xmlResult, HttpStatus.OK);
    }
  }

  /**
   * 读取单次文件内容
   *
   * @param u         文件解密后的url
   * @param c         前端安全加密配置参数，单次操作使用
   * @param f         文件第三方系统唯一识别id
   * @param o         读取范围，全量读取时为空
   * @param request
   * @param response
   */
  @RequestMapping(value = "/read")
  public void read(@RequestParam("u") String u,
                   @RequestParam(value = "c", required = false) String c,
                   @RequestParam("f") String f,
                   @RequestParam(value = "o", required = false) String o,
                   HttpServletRequest request, HttpServletResponse response) {
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult result = new XmlResult();
    // Both f and u must be non-blank, with u checked after restoring.
    if (StringUtils.isBlank(f) || StringUtils.isBlank(u)) {
      result.setText("必要参数不可为空！");
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
      return;
    }
    try {
      // Arguments reach the service in the order u, f, c, o, then the request URL, which differs
      // from the request parameter order. o is null for a full read.
      result = fileAccessService.readFileContent(u, f,c, o,request.getRequestURL().toString());
      writeXmlResponse(response, result, HttpStatus.OK);
    } catch (RuntimeException e) {
      logger.error("文件获取异常", e);
      e.printStackTrace();
      // e.getMessage() can be null; encryptBody then returns early, the element has no body, and
      // only the status shows the failure.
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
    } catch (Exception e) {
      logger.error("文件获取异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * 读取文件摘要
   *
   * @param u           文件解密后的url
   * @param c           前端安全加密配置参数，单次操作使用
   * @param m           哈希值类型
   * @param d           哈希值
   * @param response
   */
  @RequestMapping(value = "/digest", method = RequestMethod.POST)
  public void digest(@RequestParam("u") String u,
                     @RequestParam("m") String m,
                     @RequestParam("d") String d,
                     @RequestParam(value = "c", required = false) String c,
                     HttpServletResponse response) {
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult result = new XmlResult();
    // Only u is checked here. Spring rejects a missing m or d because they are required
    // parameters, but blank values pass through to the service.
    if (StringUtils.isBlank(u)) {
      result.setText("必要参数不可为空！");
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
      return;
    }
    try {
      // The service takes u, c, m, d: the URL, the encryption config, the hash type and the
      // expected hash value.
      result = fileAccessService.readDocument(u, c, m, d);
      writeXmlResponse(response, result, HttpStatus.OK);
    } catch (RuntimeException e) {
      logger.error("文件摘要异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
    } catch (Exception e) {
      logger.error("文件摘要异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * 写入文件内容
   *
   * @param u    文件解密后的url
   * @param f    文件第三方系统唯一识别id
   * @param c    版本json/客户加密配置参数
   * @param v    分块顺序号
   * @param file 待写入文件内容
   */
  @RequestMapping(value = "/write", method = RequestMethod.POST)
  public void write(@RequestParam("u") String u,
                    @RequestParam("f") String f,
                    @RequestParam(value = "c", required = false) String c,
                    @RequestParam(value = "v", required = false) String v,
                    @RequestPart(value = "file", required = false) MultipartFile file,
                    HttpServletResponse response) {
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult result = new XmlResult();
    // u and f are required, plus at least one of a block number v or an uploaded file. v of 3 with
    // no file passes; neither present fails with 201.
    if (StringUtils.isBlank(u) || StringUtils.isBlank(f) ||
      (StringUtils.isBlank(v) && null == file)) {
      result.setText("必要参数不可为空！");
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
      return;
    }
    try {
      // The service order is u, f, v, c, file, so the block number comes before the config
      // parameter.
      result = fileAccessService.saveFileContent(u, f, v, c, file);
      writeXmlResponse(response, result, HttpStatus.OK);
    } catch (RuntimeException e) {
      logger.error("文件写入异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
    } catch (Exception e) {
      logger.error("文件写入异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  @RequestMapping(value = "/save", method = RequestMethod.POST)
  public void save(@RequestParam("u") String u, HttpServletResponse response) {
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult result = new XmlResult();
    if (StringUtils.isBlank(u)) {
      result.setText("必要参数不可为空！");
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
      return;
    }
    try {
      result = fileAccessService.saveFile(u);
      writeXmlResponse(response, result, HttpStatus.OK);
    } catch (RuntimeException e) {
      logger.error("文件保存异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
    } catch (Exception e) {
      logger.error("文件保存异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * 关闭文件
   */
  @RequestMapping(value = "/close", method = RequestMethod.POST)
  public void close(@RequestParam("u") String u,
                    HttpServletResponse response) {
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult result = new XmlResult();
    if (StringUtils.isBlank(u)) {
      result.setText("必要参数不可为空！");
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
      return;
    }
    try {
      // The second argument is passed as true. On success the response carries no text, length or
      // key attribute.
      fileAccessService.removeFile(u, true);
    } catch (Exception e) {
      // Every exception here, runtime or not, answers 500. The return stops a second response from
      // being written below.
      logger.error("文件关闭异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
      return;
    }
    // Reached only when removal did not throw. The body is an empty yh element with status 200.
    writeXmlResponse(response, result, HttpStatus.OK);
  }

  /**
   * 保持文件活动状态
   */
  @RequestMapping(value = "/interval", method = RequestMethod.POST)
  public void keepAlive(@RequestParam("u") String u, HttpServletResponse response) {
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult result = new XmlResult();
    if (StringUtils.isBlank(u)) {
      result.setText("必要参数不可为空！");
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.CREATED);
      return;
    }
    try {
      // The /interval endpoint calls closeFile on the service and writes whatever it returns.
      result = fileAccessService.closeFile(u);
      writeXmlResponse(response, result, HttpStatus.OK);
    } catch (Exception e) {
      // Runtime exceptions are not split out here, so they also answer 500.
      logger.error("保持文件活动状态异常", e);
      e.printStackTrace();
      result.setText(e.getMessage());
      encryptBody(result);
      writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

}
