package com.lenovo.lenovoabout;

/**
 * A part of the About screen: init() once the views exist, resume() when the screen comes back.
 */
public interface AboutSection {
    void init();

    void resume();
}
