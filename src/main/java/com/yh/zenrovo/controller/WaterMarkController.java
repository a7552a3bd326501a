/*
 * Sets and removes watermarks on the file identified by u. setWaterMark decrypts the AES Base64
 * parameter p into JSON, reads it with Jackson into WKModel and converts that to WaterMarkParam
 * for WaterMarkService. removeWaterMark passes p to the service unchanged. Both reply with an
 * encrypted ok and use 400 for blank input. On failure they first write a 500 response and then
 * rethrow.
 */
package com.yh.zenrovo.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yh.zenrovo.model.watermark.WKModel;
import com.yh.zenrovo.model.watermark.WaterMarkParam;
import com.yh.zenrovo.service.WaterMarkService;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.OfdImageUtil;
import com.yh.zenrovo.util.XmlResult;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController(value = "waterMarkController")
@RequestMapping("fs")
public class WaterMarkController extends BaseController {

  @Autowired
  private WaterMarkService waterMarkService;

  /**
   * 设置水印
   *
   * @param p            前端安全加密配置参数，body形态使用
   * @param u            文件解密后的url
   * @param httpResponse
   */
  @PostMapping("setWaterMark")
  public void setWaterMark(@RequestParam("p") String p, @RequestParam("u") String u,
                           HttpServletResponse httpResponse) {
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult xmlResult = new XmlResult();
    if (StringUtils.isBlank(u) || StringUtils.isBlank(p)) {
      xmlResult.setText("必要参数不可为空！");
      encryptBody(xmlResult);
      // Blank input is answered with 400 here, unlike the 201 the file endpoints use.
      writeXmlResponse(httpResponse, xmlResult, HttpStatus.BAD_REQUEST);
      return;
    }
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      // Uses the same key as encryptBody, so p is encrypted the same way the response bodies are.
      String body = AESUtil.decryptFromBase64ToString(p, "CHANGE_ME_AESKEY");
      WaterMarkParam waterMarkParam = WKModel.convertToWaterMarkParam(objectMapper.readValue(body, WKModel.class));
      waterMarkService.setWaterMark(u, waterMarkParam);
      xmlResult.setText("ok");
      encryptBody(xmlResult);
      writeXmlResponse(httpResponse, xmlResult, HttpStatus.OK);
    } catch (Exception e) {
      xmlResult.setText(e.getMessage());
      encryptBody(xmlResult);
      writeXmlResponse(httpResponse, xmlResult, HttpStatus.INTERNAL_SERVER_ERROR);
      // The 500 body has already been flushed, so the response is committed. The rethrown
      // exception reaches Spring's error handling and logging but cannot replace what the client
      // received.
      throw new RuntimeException(e);
    }
  }


  /**
   * 移除水印
   *
   * @param u
   * @param p
   * @param response
   */
  @RequestMapping(value = "removeWaterMark")
  public void removeWaterMark(@RequestParam("u") String u, @RequestParam("p") String p, HttpServletResponse response) {
    // This mapping sets no method, so any HTTP method reaches removeWaterMark, while setWaterMark
    // accepts POST only.
    u = OfdImageUtil.restorePlusSigns(u);
    XmlResult xmlResult = new XmlResult();
    if (StringUtils.isBlank(u) || StringUtils.isBlank(p)) {
      xmlResult.setText("必要参数不可为空！");
      encryptBody(xmlResult);
      writeXmlResponse(response, xmlResult, HttpStatus.BAD_REQUEST);
      return;
    }
    try {
      // p is neither decrypted nor parsed here; the service receives it as sent.
      waterMarkService.removeWaterMark(u, p);
      xmlResult.setText("ok");
      encryptBody(xmlResult);
      writeXmlResponse(response, xmlResult, HttpStatus.OK);
    } catch (Exception e) {
      xmlResult.setText(e.getMessage());
      encryptBody(xmlResult);
      writeXmlResponse(response, xmlResult, HttpStatus.INTERNAL_SERVER_ERROR);
      throw new RuntimeException(e);
    }
  }

}
