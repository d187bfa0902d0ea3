/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model.content;

public class Version {
    private final int myNumber;

    private Version(int number) {
        myNumber = number;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int myNumber;

        public Builder number(int number) {
            myNumber = number;
            return this;
        }

        public Version build() {
            return new Version(myNumber);
        }
    }
}
