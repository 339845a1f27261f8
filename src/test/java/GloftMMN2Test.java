/*
 * Tests the loader's pack reading, string tables, sound control and integer square root through
 * its static methods, and also runs the whole MIDlet in MicroEmulator's headless app, once in a
 * child JVM and once in this one. Sound is checked through AudioClip's static playing field and
 * the lines it prints. The tests share the loader's static state, such as its open stream and
 * MainCanvas.state, so several reset it before use.
 */
import static org.junit.Assert.*;

import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GloftMMN2Test
{
  // Opens a pack whose stream gives at most one byte a read, as a phone's or a jar's stream may.
  private static void openWithShortReads(String path) throws Exception
  {
    GloftMMN2.openResource(path);
    // Swaps the private static stream for a wrapper, so these reads pass only if the loader keeps
    // reading until each buffer is full.
    Field stream = GloftMMN2.class.getDeclaredField("stream");
    stream.setAccessible(true);
    stream.set(null, new FilterInputStream((InputStream) stream.get(null)) {
      public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 1)); }
    });
  }

  @Test
  public void startsInTheEmulatorAndPlaysTheMusic() throws Exception
  {
    File log = File.createTempFile("headless", ".log");
    // Finds the emulator's jar or class folder from where Headless was loaded, to put it alone on
    // the child's classpath.
    String emulator = new File(org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", emulator,
        "org.microemu.app.Headless", "--appclasspath", "target/classes", "GloftMMN2")
        .redirectErrorStream(true).redirectOutput(log).start();
    try {
      String out = "";
      // Polls the log every 100 ms for up to 300 tries, about 30 seconds, and stops once the play
      // line appears.
      for (int i = 0; i < 300 && !out.contains("AudioClip: play"); i++) {
        Thread.sleep(100);
        out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
      }
      assertTrue(out, out.contains("AudioClip: play"));
    } finally {
      // Kills the child even when the test fails, since the canvas loop would otherwise keep it
      // alive.
      p.destroyForcibly();
      log.delete();
    }
  }

  @Test
  public void closingTheMidletEndsTheCanvasThreadAndStopsTheMusic() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Captures standard output, where AudioClip prints its play and stop lines, so the test can
    // wait for them.
    System.setOut(new PrintStream(out, true));
    try {
      org.microemu.app.Headless.main(new String[] { "--appclasspath", "target/classes", "GloftMMN2" });
      for (int i = 0; i < 300 && !out.toString().contains("AudioClip: play"); i++)
        Thread.sleep(100);
      // The test expects destroying the app to end the canvas loop, which then calls stopSound and
      // prints the stop line.
      MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
      for (int i = 0; i < 300 && !out.toString().contains("AudioClip: stop"); i++)
        Thread.sleep(100);
    } finally {
      System.setOut(stdout);
    }
    assertTrue(out.toString(), out.toString().contains("notifyDestroyed"));
    assertTrue(out.toString(), out.toString().contains("AudioClip: stop"));
  }

  @Test
  public void readsPackEntriesInAnyOrder() throws Exception
  {
    // Reading entry 1 before entry 0 checks that entries need not be read in order; index 2, one
    // past the end, must give null.
    GloftMMN2.openResource("/t");
    assertEquals(2, GloftMMN2.entryCount);
    byte[] later = GloftMMN2.readEntry(1);
    byte[] first = GloftMMN2.readEntry(0);
    assertEquals(1, later[0]);
    assertEquals(27, first.length);
    assertEquals(2, first[0]);
    assertNull(GloftMMN2.readEntry(2));
    GloftMMN2.closeResource();
    // Entry 1 of "/17" is a MIDI file: it starts with MThd and ends with the end-of-track event,
    // whose second-last byte is 0x2F, so a short read shows as a wrong tail.
    openWithShortReads("/17");
    byte[] music = GloftMMN2.readEntry(1);
    assertEquals("MThd", new String(music, 0, 4, "US-ASCII"));
    assertEquals(0x2F, music[music.length - 2] & 0xFF);
    GloftMMN2.closeResource();
  }

  @Test
  public void loadsTheTitleAndTablesUpperCased() throws Exception
  {
    // getString depends on state, which other tests change.
    MainCanvas.state = 0;
    GloftMMN2.loadStrings("/16", 0);
    assertEquals("GLOFTMMN2", GloftMMN2.getString(0));
    // Loads "/t" into slots 0 and 1; index 635 is expected past the end.
    GloftMMN2.loadStrings("/t", 0);
    GloftMMN2.loadStrings("/t", 1);
    assertEquals("X", GloftMMN2.getString(1));
    assertEquals("Y", GloftMMN2.getString(600));
    assertNull(GloftMMN2.getString(635));
    openWithShortReads("/16");
    GloftMMN2.loadStrings("/16", 0);
    assertEquals("GLOFTMMN2", GloftMMN2.getString(0));
  }

  @Test
  public void keepsTheSectionOfThePlayersVariant()
  {
    GloftMMN2.loadStrings("/t", 0);
    MainCanvas.state = 0;
    MainCanvas.a_7 = new f[1];
    // With a_7 holding only null, no variant section is kept: A, then D.
    assertEquals("AD\nE", GloftMMN2.getString(0));
    MainCanvas.a_7[0] = new f();
    MainCanvas.a_7[0].a = new int[] { 0 };
    // a[0] of 0 keeps the B section; 1 keeps C.
    assertEquals("ABD\nE", GloftMMN2.getString(0));
    MainCanvas.a_7[0].a[0] = 1;
    assertEquals("ACD\nE", GloftMMN2.getString(0));
    // Clearing a_7 leaves the last choice in force, so C still shows.
    MainCanvas.a_7 = null;
    assertEquals("ACD\nE", GloftMMN2.getString(0));
    // States 9 and 14 return the raw text with its \M and \F markers left in.
    MainCanvas.state = 9;
    assertEquals("A\\MB\\M\\FC\\FD\nE", GloftMMN2.getString(0));
    MainCanvas.state = 14;
    assertEquals("A\\MB\\M\\FC\\FD\nE", GloftMMN2.getString(0));
    MainCanvas.state = 0;
  }

  @Test
  public void playsAndStopsTheMusic()
  {
    GloftMMN2.loadSounds();
    // With sound off, playMusic starts nothing; playSound(-1) starts nothing even with sound on.
    GloftMMN2.soundEnabled = false;
    GloftMMN2.playMusic();
    assertNull(AudioClip.playing);
    GloftMMN2.soundEnabled = true;
    GloftMMN2.playSound(-1);
    assertNull(AudioClip.playing);
    GloftMMN2.playMusic();
    assertNotNull(AudioClip.playing);
    GloftMMN2.stopSound();
    assertNull(AudioClip.playing);
  }

  @Test
  public void takesIntegerSquareRoots()
  {
    // Expects the floor of the root: 15 gives 3, and the largest unsigned 32-bit value gives
    // 65535.
    assertEquals(0, GloftMMN2.sqrt(0));
    assertEquals(3, GloftMMN2.sqrt(15));
    assertEquals(4, GloftMMN2.sqrt(16));
    assertEquals(65535, GloftMMN2.sqrt(4294967295L));
  }
}
