/*
 * Holds a fixed set of photo and media metadata fields as a protobuf-style message and encodes
 * them in the protobuf wire format through CodedOutputStream. Info stores each value beside a
 * has-flag, and only Builder's setters change them. The getters return the stored value or its
 * default. Builder creates a fresh Info and fills it, then build() checks that 25 required fields
 * are present before handing the instance over and dropping its own reference. Encoding goes
 * through b(), which sums the per-field sizes once and caches the total, and a(), which writes
 * each present field in ascending field-number order.
 */
package com.privono.photo.metadata;

import com.a.a.c;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.util.Collections;

/**
 * Serves only as an outer scope for Info and declares nothing else.
 */
public final class PhotoMetadata {
  /**
   * Instances come only from Builder.create() and the static default, since the constructor is
   * private. Each field pairs a value with a has-flag, so an explicit 0, false or empty string is
   * told apart from a field never set: getWidth() returns 0 in both cases and only hasWidth()
   * shows which.
   */
  public static final class Info extends c {
    /**
     * Has-flags start false and are set only by the matching Builder setter; nothing in this class
     * clears them again.
     */
    private boolean hasTitle;
    private String title_ = "";
    public boolean hasTitle() { return hasTitle; }
    public String getTitle() { return title_; }

    private boolean hasDescription;
    private String description_ = "";
    public boolean hasDescription() { return hasDescription; }
    public String getDescription() { return description_; }

    private boolean hasTimestamp;
    /**
     * This is the only field written as int64, while the other numeric fields use int32, so a
     * timestamp above Integer.MAX_VALUE still fits here.
     */
    private long timestamp_ = 0L;
    public boolean hasTimestamp() { return hasTimestamp; }
    public long getTimestamp() { return timestamp_; }

    private boolean hasPath;
    private String path_ = "";
    public boolean hasPath() { return hasPath; }
    public String getPath() { return path_; }

    private boolean hasMimeType;
    private String mimeType_ = "";
    public boolean hasMimeType() { return hasMimeType; }
    public String getMimeType() { return mimeType_; }

    private boolean hasFlagged;
    private boolean flagged_ = false;
    public boolean hasFlagged() { return hasFlagged; }
    public boolean isFlagged() { return flagged_; }

    private boolean hasWidth;
    private int width_ = 0;
    public boolean hasWidth() { return hasWidth; }
    public int getWidth() { return width_; }

    private boolean hasHeight;
    private int height_ = 0;
    public boolean hasHeight() { return hasHeight; }
    public int getHeight() { return height_; }

    private boolean hasRotation;
    private int rotation_ = 0;
    public boolean hasRotation() { return hasRotation; }
    public int getRotation() { return rotation_; }

    private boolean hasIso;
    private int iso_ = 0;
    public boolean hasIso() { return hasIso; }
    public int getIso() { return iso_; }

    private boolean hasFocalLength;
    private int focalLength_ = 0;
    public boolean hasFocalLength() { return hasFocalLength; }
    public int getFocalLength() { return focalLength_; }

    private boolean hasAperture;
    private int aperture_ = 0;
    public boolean hasAperture() { return hasAperture; }
    public int getAperture() { return aperture_; }

    private boolean hasShutterSpeed;
    private int shutterSpeed_ = 0;
    public boolean hasShutterSpeed() { return hasShutterSpeed; }
    public int getShutterSpeed() { return shutterSpeed_; }

    private boolean hasWhiteBalance;
    private int whiteBalance_ = 0;
    public boolean hasWhiteBalance() { return hasWhiteBalance; }
    public int getWhiteBalance() { return whiteBalance_; }

    private boolean hasFlashMode;
    private int flashMode_ = 0;
    public boolean hasFlashMode() { return hasFlashMode; }
    public int getFlashMode() { return flashMode_; }

    private boolean hasMeteringMode;
    private int meteringMode_ = 0;
    public boolean hasMeteringMode() { return hasMeteringMode; }
    public int getMeteringMode() { return meteringMode_; }

    private boolean hasContrast;
    private int contrast_ = 0;
    public boolean hasContrast() { return hasContrast; }
    public int getContrast() { return contrast_; }

    private boolean hasSaturation;
    private int saturation_ = 0;
    public boolean hasSaturation() { return hasSaturation; }
    public int getSaturation() { return saturation_; }

    private boolean hasSharpness;
    private int sharpness_ = 0;
    public boolean hasSharpness() { return hasSharpness; }
    public int getSharpness() { return sharpness_; }

