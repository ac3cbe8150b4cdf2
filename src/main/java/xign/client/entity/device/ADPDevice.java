/*
 * Holds one device record as public strings; getDeviceId is its only accessor, so other fields are
 * read directly.
 */
package xign.client.entity.device;

import com.experitest.utils.DontObfuscate;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPDevice extends ADPEntity {

    public String deviceId;
    public String name;
    public String deviceNumber; // UDID
    public String devicePlatform;
    public String status;
    public String deviceClass;
    public String model;

    public String getDeviceId() {
        return deviceId;
    }
}
