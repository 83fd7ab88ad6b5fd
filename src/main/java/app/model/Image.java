/*
 * Represents a site image with a guid and a name, plus an optional remote URL from a third record
 * field and a local file path used when writing records. readExifRotation turns an image file's
 * EXIF orientation into a rotation in degrees.
 */
package app.model;

import android.media.ExifInterface;
import android.text.TextUtils;
import config.AppConfig;

/**
 * Site image
 */
public class Image extends NamedEntity {

  private String filePath;
  private String remoteUrl = "";

  Image(String[] fields) throws SiteException {
    super(fields);
    filePath = null;

    if (fields.length == 3) {
      if (fields[2].contains("http://") || fields[2].contains("https://")) {
        remoteUrl = fields[2];
      }
    }
  }

  Image(String[] fields,
        String filePath)
          throws SiteException {
    super(fields);
    this.filePath = filePath;
  }

  /**
   * Orientations 6, 3 and 8 map to 90, 180 and 270 degrees; any other value, a missing tag or any
   * exception gives 0.
   */
  public static int readExifRotation(String filePath)
  {
    try
    {
      ExifInterface exif = new ExifInterface(filePath);
      String pictureOrientation = exif.getAttribute("Orientation");

      if (!TextUtils.isEmpty(pictureOrientation))
      {
        int orientation = Integer.parseInt(pictureOrientation);
        switch (orientation)
        {
          case 6:
            return 90;
          case 3:
            return 180;
          case 8:
            return 270;
        }
      }
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  protected int headerSize() {
    return super.headerSize() + 1;
  }

  /**
   * Puts the file path in slot 2. Without a path it returns null, and fillMap then skips the
   * image.
   */
  String[] toRecord(String[] output) {
    output = super.toRecord(padRecord(output, headerSize()));

    int fieldIndex = headerSize() - 1;
    if (filePath != null && !filePath.isEmpty()) {
      output[fieldIndex] = filePath;
      return output;
    }
    return null;
  }

  public String getUrl() {
    if (!remoteUrl.isEmpty()) return remoteUrl;
    return AppConfig.getInstance().imageBaseUrl + getGuid();
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
}
