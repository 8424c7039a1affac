/*
 * A plain holder of the role fields; the strings start empty rather than null until the game fills
 * them in.
 */
package com.fensatec.user;

/**
 * The game role that the game reports.
 */
public class FNRoleinfo {
    public String ZoneId = "";
    public String RoleId = "";
    public String Uid = "";
    public String Name = "";
    public int Level;
    public int ZoneRegion;

    public int getZoneRegion() {
        return ZoneRegion;
    }
}
