/*
 * Loads and caches game resources, localized text and save data, and supplies small rectangle and
 * bit-set helpers. Resources are addressed by id through the parallel arrays types, widths,
 * heights and objects. loadResourceTable or loadGroup fills these arrays through readResource.
 * Getters call prepareResource and then loadObject, so group members and resources kept in their
 * own files are read only when first needed. loadLanguage fills texts and copies its first 22
 * entries into commonTexts, which formatText uses as templates. Save slots are tracked with a
 * loaded mask and a dirty mask, so flushRecord writes only slots whose data changed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All state is static, and the lookup arrays stay null until loadResourceTable or loadGroup runs,
 * so any resource getter called before then throws a NullPointerException.
 */
public final class ResourceLoader {
  /**
   * -1 means no group is active; otherwise this is the id of the type-14 group whose members
   * prepareResource clears before it switches to another group.
   */
  private static int activeGroup = -1;
  private static short[] widths;
  private static short[] heights;
  /**
   * The low six bits hold the type code. 0x40 marks a member of an unloaded group, and its low six
   * bits then hold the group id. 0x80 marks data stored in a separate file.
   */
  private static byte[] types;
  // Cache non-primitive decoded data
  private static Object[] objects;
  /**
   * This is the shared length of the four parallel arrays: resourceCount + 16 when set by
   * loadResourceTable, or 740 on the first loadGroup call.
   */
  private static int capacity;
  private static int resourceCount;
  /**
   * Counts the entries read so far by loadResourceTable, which reports it to GameController as
   * load progress.
   */
  private static int loadIndex;
  private static String[] languageCodes;
  /**
   * Holds the code of the language currently in texts; loadLanguage returns at once when asked for
   * the same code again.
   */
  private static String loadedLanguage;
  /**
   * Position of the chosen language among the entries of the language file header.
   */
  public static int languageIndex;
  // Internal list which stores all rendered strings shown in game
  private static String[] texts;
  // Internal list which caches the static strings
  private static String[] commonTexts;
  // Strings added at runtime through addDynamicText
  private static String[] dynamicTexts;
  // Number of strings stored in "dynamicTexts[]"
  private static int dynamicTextCount;
  /**
   * Has 24 slots, filled by storeTruncatedText and read by getTruncatedText.
   */
  private static String[] truncatedTexts;
  // Integer value corresponding to current error status on the save file
  private static int recordError;
  /**
   * Slot i of recordNames, recordData and bit i of both masks describe the same save record; the
   * masks are ints, so only slots 0 to 31 get separate bits.
   */
  private static String[] recordNames;
  private static byte[][] recordData;
  /**
   * Bit i is set while recordData[i] holds the current content of slot i, whether it was read from
   * the store or set by saveRecord.
   */
  private static int loadedRecordMask;
  /**
   * Bit i is set when recordData[i] differs from what is stored and flushRecord still has to write
   * it.
   */
  private static int dirtyRecordMask;
  /**
   * Scratch rectangle that intersectClip overwrites on each call.
   */
  private static final int[] clipRect = new int[4];
  /**
   * Single-entry cache for getTableValue. It is keyed only by resource id, so it keeps the array
   * reference it fetched on the first lookup.
   */
  private static int cachedTableIndex = -1;
  private static int cachedTableType;
  private static int cachedRowLength;
  private static int[] cachedIntTable;
  private static short[] cachedShortTable;
  private static byte[] cachedByteTable;

  /**
   * Builds the code list on the first call.
   */
  protected static final String[] getLanguageCodes() {
    initLanguageCodes();
    return languageCodes;
  }

  /**
   * loadLanguage compares the wanted code with languageCodes[i] for the i-th entry of the file
   * header, so the language order in the file must match this array.
   */
  private static void initLanguageCodes() {
    if (languageCodes == null) {
      languageCodes = new String[5];
      // Language codes are stored as ASCII bytes packed into ints
      languageCodes[0] = ResourceLoader.unpackString(17742).toLowerCase();
      languageCodes[1] = ResourceLoader.unpackString(18002).toLowerCase();
      languageCodes[2] = ResourceLoader.unpackString(18772).toLowerCase();
      languageCodes[3] = ResourceLoader.unpackString(17477).toLowerCase();
      languageCodes[4] = ResourceLoader.unpackString(17747).toLowerCase();
    }
  }

  public static int getResourceCount() {
    return resourceCount;
  }

  public static int getLoadIndex() {
    return loadIndex;
  }

  /**
   * Get the loaded text with the given index.
   *
   * @param msgIndex Index of the text; other negative values than -1 are read as an unsigned byte.
   * @return The text, or null when no language is loaded or the index is -1.
   */
  public static final String getText(int msgIndex) {
    if (texts == null) {
      return null;
    }
    if (msgIndex == -1) {
      return null;
    }
    // A byte index that was sign-extended is mapped back: -120 & 0xFF gives 136.
    if (msgIndex < 0) {
      msgIndex &= 0xFF;
    }
    return texts[msgIndex];
  }

  /**
   * -1 is the value addDynamicText returns for an empty string, so it maps back to null.
   */
  public static final String getDynamicText(int textIndex) {
    if (textIndex == -1) {
      return null;
    }
    return dynamicTexts[textIndex];
  }

