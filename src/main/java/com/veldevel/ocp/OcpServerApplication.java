package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the server that holds the obproxy operations module: the web server, the metadata database,
 * the task engine and every bean of the module.
 */
@SpringBootApplication
public class OcpServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpServerApplication.class, args);
    }
}
