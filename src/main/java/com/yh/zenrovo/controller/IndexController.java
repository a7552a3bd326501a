/*
 * Maps a few /home paths to view names and serves one bundled JavaScript file from the classpath.
 * The page handlers return names that Spring's view resolution turns into pages; the wiki and
 * mobile paths both resolve to index.html. /noAccess writes its text straight into the body
 * through @ResponseBody.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("yhIndexController")
public class IndexController {

    @GetMapping("/home/pc")
    public String homePage(){
        return "demo.html";
    }

    @GetMapping("/home/screader.js")
    public void screaderScript(HttpServletResponse response){
        try {
            response.setContentType("application/javascript");
            // The script is read whole into memory via IoUtils.copy, then written, and the
            // response stream is closed; any exception is only printed.
            InputStream resourceAsStream = getClass().getResourceAsStream("/static/sc-reader/ZENROVOReader.umd.min.js");
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            IoUtils.copy(resourceAsStream, byteOut);
            response.getOutputStream().write(byteOut.toByteArray());
            response.getOutputStream().flush();
            response.getOutputStream().close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @GetMapping("/home/wiki")
    public String wikiPage(){
        return "index.html";
    }

    @GetMapping("/home/mobi")
    public String mobilePage(){
        return "index.html";
    }

    @GetMapping("/noAccess")
    @ResponseBody
    public String notFound(){
        return "404 not found!";
    }

}
