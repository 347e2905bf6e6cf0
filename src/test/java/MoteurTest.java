/*
 * Error paths of Moteur that the jobs rest on: the refusals of verifier, and what creer does when
 * its folder exists or a track fails after the check.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoteurTest
{
  /**
   * Progress callback that ignores both arguments, so tests check only results and exceptions.
   */
  static final Moteur.Suivi RIEN = (p, d) -> {};

  @TempDir
  static Path image;
  static Path cue;

  @TempDir
  Path tmp;

  @BeforeAll
  static void ecrireImage() throws Exception
  {
    cue = ImageDeTest.ecrire(image);
  }

  private static Path piste(Path cue, int n)
  {
    // Track file name with a two-digit number, e.g. n = 9 gives "Image USA (Track 09).bin".
    return cue.resolveSibling(String.format("Image USA (Track %02d).bin", n));
  }

  private static String refus(Path cue)
  {
    // Expects verifier to throw IOException and returns its message; callers match only how it
    // starts.
    return assertThrows(IOException.class, () -> Moteur.verifier(cue, RIEN)).getMessage();
  }

  @Test
  void verifierRefuseUnCueIncompletOuUnePisteAbsente() throws Exception
  {
    Path copie = ImageDeTest.copier(cue, tmp.resolve("a"));
    String texte = Files.readString(copie);
    // Cutting at the last "FILE" drops the final track's entry, leaving 26 of the 27 files listed.
    Files.writeString(copie, texte.substring(0, texte.lastIndexOf("FILE")));
    assertTrue(refus(copie).startsWith("Ce .cue liste 26 fichier(s)"));

    Files.writeString(copie, texte);
    // With the full .cue restored, deleting track 9 leaves a listed file missing on disk.
    Files.delete(piste(copie, 9));
    assertTrue(refus(copie).startsWith("Fichier introuvable pour la piste 9"));
  }

  @Test
  void verifierRefuseUnePisteModifiee() throws Exception
  {
    Path copie = ImageDeTest.copier(cue, tmp.resolve("a"));
    try(RandomAccessFile f = new RandomAccessFile(piste(copie, 27).toFile(), "rw"))
    {
      // Removing 4 bytes keeps the file readable but must trip the size check.
      f.setLength(f.length() - 4);
    }
    assertTrue(refus(copie).startsWith("La piste 27 n'a pas la taille attendue"));

    // Track 27 is restored so that the next refusal can only come from track 14.
    Files.copy(piste(cue, 27), piste(copie, 27), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    try(RandomAccessFile f = new RandomAccessFile(piste(copie, 14).toFile(), "rw"))
    {
      f.seek(1000);
      // Flipping the low bit of the byte at offset 1000 keeps the size unchanged, so only the
      // SHA-1 can catch it.
      f.write(f.read() ^ 1);
    }
    assertTrue(refus(copie).startsWith("SHA-1 différent pour la piste 14"));
  }

  @Test
  void verifierRefuseUneImageDejaPatchee() throws Exception
  {
    Path copie = ImageDeTest.copier(cue, tmp.resolve("a"));
    try(RandomAccessFile f = new RandomAccessFile(piste(copie, 1).toFile(), "rw"))
    {
      // Track 1 is cut to exactly 2352 bytes times that sector count, a length verifier must
      // refuse as an image already patched rather than as a plain size mismatch.
      f.setLength(2352L * Moteur.entier("secteurs"));
    }
    assertTrue(refus(copie).startsWith("Cette image est déjà patchée"));
  }

  @Test
  void creerPrendUnAutreNomQuandLeDossierExiste() throws Exception
  {
    // An existing folder with the first copy's name must make creer use " (2)", while the second
    // copy keeps its plain name.
    Files.createDirectories(tmp.resolve(Moteur.DOSSIER));
    List<Path> crees = Moteur.creer(Moteur.verifier(cue, RIEN), tmp, RIEN);
    assertEquals(List.of(tmp.resolve(Moteur.DOSSIER + " (2)"), tmp.resolve(Moteur.DOSSIER_PAL)), crees);
    assertTrue(Files.isRegularFile(crees.get(0).resolve(Moteur.NOM + ".cue")));
  }

  @Test
  void creerEffaceToutCeQuIlAEcritQuandUnePisteChangeApresLaVerification() throws Exception
  {
    Path copie = ImageDeTest.copier(cue, tmp.resolve("a"));
    // The check passes first, so the change below is met only by creer.
    List<Path> pistes = Moteur.verifier(copie, RIEN);
    try(RandomAccessFile f = new RandomAccessFile(piste(copie, 27).toFile(), "rw"))
    {
      f.seek(f.length() - 1);
      // Flipping the last byte of the last track keeps its size, so the fault surfaces only when
      // creer reads the data.
      f.write(f.read() ^ 1);
    }
    Path sortie = tmp.resolve("sortie");
    assertThrows(IOException.class, () -> Moteur.creer(pistes, sortie, RIEN));
    // Files.list requires the folder to exist, and the count must be zero: creer has to remove
    // everything it wrote on failure.
    try(var restes = Files.list(sortie))
    {
      assertEquals(0, restes.count());
    }
  }
}
