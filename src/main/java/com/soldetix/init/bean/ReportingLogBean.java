package com.soldetix.init.bean;

import com.soldetix.init.utils.HttpHelper;

/** A game log record (type such as create role, enter server, level up) about the player's role. */
public class ReportingLogBean {
    private int type;
    private String serverId = "";
    private String serverName = "";
    private String roleId = "";
    private String roleName = "";
    private int roleLevel;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    /** The record as query-string pairs, each led by '&', to follow the device data in a post. */
    @Override
    public String toString() {
        return "&type=" + type + "&server_id=" + HttpHelper.encode(serverId) + "&server_name=" + HttpHelper.encode(serverName)
                + "&role_id=" + HttpHelper.encode(roleId) + "&role_name=" + HttpHelper.encode(roleName) + "&role_level=" + roleLevel;
    }
}