  public static final int getTextCount() {
    return texts.length;
  }

  public static final String getCommonText(int cmntIndex) {
    if (cmntIndex < 0) {
      cmntIndex &= 0xFF;
    }
    // Indices below 22 come from the unformatted copy, so placeholders stay visible; higher
    // indices read the live texts.
    if (cmntIndex < 22) {
      return commonTexts[cmntIndex];
    } else {
      return texts[cmntIndex];
    }
  }

  // Stores the text, shortened with "..." when it is wider than maxWidth
  public static final void storeTruncatedText(String text, int putAt, int maxWidth, int fontId) {
    if (truncatedTexts == null) {
      truncatedTexts = new String[24];
    }
    // The measurement uses font 2.
    int fullWidth = GameLoop.getStringWidth(text, 2);
    if (fullWidth <= maxWidth) {
      truncatedTexts[putAt] = text;
      return;
    }
    int i = 0;
    String masked = text;
    // The budget leaves room for three dots. For example, with maxWidth 50, a dot 3 wide and every
    // character 8 wide, the budget is 41. The loop stops at i = 6 (width 48), and the kept prefix
    // of 5 characters is 40 wide, so 49 in all.
    for (int maxLength = maxWidth - GameLoop.getCharWidth('.', 2) * 3;
         i < masked.length() && GameLoop.getSubstringWidth(masked, 0, i, 2) < maxLength; ) {
      i++;
    }
    // i - 1 characters are kept, because the prefix of length i was the first to reach the budget.
    truncatedTexts[putAt] = new StringBuffer().append(masked.substring(0, i - 1)).
                                               append("...").
                                               toString();
  }

  public static final String getTruncatedText(int idx) {
    return truncatedTexts[idx];
  }

  /**
   * Unpack up to four bytes stored in an int into a String, skipping leading zero bytes.
   *
   * @param packed Packed bytes, the most significant byte first.
   * @return Unpacked string, or null for 0.
   */
  public static final String unpackString(int packed) {
    // 0 is reserved for null, which mirrors packString.
    if (packed == 0) {
      return null;
    }
    byte[] buf = new byte[4];
    buf[0] = (byte) (packed >> 24);
    buf[1] = (byte) (packed >> 16 & 0xFF);
    buf[2] = (byte) (packed >> 8 & 0xFF);
    buf[3] = (byte) packed;
    int offset;
    // At least one byte is non-zero here, so the scan stops. Only leading zero bytes are skipped:
    // 0x00414243 becomes the three bytes 0x41 0x42 0x43.
    for (offset = 0; buf[offset] == 0; offset++) {}
    return new String(buf, offset, 4 - offset);
  }

  /**
   * Pack the characters of a String into an int, the first character in the highest byte.
   *
   * @param value Text to pack.
   * @return Packed value, or 0 for null.
   */
  public static final int packString(String value) {
    if (value == null) {
      return 0;
    }
    int result = 0;
    int length = value.length();
    // Each character is shifted in from the right, so "AB" packs to 0x4142. With more than four
    // characters the earliest ones are shifted out, and characters above 0xFF overlap the byte to
    // their left.
    for (int i = 0; i < length; i++) {
      result = result << 8 | value.charAt(i);
    }
    return result;
  }

  /**
   * Replaces placeholders of the form % plus one digit, where %1 takes params[0]. A null parameter
   * just removes the placeholder. The loop stops once params.length placeholders are replaced. For
   * example, "%1:%2" with {"05","30"} becomes "05:30". The return value is the number replaced.
   */
  private static int fillPlaceholders(StringBuffer parametrized, String[] params) {
    int i = 0;
    int count = 0;
    int paramCount = params.length;
    for (; i < parametrized.length() - 1 && count < paramCount; i++) {
      if (parametrized.charAt(i) == '%' && Character.isDigit(parametrized.charAt(i + 1))) {
        int argIndex = parametrized.charAt(i + 1) - '0' - 1;
        // The two deletions remove the '%' and the digit, since both shift down to position i.
        parametrized.deleteCharAt(i);
        parametrized.deleteCharAt(i);
        if (params[argIndex] != null) {
          parametrized.insert(i, params[argIndex]);
        }
        count++;
      }
    }
    return count;
  }

  public static final void formatText(int msgIndex, String param1) {
    formatText(msgIndex, new String[]{param1});
  }

  public static final void formatText(int msgIndex, String param1, String param2) {
    formatText(msgIndex, new String[]{param1, param2});
  }

  public static final void formatText(int msgIndex, String[] params) {
    // The template is always read from commonTexts and the result written to texts, so formatting
    // the same message again starts from the unformatted text. msgIndex must therefore be below
    // 22.
    StringBuffer parametrized = new StringBuffer(commonTexts[msgIndex]);
    fillPlaceholders(parametrized, params);
    String formatted = parametrized.toString();
    texts[msgIndex] = formatted;
  }

  public static final void setText(int msgIdx, String value) {
    texts[msgIdx] = value;
  }

