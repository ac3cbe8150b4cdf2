/*
 * Models a team and its program memberships. The memberships' ordering is used to pick one
 * membership per team and to order teams by that membership. It also answers whether the team only
 * has the free program for ios.
 */
package xign.client.entity.team;

import com.experitest.utils.DontObfuscate;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPTeam extends ADPEntity implements Comparable<ADPTeam> {
    public ADPTeamMember teamAgent;
    public ADPTeamMember currentTeamMember;
    public Date dateCreated;
    public String teamId;
    public String name;
    public Map<String, Object> extendedTeamAttributes;
    public String type;
    public List<ADPTeamMembership> memberships;
    public String status;

    /**
     * Sorts a copy of the memberships with ADPTeamMembership.compareTo and returns the first.
     * Non-ios memberships come first, then the lowest ProgramName. An empty list throws
     * IndexOutOfBoundsException.
     */
    public ADPTeamMembership bestMembership() {
        return memberships.stream().sorted().collect(Collectors.toList()).get(0);
    }

    /**
     * True when the type is "Individual" and no ios membership has a program other than Free. An
     * Individual team with no ios memberships at all also returns true.
     */
    public boolean isFreeProvisioningProgram() {
        return type.equals("Individual")
                && memberships.stream().filter(membership -> membership.platform.equals("ios"))
                .filter(membership -> membership.name != ProgramName.Free).count() == 0;
    }

    /**
     * Orders teams by their chosen memberships, so each comparison sorts both membership lists.
     */
    @Override
    public int compareTo(ADPTeam that) {
        return this.bestMembership().compareTo(that.bestMembership());
    }
}
