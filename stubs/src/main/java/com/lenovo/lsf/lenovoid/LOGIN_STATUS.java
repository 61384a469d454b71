package com.lenovo.lsf.lenovoid;

/**
 * Stand-in for the Lenovo ID SDK's login state (the maker's sign-in SDK is not available).
 */
public enum LOGIN_STATUS {
    OFFLINE, ONLINE
}
