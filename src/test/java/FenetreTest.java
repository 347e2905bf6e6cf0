/*
 * The window as main opens it without arguments (needs a display, e.g. Xvfb): choosing or
 * dropping a .cue checks it, then the output folder is changed and both copies are created.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FenetreTest
{
  /**
   * Shared by all tests and filled once in ecrireImage, so the image is written a single time;
   * each test writes its output into its own tmp.
   */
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

  /**
   * Polls quoi every 100 ms, at most 600 times (about 60 s); null and Boolean.FALSE both mean "not
   * yet", so the same loop waits for a component lookup or for a condition such as isEnabled. On
   * timeout fail throws, and its generic return type lets this method compile.
   */
  private static <T> T attendre(Supplier<T> quoi, String message) throws InterruptedException
  {
    for(int i = 0; i < 600; i++)
    {
      T t = quoi.get();
      if(t != null && !Boolean.FALSE.equals(t))
        return t;
      Thread.sleep(100);
    }
    return fail(message);
  }

  /**
   * Depth-first search of c's descendants, not c itself, in child order; returns the first match
   * or null.
   */
  private static <T extends Component> T chercher(Container c, Class<T> type, Predicate<T> test)
  {
    for(Component enfant : c.getComponents())
    {
      if(type.isInstance(enfant) && test.test(type.cast(enfant)))
        return type.cast(enfant);
      if(enfant instanceof Container)
      {
        T t = chercher((Container)enfant, type, test);
        if(t != null)
          return t;
      }
    }
    return null;
  }

  private static Window montree(Predicate<Window> test) throws InterruptedException
  {
    return attendre(() ->
    {
      // Window.getWindows can still list windows from earlier tests, so only showing ones count.
      for(Window w : Window.getWindows())
        if(w.isShowing() && test.test(w))
          return w;
      return null;
    }, "fenêtre attendue absente");
  }

  private static JFrame ouvrir() throws InterruptedException
  {
    // Snapshot taken before main so the new frame is told apart from frames of earlier tests in
    // the same JVM.
    Set<Window> avant = Set.of(Window.getWindows());
    MonkeyIslandFR.main(new String[0]);
    return (JFrame)montree(w -> w instanceof JFrame && !avant.contains(w));
  }

  private static JButton bouton(JFrame fenetre, String texte)
  {
    return chercher(fenetre, JButton.class, b -> b.getText().equals(texte));
  }

  @Test
  void choisirLeCueLeVerifie() throws Exception
  {
    JFrame fenetre = ouvrir();
    JButton creer = bouton(fenetre, "▶  CRÉER MES DEUX JEUX");
    assertFalse(creer.isEnabled());
    // Clicked through invokeLater because the button opens a modal FileDialog; doClick on this
    // thread would block until the dialog closed, leaving nothing to close it.
    SwingUtilities.invokeLater(bouton(fenetre, "Choisir le .cue de Monkey Island")::doClick);
    FileDialog choix = (FileDialog)montree(w -> w instanceof FileDialog);
    choix.setDirectory(cue.getParent().toString());
    choix.setFile(cue.getFileName().toString());
    // Hiding the modal dialog returns control to the code that opened it, with this directory and
    // file set as if the user had chosen them.
    choix.setVisible(false);
    attendre(creer::isEnabled, "le .cue choisi n'a pas été accepté");
    fenetre.dispose();
  }

  @Test
  void deposerLeCuePuisCreerDansUnAutreDossier() throws Exception
  {
    JFrame fenetre = ouvrir();
    JButton creer = bouton(fenetre, "▶  CRÉER MES DEUX JEUX");
    // The first component in the frame's tree that has a drop target serves as the drop zone.
    DropTarget cible = chercher(fenetre, JComponent.class, c -> c.getDropTarget() != null).getDropTarget();
    Transferable fichiers = new Transferable()
    {
      public DataFlavor[] getTransferDataFlavors()
      {
        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
      }

      public boolean isDataFlavorSupported(DataFlavor f)
      {
        return DataFlavor.javaFileListFlavor.equals(f);
      }

      public Object getTransferData(DataFlavor f)
      {
        return List.of(cue.toFile());
      }
    };
    // A hand-built drop event has no real drag session behind it, so getTransferable is overridden
    // to hand over the file list; copy is both the drop action and the source actions.
    DropTargetDropEvent depot = new DropTargetDropEvent(cible.getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
    {
      @Override
      public Transferable getTransferable()
      {
        return fichiers;
      }
    };
    // The drop runs on the event thread, where Swing listeners expect to run; acceptance is still
    // polled afterwards because the check may finish later.
    SwingUtilities.invokeAndWait(() -> cible.drop(depot));
    attendre(creer::isEnabled, "le .cue déposé n'a pas été accepté");

    SwingUtilities.invokeLater(bouton(fenetre, "Changer le dossier…")::doClick);
    // The chooser sits inside a JDialog, so the dialog is found first and then searched for it.
    JFileChooser dossier = chercher((JDialog)montree(w -> w instanceof JDialog), JFileChooser.class, c -> true);
    SwingUtilities.invokeAndWait(() ->
    {
      // Selecting tmp and approving on the event thread closes the chooser as if OK had been
      // pressed.
      dossier.setSelectedFile(tmp.toFile());
      dossier.approveSelection();
    });

    SwingUtilities.invokeLater(creer::doClick);
    // Only the closing message dialog contains a JOptionPane, which tells it apart from other
    // dialogs that may still be listed.
    JDialog fin = (JDialog)montree(w -> w instanceof JDialog && chercher((JDialog)w, JOptionPane.class, c -> true) != null);
    assertEquals("Terminé", fin.getTitle());
    fin.dispose();
    // One file from each copy is checked inside tmp, proving both copies went to the folder chosen
    // above.
    assertTrue(Files.isRegularFile(tmp.resolve(Moteur.DOSSIER).resolve(Moteur.NOM + " (Track 01).bin")));
    assertTrue(Files.isRegularFile(tmp.resolve(Moteur.DOSSIER_PAL).resolve(Moteur.NOM + ".cue")));
    fenetre.dispose();
  }
}
