/*
 * Checked exception for developer portal client failures, carrying a message and optionally an
 * underlying cause.
 */
package xign.client.execption;

import com.experitest.utils.DontObfuscate;

@DontObfuscate
public class AppleDeveloperPortalClientException extends Exception {

  public AppleDeveloperPortalClientException(String message) {
    super(message);
  }

  public AppleDeveloperPortalClientException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
