/*
 * Loads bundled Noto font files from class-path resources through a fast-expiring local cache,
 * builds font resolvers over them, and maps fonts back to their resource file names. The
 * constructor loads every listed font once to fill a map from each font's internal name to its
 * file data. getFontResolver loads the fonts again from the cache on each call and returns a new
 * resolver, whose used fonts getFontData then turns into file data. Fonts that fail to load are
 * logged and left out in both places.
 */
package com.almworks.structure.gantt.export;

import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.core.util.ClassLoaderUtils;
import com.google.common.collect.ImmutableSet;

import java.awt.Font;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FontResolverProviderImpl implements FontResolverProvider {

    private static final Logger logger = LoggerFactory.getLogger(FontResolverProviderImpl.class);

    private static final String REGULAR_WEIGHT_SUFFIX = "-Regular";
    /**
     * Base names of fonts stored as .ttf; membership in this set is what FontIO uses to pick the
     * extension.
     */
    private static final ImmutableSet<String> TTF_FONT_NAMES = ImmutableSet.of(
            "NotoSans",
            "NotoKufiArabic",
            "NotoNaskhArabic",
            "NotoSansArabic",
            "NotoSansArmenian",
            "NotoSansBengali",
            "NotoSansCham",
            "NotoSansCherokee",
            "NotoSansDevanagari",
            "NotoSansEthiopic",
            "NotoSansGeorgian",
            "NotoSansGujarati",
            "NotoSansGurmukhi",
            "NotoSansHebrew",
            "NotoSansKannada",
            "NotoSansKhmer",
            "NotoSansLao",
            "NotoSansMalayalam",
            "NotoSansMyanmar",
            "NotoSansOriya",
            "NotoSansSinhala",
            "NotoSansSymbols",
            "NotoSansTamil",
            "NotoSansTelugu",
            "NotoSansThaana",
            "NotoSansThai",
            "NotoSansTibetan"
    );
    /**
     * Base names of fonts stored as .otf; in every resolver they come after the TrueType fonts.
     */
    private static final ImmutableSet<String> OTF_FONT_NAMES = ImmutableSet.of(
            "NotoSansTC",
            "NotoSansKR",
            "NotoSansSC",
            "NotoSansJP"
    );

    private final Cache<String, Font> myFontCache;
    /**
     * Keyed by Font.getName() of the loaded font, not by resource name, so that getFontData can
     * look up the fonts a resolver reports.
     */
    private final Map<String, FontFileData> myFontNameDataMap = new HashMap<>();

    public FontResolverProviderImpl(SyncToolsFactory syncToolsFactory) {
        LocalCacheSettings<String, Font> cacheSettings = LocalCacheSettings.fromCommon(
                CommonCacheSettings.fastExpiring("structure-gantt-font-cache-timeout")
        );
        myFontCache = syncToolsFactory.getLocalCache("structure-gantt-font-cache", cacheSettings, new FontIO());
        // Runs after the cache is assigned, since the mapping loads the fonts through it.
        buildFontDataMapping();
    }

    private void buildFontDataMapping() {
        final BiConsumer<Extension, String> saveFontMapping = (extension, fontName) -> {
            try {
                Font font = myFontCache.get(fontName);
                myFontNameDataMap.put(font.getName(), new FontFileData(fontName, extension.getExt()));
            } catch (Cache.LoadException e) {
                // A font whose load throws gets no map entry, so getFontData later skips it.
                logger.error("Error occurred while loading font " + fontName + ": " + e);
            }
        };
        TTF_FONT_NAMES.forEach(name -> saveFontMapping.accept(Extension.TTF, name));
        OTF_FONT_NAMES.forEach(name -> saveFontMapping.accept(Extension.OTF, name));
    }

    @Override
    public FontResolverImpl getFontResolver() {
        final Function<String, Font> loadFont = filename -> {
            try {
                return  myFontCache.get(filename);
            } catch (Cache.LoadException e) {
                logger.error("Error occurred while loading font " + filename + ": " + e);
                return null;
            }
        };

        // ImmutableSet keeps insertion order, so resolvers try NotoSans first, then the other
        // TrueType fonts, then the OTF ones; fonts that failed to load are dropped.
        final List<Font> fonts = Stream.concat(TTF_FONT_NAMES.stream(), OTF_FONT_NAMES.stream())
                .map(loadFont)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // A new resolver on each call, so its string cache and used-font set start empty.
        return new FontResolverImpl(fonts);
    }

    @Override
    public List<FontFileData> getFontData(List<Font> names) {
        // Fonts with no entry in the name map are dropped, so the result can be shorter than the
        // input.
        return names.stream()
                .map(Font::getName)
                .map(myFontNameDataMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private enum Extension {
        TTF("ttf"),
        OTF("otf");

        private final String myExt;

        Extension(String ext) {
            myExt = ext;
        }

        public String getExt() {
            return myExt;
        }
    }

    private class FontIO implements Cache.Loader<String, Font> {
        @Override
        @NotNull
        public Font load(@NotNull String name) throws Exception {
            // Any name not in the TrueType set is treated as OTF.
            Extension extension = TTF_FONT_NAMES.contains(name) ? Extension.TTF : Extension.OTF;
            final String resourcePath = getResourcePath(name, extension);
            try (InputStream fontFileStream = ClassLoaderUtils.getResourceAsStream(resourcePath, getClass())) {
                if (fontFileStream != null) {
                    // Both .ttf and .otf files are read with the TRUETYPE_FONT format.
                    return Font.createFont(Font.TRUETYPE_FONT, fontFileStream);
                } else {
                    throw new FileNotFoundException("Failed to locate resource. Path: " + resourcePath);
                }
            }
        }

        private String getResourcePath(String fileName, Extension extension) {
            // Example: NotoSansJP with OTF gives /css/fonts/noto/regular/NotoSansJP-Regular.otf.
            return FONT_RESOURCE_PATH +
                    fileName +
                    REGULAR_WEIGHT_SUFFIX +
                    "." +
                    extension.getExt();
        }
    }
}
