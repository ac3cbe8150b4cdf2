/*
 * Role values a team member can hold, listed in ADPTeamMember.roles.
 */
package xign.client.entity.team;

public enum ADPTeamRole {
    TEAM_MEMBER, TEAM_ADMIN, TEAM_AGENT,
}
