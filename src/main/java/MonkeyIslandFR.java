/*
 * Builds a Swing window, or with command-line arguments a console run, that takes a .cue image and
 * has Moteur.verifier check it and return its track files, then has Moteur.creer write the outputs
 * into a folder. In the window, examiner and lancer each run their Moteur call on a new thread and
 * send every progress report and the final result back to the event thread through invokeLater.
 * The fields image, sortie, parentChoisi and occupe are the shared state. image is set only after
 * a successful check, and sortie holds the output folder. occuper(true) disables the buttons while
 * a background job runs. Components sit at fixed pixel positions inside null-layout panels.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class MonkeyIslandFR {

    /**
     * Palette shared by the panels, labels and Bouton; OR is the same colour as the '#E3A21A' used
     * in the header HTML.
     */
    static final Color FOND = new Color(0x0C0B11);
    static final Color OR = new Color(0xE3A21A);
    static final Color ROUGE = new Color(0xD62A30);
    static final Color VERT = new Color(0x22B455);
    static final Color BLANC = new Color(0xF2F2F2);
    static final Color GRIS = new Color(0x9A9AA2);
    static final Color BRUN = new Color(0x1D150A);

    /**
     * Base version labels; examiner resets usa and eur to these and appends a check mark once a
     * check succeeds.
     */
    static final String NOM_USA = "États-Unis – NTSC 60 Hz";
    static final String NOM_EUR = "Europe – PAL 50 Hz";

    /**
     * Null-layout root that holds every panel; it is also the drop target and the parent of the
     * dialogs.
     */
    private final JPanel racine = new JPanel(null);

    private final JLabel fichier = texte("—", 12, BLANC);
    private final JLabel taille = texte("—", 12, BLANC);
    private final JLabel statut = texte("Aucune image sélectionnée", 12, BLANC);
    private final JLabel sortieLbl = texte("Dossier de sortie : —", 12, BLANC);
    private final Bouton choisir = new Bouton("Choisir le .cue de Monkey Island", ROUGE);
    private final Bouton creer = new Bouton("▶  CRÉER MES DEUX JEUX", VERT);
    private final Bouton changer = new Bouton("Changer le dossier…", new Color(0x2A2A33));
    private final JProgressBar barre = new JProgressBar(0, 100);
    private final JTextArea journal = new JTextArea("En attente.");

    /**
     * Track files from the last successful check; null means none, which keeps creer disabled and
     * makes lancer return at once.
     */
    private List<Path> image;
    private final JLabel usa = gras(NOM_USA, 12, BLANC);
    private final JLabel eur = gras(NOM_EUR, 12, BLANC);
    private final JLabel espace = texte("", 12, BLANC);

    /**
     * Output folder passed to Moteur.creer, set through afficherSortie.
     */
    private Path sortie;
    /**
     * Folder picked with changerDossier; once set, it takes precedence over the .cue's folder for
     * every later check.
     */
    private Path parentChoisi;
    /**
     * True while a check or creation thread runs; read by lancer and by the drop handler to ignore
     * new requests.
     */
    private boolean occupe;

    /**
     * Last message written to the journal, so noter can drop an immediate repeat.
     */
    private String dernier = "";

    public static void main(String[] args) {
        // With any argument the console mode runs and the process exits with its code, so no
        // window is ever created.
        if (args.length > 0) {
            System.exit(ligneDeCommande(args));
        }
        SwingUtilities.invokeLater(() -> {
            apparence();
            MonkeyIslandFR app = new MonkeyIslandFR();
            JFrame frame = new JFrame("The Secret of Monkey Island — Traduction française — ZB12 / Équipe Récif");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JScrollPane defilement = new JScrollPane(app.construire());
            defilement.setBorder(null);
            defilement.getVerticalScrollBar().setUnitIncrement(16);
            frame.setContentPane(defilement);
            // Ajuster la fenêtre à l’espace visible de l’écran.
            Rectangle espaceUtile = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // pack sizes the frame to racine's 1010×940 preferred size plus decorations, and the
            // min calls then clamp each side separately. On a usable area 768 pixels high, the
            // height becomes 768 and the scroll pane's vertical bar gives access to the rest.
            frame.pack();
            frame.setSize(Math.min(frame.getWidth(), espaceUtile.width),
                    Math.min(frame.getHeight(), espaceUtile.height));
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * The cross-platform look and feel lets the colours and borders set below show as set; if it
     * cannot be installed, the default one stays without any message.
     */
    static void apparence() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignore) {
        }
    }

    /**
     * Any "-o" followed by a value sets the output folder, and every other argument replaces the
     * cue, so the last one wins. For "-o out a.cue", the output is out and the cue is a.cue. A
     * trailing "-o" with nothing after it becomes the cue and is rejected by the "-" check.
     * Returns 2 for usage, 1 for an I/O error and 0 on success.
     */
    private static int ligneDeCommande(String[] args) {
        String sortieArg = null;
        String cueArg = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o") && i + 1 < args.length) {
                sortieArg = args[++i];
            } else {
                cueArg = args[i];
            }
        }
        if (cueArg == null || cueArg.startsWith("-")) {
            System.out.println("Usage : java -jar MonkeyIslandFR.jar [-o dossier] \"image.cue\"");
            return 2;
        }
        // A one-element array lets the lambda keep the last text. A line is printed only when the
        // text changes, with the percentage padded to three characters, e.g. 7 prints "  7 % "
        // before the text.
        final String[] dernierMessage = {""};
        Moteur.Suivi affichage = (p, d) -> {
            if (!d.equals(dernierMessage[0])) {
                dernierMessage[0] = d;
                System.out.println(String.format("%3d %% ", p) + d);
            }
        };
        try {
            Path cue = Paths.get(cueArg).toAbsolutePath();
            List<Path> fichiers = Moteur.verifier(cue, affichage);
            // The cue path is absolute, so without -o the output goes to the folder that holds the
            // .cue.
            Path sortie = sortieArg != null ? Paths.get(sortieArg) : cue.getParent();
            for (Path cree : Moteur.creer(fichiers, sortie, affichage)) {
                System.out.println("Jeu créé : " + cree);
            }
            return 0;
        } catch (IOException e) {
            System.err.println("ERREUR : " + e.getMessage());
            return 1;
        }
    }

    /**
     * Plain SansSerif label in the given size and colour; gras derives a bold version of it.
     */
    private static JLabel texte(String s, int taille, Color couleur) {
        JLabel libelle = new JLabel(s);
        libelle.setFont(new Font("SansSerif", Font.PLAIN, taille));
        libelle.setForeground(couleur);
        return libelle;
    }

    private static JLabel gras(String s, int taille, Color couleur) {
        JLabel libelle = texte(s, taille, couleur);
        libelle.setFont(libelle.getFont().deriveFont(Font.BOLD));
        return libelle;
    }

    /**
     * The panels have no layout manager, so bounds must be set here; without them the component
     * would stay at zero size and not appear.
     */
    private static void poser(Container parent, Component composant, int x, int y, int largeur, int hauteur) {
        composant.setBounds(x, y, largeur, hauteur);
        parent.add(composant);
    }

    /**
     * Wraps the content in HTML whose body width is given in points at three quarters of the pixel
     * width, using integer division: 280 gives "width:210pt". Top alignment keeps the text at the
     * top of its bounds instead of centred.
     */
    private static JLabel bloc(String contenu, int largeur, Color couleur) {
        JLabel html = texte("<html><body style='width:" + largeur * 3 / 4 + "pt'>" + contenu + "</body></html>", 12,
                couleur);
        html.setVerticalAlignment(SwingConstants.TOP);
        return html;
    }

    /**
     * Null-layout panel with a 2-pixel border, used as the frame of each numbered section.
     */
    private static JPanel cadre(Color bord, Color fond) {
        JPanel panneau = new JPanel(null);
        panneau.setBackground(fond);
        panneau.setBorder(BorderFactory.createLineBorder(bord, 2));
        return panneau;
    }

    /**
     * Flat button that paints its own background and centred text; when disabled, the background
     * is darkened twice and the text turns GRIS.
     */
    static final class Bouton extends JButton {
        private final Color fond;

        Bouton(String texte, Color fond) {
            super(texte);
            this.fond = fond;
            setFont(new Font("SansSerif", Font.BOLD, 12));
            // The default fill, border and focus drawing are turned off so only paintComponent's
            // drawing shows.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy of the Graphics so the hint, colour and font do not leak to the
            // caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(isEnabled() ? fond : fond.darker().darker());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(isEnabled() ? Color.WHITE : GRIS);
            g2.setFont(getFont());
            FontMetrics m = g2.getFontMetrics();
            // x centres the text width. y is the baseline: the top of a vertically centred line
            // plus the ascent. With height 36, line height 15 and ascent 12, this gives (36-15)/2
            // + 12 = 22.
            g2.drawString(getText(), (getWidth() - m.stringWidth(getText())) / 2,
                    (getHeight() - m.getHeight()) / 2 + m.getAscent());
            g2.dispose();
        }
    }

    /**
     * Shows an image scaled to fit while keeping its aspect ratio, centred on black. A null image
     * leaves a black box, and a non-null bord adds a 1-pixel outline.
     */
    static final class Vignette extends JComponent {
        private final BufferedImage img;
        private final Color bord;

        Vignette(BufferedImage img, Color bord) {
            this.img = img;
            this.bord = bord;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            if (img != null) {
                // The smaller ratio makes both sides fit. A 720×300 image in 360×167 gets min(0.5,
                // 0.557) = 0.5 and is drawn 360×150 at y = 8.
                double echelle = Math.min((double) getWidth() / img.getWidth(),
                        (double) getHeight() / img.getHeight());
                int w = (int) Math.round(img.getWidth() * echelle);
                int h = (int) Math.round(img.getHeight() * echelle);
                g2.drawImage(img, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            }
            if (bord != null) {
                g2.setColor(bord);
                // The -1 keeps the right and bottom edges of the outline inside the component.
                g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
            g2.dispose();
        }
    }

    /**
     * Fills the racine field with the five sections and the journal, wires the buttons and file
     * drop, and returns racine for the scroll pane.
     */
    JPanel construire() {
        BufferedImage banniere = null;
        // If the banner cannot be read, banniere stays null and both Vignette boxes paint plain
        // black.
        try (InputStream in = Moteur.res("banniere.png")) {
            banniere = ImageIO.read(in);
        } catch (IOException ignore) {
        }
        racine.setBackground(FOND);
        racine.setPreferredSize(new Dimension(1010, 940));

        JPanel entete = cadre(OR, BRUN);
        poser(racine, entete, 16, 16, 978, 177);
        poser(entete, new Vignette(banniere, null), 4, 5, 360, 167);
        String[] lignesTitre = { "MEGA-CD  ●  SEGA CD", "TRADUCTION", "FRANÇAISE" };
        // Parallel arrays indexed like lignesTitre: font size, y position and height of each title
        // line.
        int[] tailles = { 14, 38, 38 };
        int[] ordonnees = { 20, 40, 87 };
        int[] hauteurs = { 20, 48, 48 };
        for (int i = 0; i < 3; i++) {
            JLabel lib = gras(lignesTitre[i], tailles[i], Color.WHITE);
            // Only the lines after the first are made italic as well.
            if (i > 0) {
                lib.setFont(lib.getFont().deriveFont(Font.BOLD | Font.ITALIC));
            }
            lib.setHorizontalAlignment(SwingConstants.CENTER);
            poser(entete, lib, 366, ordonnees[i], 606, hauteurs[i]);
        }
        JLabel auteur = gras("<html><font color='#E3A21A'>PATCHER</font> ZB12 / ÉQUIPE RÉCIF</html>", 16,
                Color.WHITE);
        auteur.setHorizontalAlignment(SwingConstants.CENTER);
        poser(entete, auteur, 366, 135, 606, 24);

        JPanel principal = cadre(ROUGE, FOND);
        poser(racine, principal, 16, 204, 978, 132);
        poser(principal, gras("1. SÉLECTION DE L'IMAGE OFFICIELLE", 13, ROUGE), 16, 10, 400, 18);
        poser(principal, choisir, 16, 40, 290, 36);
        String[] clefs = { "Fichier sélectionné :", "Taille :", "Statut :" };
        JLabel[] valeurs = { fichier, taille, statut };
        // Rows are 25 pixels apart, at y = 38, 63 and 88, with the key on the left and the
        // updatable value label on the right.
        for (int i = 0; i < 3; i++) {
            poser(principal, gras(clefs[i], 12, BLANC), 322, 38 + 25 * i, 140, 18);
            poser(principal, valeurs[i], 466, 38 + 25 * i, 340, 18);
        }
        poser(principal, new Vignette(banniere, ROUGE), 810, 34, 152, 86);

        JPanel detail = cadre(OR, FOND);
        poser(racine, detail, 16, 348, 318, 426);
        poser(detail, gras("2. CE QUI A ÉTÉ FAIT", 13, OR), 16, 10, 280, 18);
        poser(detail,
                bloc("<b><font color='#F2C230'>Traduction française :</font></b><br>" +
                        "• Textes, verbes, objets et dialogues<br>" +
                        "• Voix françaises (16 kHz) du FanDUB PC, calées sur les sous-titres<br>" +
                        "• Écrans des 4 parties, logo Lucasfilm et « PRESSEZ START » redessinés<br>" +
                        "• Écran de crédit ZB12 / Équipe Récif (3 s)<br>" +
                        "<b><font color='#F2C230'>Son :</font></b><br>" +
                        "• Voix OUI : musique continue pendant les dialogues (mono 16 kHz)<br>" +
                        "• Voix NON : musique CD d'origine en stéréo, sous-titres seuls<br>" +
                        "• Bouton « Voix » dans le menu pause (START)<br>" +
                        "• Europe : voix et sous-titres réglés pour 50 Hz<br>" +
                        "<b><font color='#F2C230'>Aussi inclus :</font></b><br>" +
                        "• Patch « No Shadow Mode » de Korvan<br>" +
                        "<b><font color='#F2C230'>Image de sortie :</font></b><br>" +
                        "• Pour chaque version : .cue + les 27 pistes réécrites",
                290, BLANC),
                14, 34, 292, 382);

        JPanel choix = cadre(OR, FOND);
        poser(racine, choix, 346, 348, 318, 426);
        poser(choix, gras("3. VERSIONS CRÉÉES", 13, OR), 16, 10, 280, 18);
        poser(choix, gras("Les deux jeux en une fois", 12, OR), 16, 40, 280, 18);
        poser(choix, usa, 16, 68, 290, 20);
        poser(choix,
                bloc("Pour un BIOS Sega CD américain.<br>Dossier « Monkey Island FR - NTSC 60 Hz USA »", 280,
                        GRIS),
                16, 92, 290, 60);
        poser(choix, eur, 16, 166, 290, 20);
        poser(choix,
                bloc("Pour un BIOS Mega-CD européen.<br>Dossier « Monkey Island FR - PAL 50 Hz Europe »", 280,
                        GRIS),
                16, 190, 290, 60);
        poser(choix,
                bloc("Les deux sont fabriquées à partir de ta seule image officielle USA.", 280, BLANC), 16, 272, 290,
                80);

        JPanel action = cadre(VERT, FOND);
        poser(racine, action, 676, 348, 318, 426);
        poser(action, gras("4. CRÉATION", 13, VERT), 16, 10, 280, 18);
        creer.setFont(creer.getFont().deriveFont(13f));
        poser(action, creer, 15, 48, 288, 36);
        barre.setBackground(FOND);
        barre.setForeground(VERT);
        barre.setBorder(BorderFactory.createLineBorder(new Color(0xA9BCD8)));
        poser(action, barre, 15, 92, 288, 18);
        poser(action, sortieLbl, 15, 118, 292, 18);
        poser(action, changer, 15, 142, 168, 30);
        // Treating the value as bytes, it is rounded up to a tenth of a gigabyte with a decimal
        // comma: 1,234,000,000 gives ceil(12.34) = 13, so "1,3 Go". A whole amount still shows a
        // decimal, e.g. "2,0 Go".
        espace.setText("Espace nécessaire : environ "
                + ((Math.ceil(Moteur.espaceNecessaire() / 1e8) / 10) + " Go").replace('.', ','));
        poser(action, espace, 15, 180, 292, 18);
        poser(action,
                bloc("Deux images multi-BIN + CUE sont créées, chacune dans son dossier. Ton image officielle n'est jamais modifiée.",
                        280, GRIS),
                15, 204, 292, 90);

        JPanel journalPanneau = cadre(ROUGE, FOND);
        poser(racine, journalPanneau, 16, 785, 482, 140);
        poser(journalPanneau, gras("JOURNAL", 13, ROUGE), 16, 10, 200, 18);
        journal.setEditable(false);
        journal.setLineWrap(true);
        journal.setWrapStyleWord(true);
        journal.setBackground(FOND);
        journal.setForeground(BLANC);
        journal.setFont(new Font("Monospaced", Font.PLAIN, 11));
        JScrollPane defilJournal = new JScrollPane(journal);
        defilJournal.setBorder(null);
        poser(journalPanneau, defilJournal, 14, 32, 456, 100);

        JPanel credits = cadre(ROUGE, FOND);
        poser(racine, credits, 512, 785, 482, 140);
        poser(credits, gras("CRÉDITS", 13, ROUGE), 16, 10, 200, 18);
        poser(credits,
                bloc("Traduction, voix sur Sega CD, hack et patcher : <b><font color='#F2C230'>ZB12 / Équipe Récif</font></b><br>"
                        +
                        "Voix : FanDUB français v1.1 par Brindille et sa team<br>" +
                        "« No Shadow Mode » : Korvan<br>" +
                        "Aucun jeu complet n'est fourni : il faut ton image de The Secret of Monkey Island (USA).",
                        440, BLANC),
                16, 32, 456, 104);

        // creer stays disabled until a check succeeds, because occuper enables it only when image
        // is set.
        creer.setEnabled(false);
        choisir.addActionListener(e -> parcourir());
        changer.addActionListener(e -> changerDossier());
        creer.addActionListener(e -> lancer());
        // Only the first dropped file is checked, and drops are ignored while a job runs. The file
        // type is not filtered here, so Moteur.verifier decides, and any failure while reading the
        // drop goes to the journal.
        new DropTarget(racine, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent e) {
                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> liste = (List<File>) e.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    e.dropComplete(true);
                    if (!liste.isEmpty() && !occupe) {
                        examiner(liste.get(0).toPath());
                    }
                } catch (Exception ex) {
                    noter("Glisser-déposer impossible : " + ex.getMessage());
                }
            }
        });
        return racine;
    }

    /**
     * Appends on a new line and moves the caret to the end so the journal scrolls down. An
     * identical consecutive message is dropped, since progress reports often repeat the same text.
     * Callers reach it on the event thread.
     */
    private void noter(String message) {
        if (message.equals(dernier)) {
            return;
        }
        dernier = message;
        journal.append("\n" + message);
        journal.setCaretPosition(journal.getDocument().getLength());
    }

    /**
     * Native file dialog limited to names ending in .cue in any case. getFile is null when the
     * user cancels, and then nothing happens.
     */
    private void parcourir() {
        Window fenetre = SwingUtilities.getWindowAncestor(racine);
        FileDialog dialogue = new FileDialog((Frame) fenetre, "Choisir le .cue de Monkey Island", FileDialog.LOAD);
        dialogue.setFilenameFilter((dir, nom) -> nom.toLowerCase().endsWith(".cue"));
        dialogue.setVisible(true);
        if (dialogue.getFile() != null) {
            examiner(Paths.get(dialogue.getDirectory(), dialogue.getFile()));
        }
    }

    /**
     * Opens in the last chosen folder, or the chooser's default when there is none. The choice is
     * kept in parentChoisi so later checks reuse it instead of the .cue's folder.
     */
    private void changerDossier() {
        JFileChooser dialogue = new JFileChooser(parentChoisi != null ? parentChoisi.toFile() : null);
        dialogue.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dialogue.setDialogTitle("Dossier dans lequel créer les deux jeux");
        if (dialogue.showOpenDialog(racine) == JFileChooser.APPROVE_OPTION) {
            parentChoisi = dialogue.getSelectedFile().toPath();
            afficherSortie(parentChoisi);
        }
    }

    /**
     * Sets sortie and updates the label; the tooltip gives the full path. A name over 22
     * characters shows its first 21 followed by "…". Without a user choice, the label only says
     * the output goes beside the .cue.
     */
    private void afficherSortie(Path dossier) {
        sortie = dossier;
        String nom = String.valueOf(dossier.getFileName());
        if (nom.length() > 22) {
            nom = nom.substring(0, 21) + "…";
        }
        sortieLbl.setText("Dossier de sortie : "
                + (parentChoisi == null ? "à côté du .cue" : "…/" + nom + "/"));
        sortieLbl.setToolTipText(dossier.toString());
    }

    /**
     * Single place where the busy state and the three buttons change together; creer needs both
     * idle and a verified image.
     */
    private void occuper(boolean occupe) {
        this.occupe = occupe;
        choisir.setEnabled(!occupe);
        changer.setEnabled(!occupe);
        creer.setEnabled(!occupe && image != null);
    }

    /**
     * Called from the worker thread; each report is posted to the event thread to move the bar and
     * log the text.
     */
    private Moteur.Suivi suivi() {
        return (p, d) -> SwingUtilities.invokeLater(() -> {
            barre.setValue(p);
            noter(d);
        });
    }

    /**
     * Resets image to null and the labels to neutral before checking, so a failed check leaves
     * nothing to create. Buttons stay disabled until the thread posts its result.
     */
    void examiner(Path cue) {
        image = null;
        usa.setForeground(BLANC);
        eur.setForeground(BLANC);
        usa.setText(NOM_USA);
        eur.setText(NOM_EUR);
        fichier.setText(cue.getFileName().toString());
        fichier.setToolTipText(cue.toString());
        taille.setText("—");
        statut.setForeground(BLANC);
        statut.setText("Vérification en cours…");
        occuper(true);
        // Throwable is caught so any failure, even a runtime error, still shows the refusal and
        // re-enables the buttons.
        new Thread(() -> {
            try {
                List<Path> fichiers = Moteur.verifier(cue, suivi());
                long total = 0;
                for (Path f : fichiers) {
                    total += Files.size(f);
                }
                // Copied into a final local so the event-thread lambda can capture it.
                final long tailleTotale = total;
                SwingUtilities.invokeLater(() -> {
                    image = fichiers;
                    // Decimal megabytes with integer division: 650,400,000 bytes shows "650 Mo".
                    // The track count in the text is fixed and not taken from fichiers.
                    taille.setText(tailleTotale / 1000000 + " Mo (27 pistes)");
                    usa.setText(NOM_USA + "  ✔");
                    eur.setText(NOM_EUR + "  ✔");
                    usa.setForeground(VERT);
                    eur.setForeground(VERT);
                    statut.setForeground(VERT);
                    statut.setText("Image officielle USA reconnue ✔");
                    // The user's folder is used if one was chosen, otherwise the .cue's own
                    // folder.
                    afficherSortie(parentChoisi != null ? parentChoisi : cue.toAbsolutePath().getParent());
                    barre.setValue(0);
                    occuper(false);
                });
            } catch (Throwable t) {
                SwingUtilities.invokeLater(() -> {
                    statut.setForeground(ROUGE);
                    statut.setText("Image refusée (voir le journal)");
                    barre.setValue(0);
                    noter("ERREUR : " + t.getMessage());
                    occuper(false);
                });
            }
        }).start();
    }

    /**
     * Returns at once without a verified image or while busy. Otherwise it copies image and sortie
     * into locals so the thread works on the values present at launch.
     */
    private void lancer() {
        if (image == null || occupe) {
            return;
        }
        occuper(true);
        final List<Path> fichiers = image;
        final Path sortie = this.sortie;
        new Thread(() -> {
            try {
                List<Path> crees = Moteur.creer(fichiers, sortie, suivi());
                SwingUtilities.invokeLater(() -> {
                    for (Path cree : crees) {
                        noter("Jeu créé : " + cree);
                    }
                    occuper(false);
                    // The buttons are re-enabled before this modal dialog, which blocks the event
                    // thread until it is closed.
                    JOptionPane.showMessageDialog(racine,
                            "Tes deux jeux sont prêts dans :\n" + sortie
                                    + "\n\n• " + Moteur.DOSSIER + "  (BIOS Sega CD USA)"
                                    + "\n• " + Moteur.DOSSIER_PAL + "  (BIOS Mega-CD européen)"
                                    + "\n\nCharge « " + Moteur.NOM + ".cue » dans le dossier voulu.",
                            "Terminé", JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Throwable t) {
                SwingUtilities.invokeLater(() -> {
                    barre.setValue(0);
                    noter("ERREUR : " + t.getMessage());
                    occuper(false);
                    // String.valueOf shows "null" when the error has no message instead of
                    // failing.
                    JOptionPane.showMessageDialog(racine, String.valueOf(t.getMessage()),
                            "Erreur", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }
}
