package com.cocos.game;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The app's CPU use, read from the kernel's accounting of this process.
 */
public class CpuInfo {
    // The kernel counts /proc times in clock ticks of 1/100 s on Linux and Android.
    private static final double CLOCK_TICKS_PER_SECOND = 100.0;

    /**
     * The CPU time this process has used (user and system) over the time since it started, in
     * percent of one core, rounded to one decimal; -1 when /proc cannot be read.
     */
    public static double getCpuUsage() {
        try {
            String stat = readLine("/proc/self/stat");
            // Fields after the command name, which is in parentheses and may hold spaces: state is
            // field 3, utime 14, stime 15 and starttime 22.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            double cpuSeconds = (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) / CLOCK_TICKS_PER_SECOND;
            double startSeconds = Long.parseLong(fields[19]) / CLOCK_TICKS_PER_SECOND;
            double elapsedSeconds = Double.parseDouble(readLine("/proc/uptime").split(" ")[0]) - startSeconds;
            if (elapsedSeconds <= 0) {
                return 0;
            }
            return Math.round(cpuSeconds / elapsedSeconds * 1000) / 10.0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static String readLine(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        }
    }
}
