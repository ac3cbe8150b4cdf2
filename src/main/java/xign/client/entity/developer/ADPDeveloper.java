/*
 * Holds a developer profile as public string fields on an ADPEntity, the type both developer
 * providers return from viewDeveloper.
 */
package xign.client.entity.developer;

import com.experitest.utils.DontObfuscate;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPDeveloper extends ADPEntity {

    public String firstName;
    public String lastName;
    public String developerId;
    public String dsLastName;
    public String developerStatus;
    public String personId;
    public String dsFirstName;
    public String email;

}