    private boolean hasBrightness;
    private int brightness_ = 0;
    public boolean hasBrightness() { return hasBrightness; }
    public int getBrightness() { return brightness_; }

    private boolean hasColorDepth;
    private int colorDepth_ = 0;
    public boolean hasColorDepth() { return hasColorDepth; }
    public int getColorDepth() { return colorDepth_; }

    private boolean hasBitsPerPixel;
    private int bitsPerPixel_ = 0;
    public boolean hasBitsPerPixel() { return hasBitsPerPixel; }
    public int getBitsPerPixel() { return bitsPerPixel_; }

    private boolean hasTileCount;
    private int tileCount_ = 0;
    public boolean hasTileCount() { return hasTileCount; }
    public int getTileCount() { return tileCount_; }

    private boolean hasPageCount;
    private int pageCount_ = 0;
    public boolean hasPageCount() { return hasPageCount; }
    public int getPageCount() { return pageCount_; }

    private boolean hasFrameCount;
    private int frameCount_ = 0;
    public boolean hasFrameCount() { return hasFrameCount; }
    public int getFrameCount() { return frameCount_; }

    /**
     * This and the next two fields are optional: isInitialized() ignores durationSeconds, bitrate
     * and sampleRate, so build() succeeds without them, and a() and b() simply skip them when
     * unset.
     */
    private boolean hasDurationSeconds;
    private int durationSeconds_ = 0;
    public boolean hasDurationSeconds() { return hasDurationSeconds; }
    public int getDurationSeconds() { return durationSeconds_; }

    private boolean hasBitrate;
    private int bitrate_ = 0;
    public boolean hasBitrate() { return hasBitrate; }
    public int getBitrate() { return bitrate_; }

    private boolean hasSampleRate;
    private int sampleRate_ = 0;
    public boolean hasSampleRate() { return hasSampleRate; }
    public int getSampleRate() { return sampleRate_; }

    /**
     * Requires the 25 fields from title through frameCount to have been set; the values themselves
     * are not checked, so setWidth(0) counts as present. The default instance has every flag false
     * and therefore reports false.
     */
    public final boolean isInitialized() {
      return hasTitle &&
          hasDescription &&
          hasTimestamp &&
          hasPath &&
          hasMimeType &&
          hasFlagged &&
          hasWidth &&
          hasHeight &&
          hasRotation &&
          hasIso &&
          hasFocalLength &&
          hasAperture &&
          hasShutterSpeed &&
          hasWhiteBalance &&
          hasFlashMode &&
          hasMeteringMode &&
          hasContrast &&
          hasSaturation &&
          hasSharpness &&
          hasBrightness &&
          hasColorDepth &&
          hasBitsPerPixel &&
          hasTileCount &&
          hasPageCount &&
          hasFrameCount;
    }

    // Writes every set field to the output stream.
    @Override
    public final void a(CodedOutputStream output) throws IOException {
      // The returned size is discarded; the call only makes sure the size is computed and cached
      // before any bytes are written.
      b();
      // A field is written only when its flag is set, so an unset field costs no bytes, while a
      // set field holding a default value is still written. Strings go out as a tag, a length
      // varint and the UTF-8 bytes.
      if (hasTitle) { output.writeString(1, title_); }
      if (hasDescription) { output.writeString(2, description_); }
      if (hasTimestamp) { output.writeInt64(3, timestamp_); }
      if (hasPath) { output.writeString(4, path_); }
      if (hasMimeType) { output.writeString(5, mimeType_); }
      if (hasFlagged) { output.writeBool(6, flagged_); }

      // Field numbers jump from 6 to 10 and leave further gaps; readers depend on these exact
      // numbers. The same numbers appear in b(), so a change here has to be mirrored there or the
      // cached size will not match the bytes written.
      if (hasWidth) { output.writeInt32(10, width_); }
      if (hasHeight) { output.writeInt32(11, height_); }
      if (hasRotation) { output.writeInt32(12, rotation_); }

      if (hasIso) { output.writeInt32(13, iso_); }
      // From field 16 upward the tag (field << 3 | wire type) exceeds 127 and takes two varint
      // bytes. Field 20 gives 160, so a focalLength of 50 costs 2 + 1 = 3 bytes, while iso at
      // field 13 gives tag 104 and needs one tag byte.
      if (hasFocalLength) { output.writeInt32(20, focalLength_); }
      if (hasAperture) { output.writeInt32(21, aperture_); }
      if (hasShutterSpeed) { output.writeInt32(22, shutterSpeed_); }
      if (hasWhiteBalance) { output.writeInt32(23, whiteBalance_); }
      if (hasFlashMode) { output.writeInt32(24, flashMode_); }
      if (hasMeteringMode) { output.writeInt32(30, meteringMode_); }
      if (hasContrast) { output.writeInt32(31, contrast_); }
      if (hasSaturation) { output.writeInt32(32, saturation_); }
      if (hasSharpness) { output.writeInt32(40, sharpness_); }
      if (hasBrightness) { output.writeInt32(41, brightness_); }

      if (hasColorDepth) { output.writeInt32(50, colorDepth_); }
      if (hasBitsPerPixel) { output.writeInt32(51, bitsPerPixel_); }

      if (hasTileCount) { output.writeInt32(60, tileCount_); }
      if (hasPageCount) { output.writeInt32(61, pageCount_); }

      if (hasFrameCount) { output.writeInt32(70, frameCount_); }
      if (hasDurationSeconds) { output.writeInt32(71, durationSeconds_); }
      if (hasBitrate) { output.writeInt32(72, bitrate_); }
      if (hasSampleRate) { output.writeInt32(73, sampleRate_); }
    }

