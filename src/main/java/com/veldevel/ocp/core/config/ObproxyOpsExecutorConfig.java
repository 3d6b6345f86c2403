package com.veldevel.ocp.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Thread pool the obproxy module runs its parallel checks on, such as the proxyro connection check
 * of each OB cluster.
 */
@Configuration
public class ObproxyOpsExecutorConfig {

    @Bean("obproxyOpsExecutor")
    public ThreadPoolTaskExecutor obproxyOpsExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Fixed at four threads. More checks wait in the queue, which is unbounded by default,
        // instead of being rejected.
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(4);
        executor.setThreadNamePrefix("obproxy-ops-");
        return executor;
    }
}
