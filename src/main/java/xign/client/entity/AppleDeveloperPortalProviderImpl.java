/*
 * Base for concrete providers that keeps the client given at construction and returns it from
 * getClient; subclasses still supply the base URI, sub-path and entity name.
 */
package xign.client.entity;

import xign.client.AppleDeveloperPortalClient;

public abstract class AppleDeveloperPortalProviderImpl<T extends ADPEntity>
        implements AppleDeveloperPortalProvider<T>
{
    protected final AppleDeveloperPortalClient client;

    // Holds client and cookies
    protected AppleDeveloperPortalProviderImpl(AppleDeveloperPortalClient client) {
        this.client = client;
    }

    // <editor-fold desc="Required methods">
    @Override
    public AppleDeveloperPortalClient getClient() {
        return client;
    }
    // </editor-fold>
}
