/*
 * Holds one provisioning profile as read from service responses, keeping its app identifier,
 * devices and certificates both as full objects and as plain ID lists, plus expiry, status flags
 * and the profile's raw bytes.
 */
package xign.client.entity.profile;

import com.experitest.utils.DontObfuscate;

import java.util.Date;
import java.util.List;

import xign.client.entity.ADPEntity;
import xign.client.entity.certificate.ADPCertificate;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.identifiers.ADPAppId;

@DontObfuscate
public class ADPProfile extends ADPEntity {
    public String provisioningProfileId;
    public String name;
    public ADPAppId appId;
    /**
     * regenProvisioningProfile sends this value when the caller passes no app identifier.
     */
    public String appIdId;
    public List<ADPDevice> devices;
    public List<ADPCertificate> certificates;
    public String status;
    public String type;
    public String distributionMethod;
    public String distributionType;
    public String proProPlatform;
    public String version;
    public Date dateExpire;
    public String dateExpireString;
    public List<String> deviceIds;
    public List<String> certificateIds;
    public Boolean isTemplateProfile;
    public Boolean isTeamProfile;
    public Boolean isFreeProvisioningProfile;
    public String UUID;

    /**
     * Raw profile bytes. downloadProfileContent returns the downloaded bytes to its caller and
     * does not fill in this field.
     */
    public byte[] encodedProfile;
}
