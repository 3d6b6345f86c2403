package com.veldevel.ocp.common.version;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A dotted numeric version such as 4.2.3.0; a build suffix after '-' is ignored, missing parts
 * count as 0, and the empty version sorts first.
 */
@EqualsAndHashCode
public class Version implements Comparable<Version> {

    private final List<Integer> parts = new ArrayList<>();

    public Version(String version) {
        String text = version == null ? "" : version.trim();
        int dash = text.indexOf('-');
        if (dash >= 0) {
            text = text.substring(0, dash);
        }
        for (String part : text.split("\\.")) {
            // Keeps the leading digits of a part, so "3rc1" becomes 3 and a part with no leading
            // digit counts as 0. Empty parts, such as the one between two dots, are skipped, and a
            // digit run too long for int throws NumberFormatException.
            String digits = part.replaceAll("\\D.*$", "");
            if (!part.isEmpty()) {
                parts.add(digits.isEmpty() ? 0 : Integer.parseInt(digits));
            }
        }
        while (!parts.isEmpty() && parts.get(parts.size() - 1) == 0) {
            parts.remove(parts.size() - 1);
        }
    }

    @Override
    public int compareTo(Version other) {
        int size = Math.max(parts.size(), other.parts.size());
        for (int i = 0; i < size; i++) {
            // The shorter list is padded with 0, so 4.2 compares below 4.2.1 at the third part.
            int compare = Integer.compare(i < parts.size() ? parts.get(i) : 0,
                    i < other.parts.size() ? other.parts.get(i) : 0);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }
}
