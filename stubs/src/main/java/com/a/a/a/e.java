package com.a.a.a;

/**
 * Stand-in for the image-chooser library's listener, under the short name the note editor
 * implements: a(b_2) gets the chosen image, a(String) the reason a choice failed.
 */
public interface e {

    void a(b_2 image);

    void a(String reason);
}
