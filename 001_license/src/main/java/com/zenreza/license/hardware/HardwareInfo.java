package com.zenreza.license.hardware;

import com.zenreza.license.LicenseException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.CgroupInfo;
import oshi.software.os.OperatingSystem;

/**
 * Provides hardware information using OSHI (Operating System and Hardware Information).
 * 
 * <p>Detects MAC addresses and CPU information for license validation.
 * Results are cached to improve performance on repeated calls.
 */
public class HardwareInfo {
    private volatile SystemInfo systemInfo;
    private volatile HardwareAbstractionLayer hardware;
    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    
    /**
     * Every instance starts its own thread, including those built by withFixedMac.
     */
    public HardwareInfo() {
        // Pre-warm cache asynchronously so callers don't block
        Thread t = new Thread(this::warmUp, "license-hw-warmup");
        // Daemon, so an unfinished warm-up never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Warms up the cache by triggering OSHI initialization and fetching MAC addresses
     * and core count. Runs on a background thread; errors are silently ignored since
     * the cache will be populated on-demand if needed.
     */
    private void warmUp() {
        // A failing computeIfAbsent stores no mapping, so the getters later retry detection
        // themselves.
        try {
            ensureOshi();
            // The keys and functions are the same as the getters use, so warm-up and a caller
            // share one atomic computation per key instead of storing competing values.
            cache.computeIfAbsent("macs", k -> detectMacAddresses());
            cache.computeIfAbsent("physicalCores", k -> detectPhysicalCores());
        } catch (Exception ignored) {
            // Cache will be populated on first real call
        }
    }
    
    /**
     * Lazily initializes OSHI SystemInfo.
     */
    private synchronized void ensureOshi() {
        if (systemInfo == null) {
            // hardware is assigned before systemInfo, so any caller that sees systemInfo set also
            // finds hardware set.
            SystemInfo si = new SystemInfo();
            hardware = si.getHardware();
            systemInfo = si;
        }
    }
    
    /**
     * Returns all detected MAC addresses.
     * Results are sorted by interface name, excluding blank, all-zero and multicast addresses.
     * 
     * @return list of normalized MAC addresses (uppercase, dash-separated: XX-XX-XX-XX-XX-XX)
     */
    public List<MacAddress> getMacAddresses() {
        // The unchecked cast holds because "macs" only ever receives the list built by
        // detectMacAddresses.
        return (List<MacAddress>) cache.computeIfAbsent("macs", k -> detectMacAddresses());
    }
    
    private List<MacAddress> detectMacAddresses() {
        ensureOshi();
        List<MacAddress> macs = new ArrayList<>();
        List<NetworkIF> interfaces = hardware.getNetworkIFs();

        // Sorting by name makes the list order, and with it the primary choice, independent of
        // enumeration order.
        interfaces.sort(Comparator.comparing(NetworkIF::getName));
        
        for (NetworkIF netIf : interfaces) {
            String macStr = netIf.getMacaddr();
            // The all-zero check compares raw text before parsing, so it matches only this exact
            // colon spelling.
            if (macStr != null && !macStr.isBlank() && !macStr.equals("00:00:00:00:00:00")) {
                try {
                    MacAddress mac = MacAddress.parse(macStr);
                    if (!mac.isMulticast()) {
                        macs.add(mac);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // The cached list is immutable, so callers cannot alter what later calls see.
        return List.copyOf(macs);
    }
    
    /**
     * Returns the primary (preferred) MAC address.
     * Prefers addresses not flagged as virtual.
     * Uses a cached value if available to avoid network interface enumeration.
     * 
     * @return the primary MAC address
     * @throws LicenseException if no MAC addresses are detected
     */
    public MacAddress getPrimaryMac() throws LicenseException {
        // The check and the put are separate steps, so concurrent first calls may each run
        // detection. Both derive the result from the same cached list.
        MacAddress cached = (MacAddress) cache.get("primaryMac");
        if (cached != null) return cached;
        MacAddress detected = detectPrimaryMac();
        cache.put("primaryMac", detected);
        return detected;
    }

    /**
     * Returns the primary MAC address using the best cached data available, without
     * triggering a fresh OS call.
     *
     * <p>Priority:
     * <ol>
     *   <li>Cached primaryMac if available.</li>
     *   <li>Reconstruct from cached macs list (same priority logic as detectPrimaryMac).</li>
     *   <li>{@code null} if warm-up hasn't completed yet.</li>
     * </ol>
     *
     * @return best-available primary MAC, or {@code null} if not yet detected
     */
    public MacAddress getPrimaryMacCached() {
        MacAddress primary = (MacAddress) cache.get("primaryMac");
        if (primary != null) return primary;

        List<MacAddress> macs = (List<MacAddress>) cache.get("macs");
        if (macs != null && !macs.isEmpty()) {
            // This uses the same rule as detectPrimaryMac, so both paths pick the same address
            // from a given list.
            primary = macs.stream()
                    .filter(m -> !m.isVirtual())
                    .findFirst()
                    .orElse(macs.get(0));
            cache.put("primaryMac", primary);
            return primary;
        }
        // This never starts detection itself. It returns null until warm-up or a getter has cached
        // "macs".
        return null;
    }
    
    private MacAddress detectPrimaryMac() throws LicenseException {
        List<MacAddress> macs = getMacAddresses();
        // An empty list is the only case that throws. Virtual-only lists still yield their first
        // entry.
        if (macs.isEmpty()) {
            throw new LicenseException(LicenseException.ErrorCode.MAC_DETECTION_FAILED,
                    "No network interfaces with valid MAC addresses found");
        }
        
        // Prefer adapters not flagged as virtual (locally administered)
        return macs.stream()
                .filter(m -> !m.isVirtual())
                .findFirst()
                .orElse(macs.get(0));
    }
    
    /**
     * Returns the number of physical CPU cores.
     * This is used for licensing - containerized processes get effective CPU allocation.
     * Uses a cached value if available.
     */
    public int getPhysicalCoreCount() {
        return (int) cache.computeIfAbsent("physicalCores", k -> detectPhysicalCores());
    }

    private int detectPhysicalCores() {
        ensureOshi();
        OperatingSystem os = systemInfo.getOperatingSystem();
        CgroupInfo cgroup = os.getCgroupInfo();
        if (cgroup.isContainerized()) {
            double effectiveCpus = cgroup.getEffectiveCpus();
            // The -1 sentinel and non-positive quotas fall through to the host core count.
            // Fractional quotas round up, so 1.5 CPUs counts as 2.
            if (effectiveCpus != -1.0 && effectiveCpus > 0) {
                return Math.max(1, (int) Math.ceil(effectiveCpus));
            }
        }
        CentralProcessor processor = hardware.getProcessor();
        int cores = processor.getPhysicalProcessorCount();
        // At least 1 is always reported, even when the processor reports zero.
        return cores < 1 ? 1 : cores;
    }
    
    /**
     * Returns the number of logical processors (including hyperthreading).
     */
    public int getLogicalProcessorCount() {
        // Not cached, so the processor is queried on every call.
        ensureOshi();
        CentralProcessor processor = hardware.getProcessor();
        return processor.getLogicalProcessorCount();
    }
    
    /**
     * Checks if the process is running in a containerized environment.
     */
    public boolean isContainerized() {
        ensureOshi();
        return systemInfo.getOperatingSystem().getCgroupInfo().isContainerized();
    }
    
    /**
     * Checks if this hardware has the specified MAC address.
     * 
     * @param mac the MAC address to check (formats: 00:11:22:AA:BB:CC, 00-11-22-AA-BB-CC, 001122AABBCC)
     * @return true if the MAC matches any detected interface
     */
    public boolean hasMac(String mac) {
        MacAddress target = MacAddress.parse(mac);
        return getMacAddresses().contains(target);
    }
    
    /**
     * Checks if this hardware has the specified MAC address.
     * 
     * @param mac the MacAddress to check
     * @return true if the MAC matches any detected interface
     */
    public boolean hasMac(MacAddress mac) {
        return getMacAddresses().contains(mac);
    }
    
    /**
     * Returns a summary of hardware information for display/logging.
     * Note: This triggers a fresh primary MAC detection if not cached.
     */
    public String getSummary() throws LicenseException {
        StringBuilder sb = new StringBuilder();
        // The primary MAC is fetched first, so a detection failure throws before any output is
        // built.
        MacAddress primary = getPrimaryMac();
        sb.append("Hardware Info:\n");
        sb.append("  Physical cores: ").append(getPhysicalCoreCount()).append("\n");
        sb.append("  Logical processors: ").append(getLogicalProcessorCount()).append("\n");
        sb.append("  MAC addresses:\n");
        for (MacAddress mac : getMacAddresses()) {
            sb.append("    - ").append(mac);
            if (mac.isVirtual()) sb.append(" (virtual)");
            if (mac.equals(primary)) sb.append(" [primary]");
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Clears the cached hardware information.
     */
    public void clearCache() {
        // This also drops "primaryMac". Warm-up does not rerun, so the next getter call detects
        // again.
        cache.clear();
    }
    
    /**
     * Generates a deterministic dummy MAC address for demo/evaluation mode.
     *
     * <p>The MAC is derived from the machine's hostname, so the demo fingerprint
     * is stable across restarts on the same machine. The MAC is marked as locally
     * administered (bit 1 of the first octet set) and unicast (bit 0 cleared)
     * so it is clearly synthetic.
     *
     * @return a normalized dummy MAC address in XX-XX-XX-XX-XX-XX format
     */
    public static String generateDummyMac() {
        String hostname;
        try {
            // Falls back to user.name, then to "demo-host".
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = System.getProperty("user.name", "demo-host");
        }
        // Mix the hostname hash with a fixed constant
        long seed = ((long) hostname.hashCode()) ^ 0x000002DEA1C0DE00L;
        // Set locally-administered bit (bit 1) and clear multicast bit (bit 0)
        int b0 = (((int) ((seed >> 40) & 0xFF)) | 0x02) & 0xFE;
        int b1 = (int) ((seed >> 32) & 0xFF);
        int b2 = (int) ((seed >> 24) & 0xFF);
        int b3 = (int) ((seed >> 16) & 0xFF);
        int b4 = (int) ((seed >>  8) & 0xFF);
        int b5 = (int)  (seed        & 0xFF);
        // The output is already in normalized form, so MacAddress.parse and ofNormalized both
        // accept it.
        return String.format("%02X-%02X-%02X-%02X-%02X-%02X", b0, b1, b2, b3, b4, b5);
    }

    /**
     * Creates a HardwareInfo instance that always returns the specified MAC address.
     *
     * @param macAddress the MAC address to substitute (any standard format accepted by MacAddress.parse)
     * @return a HardwareInfo subclass that returns the substituted MAC for all MAC queries
     */
    public static HardwareInfo withFixedMac(String macAddress) {
        // Parsing here makes invalid input throw when the factory is called, not on a later query.
        MacAddress fixed = MacAddress.parse(macAddress);
        // Core counts, the summary and the cache still run on the real hardware. Only the five
        // overridden methods return the fixed address.
        return new HardwareInfo() {
            @Override
            public List<MacAddress> getMacAddresses() {
                return List.of(fixed);
            }

            @Override
            public MacAddress getPrimaryMac() {
                return fixed;
            }

            @Override
            public MacAddress getPrimaryMacCached() {
                return fixed;
            }

            @Override
            public boolean hasMac(String mac) {
                // Malformed input throws IllegalArgumentException instead of returning false.
                return fixed.getAddress().equals(MacAddress.normalize(mac));
            }

            @Override
            public boolean hasMac(MacAddress mac) {
                return fixed.equals(mac);
            }
        };
    }
}
