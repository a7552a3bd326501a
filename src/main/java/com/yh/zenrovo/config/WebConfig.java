/*
 * Configures Spring MVC and the embedded servlet container. Files under classpath:static/ are
 * served for any path. The .wasm extension maps to application/wasm both in content negotiation
 * and in the server's MIME table. Requests for /home/screader.js pass through ScreaderInterceptor.
 */
package com.yh.zenrovo.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.WebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration("yhWebConfig")
public class WebConfig implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory>, WebMvcConfigurer {

    /**
     * 资源映射路径
     * <p>
     * 将所有请求映射到classpath下的static目录。
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // This is a catch-all pattern, but annotated controller mappings are consulted before
        // resource handlers, so the /fs endpoints still reach their controllers.
        registry.addResourceHandler("/**").addResourceLocations("classpath:static/");
        WebMvcConfigurer.super.addResourceHandlers(registry);
    }

  @Override
  public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
    MediaType wasm = new MediaType("application", "wasm");
    // The media type comes from the path extension and the Accept header is ignored, so a request
    // ending in .wasm resolves to application/wasm whatever the client sends.
    configurer.favorPathExtension(true).
      ignoreAcceptHeader(true).
      parameterName("mediaType").
      mediaType("wasm", wasm);
  }

  @Override
    public void addInterceptors(InterceptorRegistry registry) {
        List<String> filePatterns = new ArrayList<>();
    filePatterns.add("/home/screader.js");
    registry.addInterceptor(new ScreaderInterceptor()).addPathPatterns(filePatterns);
        WebMvcConfigurer.super.addInterceptors(registry);
    }

    // 配置mime
    public void configureMimeMappings(ConfigurableServletWebServerFactory factory) {
        // Starts from a copy of the default mappings so existing types are kept and only wasm is
        // added. Browsers need application/wasm to compile WebAssembly while streaming it.
        MimeMappings mappings = new MimeMappings(MimeMappings.DEFAULT);
        mappings.add("wasm", "application/wasm");
        factory.setMimeMappings(mappings);
    }

    @Override
    public void customize(ConfigurableServletWebServerFactory factory) {
        configureMimeMappings(factory);
    }

}