    // Serialized size of the set fields, computed once and then cached.
    @Override
    public final int b() {
      // -1 means the size has not been computed yet, since any real size is zero or more. Once
      // stored, the cached value is returned as is for this instance.
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Example: a title of "Sunset" adds 1 tag byte + 1 length byte + 6 = 8, flagged adds 2, and
      // a width of 4000 adds 1 + 2 = 3, giving 13 when only those three are set.
      size = 0;
      if (hasTitle) { size += CodedOutputStream.computeStringSize(1, title_); }
      if (hasDescription) { size += CodedOutputStream.computeStringSize(2, description_); }
      if (hasTimestamp) { size += CodedOutputStream.computeInt64Size(3, timestamp_); }
      if (hasPath) { size += CodedOutputStream.computeStringSize(4, path_); }
      if (hasMimeType) { size += CodedOutputStream.computeStringSize(5, mimeType_); }
      // A bool always takes one value byte, so a set flagged field costs 2 bytes whether it is
      // true or false.
      if (hasFlagged) { size += CodedOutputStream.computeBoolSize(6, flagged_); }

      if (hasWidth) { size += CodedOutputStream.computeInt32Size(10, width_); }
      if (hasHeight) { size += CodedOutputStream.computeInt32Size(11, height_); }
      // int32 values are sign-extended, so a negative value such as a rotation of -90 encodes as a
      // ten-byte varint: 1 + 10 = 11 bytes.
      if (hasRotation) { size += CodedOutputStream.computeInt32Size(12, rotation_); }

      if (hasIso) { size += CodedOutputStream.computeInt32Size(13, iso_); }
      if (hasFocalLength) { size += CodedOutputStream.computeInt32Size(20, focalLength_); }
      if (hasAperture) { size += CodedOutputStream.computeInt32Size(21, aperture_); }
      if (hasShutterSpeed) { size += CodedOutputStream.computeInt32Size(22, shutterSpeed_); }
      if (hasWhiteBalance) { size += CodedOutputStream.computeInt32Size(23, whiteBalance_); }
      if (hasFlashMode) { size += CodedOutputStream.computeInt32Size(24, flashMode_); }
      if (hasMeteringMode) { size += CodedOutputStream.computeInt32Size(30, meteringMode_); }
      if (hasContrast) { size += CodedOutputStream.computeInt32Size(31, contrast_); }
      if (hasSaturation) { size += CodedOutputStream.computeInt32Size(32, saturation_); }
      if (hasSharpness) { size += CodedOutputStream.computeInt32Size(40, sharpness_); }
      if (hasBrightness) { size += CodedOutputStream.computeInt32Size(41, brightness_); }

      if (hasColorDepth) { size += CodedOutputStream.computeInt32Size(50, colorDepth_); }
      if (hasBitsPerPixel) { size += CodedOutputStream.computeInt32Size(51, bitsPerPixel_); }

      if (hasTileCount) { size += CodedOutputStream.computeInt32Size(60, tileCount_); }
      if (hasPageCount) { size += CodedOutputStream.computeInt32Size(61, pageCount_); }

      if (hasFrameCount) { size += CodedOutputStream.computeInt32Size(70, frameCount_); }
      if (hasDurationSeconds) { size += CodedOutputStream.computeInt32Size(71, durationSeconds_); }
      if (hasBitrate) { size += CodedOutputStream.computeInt32Size(72, bitrate_); }
      if (hasSampleRate) { size += CodedOutputStream.computeInt32Size(73, sampleRate_); }

      // Storing the total lets the call in a() and any later calls skip the field-by-field sum.
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * This is the public way to get a fillable Info, and each call starts from an empty instance
     * with no flags set.
     */
    public static Builder newBuilder() { return Builder.create(); }
    /**
     * Mutates its own Info in place instead of copying on each setter; the instance is handed out
     * only after build() passes its checks.
     */
    public static final class Builder extends c.a {
      /**
       * The Info under construction, assigned by create() and cleared to null by build().
       */
      private Info message;

      private Builder() {}

      /**
       * Every builder, including the copy made by b(), gets its own new Info here, so two builders
       * never share one instance.
       */
      private static Builder create() {
        Builder builder = new Builder();
        builder.message = new Info();
        return builder;
      }

      /**
       * String setters reject null before touching the message, so a failed call leaves both the
       * flag and the previous value unchanged. Calling a setter again overwrites the value and the
       * flag stays true.
       */
      public final Builder setTitle(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        message.hasTitle = true;
        message.title_ = value;
        return this;
      }

      public final Builder setDescription(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        message.hasDescription = true;
        message.description_ = value;
        return this;
      }

      /**
       * Primitive setters have no null check; any value, including 0 or a negative number, marks
       * the field present.
       */
      public final Builder setTimestamp(long value) {
        message.hasTimestamp = true;
        message.timestamp_ = value;
        return this;
      }

      public final Builder setPath(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        message.hasPath = true;
        message.path_ = value;
        return this;
      }

      public final Builder setMimeType(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        message.hasMimeType = true;
        message.mimeType_ = value;
        return this;
      }

      public final Builder setFlagged(boolean value) {
        message.hasFlagged = true;
        message.flagged_ = value;
        return this;
      }

      public final Builder setWidth(int value) {
        message.hasWidth = true;
        message.width_ = value;
        return this;
      }

      public final Builder setHeight(int value) {
        message.hasHeight = true;
        message.height_ = value;
        return this;
      }

      public final Builder setRotation(int value) {
        message.hasRotation = true;
        message.rotation_ = value;
        return this;
      }

      public final Builder setIso(int value) {
        message.hasIso = true;
        message.iso_ = value;
        return this;
      }

      public final Builder setFocalLength(int value) {
        message.hasFocalLength = true;
        message.focalLength_ = value;
        return this;
      }

      public final Builder setAperture(int value) {
        message.hasAperture = true;
        message.aperture_ = value;
        return this;
      }

      public final Builder setShutterSpeed(int value) {
        message.hasShutterSpeed = true;
        message.shutterSpeed_ = value;
        return this;
      }

      public final Builder setWhiteBalance(int value) {
        message.hasWhiteBalance = true;
        message.whiteBalance_ = value;
        return this;
      }

      public final Builder setFlashMode(int value) {
        message.hasFlashMode = true;
        message.flashMode_ = value;
        return this;
      }

      public final Builder setMeteringMode(int value) {
        message.hasMeteringMode = true;
        message.meteringMode_ = value;
        return this;
      }

      public final Builder setContrast(int value) {
        message.hasContrast = true;
        message.contrast_ = value;
        return this;
      }

      public final Builder setSaturation(int value) {
        message.hasSaturation = true;
        message.saturation_ = value;
        return this;
      }

      public final Builder setSharpness(int value) {
        message.hasSharpness = true;
        message.sharpness_ = value;
        return this;
      }

      public final Builder setBrightness(int value) {
        message.hasBrightness = true;
        message.brightness_ = value;
        return this;
      }

      public final Builder setColorDepth(int value) {
        message.hasColorDepth = true;
        message.colorDepth_ = value;
        return this;
      }

      public final Builder setBitsPerPixel(int value) {
        message.hasBitsPerPixel = true;
        message.bitsPerPixel_ = value;
        return this;
      }

      public final Builder setTileCount(int value) {
        message.hasTileCount = true;
        message.tileCount_ = value;
        return this;
      }

      public final Builder setPageCount(int value) {
        message.hasPageCount = true;
        message.pageCount_ = value;
        return this;
      }

      public final Builder setFrameCount(int value) {
        message.hasFrameCount = true;
        message.frameCount_ = value;
        return this;
      }

      public final Builder setDurationSeconds(int value) {
        message.hasDurationSeconds = true;
        message.durationSeconds_ = value;
        return this;
      }

      public final Builder setBitrate(int value) {
        message.hasBitrate = true;
        message.bitrate_ = value;
        return this;
      }

      public final Builder setSampleRate(int value) {
        message.hasSampleRate = true;
        message.sampleRate_ = value;
        return this;
      }

      public final Info build() {
        // The required-field check runs first and only when a message exists. It throws before
        // message is cleared, so the caller can set the missing fields and call build() again. The
        // exception carries an empty list and does not name which field is absent.
        if (message != null && !message.isInitialized()) {
          throw new UninitializedMessageException(Collections.<String>emptyList());
        }
        // message can be null here only after an earlier successful build(), because only this
        // method clears it.
        if (message == null) {
          throw new IllegalStateException(
              "build() has already been called on this Builder.");
        }
        Info returnMe = message;
        // Dropping the reference hands the instance to the caller, so this builder's setters no
        // longer reach the built Info.
        message = null;
        return returnMe;
      }

      // Returns a new builder holding a copy of this builder's set fields.
      @Override
      public final c.a b() {
        // Copies through the public setters so that each copied field gets its has-flag set, while
        // fields unset in the source stay unset and keep their defaults. Strings are shared, which
        // is harmless because they are immutable, and later changes to either builder do not reach
        // the other.
        Builder builder = Builder.create();
        Info message = this.message;
        // This is an identity comparison with the shared default. When the two match there is
        // nothing set to copy, and the new, empty builder is returned as is.
        if (message != Info.getDefaultInstance()) {
          if (message.hasTitle()) {
            builder.setTitle(message.getTitle());
          }
          if (message.hasDescription()) {
            builder.setDescription(message.getDescription());
          }
          if (message.hasTimestamp()) {
            builder.setTimestamp(message.getTimestamp());
          }
          if (message.hasPath()) {
            builder.setPath(message.getPath());
          }
          if (message.hasMimeType()) {
            builder.setMimeType(message.getMimeType());
          }
          if (message.hasFlagged()) {
            builder.setFlagged(message.isFlagged());
          }

          if (message.hasWidth()) {
            builder.setWidth(message.getWidth());
          }
          if (message.hasHeight()) {
            builder.setHeight(message.getHeight());
          }
          if (message.hasRotation()) {
            builder.setRotation(message.getRotation());
          }

          if (message.hasIso()) {
            builder.setIso(message.getIso());
          }
          if (message.hasFocalLength()) {
            builder.setFocalLength(message.getFocalLength());
          }
          if (message.hasAperture()) {
            builder.setAperture(message.getAperture());
          }
          if (message.hasShutterSpeed()) {
            builder.setShutterSpeed(message.getShutterSpeed());
          }
          if (message.hasWhiteBalance()) {
            builder.setWhiteBalance(message.getWhiteBalance());
          }
          if (message.hasFlashMode()) {
            builder.setFlashMode(message.getFlashMode());
          }
          if (message.hasMeteringMode()) {
            builder.setMeteringMode(message.getMeteringMode());
          }
          if (message.hasContrast()) {
            builder.setContrast(message.getContrast());
          }
          if (message.hasSaturation()) {
            builder.setSaturation(message.getSaturation());
          }
          if (message.hasSharpness()) {
            builder.setSharpness(message.getSharpness());
          }
          if (message.hasBrightness()) {
            builder.setBrightness(message.getBrightness());
          }

          if (message.hasColorDepth()) {
            builder.setColorDepth(message.getColorDepth());
          }
          if (message.hasBitsPerPixel()) {
            builder.setBitsPerPixel(message.getBitsPerPixel());
          }

          if (message.hasTileCount()) {
            builder.setTileCount(message.getTileCount());
          }
          if (message.hasPageCount()) {
            builder.setPageCount(message.getPageCount());
          }

          if (message.hasFrameCount()) {
            builder.setFrameCount(message.getFrameCount());
          }
          if (message.hasDurationSeconds()) {
            builder.setDurationSeconds(message.getDurationSeconds());
          }
          if (message.hasBitrate()) {
            builder.setBitrate(message.getBitrate());
          }
          if (message.hasSampleRate()) {
            builder.setSampleRate(message.getSampleRate());
          }
        }
        return builder;
      }
    }

    /**
     * Shared instance with every flag false, so it is not initialized and b() computes 0 for it.
     */
    private static final Info DEFAULT_INSTANCE = new Info();

    /**
     * Returns the same object on every call; in this class Builder.b() uses it only for the
     * identity check.
     */
    public static Info getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Private so that only create() and DEFAULT_INSTANCE construct instances.
     */
    private Info() {}

    /**
     * Per-instance size cache read and written by b(), where -1 marks it as empty.
     */
    private int memoizedSerializedSize = -1;
  }
}
