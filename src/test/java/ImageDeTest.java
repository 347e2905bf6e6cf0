/*
 * Test helper: writes the stand-in disc image with stubs/ImageUSA.java into a folder, and copies
 * it so a test can alter its own copy.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

final class ImageDeTest
{
  static String java()
  {
    return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  }

  /** Writes the image into dossier and returns its .cue. */
  static Path ecrire(Path dossier) throws IOException, InterruptedException
  {
    Process p = new ProcessBuilder(java(), "stubs/ImageUSA.java", dossier.toString()).inheritIO().start();
    assertEquals(0, p.waitFor());
    return dossier.resolve("Image USA.cue");
  }

  /** Copies every file of the image beside cue into dossier and returns the copied .cue. */
  static Path copier(Path cue, Path dossier) throws IOException
  {
    Files.createDirectories(dossier);
    try(Stream<Path> fichiers = Files.list(cue.getParent()))
    {
      for(Path f : (Iterable<Path>)fichiers::iterator)
        Files.copy(f, dossier.resolve(f.getFileName()));
    }
    return dossier.resolve(cue.getFileName());
  }
}
