package utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Identifies this machine to the services, e.g. when a certificate request is submitted.
 */
public class MachineProperties {

    /**
     * A host name that cannot be resolved falls back to "localhost", so all such machines share
     * one name and one UUID.
     */
    public static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * Derived from the machine's name, so it is the same on every call and every run here.
     */
    public static String getMachineUUID() {
        // This is a name-based (MD5) UUID of the UTF-8 host name, upper-cased.
        return UUID.nameUUIDFromBytes(getMachineName().getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
