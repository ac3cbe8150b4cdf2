/*
 * Exception for failed portal service calls that records, besides the message and cause, an HTTP
 * status and a list of server error code and description pairs, all folded into getMessage.
 * Callers set the status and add errors after construction, then test for specific codes with
 * hasError against the numeric constants declared here.
 */
package xign.client.execption;

import com.experitest.utils.DontObfuscate;

import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@DontObfuscate
public class AppleServiceException extends AppleDeveloperPortalClientException {

  public static final int ERROR_CODE_OPERATION_NOT_ALLOWED = 1200;
  public static final int ERROR_CODE_INVALID_APPID_NAME = 35;
  public static final int ERROR_CODE_APPID_NOT_AVAILABLE = 9400;
  public static final int ERROR_CODE_APPID_NOT_AVAILABLE_1 = 9401;

  public static final int ERROR_CODE_FEATURE_NOT_ALLOWED_FOR_FREE = 9999;

  public static final int ERROR_CODE_DEVELOPMENT_CERTIFICATE_ALREADY_EXIST = 7460;


  protected Response.StatusType HTTPStatus;
  /**
   * Each pair holds the server error code as its name and the description as its value;
   * getServiceErrors returns this same list, not a copy.
   */
  protected final List<NameValuePair> serviceErrors = new LinkedList<>();

  public AppleServiceException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public void setHTTPCode(Response.StatusType HTTPStatus) {
    this.HTTPStatus = HTTPStatus;
  }

  public Response.StatusType getHTTPStatusType() {
    return HTTPStatus;
  }

  void addServiceError(String code, String description) {
    serviceErrors.add(new BasicNameValuePair(code, description));
  }

  public void addServiceError(NameValuePair errorCodeAndDescription) {
    serviceErrors.add(errorCodeAndDescription);
  }

  public List<NameValuePair> getServiceErrors() {
    return serviceErrors;
  }

  @Override
  public String getMessage() {
    // With no status set and no errors, the result is just the base message followed by a trailing
    // newline.
    String baseMessage = super.getMessage() + "\n";

    if (getHTTPStatusType() != null) {
      baseMessage += getHTTPStatusType().getStatusCode() + ": " + getHTTPStatusType().getReasonPhrase();
    }

    for (NameValuePair error : getServiceErrors()) {
      if (error != null) {
        baseMessage += ("\nServer says: " + error.getValue() + " (" + error.getName() + ").");
      }
    }

    return baseMessage;
  }

  public boolean hasError(int errorCode) {
    // Names are parsed as doubles and then truncated, so a name of "9400.0" matches 9400; every
    // name must be numeric for the check to complete.
    return getServiceErrors().stream().anyMatch(err -> errorCode == (int) Double.parseDouble(err.getName()));
  }

}
