package com.veldevel.ocp.core.util;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * Builds downloadable resources.
 */
public class ResourceUtils {

    /**
     * The text as a UTF-8 resource.
     */
    public static Resource loadTextToResource(String text) {
        // Always UTF-8 whatever the platform default. A null text throws NullPointerException.
        return new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8));
    }
}
