/*
 * Console mode of the main class, run as the user runs it: a separate JVM with arguments.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleTest
{
  @TempDir
  Path tmp;

  /**
   * Holds the standard output of the most recent lancer call, read only after the process has
   * exited; each call overwrites both sortie and erreurs.
   */
  private String sortie;
  private String erreurs;

  /**
   * Runs the main class in a new JVM that uses the test's own class path, so it runs the same
   * compiled classes as the tests; args follow the class name and the exit code is returned.
   */
  private int lancer(String... args) throws IOException, InterruptedException
  {
    List<String> commande = new ArrayList<>(List.of(ImageDeTest.java(), "-cp", System.getProperty("java.class.path"), "MonkeyIslandFR"));
    commande.addAll(List.of(args));
    // Output goes to files instead of pipes, so the child cannot stall on a full pipe buffer while
    // waitFor blocks; the files are read only once the process has ended.
    Path out = tmp.resolve("stdout");
    Path err = tmp.resolve("stderr");
    Process p = new ProcessBuilder(commande).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
    int code = p.waitFor();
    sortie = Files.readString(out, StandardCharsets.UTF_8);
    erreurs = Files.readString(err, StandardCharsets.UTF_8);
    return code;
  }

  @Test
  void creeLesDeuxJeux() throws Exception
  {
    Path cue = ImageDeTest.ecrire(tmp.resolve("image"));
    Path dossier = tmp.resolve("sortie");
    assertEquals(0, lancer("-o", dossier.toString(), cue.toString()), erreurs);
    assertTrue(sortie.contains("Jeu créé : " + dossier.toAbsolutePath().resolve(Moteur.DOSSIER)), sortie);
    assertTrue(sortie.contains("Jeu créé : " + dossier.toAbsolutePath().resolve(Moteur.DOSSIER_PAL)), sortie);
    for(String version : new String[] { Moteur.DOSSIER, Moteur.DOSSIER_PAL })
      try(var fichiers = Files.list(dossier.resolve(version)))
      {
        // Each copy must hold exactly 28 entries, which is the count of files ImageDeTest.ecrire
        // writes: 27 tracks plus the .cue.
        assertEquals(28, fichiers.count());
      }
  }

  @Test
  void sansCueAfficheLUsage() throws Exception
  {
    // With no .cue argument the process must exit with 2 and print the usage text on standard
    // output.
    assertEquals(2, lancer("-o", tmp.toString()));
    assertTrue(sortie.startsWith("Usage"), sortie);
  }

  @Test
  void uneErreurSortAvecLeCode1() throws Exception
  {
    // A .cue that does not exist must exit with 1 and report on standard error, so run failures
    // stay distinct from usage errors (2).
    assertEquals(1, lancer(tmp.resolve("absent.cue").toString()));
    assertTrue(erreurs.startsWith("ERREUR : "), erreurs);
  }
}