  public static final void resetDynamicTexts(int ensureCapacity) {
    dynamicTextCount = 0;
    // The capacity is fixed here; addDynamicText does not grow the array.
    dynamicTexts = ensureCapacity > 0 ? new String[ensureCapacity] : null;
  }

  /**
   * Null and empty strings are not stored and return -1. Any other string gets the next free slot,
   * and its index is returned.
   */
  public static final int addDynamicText(String str) {
    if (str == null || str.length() == 0) {
      return -1;
    }
    dynamicTexts[dynamicTextCount] = str;
    return dynamicTextCount++;
  }

  public static final int getDynamicTextCount() {
    return dynamicTextCount;
  }

  public static void loadLanguage(int selected) {
    initLanguageCodes();
    String code = languageCodes[selected];
    // Both text arrays are cleared before reading, so after a failed read they stay null or partly
    // filled.
    if (loadedLanguage == null || !loadedLanguage.equals(code)) {
      texts = null;
      commonTexts = null;
      DataInputStream reader = openResource("/res/text.lng");
      try {
        reader.readShort();
        reader.readByte();
        // The header holds a short and a byte that are skipped, a signed language count taken as
        // absolute, and a short text count. Then each language has a skipped short and an unsigned
        // short giving the offset of its texts.
        int langCount = Math.abs(reader.readByte());
        int totalKeyIndent1 = reader.readShort();
        boolean found = false;
        int packTextMask = 0;
        for (int i = 0; i < langCount; i++) {
          reader.readShort();
          // With only one language in the file it is chosen whatever code was asked for. Every
          // header entry is read either way, so the stream ends up just past the header.
          if (code.equals(languageCodes[i]) || langCount == 1) {
            found = true;
            languageIndex = i;
            packTextMask = reader.readUnsignedShort();
          } else {
            reader.readUnsignedShort();
          }
        }
        if (found) {
          if (texts == null) {
            texts = new String[totalKeyIndent1];
          }
          loadedLanguage = code;
          // Skip bytes until language offset
          reader.skipBytes(packTextMask);
          for (int i = 0; i < totalKeyIndent1; i++) {
            texts[i] = reader.readUTF();
          }
        }
      } catch (Exception e) {
      } finally {
        closeQuietly(reader);
      }
      commonTexts = new String[22];
      // Keeps the unformatted first 22 texts as templates for formatText and getCommonText.
      System.arraycopy(texts, 0, commonTexts, 0, 22);
    }
  }

  /**
   * Fills text 17 with two-digit minutes, seconds and hundredths. For example, 3 min 7 s 5
   * hundredths gives "03", "07" and "05".
   */
  public static final String formatTime(int ticks) {
    int minute = GameLoop.toMinutes(ticks);
    int second = GameLoop.toSeconds(ticks);
    int hundreth = GameLoop.toCentiseconds(ticks);
    String strMin = minute < 10
                    ? new StringBuffer().append('0').append(String.valueOf(minute)).toString()
                    : String.valueOf(minute);
    String strSec = second < 10
                    ? new StringBuffer().append('0').append(String.valueOf(second)).toString()
                    : String.valueOf(second);
    String strMill = hundreth < 10
                     ? new StringBuffer().append('0').append(String.valueOf(hundreth)).
                                          toString()
                     : String.valueOf(hundreth);
    formatText(17, new String[]{strMin, strSec, strMill});
    return getText(17);
  }

  public static final Image getImage(int resourceId) {
    prepareResource(resourceId);
    return (Image) loadObject(resourceId);
  }

  public static final int getResourceType(int resourceId) {
    prepareResource(resourceId);
    // The 0x40 and 0x80 flag bits are masked off, leaving the plain type code.
    return types[resourceId] & 0x3F;
  }

  public static final byte[] getByteArray(int resourceId) {
    prepareResource(resourceId);
    return (byte[]) loadObject(resourceId);
  }

  public static final short[] getShortArray(int resourceId) {
    prepareResource(resourceId);
    return (short[]) loadObject(resourceId);
  }

  public static final int[] getIntArray(int resourceId) {
    prepareResource(resourceId);
    return (int[]) loadObject(resourceId);
  }

  /**
   * Check whether the data of a resource is currently cached.
   *
   * @param resId Index of the resource
   * @return TRUE value for cached items, FALSE for negative indexes or missing data.
   */
  public static final boolean isLoaded(int resId) {
    // Unlike the getters, this does not call prepareResource, so a member of an unloaded group
    // reports false.
    return resId >= 0 && objects != null && objects[resId] != null;
  }

  private static final Object loadObject(int resIdx) {
    prepareResource(resIdx);
    Object value;
    // Resources flagged with 0x80 are read from their own file on first use
    if ((value = objects[resIdx]) == null && (types[resIdx] & 0x80) != 0) {
      String filePath = getResourcePath(resIdx);
      DataInputStream reader = openResource(filePath);
      try {
        byte type = reader.readByte();
        readResource(reader, resIdx, type);
      } catch (Exception e) {
      } finally {
        closeQuietly(reader);
      }
      value = objects[resIdx];
    }
    return value;
  }

