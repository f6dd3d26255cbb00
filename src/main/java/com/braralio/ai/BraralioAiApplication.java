/*
 * Starts the Spring Boot application, which picks up components and configuration from this
 * package and the packages below it.
 */
package com.braralio.ai;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BraralioAiApplication {

    public static void main(String[] args) {
        SpringApplication.run(BraralioAiApplication.class, args);
    }
}
