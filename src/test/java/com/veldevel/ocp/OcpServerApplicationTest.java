package com.veldevel.ocp;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class OcpServerApplicationTest {

    @Autowired
    private ApplicationContext applicationContext;

    @Test
    void contextStarts() {
        assertThat(applicationContext.getBeanDefinitionCount()).isPositive();
    }
}