  private static final void prepareResource(int resourceId) {
    // The 0x40 flag is set only on members whose group is not loaded, because loading the group
    // rewrites their type byte without it.
    if ((types[resourceId] & 0x40) != 0) {
      // Index of the chunk
      int chunkId = types[resourceId] & 0x3f;
      // Type of the chunk resource
      byte code = types[chunkId];
      // Only a type-14 group is a member list, so only then are the previous group's members
      // cleared before the new group is activated.
      if (code == 14) {
        // Unload the members of the previously active group
        if (activeGroup >= 0) {
          int lastGroupId = activeGroup;
          short memberCount = heights[lastGroupId];
          short[] members = (short[]) objects[lastGroupId];
          for (int m = 0; m < memberCount; m++) {
            int groupIndex = members[m];
            objects[groupIndex] = null;
            widths[groupIndex] = 0;
            heights[groupIndex] = 0;
            // Flagging each member with its group id again makes its next access go back through
            // prepareResource, which reloads the group.
            types[groupIndex] = (byte) (lastGroupId | 0x40);
          }
          System.gc();
        }
        activeGroup = chunkId;
      }
      loadGroup(chunkId);
    }
  }

  // Reads a length-prefixed short array stored as a single-column table
  private static final void readShortResource(DataInputStream stream, int resourceId) {
    try {
      int length = stream.readUnsignedShort();
      short[] array = new short[length];
      readShorts(stream, array);
      objects[resourceId] = array;
      widths[resourceId] = 1;
      heights[resourceId] = (short) length;
    } catch (IOException ignore) {
    }
  }

  public static final void loadDefaultGroup(int groupId) {
    loadGroup(0);
  }

  /**
   * Member entries are read in the order of the group's member list; each one is a type byte
   * followed by its data.
   */
  private static final void loadGroup(int groupId) {
    DataInputStream reader = openResource(new StringBuffer().append("/res/g").append(groupId).
                                                             append(".bin").
                                                             toString());
    // First use: allocate the tables and read the group's member list from the group file
    if (types == null) {
      types = new byte[capacity = 740];
      widths = new short[capacity];
      heights = new short[capacity];
      objects = new Object[capacity];
      loadIndex = 0;
      readShortResource(reader, groupId);
    }
    // Deserialize group data
    short size = heights[groupId];
    short[] indexes = (short[]) objects[groupId];
    try {
      for (int i = 0; i < size; i++) {
        int groupIndex = indexes[i];
        // Clearing the type first lets readResource store the new type, which drops the 0x40 flag
        // that marked the member as unloaded.
        types[groupIndex] = 0;
        byte millis = reader.readByte();
        readResource(reader, groupIndex, millis);
      }
    } catch (IOException e) {
    } finally {
      closeQuietly(reader);
    }
  }

  // Path of a resource stored in its own file
  public static final String getResourcePath(int id) {
    return new StringBuffer().append("/res/r").append(id).append(".bin").toString();
  }

  public static final void unloadResource(int dataId) {
    objects[dataId] = null;
    System.gc();
  }

  public static final int getWidth(int resourceId) {
    prepareResource(resourceId);
    // Sizes are stored as shorts and read back unsigned.
    return widths[resourceId] & 0xFFFF;
  }

  public static final int rowCount(int resourceId) {
    return getHeight(resourceId);
  }

  public static final int getHeight(int resourceId) {
    prepareResource(resourceId);
    return heights[resourceId] & 0xFFFF;
  }

  /**
   * Bounds of a model: a table of six ints (left, top, near, right, bottom, far) in its own
   * resource.
   */
  public static final int[] getBounds(int modelId) {
    return getIntArray(modelId);
  }

  public static final int getDimension(int modelId, int index) {
    return getTableValue(modelId, 0, index);
  }

  public static final int getArea(int resourceId) {
    prepareResource(resourceId);
    return computeSize(widths[resourceId], heights[resourceId]);
  }

  protected static final void loadResourceTable() {
    DataInputStream reader = openResource("/res/res.bin");
    try {
      // Total of all resources registered
      resourceCount = reader.readShort();
      // When the size matches, the arrays and any objects already cached in them are kept.
      if (objects == null || resourceCount + 16 != objects.length) {
        types = new byte[capacity = resourceCount + 16];
        widths = new short[capacity];
        heights = new short[capacity];
        objects = new Object[capacity];
      }
      GameController.setLoadTotal(resourceCount);
      loadIndex = 0;
      // Each entry is an unsigned short resource id, a type byte and then the data for that type.
      for (int i = 0, resourceId; i < resourceCount; i++) {
        resourceId = reader.readUnsignedShort();
        byte type = reader.readByte();
        readResource(reader, resourceId, type);
        GameController.setLoadProgress(++loadIndex);
      }
    } catch (OutOfMemoryError | Exception e) {
    } finally {
      closeQuietly(reader);
    }
    System.gc();
    GameController.tickStep();
  }

  public static final void preloadResource(int resourceId) {
    loadObject(resourceId);
  }

