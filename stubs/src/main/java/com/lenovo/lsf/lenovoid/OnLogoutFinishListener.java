package com.lenovo.lsf.lenovoid;

/**
 * Stand-in for the Lenovo ID SDK's logout callback (the maker's sign-in SDK is not available).
 */
public interface OnLogoutFinishListener {
    void onLogoutFinish();
}
