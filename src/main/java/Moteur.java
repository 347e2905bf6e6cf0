/*
 * Turns a 27-file disc image into two patched copies, after checking it against sizes and SHA-1
 * sums from info.properties. verifier resolves and checks the tracks from the .cue, then creer
 * builds the first copy's data track with piste1: delta-patched sectors, converted music and
 * appended payload sectors. creer then copies the audio tracks and a .cue, and derives the second
 * copy's data track from the first through europe. Rewritten sectors get fresh EDC/ECC from
 * sceller, built on lookup tables filled when the class loads. Progress goes to one Suivi
 * callback, and a failed run deletes what it has written so far.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

final class Moteur
{
  static final String DOSSIER = "Monkey Island FR - NTSC 60 Hz USA";
  static final String DOSSIER_PAL = "Monkey Island FR - PAL 50 Hz Europe";
  static final String NOM = "Monkey Island FR";
  /**
   * SHA-1 of a track 1 that already carries another patch; verifier only uses it to give that
   * image its own error message.
   */
  static final String SOURCE_NOSHADOW = "e1837d4c072cb6d71c9cefc75b0aea2cf52b6416";

  /**
   * Loaded once when the class initializes; a missing or unreadable info.properties makes the
   * class unusable through ExceptionInInitializerError.
   */
  static final Properties INFO = new Properties();
  static
  {
    try(InputStream in = res("info.properties"))
    {
      INFO.load(in);
    }
    catch(IOException ex)
    {
      throw new ExceptionInInitializerError(ex);
    }
  }

  static InputStream res(String name) throws IOException
  {
    InputStream in = Moteur.class.getResourceAsStream("/" + name);
    if(in == null)
      throw new IOException("Ressource absente du patcher : " + name);
    return in;
  }

  static int entier(String key)
  {
    // A missing key gives null, and parseInt then throws NumberFormatException.
    return Integer.parseInt(INFO.getProperty(key));
  }

  static long taillePiste(int n)
  {
    // Each pisteNN value holds the size and the SHA-1 separated by a space; for n = 2 the key is
    // "piste02".
    return Long.parseLong(INFO.getProperty(String.format("piste%02d", n)).split(" ")[0]);
  }

  static String shaPiste(int n)
  {
    return INFO.getProperty(String.format("piste%02d", n)).split(" ")[1];
  }

  /** Taille d'une version du jeu : piste 1 créée et pistes audio 2 à 27. */
  static long tailleJeu()
  {
    // The created data track holds entier("secteurs") raw sectors of 2352 bytes, and the audio
    // tracks keep their original sizes.
    long taille = 2352L * entier("secteurs");
    for(int i = 2; i <= 27; i++)
      taille += taillePiste(i);
    return taille;
  }

  static long espaceNecessaire()
  {
    // Room for the two complete copies that creer writes.
    return 2 * tailleJeu();
  }

  interface Suivi
  {
    /**
     * Receives a percentage from 0 to 100 and a message to show; called on the working thread.
     */
    void etat(int pourcentage, String message);
  }

  /* ---------------- Lecture et retouche des secteurs ---------------- */

  private static byte[] extrait(Path source, long rawPos, int longueur) throws IOException
  {
    byte[] out = new byte[longueur];
    try(RandomAccessFile raf = new RandomAccessFile(source.toFile(), "r"))
    {
      // rawPos is a byte offset in the raw track file; readFully throws EOFException if the file
      // is shorter than requested.
      raf.seek(rawPos);
      raf.readFully(out);
    }
    return out;
  }

  /**
   * f and t are hex strings of equal length, one byte per two characters. Each byte at pos must
   * match f before it takes the value from t, and the first mismatch throws, leaving s only partly
   * changed.
   */
  private static void retouche(byte[] s, int pos, String f, String t) throws IOException
  {
    for(int i = 0; i < f.length() / 2; i++)
    {
      if((s[pos + i] & 255) != Integer.parseInt(f.substring(2 * i, 2 * i + 2), 16))
        throw new IOException("Réglage 50 Hz impossible : données inattendues.");
      s[pos + i] = (byte)Integer.parseInt(t.substring(2 * i, 2 * i + 2), 16);
    }
  }

  /* ---------------- SHA-1 et vérification de l'image officielle ---------------- */

  static String hex(byte[] data)
  {
    StringBuilder sb = new StringBuilder();
    for(byte b : data)
      sb.append(String.format("%02x", b & 255));
    return sb.toString();
  }

  static MessageDigest sha1()
  {
    try
    {
      // SHA-1 is required on every Java platform, so the exception is not expected.
      return MessageDigest.getInstance("SHA-1");
    }
    catch(NoSuchAlgorithmException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  static String sha1(Path file) throws IOException
  {
    MessageDigest md = sha1();
    byte[] buffer = new byte[65536];
    try(InputStream in = Files.newInputStream(file))
    {
      int n;
      // read returns -1 at end of stream, which ends the loop.
      while((n = in.read(buffer)) > 0)
        md.update(buffer, 0, n);
    }
    return hex(md.digest());
  }

  static List<Path> verifier(Path cue, Suivi suivi) throws IOException
  {
    // ISO-8859-1 maps each byte to one char, so names keep their exact bytes whatever the .cue
    // encoding.
    String txt = new String(Files.readAllBytes(cue), StandardCharsets.ISO_8859_1);
    Matcher m = Pattern.compile("(?m)^\\s*FILE\\s+\"([^\"]+)\"").matcher(txt);
    List<String> noms = new ArrayList<>();
    while(m.find())
      noms.add(m.group(1));
    if(noms.size() != 27)
      throw new IOException("Ce .cue liste " + noms.size() + " fichier(s) : il faut l'image officielle USA (27 fichiers .bin).");
    Path dossier = cue.toAbsolutePath().getParent();
    List<Path> pistes = new ArrayList<>();
    for(int i = 0; i < noms.size(); i++)
    {
      Path p = dossier.resolve(noms.get(i));
      if(!Files.isRegularFile(p))
        p = dossier.resolve(new String(noms.get(i).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
      if(!Files.isRegularFile(p))
        throw new IOException("Fichier introuvable pour la piste " + (i + 1) + " : " + noms.get(i));
      pistes.add(p);
    }
    for(int i = 1; i <= 27; i++)
    {
      Path p = pistes.get(i - 1);
      suivi.etat((i - 1) * 100 / 27, "Vérification de la piste " + i + " / 27");
      long taille = Files.size(p);
      // A track 1 with exactly the output size was already produced by this patcher.
      if(i == 1 && taille == 2352L * entier("secteurs"))
        throw new IOException("Cette image est déjà patchée. Utilisez l'image d'origine.");
      // Size is checked before the slower SHA-1 pass.
      if(taille != taillePiste(i))
        throw new IOException("La piste " + i + " n'a pas la taille attendue (" + taille + " au lieu de " + taillePiste(i) + " octets).");
      String sha = sha1(p);
      if(!sha.equals(shaPiste(i)))
      {
        if(i == 1 && sha.equals(SOURCE_NOSHADOW))
          throw new IOException("Cette image contient déjà le patch « No Shadow Mode ». Utilisez l'image officielle non modifiée.");
        throw new IOException("SHA-1 différent pour la piste " + i + " : ce n'est pas l'image officielle d'origine.");
      }
    }
    suivi.etat(100, "Image USA reconnue.");
    return pistes;
  }

  /* ---------------- Reconstruction des secteurs Mode 1 ---------------- */

  private static final int[] EDC;

  /**
   * F[i] is i multiplied by 2 in GF(2^8) with the reduction polynomial 0x11D.
   */
  private static final int[] F;

  /**
   * B inverts the map x to x ^ F[x], which is multiplication by 3, so B[y] gives the x with 3x =
   * y.
   */
  private static final int[] B;

  static
  {
    EDC = new int[256];
    F = new int[256];
    B = new int[256];
    for(int i = 0; i < 256; i++)
    {
      // Bitwise right-shifting CRC table for the 32-bit EDC.
      int crc = i;
      for(int j = 0; j < 8; j++)
        crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xD8018001 : 0);
      EDC[i] = crc;
      F[i] = ((i << 1) ^ ((i & 128) != 0 ? 0x11D : 0)) & 255;
    }
    for(int i = 0; i < 256; i++)
      B[i ^ F[i]] = i;
  }

  /**
   * Computes one parity set over bytes 12 onward. For each of major vectors it walks minor bytes,
   * starting at (i >> 1) * majorMult + (i & 1) and stepping by minorInc modulo major * minor.
   * ecc_b is the XOR of the bytes and ecc_a a Horner sum doubled through F. The two parity bytes
   * go at base + i and base + i + major.
   */
  private static void ecc(byte[] out, int base, int major, int minor, int majorMult, int minorInc)
  {
    int size = major * minor;
    for(int i = 0; i < major; i++)
    {
      int pos = (i >> 1) * majorMult + (i & 1);
      int ecc_a = 0;
      int ecc_b = 0;
      for(int j = 0; j < minor; j++)
      {
        int temp = out[12 + pos] & 255;
        pos += minorInc;
        if(pos >= size)
          pos -= size;
        ecc_b ^= temp;
        ecc_a = F[ecc_a ^ temp];
      }
      ecc_a = B[F[ecc_a] ^ ecc_b];
      out[base + i] = (byte)ecc_a;
      out[base + i + major] = (byte)(ecc_a ^ ecc_b);
    }
  }

  static void sceller(byte[] s)
  {
    int crc = 0;
    // EDC covers the sync, header and user data (bytes 0 to 2063) and is stored little-endian at
    // 2064.
    for(int i = 0; i < 2064; i++)
      crc = (crc >>> 8) ^ EDC[(crc ^ s[i]) & 255];
    for(int i = 0; i < 4; i++)
      s[2064 + i] = (byte)(crc >>> (8 * i));
    for(int i = 2068; i < 2076; i++)
      s[i] = 0;
    // P parity: 86 columns of 24 bytes, 172 bytes at 2076 over bytes 12 to 2075. Q parity must
    // follow because its 52 diagonals of 43 bytes over bytes 12 to 2247 include the P bytes,
    // giving 104 bytes at 2248.
    ecc(s, 2076, 86, 24, 2, 86);
    ecc(s, 2248, 52, 43, 86, 88);
  }

  private static int bcd(int v)
  {
    // For example 37 gives 3 * 16 + 7 = 0x37.
    return (v / 10) * 16 + (v % 10);
  }

  static byte[] secteur(int lba, byte[] src, int offset)
  {
    // Bytes 0 and 11 stay zero around the ten 0xFF bytes and form the sync pattern.
    byte[] s = new byte[2352];
    for(int i = 1; i <= 10; i++)
      s[i] = (byte)0xFF;
    // Adds the 150-frame offset; LBA 0 gives the header 00 02 00 (minute, second, frame in BCD),
    // with mode 1 at byte 15.
    int msf = lba + 150;
    s[12] = (byte)bcd(msf / (60 * 75));
    s[13] = (byte)bcd((msf / 75) % 60);
    s[14] = (byte)bcd(msf % 75);
    s[15] = 1;
    System.arraycopy(src, offset, s, 16, 2048);
    sceller(s);
    return s;
  }

  /* ---------------- Conversion de la musique ---------------- */

  /** Passe la piste audio en mono, la rééchantillonne (facteur 160/441) et la quantifie sur un octet signe + module. */
  static byte[] musique(byte[] raw, float[] filter)
  {
    // Skips the first 88200 stereo frames, reading each 16-bit sample little-endian and averaging
    // left and right.
    int saut = 88200;
    int entrees = raw.length / 4 - saut;
    float[] mono = new float[entrees];
    for(int i = 0; i < entrees; i++)
    {
      int o = (saut + i) * 4;
      short sl = (short)((raw[o] & 255) | (raw[o + 1] << 8));
      short sr = (short)((raw[o + 2] & 255) | (raw[o + 3] << 8));
      mono[i] = (sl + sr) / 2f;
    }
    int half = (filter.length - 1) / 2;
    // With the 8821-tap filter, half = 4410, decalage = 441 and retard = 11, so t = 441 * i + 4410 and output
    // sample i is centred on the filter.
    int decalage = 441 - (half % 441);
    int retard = (half + decalage) / 441;
    // Output count rounded up: 441 input samples give 160.
    int sorties = (int)((160L * entrees + 441L - 1L) / 441L);
    float gain = 0.0053455187f;
    byte[] out = new byte[((sorties + 2047) / 2048) * 2048];
    for(int i = 0; i < sorties; i++)
    {
      long t = 441L * (i + retard) - decalage;
      // a and b bound the input samples j for which t - 160 * j indexes the filter; the bounds are
      // clamped to the mono array.
      long a = Math.max(0, (t - (filter.length - 1) + 160 - 1) / 160);
      long b = Math.min(entrees - 1, t / 160);
      float acc = 0;
      for(long j = a; j <= b; j++)
        acc += filter[(int)(t - j * 160)] * mono[(int)j];
      // Rounded, clamped to -126..126 and stored as sign and magnitude: 5 becomes 0x85, -5 becomes
      // 0x05, 0 becomes 0x80. Output is zero-padded to a whole number of 2048-byte sectors.
      int q = (int)Math.max(-126, Math.min(126, Math.rint(acc * gain)));
      out[i] = (byte)(q >= 0 ? (q | 128) : -q);
    }
    return out;
  }

  static float[] filtre() throws IOException
  {
    try(DataInputStream in = new DataInputStream(new BufferedInputStream(res("filtre.bin"))))
    {
      // The resource holds 8821 big-endian floats; a shorter one throws EOFException.
      float[] f = new float[8821];
      for(int i = 0; i < f.length; i++)
        f[i] = in.readFloat();
      return f;
    }
  }

  /* ---------------- Patch delta et chemins de sortie ---------------- */

  /** Applique delta.bin : 0 = copie depuis l'original, 2 = fin, sinon données littérales. */
  private static byte[] delta(byte[] original) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(original.length + 65536);
    try(DataInputStream in = new DataInputStream(new InflaterInputStream(res("delta.bin"))))
    {
      while(true)
      {
        byte op = in.readByte();
        // The length is read even for the end opcode. A copy op then reads a source offset into
        // original, and any other op is followed by length literal bytes.
        int length = in.readInt();
        if(op == 2)
          break;
        if(op == 0)
          out.write(original, in.readInt(), length);
        else
        {
          byte[] data = new byte[length];
          in.readFully(data);
          out.write(data);
        }
      }
    }
    return out.toByteArray();
  }

  private static Path libre(Path p)
  {
    String nom = p.getFileName().toString();
    int i = 2;
    // Tries "name", then "name (2)", "name (3)" and so on until a path is unused.
    while(Files.exists(p))
      p = p.resolveSibling(nom + " (" + (i++) + ")");
    return p;
  }

  /* ---------------- Production et écriture des deux jeux ---------------- */

  static List<Path> creer(List<Path> pistes, Path parent, Suivi suivi) throws IOException
  {
    Path racine = parent.toAbsolutePath();
    Files.createDirectories(racine);
    long libre = Files.getFileStore(racine).getUsableSpace();
    long espace = espaceNecessaire();
    // Requires 20 MiB of margin beyond the two copies.
    if(libre < espace + 20L * 1024 * 1024)
      throw new IOException("Espace disque insuffisant : il faut environ " + (espace / 1000000 + 20) + " Mo.");

    Path usa = libre(racine.resolve(DOSSIER));
    Path eu = libre(racine.resolve(DOSSIER_PAL));
    List<Path> ecrit = new ArrayList<>();
    boolean ok = false;
    try
    {
      Files.createDirectory(usa);
      // Each created path is recorded before it is filled, so a failure can remove it.
      ecrit.add(usa);
      Path trackUsa = usa.resolve(NOM + " (Track 01).bin");
      ecrit.add(trackUsa);
      piste1(pistes, trackUsa, suivi);
      pistesAudio(pistes, usa, ecrit, 56, 18, "USA", suivi);

      Files.createDirectory(eu);
      ecrit.add(eu);
      Path trackEu = eu.resolve(NOM + " (Track 01).bin");
      ecrit.add(trackEu);
      suivi.etat(74, "Version Europe 50 Hz : piste de données");
      // The second data track is derived from the first one just written, not from the source.
      europe(trackUsa, trackEu);
      pistesAudio(pistes, eu, ecrit, 81, 18, "Europe", suivi);

      ok = true;
      suivi.etat(100, "Terminé.");
      return Arrays.asList(usa, eu);
    }
    finally
    {
      if(!ok)
      {
        // Deletes in reverse order so files go before their directory; any deletion error is
        // ignored.
        for(int i = ecrit.size() - 1; i >= 0; i--)
          try
          {
            Files.deleteIfExists(ecrit.get(i));
          }
          catch(IOException ignore)
          {
          }
      }
    }
  }

  private static void pistesAudio(List<Path> pistes, Path dossier, List<Path> ecrit, int debut, int span, String region, Suivi suivi) throws IOException
  {
    for(int i = 2; i <= 27; i++)
    {
      // Progress runs from debut for track 2 to debut + span for track 27.
      suivi.etat(debut + span * (i - 2) / 26, "Version " + region + " : écriture de la piste " + i + " / 27");
      Path out = dossier.resolve(String.format("%s (Track %02d).bin", NOM, i));
      ecrit.add(out);
      // Files.copy fails if the target already exists; each copy is re-hashed against the expected
      // sum.
      Files.copy(pistes.get(i - 1), out);
      if(!sha1(out).equals(shaPiste(i)))
        throw new IOException("Erreur d'écriture de la piste " + i + ".");
    }
    Path cue = dossier.resolve(NOM + ".cue");
    ecrit.add(cue);
    try(InputStream in = res("sortie.cue"))
    {
      Files.copy(in, cue);
    }
  }

  private static void europe(Path source, Path out) throws IOException
  {
    Files.copy(source, out);
    SortedMap<Integer, Integer> data = new TreeMap<>();
    try(DataInputStream in = new DataInputStream(res("region_eu.bin")))
    {
      ByteArrayOutputStream tampon = new ByteArrayOutputStream();
      byte[] tmp = new byte[512];
      int n;
      while((n = in.read(tmp)) > 0)
        tampon.write(tmp, 0, n);
      byte[] b = tampon.toByteArray();
      // Each record is three bytes: a big-endian user-data address (2048 bytes per sector), then
      // the new byte value.
      for(int i = 0; i < b.length; i += 3)
        data.put((b[i] & 255) << 8 | (b[i + 1] & 255), b[i + 2] & 255);
    }
    TreeSet<Integer> sectors = new TreeSet<>();
    for(int addr : data.keySet())
      sectors.add(addr / 2048);
    // Sectors 1 and 148 are always rewritten for the byte checks below, even without table
    // entries.
    sectors.add(1);
    sectors.add(148);
    try(RandomAccessFile raf = new RandomAccessFile(out.toFile(), "rw"))
    {
      byte[] s = new byte[2352];
      for(int sector : sectors)
      {
        raf.seek(2352L * sector);
        raf.readFully(s);
        for(Map.Entry<Integer, Integer> e : data.entrySet())
          if(e.getKey() / 2048 == sector)
            s[16 + (e.getKey() % 2048)] = (byte)(int)e.getValue();
        if(sector == 1)
          retouche(s, 654, "363c00b3", "363c0095");
        if(sector == 148)
          retouche(s, 1092, "8cfc010b0646000a", "8cfc01400646000a");
        // Every touched sector is resealed before being written back in place.
        sceller(s);
        raf.seek(2352L * sector);
        raf.write(s);
      }
    }
    if(!sha1(out).equals(INFO.getProperty("eu.sha1")))
      throw new IOException("La piste 1 Europe ne correspond pas à la version attendue (contrôle SHA-1).");
  }

  private static void piste1(List<Path> pistes, Path out, Suivi suivi) throws IOException
  {
    suivi.etat(1, "Textes, images, moteur et écran de crédit");
    int secteursDelta = entier("N");
    // Only the first N raw sectors of track 1 are read, and their 2048-byte user data are packed
    // end to end for the delta.
    byte[] src = extrait(pistes.get(0), 0, 2352 * secteursDelta);
    byte[] donnees = new byte[2048 * secteursDelta];
    for(int i = 0; i < secteursDelta; i++)
      System.arraycopy(src, 2352 * i + 16, donnees, 2048 * i, 2048);
    byte[] patched = delta(donnees);
    // The delta must keep the user data at the same size, since sectors are rebuilt one for one.
    if(patched.length != donnees.length)
      throw new IOException("Données de patch incohérentes.");

    MessageDigest md = sha1();
    int sector = 0;
    try(OutputStream os = new BufferedOutputStream(Files.newOutputStream(out), 65536))
    {
      byte[] s = new byte[2352];
      for(; sector < secteursDelta; sector++)
      {
        System.arraycopy(src, 2352 * sector, s, 0, 2352);
        boolean diff = false;
        for(int i = 0; i < 2048 && !diff; i++)
          diff = s[16 + i] != patched[2048 * sector + i];
        // Unchanged sectors keep their original raw bytes, including their EDC/ECC; only changed
        // ones are resealed.
        if(diff)
        {
          System.arraycopy(patched, 2048 * sector, s, 16, 2048);
          sceller(s);
        }
        os.write(s);
        // The digest covers the bytes as they are written, so the output file is not read back.
        md.update(s);
      }

      float[] filter = filtre();
      int musique = 0;
      for(int i = 2; i <= 27; i++)
      {
        suivi.etat(3 + 35 * (i - 2) / 26, "Conversion de la musique : piste " + i + " / 27");
        byte[] mus = musique(Files.readAllBytes(pistes.get(i - 1)), filter);
        musique += mus.length;
        for(int pos = 0; pos < mus.length; pos += 2048)
        {
          // Music sectors continue the LBA count right after the N patched sectors.
          byte[] t = secteur(sector++, mus, pos);
          os.write(t);
          md.update(t);
        }
      }
      if(musique != entier("musique"))
        throw new IOException("Conversion de la musique incohérente.");

      int end = entier("secteurs");
      int debut = sector;
      try(DataInputStream in = new DataInputStream(new InflaterInputStream(res("fin.bin"))))
      {
        byte[] charge = new byte[2048];
        // fin.bin supplies one 2048-byte payload for each remaining sector up to
        // entier("secteurs"); too short a stream throws EOFException.
        while(sector < end)
        {
          // Progress is reported every 1000 sectors, between 38 and 56 percent.
          if((sector - debut) % 1000 == 0)
            suivi.etat(38 + (int)((long)(sector - debut) * 18 / (end - debut)), "Ajout des voix françaises");
          in.readFully(charge);
          byte[] t = secteur(sector++, charge, 0);
          os.write(t);
          md.update(t);
        }
      }
    }
    if(!hex(md.digest()).equals(INFO.getProperty("sortie.sha1")))
      throw new IOException("La piste 1 créée ne correspond pas à la version attendue (contrôle SHA-1).");
  }
}
