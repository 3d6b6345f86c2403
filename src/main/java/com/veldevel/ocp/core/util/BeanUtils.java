package com.veldevel.ocp.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create, such as subtasks, the beans of the application context.
 */
@Component
public class BeanUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        // Kept in a static field so code outside Spring can reach it. getBean and publishEvent
        // fail until Spring has called this.
        BeanUtils.applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }

    public static void publishEvent(Object event) {
        applicationContext.publishEvent(event);
    }
}
