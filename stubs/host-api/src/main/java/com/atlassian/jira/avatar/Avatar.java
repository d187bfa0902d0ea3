/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        SMALL(16), NORMAL(24), MEDIUM(32), LARGE(48), XLARGE(64), XXLARGE(96), XXXLARGE(128);

        private final int myPixels;

        Size(int pixels) {
            myPixels = pixels;
        }

        public int getPixels() {
            return myPixels;
        }
    }

    Long getId();
}
