package com.almworks.jira.structure.export.excel;

import com.almworks.structure.commons.util.StrongLazyReference;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.ImageUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for importing pictures into Workbooks and inserting images into {@link Sheet}s
 */
public class ExcelImageHelper {
  private final Workbook myWorkbook;
  private final Sheet mySheet;
  private final Function<String, byte[]> myImageResolver;
  private final CreationHelper myHelper;
  private final StrongLazyReference<Drawing<?>> myPatriarch;

  private final Map<String, Integer> myPictureIndices = new HashMap<>();
  private final List<PictureWithIndex> myAddedPictures = new ArrayList<>();
  private final Map<Integer, Dimension> myImageDimensions = new HashMap<>();

  /**
   * Creates a new instance, linked to the specified sheet
   * @param workbook the target workbook
   * @param sheet the target sheet
   * @param imageResolver a function that resolves image data for the specified URLs
   */
  public ExcelImageHelper(Workbook workbook, Sheet sheet, Function<String, byte[]> imageResolver) {
    myWorkbook = workbook;
    mySheet = sheet;
    myImageResolver = imageResolver;

    myHelper = workbook.getCreationHelper();
    myPatriarch = StrongLazyReference.create(sheet::createDrawingPatriarch);
  }

  /**
     Adds specified image. Multiple insertions of the same image are only resolved and added once. The image is inserted as is,
     if its dimension exceeds the size of a cell, it will overlap other cells!

     @param src image source
     @param position target cell address
     @return {@code true} if the image has been resolved and inserted, {@code false} otherwise
  */
  public boolean addImage(@NotNull String src, @NotNull CellAddress position) {
    // The resolver runs at most once per src; a failed import caches 0, so a later call with the
    // same src returns false without retrying.
    int pictureIdx = myPictureIndices.computeIfAbsent(src, this::importPicture);
    // Index 0 marks a failed import; the workbook's own picture indices are taken to be positive
    // here.
    if (pictureIdx > 0) {
      insertPicture(pictureIdx, position);
      return true;
    }
    return false;
  }

  private int importPicture(@NotNull String src) {
    byte[] image = myImageResolver.apply(src);
    if (image != null && image.length > 0) {
      int type = getPictureType(image);
      if (type > 0) {
        return myWorkbook.addPicture(image, type);
      }
    }
    return 0;
  }

  private int getPictureType(@NotNull byte[] image) {
    return isJPEG(image) ? Workbook.PICTURE_TYPE_JPEG : isPNG(image) ? Workbook.PICTURE_TYPE_PNG : 0;
  }

  private static final byte[] JPEG_PREFIX = new byte[] { (byte) 0xFF, (byte) 0xD8 };
  private static final byte[] JPEG_SUFFIX = new byte[] { (byte) 0xFF, (byte) 0xD9 };
  private boolean isJPEG(@NotNull byte[] image) {
    // A JPEG must start with FF D8 and end with FF D9; a truncated file fails the suffix check and
    // is rejected.
    return match(image, 0, JPEG_PREFIX) && match(image, image.length - 2, JPEG_SUFFIX);
  }

  private static final byte[] PNG_PREFIX = new byte[] { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };
  private boolean isPNG(@NotNull byte[] image) {
    return match(image, 0, PNG_PREFIX);
  }

  private boolean match(@NotNull byte[] array, int from, @NotNull byte[] subArray) {
    // Rejects a negative start (an image shorter than two bytes checked for the JPEG suffix) and
    // any range running past the end.
    if (from < 0 || array.length < from + subArray.length) return false;
    for (int i = 0; i < subArray.length; ++i) {
      if (array[i + from] != subArray[i]) return false;
    }
    return true;
  }

  private void insertPicture(int pictureIdx, @NotNull CellAddress position) {
    ClientAnchor anchor = myHelper.createClientAnchor();
    // All four anchor corners start on the same cell; resize() later sets the offsets that give
    // the picture its extent.
    anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
    anchor.setRow1(position.getRow());
    anchor.setCol1(position.getColumn());
    anchor.setRow2(position.getRow());
    anchor.setCol2(position.getColumn());

    Picture picture = myPatriarch.get().createPicture(anchor, pictureIdx);
    // schedule the picture's resizing for later
    myAddedPictures.add(new PictureWithIndex(picture, pictureIdx));
    // The size is read once per picture index and shared by every insertion of that picture.
    myImageDimensions.computeIfAbsent(pictureIdx, idx -> picture.getImageDimension());
  }

  /**
     If images will overlap adjacent cells on insertion, this method corrects their position and size. 
  */
  public void resizeAddedImages() {
    // Call this after column widths and row heights are final, since resize() measures the anchor
    // cell at call time; pictures are resized once and then forgotten.
    myAddedPictures.forEach(this::resize);
    myAddedPictures.clear();
  }

  private static final int MAX_ANCHOR_SIZE = 1023; // REMEMBER, POI ANCHOR SIZE IS LIMITED TO [0;1023]

  private void resize(PictureWithIndex pwi) {
    Dimension imageSize = myImageDimensions.get(pwi.index);
    assert imageSize != null;
    double pw = imageSize.width, ph = imageSize.height; // picture dimensions
    ClientAnchor anchor = pwi.picture.getClientAnchor();
    double cw = mySheet.getColumnWidthInPixels(anchor.getCol1());
    double ch = ImageUtils.getRowHeightInPixels(mySheet, anchor.getRow1());
    anchor.setDx1(0);
    anchor.setDy1(0);
    // Width offsets are in 1/1024 of the cell width: a 50 px image in a 100 px column gives 512.
    // The value is capped at 1023, so wider images are clipped to one cell.
    anchor.setDx2((int) StrictMath.min(pw / cw * 1024.0, MAX_ANCHOR_SIZE));
    // Height offsets are in 1/256 of the row height: a 20 px image in a 40 px row gives 128,
    // capped at 255.
    anchor.setDy2((int) StrictMath.min(ph / ch * 256.0, 255.0));
  }
  
  private static class PictureWithIndex {
    final Picture picture;
    final int index;

    PictureWithIndex(Picture picture, int index) {
      this.picture = picture;
      this.index = index;
    }
  }
}
