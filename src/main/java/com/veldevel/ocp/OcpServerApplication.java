package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the server that holds the obproxy operations module: the web server, the metadata database,
 * the task engine, the scheduled obproxy checks and every bean of the module.
 */
@SpringBootApplication
@EnableScheduling
public class OcpServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpServerApplication.class, args);
    }
}
