/*
 * Boots the Spring application, scanning only the controller, config, service and license packages
 * for components, so beans placed in any other package are not picked up.
 */
package com.yh.zenrovo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 阅读服务启动类
 */
@SpringBootApplication(scanBasePackages = {"com.yh.zenrovo.controller", "com.yh.zenrovo.config",
        "com.yh.zenrovo.service", "com.yh.zenrovo.license"})
public class ReaderServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ReaderServerApplication.class, args);
    }
}
