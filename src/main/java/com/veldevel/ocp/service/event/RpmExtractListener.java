package com.veldevel.ocp.service.event;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Extracts files from uploaded rpm packages for the handlers that ask for them.
 */
public class RpmExtractListener {

    /**
     * Handles the contents of rpm packages: when active for an rpm, it names the paths inside the
     * rpm it wants and gets the extracted files keyed by those paths.
     */
    public interface RpmContentHandler {

        boolean isActive(String rpmName);

        List<String> getExtractFiles(String rpmName);

        void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap);
    }
}
