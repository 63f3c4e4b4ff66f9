/*
 * Holds one role snapshot set through setters. All five fields are strings and start as null, and
 * nothing here parses or checks them.
 */
package com.cs.master.entity.user;

/** The game role reported through submitUserInfo. */
public class CSMasterPlatformSubUserInfo {
    private String roleName;
    /**
     * An id and a name are both kept for the zone, and nothing ties one to the other.
     */
    private String zoneId;
    private String zoneName;
    /**
     * Kept as text, so "10" and "010" are different values and no numeric order applies.
     */
    private String gameLevel;
    private String power;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getGameLevel() {
        return gameLevel;
    }

    public void setGameLevel(String gameLevel) {
        this.gameLevel = gameLevel;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }
}
