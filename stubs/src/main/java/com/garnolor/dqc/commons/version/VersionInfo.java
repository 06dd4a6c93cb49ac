// Stand-in for the host platform: a version "major.minor.patch[-qualifier]"; versions of one major.minor are compatible.
package com.garnolor.dqc.commons.version;

public class VersionInfo implements Comparable<VersionInfo> {

    private final int[] numbers = new int[3];
    private final String qualifier;

    public VersionInfo(String version) {
        String v = version.trim();
        int dash = v.indexOf('-');
        this.qualifier = dash < 0 ? null : v.substring(dash + 1);
        String[] parts = (dash < 0 ? v : v.substring(0, dash)).split("\\.");
        if (parts.length > 3) {
            throw new IllegalArgumentException("Invalid version " + version);
        }
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
    }

    public boolean isCompatible(VersionInfo other) {
        return numbers[0] == other.numbers[0] && numbers[1] == other.numbers[1];
    }

    public String toShortVersionString() {
        return numbers[0] + "." + numbers[1] + "." + numbers[2];
    }

    @Override
    public int compareTo(VersionInfo o) {
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(numbers[i], o.numbers[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return qualifier == null ? toShortVersionString() : toShortVersionString() + "-" + qualifier;
    }
}
