/*
 * Gson maps each program name string from responses onto a constant here. The declaration order
 * also sets how memberships sort.
 */
package xign.client.entity.team;

import com.google.gson.annotations.SerializedName;

public enum ProgramName {
    @SerializedName("Xcode Free Provisioning Program") Free,
    @SerializedName("Apple Developer Program") Developer,
    @SerializedName("Apple Developer Enterprise Program") Enterprise,
    ;


    @Override
    public String toString() {
        try {
            return ProgramName.class.getField(name()).getAnnotation(SerializedName.class).value();
        }catch (Exception ex) {
            return super.toString();
        }
    }
}