  private static final void readResource(DataInputStream stream, int resourceId, byte type) throws IOException {
    int objectWidth = 0;
    int objectHeight = 0;
    Object object = null;
    // Member of a group that is not loaded yet
    if ((type & 0x40) != 0) {
      if (objects[resourceId] == null) {
        types[resourceId] = type;
      }
      return;
    }
    // Resources flagged with 0x80 are stored in their own file and only registered here
    if ((type & 0x80) == 0) {
      // An image is stored as an int length followed by encoded image bytes. Its size comes from
      // the decoded image rather than from the stream.
      if (type == 1) {
        byte[] arr = new byte[stream.readInt()];
        readFully(stream, arr);
        Image image = Image.createImage(arr, 0, arr.length);
        objectWidth = image.getWidth();
        objectHeight = image.getHeight();
        objects[resourceId] = image;
      }
      // Types 9 and 15 hold the same data as 2 and 3, but getTableValue and readTableEntry read
      // them as unsigned.
      if (type == 2 || type == 9) {
        object = new byte[readDimensions(stream, resourceId)];
        readFully(stream, (byte[]) object);
        objects[resourceId] = object;
      }
      if (type == 3 || type == 15) {
        object = new short[readDimensions(stream, resourceId)];
        readShorts(stream, (short[]) object);
        objects[resourceId] = object;
      }
      if (type == 4) {
        object = new int[readDimensions(stream, resourceId)];
        readInts(stream, (int[]) object);
        objects[resourceId] = object;
      }
      // This layout is read into menu and node tables that are handed to GameLoop and
      // GameController only the first time. objects stays null for this resource.
      if (type == 7) {
        byte[][] menuData = new byte[stream.readUnsignedByte()][];
        for (int j = 0; j < menuData.length; j++) {
          menuData[j] = new byte[4];
          readFully(stream, menuData[j]);
        }
        // Segment that is read and discarded
        byte[] secondSegmentStaticSize = new byte[stream.readUnsignedByte()];
        readFully(stream, secondSegmentStaticSize);
        byte[][] menuChildren3 = new byte[stream.readUnsignedByte()][];
        for (int p = 0; p < menuChildren3.length; p++) {
          menuChildren3[p] = new byte[2];
          readFully(stream, menuChildren3[p]);
        }
        byte[][] byteUserTarget;
        byte[][] scaleRow = new byte[stream.readByte()][];
        for (int m = 0; m < scaleRow.length; m++) {
          scaleRow[m] = new byte[5];
          readFully(stream, scaleRow[m]);
        }
        byte[][][] nodeChildren = new byte[scaleRow.length][][];
        for (int l = 0; l < nodeChildren.length; l++) {
          byteUserTarget = nodeChildren[l] = new byte[stream.readByte()][6];
          for (int c = 0; c < byteUserTarget.length; c++) {
            readFully(stream, byteUserTarget[c]);
          }
        }
        if (GameController.nodeChildren == null) {
          GameLoop.menuData = menuData;
          GameController.nodes = scaleRow;
          GameController.nodeChildren = nodeChildren;
        }
      }
      if (type == 14) {
        readShortResource(stream, resourceId);
        objectWidth = widths[resourceId];
        objectHeight = heights[resourceId];
      }
      // A table of type 16 has rows of different lengths. Each row picks its length from rowLengths
      // through its index byte in rowLengthIndexes. The table is cached as {element type, index bytes,
      // row arrays}, with width 1 and height equal to the row count.
      if (type == 16) {
        byte elementType = stream.readByte();
        byte[] byteRow;
        int count;
        byte[] rowLengths = new byte[count = stream.readByte() & 0xFF];
        readFully(stream, rowLengths);
        byte[] rowLengthIndexes = new byte[count = stream.readInt()];
        readFully(stream, rowLengthIndexes);
        objectWidth = 1;
        objectHeight = count;
        Object[] entries = new Object[count];
        // For example, rowLengths {2,3} with index bytes {0,1,0} gives three rows of 2, 3 and 2
        // elements.
        switch (elementType) {
          case 2:
          case 9:
            for (int k = 0; k < count; k++) {
              byteRow = new byte[rowLengths[rowLengthIndexes[k]]];
              readFully(stream, byteRow);
              entries[k] = byteRow;
            }
            objects[resourceId] = new Object[]{
                new Byte(elementType),
                rowLengthIndexes,
                entries
            };
            break;
          case 3:
          case 15:
            for (int k = 0; k < count; k++) {
              short[] shortRow = new short[rowLengths[rowLengthIndexes[k]]];
              readShorts(stream, shortRow);
              entries[k] = shortRow;
            }
            objects[resourceId] = new Object[]{
                new Byte(elementType),
                rowLengthIndexes,
                entries
            };
            break;
          case 4:
            for (int k = 0; k < count; k++) {
              int[] row = new int[rowLengths[rowLengthIndexes[k]]];
              readInts(stream, row);
              entries[k] = row;
            }
            objects[resourceId] = new Object[]{
                new Byte(elementType),
                rowLengthIndexes,
                entries
            };
        }
      }
    }
    // These values are written only when still zero, so sizes set by readDimensions, and types
    // recorded earlier, are kept.
    if (types[resourceId] == 0) {
      types[resourceId] = type;
    }
    if (widths[resourceId] == 0) {
      widths[resourceId] = (short) objectWidth;
    }
    if (heights[resourceId] == 0) {
      heights[resourceId] = (short) objectHeight;
    }
  }

