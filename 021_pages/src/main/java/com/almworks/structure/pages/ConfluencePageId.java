/*
 * Packs a Confluence integration id and a page id into one positive long item id and back, and
 * converts the pair to and from a URL query string for remote links. The static helpers pick one
 * of two ItemIdEncoder strategies: by page id when encoding, and by bit 51 of the item id when
 * decoding. Page ids below 10^9 use the multiplier form and larger ones use the bit-mask form. The
 * constructor runs the chosen encoder's validate, so every instance holds values within that
 * encoder's ranges. The query string form maps the integration id to its application id through
 * IntegrationSettingsManager, and back again.
 */
package com.almworks.structure.pages;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite ID type for Confluence pages. Consists of the Confluence integration ID and the page ID.
 * 
 * ConfluencePageId can be encoded to a long value when stored into StructureRow. Two encodings are used.
 * Page IDs below 10 &#94; 9 are encoded as confluenceId * 10 &#94; 9 + pageId. Larger page IDs use a bit mask
 * encoding:<br/>
 * <code>
 *  [ bit 51: format flag ] [ 11 bits of confluenceId ] [ 40 bits of pageId ]
 * </code><br/>
 * The format flag distinguishes mask encoding from multiplier encoding.<br/>
 */
public class ConfluencePageId {
    private static final Logger log = LoggerFactory.getLogger(ConfluencePageId.class);
    /**
     * Largest page id the bit-mask encoder accepts (2^40 - 1 = 1099511627776). Because it is at
     * least 10^9, it is always bit-mask encoded. dummyPage and isDummy use it as a marker page.
     */
    private static final long     DUMMY_PAGE_ID   = (1L << 40) - 1;
    /**
     * The encoders keep no state, so one shared instance of each serves all calls.
     */
    private static final ItemIdEncoder MULTIPLIER_ENCODER = new MultiplierEncoder();
    private static final ItemIdEncoder BIT_MASK_ENCODER = new BitMaskEncoder();

    private final long myPageId;          // id referenced by Confluence
    private final int  myConfluenceId; // id of integration configuration

    /**
     * Validates against the encoder that getEncoderByPageId picks for pageId. It throws
     * IllegalArgumentException when either id is out of range, for example a zero or negative page
     * id, or a confluenceId of 2048 or more combined with a page id of 10^9 or more.
     */
    public ConfluencePageId(int confluenceId, long pageId) {
        getEncoderByPageId(pageId).validate(confluenceId, pageId);
        myConfluenceId = confluenceId;
        myPageId = pageId;
    }

    public long getPageId() {
        return myPageId;
    }

    public int getConfluenceId() {
        return myConfluenceId;
    }

    /**
     * Recomputed through longId on each call rather than cached.
     */
    public long getItemId() {
        return longId(myConfluenceId, myPageId);
    }

    public ItemIdentity getItemIdentity() {
        return itemIdentity(myConfluenceId, myPageId);
    }

    public boolean isDummy() {
        return myPageId == DUMMY_PAGE_ID;
    }

    /**
     * Multiplier example: longId(3, 12345) = 3 * 10^9 + 12345 = 3000000012345. Bit-mask example:
     * longId(3, 2^32), where 2^32 is at least 10^9, gives 2^51 + 3 * 2^40 + 2^32 =
     * 2255102643535872.
     */
    public static long longId(int confluenceId, long pageId) {
        ItemIdEncoder itemIdEncoder = getEncoderByPageId(pageId);
        itemIdEncoder.validate(confluenceId, pageId);
        return itemIdEncoder.encodeItemId(confluenceId, pageId);
    }

    public static ItemIdentity itemIdentity(int confluenceId, long pageId) {
        return ItemIdentity.longId(ConfluencePageItemType.KEY, longId(confluenceId, pageId));
    }

    /**
     * Equality and hashCode both use exactly the page id and the integration id, so equal
     * instances hash equally and work as map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfluencePageId that = (ConfluencePageId) o;

        return new EqualsBuilder()
            .append(myPageId, that.myPageId)
            .append(myConfluenceId, that.myConfluenceId)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(myPageId)
            .append(myConfluenceId)
            .toHashCode();
    }

    @Override
    public String toString() {
        return String.format("Confluence: %d, Page: %d", myConfluenceId, myPageId);
    }

    /**
     * Decoding chooses by the format flag (bit 51) alone; any item id with that bit set goes to
     * the bit-mask decoder.
     */
    private static ItemIdEncoder getEncoderByItemId(long itemId) {
        return BitMaskEncoder.isBitMaskEncoded(itemId) ? BIT_MASK_ENCODER : MULTIPLIER_ENCODER;
    }

