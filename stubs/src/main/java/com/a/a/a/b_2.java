package com.a.a.a;

/**
 * Stand-in for the image-chooser library's chosen image: a() is the path of the copy in the
 * chooser's folder, b() the path of its thumbnail.
 */
public class b_2 {
    private final String path;
    private final String thumbnailPath;

    public b_2(String path, String thumbnailPath) {
        this.path = path;
        this.thumbnailPath = thumbnailPath;
    }

    public String a() {
        return path;
    }

    public String b() {
        return thumbnailPath;
    }
}
