/*
 * Describes a certificate type in public fields. ADPCertificateProvider copies it by reference
 * from each request onto the matching certificate.
 */
package xign.client.entity.certificate;

import com.experitest.utils.DontObfuscate;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPCertificateType extends ADPEntity {
	
	public String certificateTypeDisplayId;
	public String name;
	public String platform;
	public String permissionType;
	public String distributionType;
	public String distributionMethod;
	public String ownerType;
	public Number daysOverlap;
	public Number maxActive;
	
}