    /**
     * Encoding chooses by page id only: below 10^9 uses the multiplier form, otherwise the bit
     * mask. confluenceId plays no part in the choice.
     */
    private static ItemIdEncoder getEncoderByPageId(long pageId) {
        return MultiplierEncoder.canEncode(pageId) ? MULTIPLIER_ENCODER : BIT_MASK_ENCODER;
    }

    /**
     * Returns null for zero or negative ids, because both decoders check that first. A malformed
     * positive id can instead raise IllegalArgumentException from the decoder or the constructor.
     */
    @Nullable
    public static ConfluencePageId fromCompoundId(long itemId) {
        ItemIdEncoder encoder = getEncoderByItemId(itemId);
        return encoder.decodeItemId(itemId);
    }

    /**
     * Returns null unless the identity has this plugin's page item type and a long id; otherwise
     * defers to fromCompoundId.
     */
    @Nullable
    public static ConfluencePageId fromItemId(@Nullable ItemIdentity itemId) {
        if (itemId == null || !ConfluencePageItemType.KEY.equals(itemId.getItemType()) || !itemId.isLongId())
            return null;
        return fromCompoundId(itemId.getLongId());
    }

    /**
     * The dummy page uses DUMMY_PAGE_ID, so confluenceId must lie in the bit-mask range 1..2047 or
     * the constructor throws.
     */
    public static ConfluencePageId dummyPage(int confluenceId) {
        return new ConfluencePageId(confluenceId, DUMMY_PAGE_ID);
    }

    /**
     * Returns the raw compound item id without decoding it. 0 stands for a null row or an item
     * that is not a long-id Confluence page, and 0 never decodes to a page.
     */
    public static long getPageCompoundId(@Nullable StructureRow row) {
        if (row == null)
            return 0;

        ItemIdentity itemId = row.getItemId();
        return getPageCompoundId(itemId);
    }

    public static long getPageCompoundId(@NotNull ItemIdentity itemId) {
        if (ConfluencePageItemType.KEY.equals(itemId.getItemType()) && itemId.isLongId())
            return itemId.getLongId();
        return 0;
    }

    /**
     * Produces a UTF-8 form-encoded string of the shape appId=<application id>&pageId=12345, which
     * decodePageId reverses. Returns null when the integration id has no settings.
     */
    @Nullable
    public static String encodePageId(@NotNull ConfluencePageId pageId, IntegrationSettingsManager integrationSettingsManager) {
        IntegrationSettings integration = integrationSettingsManager.getById(pageId.getConfluenceId());
        if (integration == null) {
            log.debug("No configured Confluence integration for page {}", pageId);
            return null;
        }
        List<BasicNameValuePair> params = ImmutableList.of(
            new BasicNameValuePair("appId", integration.getApplicationId()),
            new BasicNameValuePair("pageId", String.valueOf(pageId.getPageId())));
        return URLEncodedUtils.format(params, "UTF-8");
    }

    /**
     * Accepts the parameters in any order and ignores unknown names; when a name repeats, the last
     * one wins. Returns null when parsing fails, when appId is missing or names no configured
     * application, or when pageId is missing or zero.
     */
    @Nullable
    public static ConfluencePageId decodePageId(@NotNull String globalId, IntegrationSettingsManager integrationSettingsManager) {
        List<NameValuePair> params = new ArrayList<>(2);
        Scanner scanner = new Scanner(globalId);
        try {
            URLEncodedUtils.parse(params, scanner, "UTF-8");
        } catch (Exception e) {
            log.warn("Could not parse remote issue link ID " + globalId, e);
            return null;
        }

        // Zero doubles as "not found" for both values and is checked after the loop.
        int appId = 0;
        long pageId = 0;
        for (NameValuePair param : params) {
            if ("appId".equals(param.getName())) {
                String appLinkId = param.getValue();
                if (appLinkId != null) {
                    IntegrationSettings integration = integrationSettingsManager.getByApplication(appLinkId);
                    appId = integration == null ? 0 : integration.getId();
                }
            } else if ("pageId".equals(param.getName())) {
                try {
                    // Parsed as long, so page IDs above Integer.MAX_VALUE are accepted; values
                    // that cannot be parsed make the method return null.
                    pageId = Long.parseLong(param.getValue());
                } catch (NumberFormatException e) {
                    log.warn("Could not parse remote link ID " + globalId, e);
                    return null;
                }
            }
        }
        if (appId == 0 || pageId == 0)
            return null;

        return new ConfluencePageId(appId, pageId);
    }

