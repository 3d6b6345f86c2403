package com.veldevel.ocp.service.event;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extracts files from uploaded rpm packages for the handlers that ask for them.
 */
@Slf4j
@Component
public class RpmExtractListener {

    /**
     * The rpm lead has a fixed size of 96 bytes and comes before the signature header.
     */
    private static final int LEAD_SIZE = 96;

    @Autowired
    private List<RpmContentHandler> rpmContentHandlers;

    /**
     * Called by the package upload with an uploaded rpm: each handler active for the rpm's name gets the
     * files it asks for, extracted into a temporary directory that is removed afterwards.
     */
    public void onRpmUploaded(File rpmFile) throws IOException, CompressorException {
        String rpmName = rpmFile.getName();
        for (RpmContentHandler handler : rpmContentHandlers) {
            if (!handler.isActive(rpmName)) {
                continue;
            }
            // Each handler gets its own directory, so files extracted for one handler never reach
            // the next one.
            Path directory = Files.createTempDirectory("rpm-extract");
            try {
                // The rpm is read again for each active handler, with only that handler's paths.
                handler.handleExtractedFiles(rpmName, extract(rpmFile, handler.getExtractFiles(rpmName), directory));
            } finally {
                // Runs even when the handler throws, so no directory is left behind.
                FileUtils.deleteQuietly(directory.toFile());
            }
        }
    }

    /**
     * Skips the lead, the signature header (padded to 8 bytes) and the main header, then copies the
     * requested entries of the gzip or xz compressed cpio payload; a path the rpm lacks is left out.
     */
    private Map<String, File> extract(File rpmFile, List<String> paths, Path directory)
            throws IOException, CompressorException {
        Map<String, File> extracted = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(rpmFile.toPath())))) {
            in.skipNBytes(LEAD_SIZE);
            int signatureSize = skipHeader(in);
            // Only the signature header is padded to 8 bytes: a size of 100 skips 4 bytes, a size
            // of 96 skips none.
            in.skipNBytes((8 - signatureSize % 8) % 8);
            skipHeader(in);
            // The factory reads the first bytes to detect gzip or xz, and then resets the stream.
            // That needs mark support, which the buffered stream gives.
            InputStream payload = new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(in));
            CpioArchiveInputStream cpio = new CpioArchiveInputStream(payload);
            CpioArchiveEntry entry;
            while ((entry = cpio.getNextEntry()) != null) {
                // Paths must equal the entry name exactly as the cpio archive stores it.
                if (paths.contains(entry.getName())) {
                    // Files are named 0, 1, 2 and so on, so entry paths that contain directories
                    // need no directories here.
                    File file = directory.resolve(String.valueOf(extracted.size())).toFile();
                    // Reading from cpio reads only the current entry's data.
                    FileUtils.copyToFile(cpio, file);
                    extracted.put(entry.getName(), file);
                }
            }
        }
        log.info("Extracted files={} from rpm={}.", extracted.keySet(), rpmFile.getName());
        return extracted;
    }

    /**
     * A header has 8 bytes of magic, version and reserved bytes, then the index count, the data
     * size, 16 bytes per index entry and the data. With 3 entries and 200 data bytes it returns 16
     * + 48 + 200 = 264.
     */
    private int skipHeader(DataInputStream in) throws IOException {
        in.skipNBytes(8);
        int indexCount = in.readInt();
        int dataSize = in.readInt();
        int size = 16 + indexCount * 16 + dataSize;
        // The 16-byte preamble has already been read.
        in.skipNBytes(size - 16);
        return size;
    }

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
