/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core.util.thumbnail;

public class ThumbnailDimension {
    private final int width;
    private final int height;

    public ThumbnailDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
