/*
 * Stand-in, not part of the patcher: writes a small deterministic stand-in for the USA disc image
 * that the shipped resources describe, because the real image cannot be shipped. DOSSIER receives
 * "Image USA.cue" and 27 tracks: track 1 holds 300 raw Mode 1 sectors of 2352 bytes with sync,
 * header, EDC and ECC, carrying the bytes that the Europe copy changes in sectors 1 and 148, and
 * tracks 2 to 27 hold 3 s of distinct 16-bit stereo tones.
 * Usage: java stubs/ImageUSA.java DOSSIER
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class ImageUSA
{
  static final String NOM = "Image USA";
  static final int SECTEURS = 300;
  static final int TRAMES = 3 * 44100;

  public static void main(String[] args) throws IOException
  {
    if(args.length != 1)
    {
      System.err.println("Usage : java stubs/ImageUSA.java DOSSIER");
      System.exit(2);
    }
    Path dossier = Paths.get(args[0]);
    Files.createDirectories(dossier);
    StringBuilder cue = new StringBuilder();
    for(int t = 1; t <= 27; t++)
    {
      String fichier = String.format("%s (Track %02d).bin", NOM, t);
      cue.append("FILE \"").append(fichier).append("\" BINARY\n");
      cue.append(String.format("  TRACK %02d %s\n    INDEX 01 00:00:00\n", t, t == 1 ? "MODE1/2352" : "AUDIO"));
      Files.write(dossier.resolve(fichier), t == 1 ? donnees() : audio(t));
    }
    Files.write(dossier.resolve(NOM + ".cue"), cue.toString().getBytes(StandardCharsets.ISO_8859_1));
  }

  static byte[] donnees()
  {
    byte[] piste = new byte[SECTEURS * 2352];
    for(int s = 0; s < SECTEURS; s++)
    {
      byte[] u = new byte[2048];
      for(int k = 0; k < 2048; k++)
        u[k] = (byte)(s * 7 + k * 13 + (k >> 8));
      if(s == 1)
        place(u, 654 - 16, 0x36, 0x3c, 0x00, 0xb3);
      if(s == 148)
        place(u, 1092 - 16, 0x8c, 0xfc, 0x01, 0x0b, 0x06, 0x46, 0x00, 0x0a);
      System.arraycopy(mode1(s, u), 0, piste, s * 2352, 2352);
    }
    return piste;
  }

  static void place(byte[] u, int pos, int... octets)
  {
    for(int i = 0; i < octets.length; i++)
      u[pos + i] = (byte)octets[i];
  }

  static byte[] audio(int t)
  {
    byte[] piste = new byte[TRAMES * 4];
    for(int i = 0; i < TRAMES; i++)
    {
      double x = 2 * Math.PI * i / 44100;
      int g = (int)StrictMath.round(9000 * StrictMath.sin(x * 100 * t));
      int d = (int)StrictMath.round(7000 * StrictMath.sin(x * 150 * t + 1));
      piste[4 * i] = (byte)g;
      piste[4 * i + 1] = (byte)(g >> 8);
      piste[4 * i + 2] = (byte)d;
      piste[4 * i + 3] = (byte)(d >> 8);
    }
    return piste;
  }

  /** Raw Mode 1 sector at the given LBA: sync, BCD header, user data, EDC, zero gap, P and Q. */
  static byte[] mode1(int lba, byte[] u)
  {
    byte[] s = new byte[2352];
    for(int i = 1; i <= 10; i++)
      s[i] = (byte)0xFF;
    int msf = lba + 150;
    int[] champs = { msf / 4500, msf / 75 % 60, msf % 75 };
    for(int i = 0; i < 3; i++)
      s[12 + i] = (byte)(champs[i] / 10 << 4 | champs[i] % 10);
    s[15] = 1;
    System.arraycopy(u, 0, s, 16, 2048);
    long crc = 0;
    for(int i = 0; i < 2064; i++)
    {
      crc ^= s[i] & 255;
      for(int b = 0; b < 8; b++)
        crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xD8018001L : crc >>> 1;
    }
    for(int i = 0; i < 4; i++)
      s[2064 + i] = (byte)(crc >> 8 * i);
    // P: 86 byte columns of 24 bytes over the 2064 bytes from offset 12.
    int[] v = new int[43];
    for(int c = 0; c < 86; c++)
    {
      for(int r = 0; r < 24; r++)
        v[r] = s[12 + c + 86 * r] & 255;
      parite(s, v, 24, 2076 + c, 2162 + c);
    }
    // Q: 52 byte diagonals of 43 bytes over the 2236 bytes from offset 12, P included; in 16-bit
    // words, element m of diagonal n is word (43 n + 44 m) mod 1118.
    for(int c = 0; c < 52; c++)
    {
      for(int m = 0; m < 43; m++)
        v[m] = s[12 + 2 * ((43 * (c / 2) + 44 * m) % 1118) + c % 2] & 255;
      parite(s, v, 43, 2248 + c, 2300 + c);
    }
    return s;
  }

  /**
   * Two check bytes p, q after the n data bytes so that the sum of all n + 2 bytes is zero and the
   * sum of each byte times 2^(its distance from the end) is zero in GF(2^8).
   */
  static void parite(byte[] s, int[] v, int n, int posP, int posQ)
  {
    int somme = 0;
    int poids = 0;
    for(int i = 0; i < n; i++)
    {
      somme ^= v[i];
      poids ^= fois(v[i], puissance(n + 1 - i));
    }
    // p + q = somme and 2p + q = poids, so 3p = somme + poids.
    int p = 0;
    while(fois(3, p) != (somme ^ poids))
      p++;
    s[posP] = (byte)p;
    s[posQ] = (byte)(p ^ somme);
  }

  static int puissance(int e)
  {
    int r = 1;
    for(int i = 0; i < e; i++)
      r = fois(r, 2);
    return r;
  }

  static int fois(int a, int b)
  {
    int r = 0;
    for(; b != 0; b >>= 1)
    {
      if((b & 1) != 0)
        r ^= a;
      a = (a << 1 ^ ((a & 128) != 0 ? 0x11D : 0)) & 255;
    }
    return r;
  }
}