  /**
   * The raw shorts are stored, so in the long form the width keeps its high bit and getWidth
   * returns 32768 or more.
   */
  private static final int readDimensions(DataInputStream stream, int resourceId) throws IOException {
    int width = stream.readShort();
    int height = stream.readShort();
    widths[resourceId] = (short) width;
    heights[resourceId] = (short) height;
    return computeSize((short) width, (short) height);
  }

  // With the high bit set both shorts form a 31-bit length, otherwise the size is width * height
  private static final int computeSize(short width, short height) {
    // Width 0x8001 with height 0x0002 gives (1 << 16) | 2 = 65538, while width 3 with height 4
    // gives 12.
    if ((width & -32768) != 0) {
      return (width & Short.MAX_VALUE) << 16 | height & 0xFFFF;
    }
    return (width & 0xFFFF) * (height & 0xFFFF);
  }

  public static final int readShortAt(byte[] array, int idx) {
    // The high byte keeps its sign and the low byte is taken unsigned, so {0x01,0x02} gives 258
    // and {0xFF,0x00} gives -256.
    return array[idx] << 8 | array[idx + 1] & 0xFF;
  }

  /**
   * Repeats reads until the buffer is full or the stream ends. It returns the number of bytes
   * read, which at end of stream can be short of the buffer length without any exception.
   */
  private static int readFully(DataInputStream stream, byte[] buffer) throws IOException {
    int offset = 0;
    int length = buffer.length;
    int read;
    while ((read = stream.read(buffer, (int) offset, (int) (length - offset))) != -1) {
      if ((offset += read) < length) {
        continue;
      }
      break;
    }
    return offset;
  }

  private static void readInts(DataInputStream stream, int[] values) throws IOException {
    for (int i = 0, length = values.length; i < length; i++) {
      values[i] = stream.readInt();
    }
  }

  private static void readShorts(DataInputStream stream, short[] values) throws IOException {
    for (int i = 0, length = values.length; i < length; i++) {
      values[i] = (short) stream.readShort();
    }
  }

  private static DataInputStream openResource(String path) {
    Class cls = AppMidlet.instance.getClass();
    // Resources are looked up relative to the midlet's class.
    InputStream resource = cls.getResourceAsStream(path);
    return new DataInputStream(resource);
  }

  public static final int get(int resourceId, int row, int col) {
    return getTableValue(resourceId, row, col);
  }

  public static final int getTableValue(int resourceId, int row, int col) {
    prepareResource(resourceId);
    // In a type-16 table the row picks one of the row arrays, and col indexes into that row.
    if (getResourceType(resourceId) == 16) {
      Object[] oArr = (Object[]) loadObject(resourceId);
      return readTableEntry(((Byte) oArr[0]).byteValue(), ((Object[]) oArr[2])[row], col);
    } else {
      // The cache is refilled only when a different resource is asked for, so repeated lookups in
      // one table skip the type and width lookups.
      if (cachedTableIndex != resourceId) {
        int type = getResourceType(resourceId);
        cachedRowLength = getWidth(resourceId);
        cachedTableIndex = resourceId;
        cachedTableType = type;
        switch (type) {
          case 2:
          case 9:
            cachedByteTable = (byte[]) loadObject(resourceId);
            break;
          case 3:
          case 15:
            cachedShortTable = (short[]) loadObject(resourceId);
            break;
          case 4:
            cachedIntTable = (int[]) loadObject(resourceId);
            break;
        }
      }
      // Flat tables are row-major: with width 3, row 2 and column 1 read element 7.
      int rowLength = cachedRowLength;
      switch (cachedTableType) {
        case 2:
          return cachedByteTable[row * rowLength + col];
        case 3:
          return cachedShortTable[row * rowLength + col];
        case 4:
          return cachedIntTable[row * rowLength + col];
        case 9:
          return cachedByteTable[row * rowLength + col] & 0xFF;
        case 15:
          return cachedShortTable[row * rowLength + col] & 0xFFFF;
        default:
          return 0;
      }
    }
  }

  /**
   * For a type-16 table this returns the unsigned index byte that picks the length of row idx.
   */
  public static final int getPackedByte(int resourceId, int idx) {
    Object[] oArr = (Object[]) loadObject(resourceId);
    byte[] data = ((byte[]) oArr[1]);
    return data[idx] & 0xFF;
  }

  private static int readTableEntry(int type, Object array, int idx) {
    switch (type) {
      case 2:
        return ((byte[]) array)[idx];
      case 3:
        return ((short[]) array)[idx];
      case 4:
        return ((int[]) array)[idx];
      case 9:
        return ((byte[]) array)[idx] & 0xFF;
      case 15:
        return ((short[]) array)[idx] & 0xFFFF;
      default:
    }
    return 0;
  }

  public static final int getTableEntry(int resourceId, int idx) {
    prepareResource(resourceId);
    int type = getResourceType(resourceId);
    // The index is taken directly into the flat array, ignoring the table width.
    return readTableEntry(type, loadObject(resourceId), idx);
  }

