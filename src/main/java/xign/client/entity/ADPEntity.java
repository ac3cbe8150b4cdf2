/*
 * Base for portal entities; toString prints the subclass's fields as pretty JSON through Gson.
 */
package xign.client.entity;

import com.google.gson.GsonBuilder;

public abstract class ADPEntity
{
    @Override
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
