/*
 * Adds to developer data a team member ID, a privileges map and the member's roles in the team.
 */
package xign.client.entity.team;

import com.experitest.utils.DontObfuscate;

import java.util.List;
import java.util.Map;

import xign.client.entity.developer.ADPDeveloper;

@DontObfuscate
public class ADPTeamMember extends ADPDeveloper {
    public String teamMemberId;
    public Map<String, Object> privileges;
    public List<ADPTeamRole> roles;
}
