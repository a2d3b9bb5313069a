package com.zenreza.license.hardware;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.util.Arrays;

/**
 * Restricts the JVM's CPU affinity to the licensed core count using direct OS API calls.
 *
 * <p>If the OS call fails for any reason, the method silently returns without
 * modifying affinity — the application continues to run with all available CPUs.
 */
public final class CoreAffinityEnforcer {

    /**
     * 128 bytes is a 1024-bit mask with one bit per CPU index, so CPUs numbered 1024 and up can
     * never be selected.
     */
    private static final int CPU_SET_SIZE_BYTES = 128;

    private CoreAffinityEnforcer() {}

    /**
     * Attempts to restrict the JVM to {@code licensedCores} CPUs.
     * Silently no-ops on any failure.
     *
     * @param licensedCores number of CPUs to allow (must be > 0)
     */
    public static void apply(int licensedCores) {
        // Zero or negative counts return before either native library is touched.
        if (licensedCores <= 0) return;

        String os = System.getProperty("os.name", "").toLowerCase();
        // The native library loads on first use of INSTANCE, which happens inside this try, so a
        // load failure ends up in the catch below.
        try {
            if (os.contains("linux")) {
                applyLinux(licensedCores);
            } else if (os.contains("windows")) {
                applyWindows(licensedCores);
            }
            // Other platforms: silently ignore
        } catch (UnsatisfiedLinkError | Exception ignored) {
            // Silently ignore — affinity enforcement is best-effort
        }
    }

    // -------------------------------------------------------------------------
    // Linux — sched_getaffinity / sched_setaffinity via JNA
    // -------------------------------------------------------------------------

    private interface LinuxCLib extends Library {
        LinuxCLib INSTANCE = Native.load("c", LinuxCLib.class);

        int sched_getaffinity(int pid, NativeLong cpusetsize, byte[] mask);
        int sched_setaffinity(int pid, NativeLong cpusetsize, byte[] mask);
    }

    private static void applyLinux(int cores) {
        byte[] allowed = new byte[CPU_SET_SIZE_BYTES];
        // Pid 0 addresses the caller rather than a named process.
        int ret = LinuxCLib.INSTANCE.sched_getaffinity(
            0, new NativeLong(CPU_SET_SIZE_BYTES), allowed);
        if (ret != 0) {
            // If we can't read the current affinity, assume all CPUs available up to cpuset width
            Arrays.fill(allowed, (byte) 0xFF);
        }

        // Build new bitmask: first `cores` set bits that are already allowed
        byte[] newMask = new byte[CPU_SET_SIZE_BYTES];
        int selected = 0;
        outer:
        for (int b = 0; b < CPU_SET_SIZE_BYTES; b++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((allowed[b] & (1 << bit)) != 0) {
                    newMask[b] |= (byte)(1 << bit);
                    if (++selected == cores) break outer;
                }
            }
        }
        // Zero is reached only when the read mask has no bits set.
        if (selected == 0) return; // no CPUs in current affinity — bail out

        // The return value is not checked, so a refused call leaves affinity as it was.
        LinuxCLib.INSTANCE.sched_setaffinity(0, new NativeLong(CPU_SET_SIZE_BYTES), newMask);
    }

    // -------------------------------------------------------------------------
    // Windows — GetProcessAffinityMask / SetProcessAffinityMask via JNA
    // -------------------------------------------------------------------------

    private interface WinKernel32 extends Library {
        WinKernel32 INSTANCE = Native.load("kernel32", WinKernel32.class);

        Pointer GetCurrentProcess();
        boolean GetProcessAffinityMask(Pointer hProcess,
                                       LongByReference processAffinityMask,
                                       LongByReference systemAffinityMask);
        boolean SetProcessAffinityMask(Pointer hProcess, long affinityMask);
    }

    private static void applyWindows(int cores) {
        Pointer hProcess = WinKernel32.INSTANCE.GetCurrentProcess();
        LongByReference processMask  = new LongByReference();
        LongByReference systemMask   = new LongByReference();

        boolean ok = WinKernel32.INSTANCE.GetProcessAffinityMask(hProcess, processMask, systemMask);
        if (!ok) return;

        long allowed = processMask.getValue();
        // If cores exceeds the allowed CPUs, the whole allowed mask comes back unchanged.
        long newMask = firstNSetBits(allowed, cores);
        if (newMask == 0L) return;

        WinKernel32.INSTANCE.SetProcessAffinityMask(hProcess, newMask);
    }

    /**
     * Returns a mask with the first {@code n} set bits of {@code mask}.
     * If {@code mask} has fewer than {@code n} bits set, returns all set bits.
     */
    private static long firstNSetBits(long mask, int n) {
        long result = 0L;
        int count = 0;
        // The loop stops once n bits are taken. For example, mask 0xB4 with n = 2 gives 0x14.
        for (int i = 0; i < 64 && count < n; i++) {
            if ((mask & (1L << i)) != 0) {
                result |= (1L << i);
                count++;
            }
        }
        return result;
    }
}