  public static final void setCellValue(int tableId, int row, int column, int value) {
    int[] table = getIntArray(6);
    int rowLength = getWidth(6);
    int i = row * rowLength + 4;
    table[i] = value;
  }

  /**
   * A linear scan of the rows that returns the first row whose column colIdx equals value, or -1
   * if none does.
   */
  public static final int findRowByValue(int resourceId, int colIdx, int value) {
    int h = getHeight(resourceId);
    for (int i = 0; i < h; i++) {
      int item = getTableValue(resourceId, i, colIdx);
      if (value == item) {
        return i;
      }
    }
    return -1;
  }

  public static final int findEntry(int ownerId, int slot, int key, int kind, int subKey) {
    int j = getHeight(719);
    for (int i = 0; i < j; i++) {
      if (key == getTableValue(719, i, 0) && subKey == getTableValue(719, i, 1)) {
        return i;
      }
    }
    return -1;
  }

  public static final int findValueInTable(int ownerId, int slot, int lookup, int indexCol) {
    int h = getHeight(706);
    for (int i = 0; i < h; i++) {
      if (lookup == getTableValue(706, i, 0)) {
        return getTableValue(706, i, indexCol);
      }
    }
    return -1;
  }

  public static final DataInputStream openByteStream(byte[] data) {
    ByteArrayInputStream input = new ByteArrayInputStream(data);
    return new DataInputStream(input);
  }