    /**
     * Both encodings share this contract. Callers run validate before encodeItemId, which does no
     * range checks itself, and decodeItemId returns null for non-positive ids.
     */
    interface ItemIdEncoder {
        long encodeItemId(int confluenceId, long pageId);
        @Nullable ConfluencePageId decodeItemId(long itemId);
        void validate(int confluenceId, long pageId);
    }

    private static class BitMaskEncoder implements ItemIdEncoder {
        /**
         * Layout: bits 0..39 hold the page id, bits 40..50 the integration id, and bit 51 the
         * flag. That makes CONFLUENCE_ID_LIMIT 2048, PAGE_ID_LIMIT 2^40 and the flag 2^51.
         */
        private static final byte TOTAL_BITS = 51;   // bits below the format flag
        private static final byte PAGE_ID_BITS = 40; // for pageId
        private static final byte CONFLUENCE_ID_BITS = TOTAL_BITS - PAGE_ID_BITS; // for appId

        private static final int CONFLUENCE_ID_LIMIT = 1 << CONFLUENCE_ID_BITS;
        private static final long PAGE_ID_LIMIT = 1L << PAGE_ID_BITS;
        private static final long FORMAT_FLAG_MASK = 1L << TOTAL_BITS;

        @Override
        public long encodeItemId(int confluenceId, long pageId) {
            // The cast to long must come before the shift. Shifting an int by 40 would use only 40
            // mod 32 = 8 as the shift count.
            long encodedConfluenceId = (long) confluenceId << PAGE_ID_BITS;
            // Addition acts as a bitwise OR here, because validate keeps each part inside its own
            // bit range.
            return FORMAT_FLAG_MASK + encodedConfluenceId + pageId;
        }

        @Override
        @Nullable public ConfluencePageId decodeItemId(long itemId) {
            if (itemId <= 0)
                return null;

            // format mask must be present
            if ((itemId & FORMAT_FLAG_MASK) == 0 || itemId >= FORMAT_FLAG_MASK << 1)
                throw new IllegalArgumentException("wrong encoding format in item ID " + itemId);

            // Clearing the flag and shifting right by 40 leaves only the 11 integration-id bits,
            // so toIntExact cannot overflow.
            int confluenceId = Math.toIntExact((itemId & ~FORMAT_FLAG_MASK) >> PAGE_ID_BITS);

            // Keeps the low 40 bits. Example: 2255102643535872 decodes to confluenceId 3 and
            // pageId 4294967296.
            long pageId = itemId & (PAGE_ID_LIMIT - 1);

            return new ConfluencePageId(confluenceId, pageId);
        }

        @Override
        public void validate(int confluenceId, long pageId) {
            if (confluenceId <= 0 || confluenceId >= CONFLUENCE_ID_LIMIT)
                throw new IllegalArgumentException("illegal confluence ID " + confluenceId);

            if (pageId <= 0 || pageId >= PAGE_ID_LIMIT)
                throw new IllegalArgumentException("illegal page ID " + pageId);
        }

        public static boolean isBitMaskEncoded(long itemId) {
            return (itemId & FORMAT_FLAG_MASK) != 0;
        }
    }

    private static class MultiplierEncoder implements ItemIdEncoder {
        /**
         * 10^9. Page ids must be below it, and validate also keeps integration ids below it.
         */
        static final long MULTIPLIER = 1000_000_000L;

        @Override
        public long encodeItemId(int confluenceId, long pageId) {
            // Example: (7, 42) encodes to 7000000042.
            return confluenceId * MULTIPLIER + pageId;
        }

        @Override
        @Nullable public ConfluencePageId decodeItemId(long itemId) {
            if (itemId <= 0)
                return null;

            // The remainder gives the page id and the quotient the integration id; the page part
            // is below 10^9, so the int cast keeps it intact. Example: 3000000012345 gives 12345
            // and 3. A zero page part, as in 3000000000, makes the constructor throw.
            int pageId = (int) (itemId % MULTIPLIER);
            int confluenceId = (int) (itemId / MULTIPLIER);

            return new ConfluencePageId(confluenceId, pageId);
        }

        @Override
        public void validate(int confluenceId, long pageId) {
            if (confluenceId <= 0 || confluenceId >= MULTIPLIER)
                throw new IllegalArgumentException("illegal confluence ID " + confluenceId);

            if (pageId <= 0 || pageId >= MULTIPLIER)
                throw new IllegalArgumentException("illegal page ID " + pageId);
        }

        /**
         * Only the upper bound is checked here. Non-positive ids are therefore routed to this
         * encoder and rejected by its validate.
         */
        public static boolean canEncode(long pageId) {
            return pageId < MULTIPLIER;
        }
    }
}
