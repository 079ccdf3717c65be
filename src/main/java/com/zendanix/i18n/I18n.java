/*
 * Translates Swing interface text between the two language codes "es" and "en". A static
 * initializer loads an English property table, compiles one whole-word pattern per key and reads
 * the saved language choice. tr converts a source string using an exact lookup, then phrase
 * substitution, with a bounded cache. installSwing registers a root container and attaches
 * listeners so that later text changes and added children are retranslated. setLanguage saves the
 * choice and retranslates every root that is still live, on the event thread.
 */
package com.zendanix.i18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public final class I18n {
  /**
   * English text keyed by untranslated source text; if the resource is absent this stays empty and
   * tr returns its input unchanged.
   */
  private static final Properties EN = new Properties();
  /**
   * Sorted longest key first and never modified after the static initializer, so tr only reads it.
   */
  private static final List<Phrase> PHRASES = new ArrayList<>();
  /**
   * Weak references let a registered window be collected once the application drops it; cleared
   * entries are pruned on the next language change.
   */
  private static final List<WeakReference<Container>> ROOTS = new CopyOnWriteArrayList<>();
  /**
   * Only consulted while the language is not "es"; emptied on every language change and whenever
   * it grows past 2048 entries.
   */
  private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();
  private static volatile String language = "es";
  /**
   * Incremented on each setLanguage call, so callers can compare values to notice that translated
   * text is stale.
   */
  private static volatile long revision;

  static {
    // A missing resource is tolerated; only a read failure aborts class initialization.
    try (InputStream in = I18n.class.getResourceAsStream("/i18n/en.properties")) {
      if (in != null) EN.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (IOException error) { throw new ExceptionInInitializerError(error); }
    // Longest keys first so longer phrases win over their sub-phrases.
    EN.stringPropertyNames().stream().sorted(Comparator.comparingInt(String::length).reversed())
        .forEach(key -> PHRASES.add(new Phrase(Pattern.compile("(?<![\\p{L}\\p{N}_])"
            + Pattern.quote(key) + "(?![\\p{L}\\p{N}_])"), Matcher.quoteReplacement(EN.getProperty(key)))));
    // The saved file wins over the language system property, which wins over "es"; an unreadable
    // file leaves "es" in place.
    try {
      Properties p = new Properties();
      Path f = file();
      if (Files.isRegularFile(f)) try (BufferedReader reader = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { p.load(reader); }
      language = p.getProperty("language", System.getProperty("tumbriki.language", "es"));
    } catch (IOException ignored) {}
    // Any value other than "en", including one from a hand-edited file, becomes "es", so
    // language() only returns one of the two codes.
    if (!language.equals("en")) language = "es";
  }
  /**
   * The lookarounds reject a match that touches a letter, digit or underscore, so a key "Abrir"
   * does not match inside "Abrirlo"; the replacement is quoted so "$" and "\" in the English text
   * stay literal.
   */
  private record Phrase(Pattern pattern, String replacement) {}
  private I18n() {}

  /**
   * Both the initializer and setLanguage resolve the preference here, under the data-directory
   * property or the working directory when that property is unset.
   */
  private static Path file() {
    return Path.of(System.getProperty("tumbriki.dataDir", System.getProperty("user.dir")), ".tools", "language.properties");
  }

  public static String language() { return language; }
  public static long revision() { return revision; }

  /**
   * Cached results are checked first, and an exact table hit is returned without caching.
   * Otherwise each phrase pattern is applied in turn to the running result, longest key first, so
   * for keys "Guardar partida" and "Guardar" the longer one is replaced before the shorter one can
   * split it.
   */
  public static String tr(String text) {
    if (text == null || language.equals("es")) return text;
    String hit = CACHE.get(text);
    if (hit != null) return hit;
    String exact = EN.getProperty(text);
    if (exact != null) return exact;
    String out = text;
    for (Phrase phrase : PHRASES) out = phrase.pattern.matcher(out).replaceAll(phrase.replacement);
    // Clearing everything instead of evicting keeps the cache bounded without tracking usage.
    if (CACHE.size() > 2048) CACHE.clear();
    CACHE.put(text, out);
    return out;
  }

  public static void setLanguage(String value) {
    // Rejected before any state changes, so an invalid code leaves the language, cache and file
    // untouched.
    if (!java.util.Set.of("es", "en").contains(value)) throw new IllegalArgumentException("Unsupported language");
    language = value;
    CACHE.clear();
    revision++;
    try {
      Path f = file();
      Files.createDirectories(f.getParent());
      // Writing a sibling file and then renaming it atomically means the initializer never reads a
      // half-written preference; if the move fails, only the warning is printed.
      Path pending = f.resolveSibling("language.pending");
      Files.writeString(pending, "language=" + value + "\n", StandardCharsets.UTF_8);
      Files.move(pending, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException ignored) {
      System.err.println("Language preference could not be saved.");
    }
    // removeIf prunes collected windows and retranslates the rest; invokeLater keeps this Swing
    // work on the event thread whichever thread called setLanguage.
    SwingUtilities.invokeLater(() -> ROOTS.removeIf(ref -> {
      Container root = ref.get();
      if (root == null) return true;
      translate(root);
      return false;
    }));
  }

  /**
   * Strings in option-pane messages are translated; other message objects, such as components,
   * pass through as they are.
   */
  public static Object dialog(Object value) { return value instanceof String text ? tr(text) : value; }

  public static JComponent selector() {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
    p.setOpaque(false);
    p.add(new JLabel("Idioma / Language"));
    JComboBox<String> box = new JComboBox<>(new String[] { "Español", "English" });
    box.setSelectedIndex(language.equals("en") ? 1 : 0);
    box.setToolTipText("Idioma / Language");
    // Attached after the initial selection is set, so building the selector does not itself change
    // the language.
    box.addActionListener(event -> setLanguage(box.getSelectedIndex() == 0 ? "es" : "en"));
    p.add(box);
    return p;
  }

  public static void chooseLanguage() {
    SwingUtilities.invokeLater(() -> {
      String[] options = { "Español", "English" };
      int selected = JOptionPane.showOptionDialog(null, "Idioma / Language", "Tumbriki",
          JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options,
          options[language.equals("en") ? 1 : 0]);
      // Closing the dialog returns a negative index and leaves the language unchanged.
      if (selected >= 0) setLanguage(selected == 0 ? "es" : "en");
    });
  }

  /**
   * Registers the root for later language changes, attaches listeners across its current tree,
   * then translates it once.
   */
  public static void installSwing(Container root) {
    ROOTS.add(new WeakReference<>(root));
    watch(root);
    translate(root);
  }

  private static void watch(Component c) {
    if (c instanceof JComponent jc) {
      // The watched flag makes this idempotent for Swing components, so visiting a subtree again
      // does not stack text listeners.
      if (Boolean.TRUE.equals(jc.getClientProperty("i18n.watched"))) return;
      jc.putClientProperty("i18n.watched", true);
      // Remember the untranslated text whenever the application changes it.
      if (c instanceof JLabel || c instanceof AbstractButton) jc.addPropertyChangeListener("text", e -> {
        // Skips the setText calls made by translate itself; any other change is stored as new
        // source text and translated at once.
        if (Boolean.TRUE.equals(jc.getClientProperty("i18n.busy"))) return;
        jc.putClientProperty("i18n.source", e.getNewValue());
        translate(jc);
      });
    }
    if (c instanceof Container container) {
      container.addContainerListener(new java.awt.event.ContainerAdapter() {
        @Override public void componentAdded(java.awt.event.ContainerEvent e) {
          watch(e.getChild());
          translate(e.getChild());
          // Tab titles are not child components, so the pane itself is retranslated on a later
          // event-thread turn to cover them.
          if (container instanceof JTabbedPane) SwingUtilities.invokeLater(() -> translate(container));
        }
      });
      for (Component child : container.getComponents()) watch(child);
    }
  }

  /**
   * Keeps each label's or button's first-seen text under "i18n.source" and always translates from
   * that, never from text already translated, so switching languages back and forth does not
   * compound replacements.
   */
  private static void translate(Component c) {
    if (c instanceof JComponent jc) {
      // Held for the whole body so the text listener ignores the setText calls below; reset in
      // finally even if translation throws.
      jc.putClientProperty("i18n.busy", true);
      try {
        String current = c instanceof JLabel l ? l.getText() : c instanceof AbstractButton b ? b.getText() : null;
        if (current != null) {
          String source = (String) jc.getClientProperty("i18n.source");
          if (source == null) { source = current; jc.putClientProperty("i18n.source", source); }
          if (c instanceof JLabel l) l.setText(tr(source));
          else if (c instanceof AbstractButton b) b.setText(tr(source));
        }
        if (c instanceof JTabbedPane tabs) {
          for (int i = 0; i < tabs.getTabCount(); i++) {
            Component child = tabs.getComponentAt(i);
            String key = "i18n.tab.title";
            String title = child instanceof JComponent j ? (String) j.getClientProperty(key) : null;
            // The untranslated title is stored on the tab's Swing child so later passes start from
            // it; a tab without such a child re-reads its current title.
            if (title == null) { title = tabs.getTitleAt(i); if (child instanceof JComponent j) j.putClientProperty(key, title); }
            tabs.setTitleAt(i, tr(title));
          }
        }
        // Wraps the existing renderer once per combo box; item values stay as they are and only
        // the shown label text goes through tr on each paint, so it follows language changes.
        if (c instanceof JComboBox<?> box && !Boolean.TRUE.equals(jc.getClientProperty("i18n.renderer"))) {
          ListCellRenderer<?> old = box.getRenderer();
          @SuppressWarnings("unchecked")
          ListCellRenderer<Object> cast = (ListCellRenderer<Object>) old;
          ((JComboBox<Object>) box).setRenderer((list, value, index, selected, focus) -> {
            Component rendered = cast.getListCellRendererComponent(list, value, index, selected, focus);
            if (rendered instanceof JLabel label) label.setText(tr(label.getText()));
            return rendered;
          });
          jc.putClientProperty("i18n.renderer", true);
        }
      } finally { jc.putClientProperty("i18n.busy", false); }
    }
    if (c instanceof Container container) for (Component child : container.getComponents()) translate(child);
    // Repainting lets combo boxes, whose text comes only from the renderer, redraw in the new
    // language.
    c.repaint();
  }
}
