/*
 * Holds an app ID record: string identity fields, Boolean flags, Number counts and untyped
 * association, feature and enabled-feature data.
 */
package xign.client.entity.identifiers;

import com.experitest.utils.DontObfuscate;

import java.util.List;
import java.util.Map;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPAppId extends ADPEntity {

    public String appIdId;
    public String name;
    public String appIdPlatform;
    public String prefix;
    public String identifier;
    /**
     * Boxed Boolean and Number fields default to null, so unboxing one that was never set throws
     * NullPointerException.
     */
    public Boolean isWildCard;
    public Boolean isDuplicate;
    public Boolean isDevPushEnabled;
    public Boolean isProdPushEnabled;
    public Boolean canEdit;
    public Boolean canDelete;
    public Number associatedApplicationGroupsCount;
    public Number associatedCloudContainersCount;
    public Number associatedIdentifiersCount;
    public Object associatedApplicationGroups;
    public Object associatedCloudContainers;
    public Object associatedIdentifiers;
    public Map features;
    public List enabledFeatures;
}
