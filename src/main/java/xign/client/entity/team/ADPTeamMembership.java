/*
 * One program membership of a team. Its natural order drives ADPTeam.bestMembership and team
 * sorting.
 */
package xign.client.entity.team;

import java.util.Date;

public class ADPTeamMembership implements Comparable<ADPTeamMembership> {
    public Date dateExpire;
    public Date dateStart;
    public ProgramName name;
    public boolean inRenewalWindow;
    public String membershipId;
    public String membershipProductId;
    public boolean inIosDeviceResetWindow;
    public String platform;
    public String status;


    /**
     * Non-ios memberships sort before ios ones. Within the same group the order follows
     * ProgramName declaration order: Free, then Developer, then Enterprise. A null platform or
     * name throws NullPointerException.
     */
    @Override
    public int compareTo(ADPTeamMembership that) {
        if (!this.platform.equals("ios") && that.platform.equals("ios"))
            return -1;
        else if (this.platform.equals("ios") && !that.platform.equals("ios"))
            return 1;

        return this.name.compareTo(that.name);
    }
}