  /**
   * Any error from close is ignored; a null stream is absorbed too, because its
   * NullPointerException is caught.
   */
  public static final void closeQuietly(InputStream stream) {
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  public static final void closeQuietly(OutputStream stream) {
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  public static final void setRecordNames(String[] names) {
    recordNames = names;
    // Creates one data slot per name.
    recordData = new byte[names.length][];
  }

  public static final void markDirty(int slotIndex) {
    dirtyRecordMask |= 1 << slotIndex;
  }

  /**
   * Pull current error value from save record, resetting it after retrieval.
   *
   * @return Last record error code.
   */
  public static final int takeRecordError() {
    int err = recordError;
    recordError = 0;
    return err;
  }

  public static final byte[] loadRecord(int recordId, boolean forceReload) {
    byte[] result;
    int mask = 1 << recordId;
    // Once the loaded bit is set, the cached bytes are returned without reading the store. After a
    // failed read, recordData holds null and the bit stays clear, so the next call tries the store
    // again.
    if ((loadedRecordMask & mask) == 0) {
      recordData[recordId] = result = readRecordStore(recordNames[recordId]);
      if (recordError == 0) {
        loadedRecordMask |= mask;
        return result;
      }
    }
    result = recordData[recordId];
    return result;
  }

  /**
   * Load the first record and decode it as big-endian ints.
   *
   * @return Decoded values, or null when the record could not be read.
   */
  public static final int[] loadRecordAsInts(int recordId) {
    int[] arr = null;
    byte[] buf = loadRecord(0, false);
    if (recordError == 0) {
      DataInputStream reader = openByteStream(buf);
      // Trailing bytes that do not form a whole int are ignored: 10 bytes give 2 ints.
      arr = new int[buf.length >> 2];
      try {
        readInts(reader, arr);
      } catch (Exception e) {
      } finally {
        closeQuietly(reader);
      }
      // Drops the cached bytes and the loaded mark, so the next load reads the store again.
      recordData[0] = null;
      loadedRecordMask &= ~1;
    }
    return arr;
  }

  public static final void saveRecord(int recordId, byte[] data) {
    int mask = 1 << recordId;
    boolean needsFlush = false;
    // The record counts as changed when exactly one side is null, when the lengths differ, or when
    // any byte differs; equal data leaves the dirty bit as it was.
    if (recordData[recordId] == null && data != null) {
      needsFlush = true;
    }
    if (recordData[recordId] != null && data == null) {
      needsFlush = true;
    }
    if (recordData[recordId] != null && data != null && recordData[recordId].length != data.length) {
      needsFlush = true;
    }
    if (!needsFlush && recordData[recordId] != null && data != null && recordData[recordId].length == data.length) {
      int i = 0;
      for (int length = data.length; i < length; i++) {
        if (recordData[recordId][i] == data[i]) {
          continue;
        }
        needsFlush = true;
        break;
      }
    }
    recordData[recordId] = data;
    if (needsFlush) {
      dirtyRecordMask |= mask;
    }
    // The slot is marked loaded even when nothing changed, so loadRecord returns this data without
    // reading the store.
    loadedRecordMask |= mask;
  }

  public static final void saveRecordInts(int index, int[] values) {
    int slot = 0;
    byte[] bytes = intsToBytes(values);
    saveRecord(slot, bytes);
  }

  /**
   * Each int becomes four big-endian bytes, so {1} gives 00 00 00 01.
   */
  private static byte[] intsToBytes(int[] values) {
    int length = values.length;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(length << 2);
    DataOutputStream output = new DataOutputStream(buffer);
    try {
      for (int i = 0; i < length; i++) {
        output.writeInt(values[i]);
      }
    } catch (Exception e) {
    } finally {
      closeQuietly(output);
    }
    return buffer.toByteArray();
  }

  public static final void flushRecord(int recordId) {
    // Only slots that are both loaded and dirty are written.
    boolean needFlush = (dirtyRecordMask & loadedRecordMask & 1 << recordId) != 0;
    if (needFlush) {
      String rName = recordNames[recordId];
      byte[] byteData = recordData[recordId];
      recordError = 0;
      RecordStore record = null;
      if (byteData != null) {
        try {
          record = RecordStore.openRecordStore(rName, true);
          if (record.getNumRecords() == 0) {
            record.addRecord(byteData, 0, byteData.length);
          } else {
            // The first existing record is found by enumeration and overwritten, so the store
            // keeps a single record.
            RecordEnumeration enumeration = record.enumerateRecords(null, null, false);
            int recordIdx = enumeration.nextRecordId();
            enumeration.destroy();
            record.setRecord(recordIdx, byteData, 0, byteData.length);
          }
        } catch (RecordStoreFullException e) {
          recordError = 2;
        } catch (Exception e) {
          recordError = 3;
        } finally {
          if (record != null) {
            try {
              record.closeRecordStore();
            } catch (Exception e) {
            }
          }
        }
      }
      // On a failed write the dirty bit stays set, so a later flush retries; the error code can be
      // read with takeRecordError. With null data nothing is written and the bit is cleared.
      if (recordError == 0) {
        dirtyRecordMask &= ~(1 << recordId);
      }
    }
  }

  /**
   * Read the first record of a record store, setting recordError to 1 when it is missing or empty,
   * 2 when the store is full and 3 on other errors.
   */
  private static final byte[] readRecordStore(String name) {
    recordError = 0;
    byte[] arr = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      if (store.getNumRecords() == 0) {
        recordError = 1;
      } else {
        arr = store.getRecord(1);
      }
    } catch (RecordStoreNotFoundException e) {
      recordError = 1;
    } catch (RecordStoreFullException e) {
      recordError = 2;
    } catch (Exception e) {
      recordError = 3;
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
    return arr;
  }

  public static final void flushAllRecords() {
    for (int len = recordNames.length, i = 0; i < len; i++) {
      flushRecord(i);
    }
  }

  /**
   * Removes the store and clears the cached data and both mask bits, so the next loadRecord reads
   * the store again.
   */
  public static final void deleteRecord(int recordId) {
    String letIndex = recordNames[recordId];
    if (letIndex != null) {
      try {
        RecordStore.deleteRecordStore(letIndex);
      } catch (Exception e) {
      }
    }
    recordData[recordId] = null;
    int i = 1 << recordId;
    dirtyRecordMask &= ~i;
    loadedRecordMask &= ~i;
  }

  public static final void deleteAllRecords() {
    for (int len = recordNames.length, i = 0; i < len; i++) {
      deleteRecord(i);
    }
  }

  /**
   * Rectangles are {left, top, right, bottom} with right and bottom exclusive.
   */
  public static final void setRect(int[] rect, int left, int top, int width, int height) {
    rect[0] = left;
    rect[2] = left + width;
    rect[1] = top;
    rect[3] = top + height;
  }

  /**
   * Sets an inverted rectangle that isEmptyRect reports as empty.
   */
  public static final void resetRect(int[] rect) {
    rect[0] = rect[1] = Integer.MAX_VALUE;
    rect[2] = rect[3] = Integer.MIN_VALUE;
  }

  /**
   * Clamps rect to the given box. For example, {0,0,100,100} clipped with (10,20,50,50) becomes
   * {10,20,60,70}. If the two do not overlap, the result is empty as judged by isEmptyRect.
   */
  public static final void intersectClip(int[] rect, int left, int top, int w, int h) {
    setRect(clipRect, left, top, w, h);
    int[] oth = clipRect;
    if (rect[0] < oth[0]) {
      rect[0] = oth[0];
    }
    if (rect[1] < oth[1]) {
      rect[1] = oth[1];
    }
    if (rect[2] > oth[2]) {
      rect[2] = oth[2];
    }
    if (rect[3] > oth[3]) {
      rect[3] = oth[3];
    }
  }

  public static final boolean isEmptyRect(int[] r) {
    if (r[2] > r[0] && r[3] > r[1]) {
      return false;
    }
    return true;
  }

  public static final int[] createBitSet(int bitCount, boolean fill) {
    // Rounds up to whole ints, so 33 bits need 2 ints. When filled, the spare bits past bitCount
    // are set as well.
    int[] arr = new int[(bitCount + 31) / 32];
    if (fill) {
      fillArray(arr, -1);
    }
    return arr;
  }

  public static final void setBit(int[] bits, int index, boolean value) {
    if (value) {
      // index >> 5 picks the int and index & 31 the bit, so index 37 is bit 5 of int 1.
      bits[index >> 5] |= 1 << (index & 0x1f);
    } else {
      bits[index >> 5] &= ~(1 << (index & 0x1f));
    }
  }

  public static final boolean getBit(int[] bits, int index) {
    if ((bits[index >> 5] & 1 << (index & 0x1f)) != 0) {
      return true;
    }
    return false;
  }

  public static final void fillArray(int[] array, int value) {
    for (int i = array.length; --i >= 0; ) {
      array[i] = value;
    }
  }
}
