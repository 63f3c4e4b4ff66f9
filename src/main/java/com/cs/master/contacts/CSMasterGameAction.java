package com.cs.master.contacts;

/** The role events a game reports through submitUserInfo. */
public enum CSMasterGameAction {
    CREATE_ROLE,
    ENTER_SERVER,
    LEVEL_UP
}
