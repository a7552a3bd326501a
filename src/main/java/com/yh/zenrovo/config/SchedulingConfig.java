/*
 * Supplies the taskScheduler bean: two pooled threads named schedule-task- plus a counter. They
 * are daemon threads, so scheduled work never keeps the JVM alive at shutdown.
 */
package com.yh.zenrovo.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration("yhSchedulingConfig")
public class SchedulingConfig {
    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(2);
        taskScheduler.setThreadNamePrefix("schedule-task-");
        taskScheduler.setDaemon(true);
        return taskScheduler;
    }
}
