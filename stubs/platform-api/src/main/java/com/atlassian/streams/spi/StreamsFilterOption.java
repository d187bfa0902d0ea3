/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.StreamsFilterType;
import java.util.Collections;
import java.util.Map;

/** A filter that a stream offers its readers. */
public class StreamsFilterOption {
    private final String myKey;
    private final StreamsFilterType myFilterType;
    private final String myDisplayName;
    private final String myI18nKey;
    private final Map<String, String> myValues;
    private final boolean myUnique;

    private StreamsFilterOption(Builder b) {
        myKey = b.myKey;
        myFilterType = b.myFilterType;
        myDisplayName = b.myDisplayName;
        myI18nKey = b.myI18nKey;
        myValues = b.myValues;
        myUnique = b.myUnique;
    }

    public String getKey() { return myKey; }
    public StreamsFilterType getFilterType() { return myFilterType; }
    public String getDisplayName() { return myDisplayName; }
    public String getI18nKey() { return myI18nKey; }
    public Map<String, String> getValues() { return myValues; }
    /** Whether a reader may give the filter only once. */
    public boolean isUnique() { return myUnique; }

    public static class Builder {
        private final String myKey;
        private final StreamsFilterType myFilterType;
        private String myDisplayName;
        private String myI18nKey;
        private Map<String, String> myValues = Collections.emptyMap();
        private boolean myUnique;

        public Builder(String key, StreamsFilterType filterType) {
            myKey = key;
            myFilterType = filterType;
        }

        public Builder displayName(String displayName) { myDisplayName = displayName; return this; }
        public Builder i18nKey(String i18nKey) { myI18nKey = i18nKey; return this; }
        public Builder values(Map<String, String> values) { myValues = values; return this; }
        public Builder unique(boolean unique) { myUnique = unique; return this; }

        public StreamsFilterOption build() {
            return new StreamsFilterOption(this);
        }
    }
}
