/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core.util.thumbnail;

public class Thumbnail {
    public enum MimeType {
        PNG("image/png"), JPG("image/jpeg");

        private final String name;

        MimeType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final int height;
    private final int width;
    private final String filename;
    private final long attachmentId;
    private final MimeType mimeType;

    public Thumbnail(int height, int width, String filename, long attachmentId, MimeType mimeType) {
        this.height = height;
        this.width = width;
        this.filename = filename;
        this.attachmentId = attachmentId;
        this.mimeType = mimeType;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getFilename() {
        return filename;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public MimeType getMimeType() {
        return mimeType;
    }
}
