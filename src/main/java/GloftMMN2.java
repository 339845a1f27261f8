/*
 * Runs the game as a MIDlet that builds a single MainCanvas, shows it and runs it on its own
 * thread, and holds static helpers the game shares: audio clips, a reader for packed resource
 * files, an integer square root and a string table. A packed file starts with a little-endian
 * entry count and one end offset per entry, and the entry data follows. openResource reads that
 * header, seek moves the one shared stream to an entry while streamPos tracks the position, and
 * readEntry copies the entry out. loadSounds and loadStrings open a file, read it and close it
 * again.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMMN2 extends MIDlet
{
  static GloftMMN2 instance;

  private static MainCanvas canvas = null;
  private static Display display = null;
  private static int currentSound = -1;
  static boolean soundEnabled = true;
  private static AudioClip[] sounds;
  private static AudioClip currentClip;
  private static byte[] readBuffer;
  private static InputStream stream;
  private static String resourcePath;
  static int entryCount = 0;
  private static int[] entryOffsets;
  private static int headerSize;
  private static int[] entrySizes;
  private static int streamPos;
  static Random random;
  private static int stringCount = 0;
  private static byte[] stringData;
  private static String[] strings;
  private static int[] stringOffsets;
  private static final String[] audioTypes = { "?", "audio/x-wav", "audio/midi" };
  public GloftMMN2()
  {
    instance = this;
    MainCanvas.version = getAppProperty("MIDlet-Version");
  }
  public final void startApp()
  {
    if (display == null)
      display = Display.getDisplay(this);
    // The first start creates the canvas and its thread; a later start (after a pause) only shows
    // the existing canvas again and calls showNotify.
    if (canvas == null) {
      canvas = new MainCanvas();
      display.setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      display.setCurrent(canvas);
      canvas.showNotify();
    }
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean error)
  {
    if (canvas != null) {
      MainCanvas.state = -1;
    }
    notifyDestroyed();
  }

  public static void loadSounds() {
    try {
      openResource("/17");
      // Entries 0 to 2 of "/17" become the three clips; if a read throws, the clips not yet made
      // stay null, and playSound checks for that.
      sounds = new AudioClip[3];
      for (int i = 0; i < 3; i++) {
        byte[] audio = readEntry(i);
        sounds[i] = new AudioClip(3, audio, 0, audio.length);
      }
      closeResource();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void playMusic() {
    if (!soundEnabled)
      return;
    // A clip that is already current is not restarted; stopSound resets currentSound so it can be
    // played again.
    if (1 == currentSound)
      return;
    try { if (sounds[1] == null)
        return;

      stopSound();
      currentClip = sounds[1];
      currentClip.play(1, 5);
      currentSound = 1;
    } catch (Exception ex) {
    }
  }

  public static void playSound(int i) { if (!soundEnabled)
      return;
    if (i < 0)
      return;
    if (i == currentSound)
      return;
    try { if (sounds[i] == null)
        return;

      stopSound();
      currentClip = sounds[i];
      currentClip.play(1, 5);
      currentSound = i;
    } catch (Exception ex) {
    }
  }

  public static void stopSound() {
    try {
      if (currentClip == null)
        return;

      currentClip.stop();
      currentSound = -1;
    } catch (Exception ex) {
    }
  }

  static boolean openResource(String path)
  {
    // Compares by reference, so only the same String object skips reopening and rereading the
    // header.
    if (path == resourcePath)
      return true;

    if (stream != null) {
      closeResource();
    }

    resourcePath = path;

    try
    {
      stream = resourcePath.getClass().getResourceAsStream(path);
    }
    catch (Exception e)
    {
    }

    streamPos = 0;
    // The header is the count followed by count end offsets, so headerSize ends at 4 + 4 * count.
    int count = readInt();

    entryCount = count;
    headerSize = 4;
    entryOffsets = new int[count + 1];
    entrySizes = new int[count];
    entryOffsets[0] = 0;

    for (int k = 0; k < count; k++) {
      entryOffsets[(k + 1)] = readInt();
      headerSize += 4;
      // The size is one less than the gap between offsets because seek consumes each entry's first
      // byte; offsets 0 and 10 give a size of 9.
      entrySizes[k] = (entryOffsets[(k + 1)] - entryOffsets[k] - 1);
    }
    return true;
  }

  static void seek(int index)
  {
    // The absolute position is the entry offset plus the header; with 3 entries the header is 16
    // bytes, so entry 1 at offset 10 starts at byte 26.
    int pos = entryOffsets[index] + headerSize;

    if (streamPos == pos) {
      readByte();
      return;
    }
    // The stream cannot move backwards, so it is reopened and skipped from byte 0; going forwards,
    // only the difference is skipped.
    if (streamPos > pos) {
      try { if (stream != null) stream.close();
        stream = resourcePath.getClass().getResourceAsStream(resourcePath);
        streamPos = 0; } catch (Exception e) {
      }
    }
    else {
      pos -= streamPos;
    }

    skip(pos);
    readByte();
  }

  static void skip(int count)
  {
    try
    {
      if (readBuffer == null) {
        readBuffer = new byte[256];
      }
      // Skipping works by reading into a 256-byte scratch buffer, so streamPos stays correct.
      while (count > 256) {
        readBytes(readBuffer, 256);
        count -= 256;
      }
      if (count > 0) {
        readBytes(readBuffer, count);
      }
    } catch (Exception ex) {
    }
  }

  static void closeResource() {
    try {
      resourcePath = null;
      if (stream != null) {
        stream.close();
        stream = null;
      }
      // -1 never equals a real position, so the next seek cannot wrongly match it.
      streamPos = -1;
    } catch (Exception ex) {
    }
  }

  static int readByte() {
    int result = 0;
    try {
      result = stream.read();
      streamPos += 1;
    } catch (Exception ex) {
    }
    // If read throws, the result is 0 and streamPos is not advanced.
    return result & 0xFF;
  }

  static int readBytes(byte[] buffer)
  {
    int bytesRead = 0;
    try {
      bytesRead = readBytes(buffer, buffer.length);
    } catch (Exception ex) {
    }
    return bytesRead;
  }

  static int readBytes(byte[] buffer, int length) { int bytesRead = 0;
    try {
      // a read may give fewer bytes than asked: go on until all are in or the stream ends
      while (bytesRead < length) {
        int n = stream.read(buffer, bytesRead, length - bytesRead);
        if (n < 0)
          break;
        bytesRead += n;
        streamPos += n;
      }
    } catch (Exception ex) {
    }
    return bytesRead;
  }

  static byte[] readEntry(int i)
  {
    byte[] result = null;
    try
    {
      if ((i < 0) || (i >= entryCount)) {
        return null;
      }
      seek(i);
      result = new byte[entrySizes[i]];
      readBytes(result);
    }
    catch (Exception ex)
    {
    }

    return result;
  }

  /**
   * Little-endian: the bytes 0x10, 0, 0, 0 give 16.
   */
  private static int readInt() {
    int result = readByte();
    result |= readByte() << 8;
    result |= readByte() << 16;
    result |= readByte() << 24;
    return result;
  }

  // Integer square root, computed bit by bit.
  static int sqrt(long value)
  {
    long root = 0L;
    // bit starts at 2^15, so the root is built one bit at a time in 16 bits, giving the floor of
    // the root for values below 2^32; for example, 10 gives 3.
    long bit = 32768L;
    long i = 15L;

    while (true) { 
        if (value >= (root << 1) + bit << i--) {
            root += bit;
            value -= ((root << 1) - bit << (i + 1L));
        }
        bit >>= 1;
        if (bit <= 0) {
        	break;
        }
    }
    return (int) root;
  }

  static void loadStrings(String path, int index)
  {
    try {
      openResource(path);
      seek(index);

      // The entry holds a count and then count end offsets; stringOffsets[0] stays 0 as the start
      // of the first string.
      stringOffsets = new int[(stringCount = readInt()) + 1];
      for (int i = 1; i < stringCount + 1; i++) {
        stringOffsets[i] = readInt();
      }
      stringData = new byte[stringOffsets[stringCount]];
      readBytes(stringData);

      if (strings == null)
        strings = new String[635];
      int beginIndex = 0;
      // Entries 1 to 6 fill slots from 600 upwards, and other entries fill slots from 0 upwards,
      // so both kinds share one 635-slot table.
      if ((index >= 1) && (index <= 6))
        beginIndex = 600;
      for (int j = 0; j < stringCount; j++) {
        int offset = stringOffsets[j];
        int length = stringOffsets[(j + 1)] - offset;
        // An empty string leaves its slot unchanged.
        if (length != 0) {
          strings[(beginIndex + j)] = new String(stringData, offset, length, "UTF-8").toUpperCase();
        }
      }

      stringData = null;
      stringOffsets = null;
      closeResource();
    }
    catch (Exception ex)
    {
    }
  }

  static String getString(int index)
  {
    try
    {
      // In states 14 and 9 the text is returned with only '|' turned into newlines, and no variant
      // filtering is done.
      if ((MainCanvas.state == 14) || (MainCanvas.state == 9)) {
        return strings[index].replace('|', '\n');
      }

      int section = -1;
      int variant = -1;
      int outLength = 0;

      // If a_7 is null the variant is 1; if a_7[0] is null it stays -1, so only text outside \M
      // and \F sections is kept.
      if (MainCanvas.a_7 != null) {
        if (MainCanvas.a_7[0] != null)
          variant = MainCanvas.a_7[0].a[0];
      }
      else {
        variant = 1;
      }

      // The replaced text is written back into the table.
      strings[index] = strings[index].replace('|', '\n');
      char[] chars = strings[index].toCharArray();
      char[] buffer = new char[chars.length];

      // "\M" and "\F" toggle sections that are kept only when they match the variant (0 or 1)
      for (int i = 0; i < buffer.length; i++)
      {
        // For example, "A\MB\MC" with variant 1 gives "AC": the first \M opens section 0, which is
        // dropped, and the second closes it. A backslash before any other character keeps that
        // character.
        if (chars[i] == '\\') {
          i++;
          if (chars[i] == 'M') {
            section = section >= 0 ? -1 : 0;
          } else if (chars[i] == 'F')
            section = section >= 0 ? -1 : 1;
          else if ((section < 0) || (section == variant))
            buffer[(outLength++)] = chars[i];
        }
        else if ((section < 0) || (section == variant))
          buffer[(outLength++)] = chars[i];
      }

      return new String(buffer, 0, outLength).replace('|', '\n');
    } catch (Exception ex) {
    }
    // After an exception, such as a null entry or a bad index, an index past the table gives null
    // and any other index gives the stored entry unchanged.
    if (index >= strings.length) {
      return null;
    }
    return strings[index];
  }
}
