/*
 * Holds one certificate request, as returned by the portal's request listing, in public fields.
 * ADPCertificateProvider copies its identifiers, type, dates, name and status into the nested
 * certificate. It uses canDownload to decide on a content download and certificateTypeDisplayId as
 * the download's type.
 */
package xign.client.entity.certificate;

import com.experitest.utils.DontObfuscate;

import java.util.Date;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPCertificateRequest extends ADPEntity {

	public String certRequestId;
	public String name;
	public String statusString;
	public String dateRequestedString;
	public Date dateRequested;
	public Date dateCreated;
	public String expirationDate;
	public String expirationDateString;
	public String ownerType;
	public String ownerName;
	public String ownerId;
	public boolean canDownload;
	public boolean canRevoke;
	public String certificateId;
	public String certificateTypeDisplayId;
	public ADPCertificateType certificateType;
	public ADPCertificate certificate;
	public Number certificateStatusCode;
	public Number certRequestStatusCode;
	public Number statusCode;
	public String serialNum;
	public String typeString;
	public String csrPlatform;
	
}
