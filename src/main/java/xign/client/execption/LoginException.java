/*
 * Service exception subtype for a failed sign-in, with the same status and server error details.
 */
package xign.client.execption;

import com.experitest.utils.DontObfuscate;

@DontObfuscate
public class LoginException extends AppleServiceException {
  public LoginException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
