// Stand-in for the Samsung handset's sound API, which only the phone has: it keeps each
// clip's bytes and which clip plays now, and prints a line where the phone would start or
// stop the sound.
package com.samsung.util;

public class AudioClip
{
  public static AudioClip playing;
  private byte[] data;

  public AudioClip(int type, byte[] data, int offset, int length)
  {
    this.data = new byte[length];
    System.arraycopy(data, offset, this.data, 0, length);
  }

  /**
   * Prints only; the Samsung class plays sound.
   */
  public void play(int loop, int volume)
  {
    playing = this;
    System.out.println("AudioClip: play " + data.length + " bytes, loop " + loop + ", volume " + volume);
  }

  public void stop()
  {
    if (playing == this)
      playing = null;
    System.out.println("AudioClip: stop");
  }
}
