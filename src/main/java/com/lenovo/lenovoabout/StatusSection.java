package com.lenovo.lenovoabout;

/**
 * A section whose rows show a status that changes while the screen is open.
 */
public interface StatusSection extends AboutSection {
    void refreshStatus();
}
