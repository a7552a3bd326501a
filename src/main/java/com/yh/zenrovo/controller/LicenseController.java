/*
 * Hands the configured application key to the client: /fs/license puts RuntimeConfig.appKey into
 * an XmlResult and writes it through the inherited writeXmlResponse with status 200.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.util.RuntimeConfig;
import com.yh.zenrovo.util.XmlResult;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("yhLicenseController")
@RequestMapping("/fs")
public class LicenseController extends BaseController {

    @RequestMapping("/license")
    public void license(HttpServletResponse response) throws Exception {
        XmlResult result=new XmlResult();
        result.setFk(RuntimeConfig.appKey);
        writeXmlResponse(response, result, HttpStatus.OK);
    }

}
