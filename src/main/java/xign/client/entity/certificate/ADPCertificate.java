/*
 * Holds one developer-portal certificate as public fields. ADPCertificateProvider fills it from
 * certificate-request listings, and getCertificateId reads its identifier.
 */
package xign.client.entity.certificate;

import com.experitest.utils.DontObfuscate;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPCertificate extends ADPEntity {

	public String name;
	public String displayName;
	public String certificateId;
	public String serialNumber;
	public String status;
	public Number statusCode;
	public String expirationDate;
	public String expirationDateString;
	public String certificatePlatform;
	public ADPCertificateType certificateType;
	public Boolean hasAskKey;
	
	/**
	 * Raw certificate bytes from the download call. The listing leaves this unset when the request
	 * is not downloadable or the download fails.
	 */
	public byte[] certContent;
	public String machineId;
	public String machineName;
	
	public String getCertificateId() {
		return certificateId;
	}

}
