/*
 * Serves two download endpoints under /fs. download asks FileAccessService for a result built from
 * u, the request URL and the uwm value, and returns it as yh XML. downloadFile decrypts the
 * optional uwm flag into a boolean and hands it, with u, to FileAccessService.downloadFile, whose
 * ResponseEntity is returned as is.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.service.FileAccessService;
import com.yh.zenrovo.service.WaterMarkService;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.OfdImageUtil;
import com.yh.zenrovo.util.XmlResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件下载相关操作
 */
@RestController("yhDownloadController")
@RequestMapping("fs")
public class DownloadController extends BaseController {

  private static final Logger logger = LoggerFactory.getLogger(DownloadController.class);

  @Autowired
  private FileAccessService fileAccessService;
  @Autowired
  private WaterMarkService waterMarkService;

  @RequestMapping(value = "/download", method = RequestMethod.POST)
  public void download(@RequestParam("u") String u,
                       @RequestParam(value = "uwm", required = false) String m,
                       HttpServletRequest request,
                       HttpServletResponse response) {
    // u goes through restorePlusSigns before the blank check, so the check sees the restored
    // value.
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult result = new XmlResult();
    if (StringUtils.isBlank(u)) {
      result.setText("必要参数不可为空！");
      encryptBody(result);
      // Missing input is answered with 201 CREATED and an encrypted message, the same status used
      // below for runtime errors.
      writeXmlResponse(response, result, HttpStatus.CREATED);
      return;
    }
    try {
      result = fileAccessService.buildFileUrl(u, request.getRequestURL().toString(), m);
      // The service result is written without calling encryptBody.
      writeXmlResponse(response, result, HttpStatus.OK);
    } catch (RuntimeException e) {
      // RuntimeException has to be caught before Exception. Runtime failures answer 201 and
      // checked ones 500, both with the encrypted exception message.
      logger.error("文件获取异常", e);
      e.printStackTrace();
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

  @RequestMapping(value = "/downloadFile")
  public ResponseEntity<FileSystemResource> downloadFile(@RequestParam("u") String u,
                                                         @RequestParam(value = "uwm", required = false) String m) {
    u = OfdImageUtil.restorePlusSigns(u);
    // The watermark configuration is read before the file is handed to the service.
    OfdImageUtil.readWatermarkConfig();
    boolean hasWM = false;
    try {
      // Any exception from decryption leaves hasWM false. Boolean.valueOf is true only for the
      // text true in any letter case, so TRUE gives true and yes gives false.
      hasWM = Boolean.valueOf(AESUtil.decryptFromBase64ToString(m, "CHANGE_ME_AESKEY"));
    } catch (Exception e) {
      hasWM = false;
    }
    return fileAccessService.downloadFile(u, hasWM);
  }
}
