/*
 * Runs the desktop portal window. Users sign in by password, by registration, as a guest or with a
 * remembered token, and then get a tabbed home for browsing and publishing games, dressing the
 * avatar, shopping, account settings, user search and, for the owner account, administration. Most
 * server calls go through run, which executes a Task on a SwingWorker and hands the result back on
 * the event thread. A busy flag allows one call in flight and drops the rest, and a generation
 * counter discards results that arrive after logout or after leaving a game. The shared profile
 * feeds the panels; purchases, uploads and role changes rebuild the tabs through home(). Joining a
 * game embeds a jMonkeyEngine canvas as a card of the same window; it is created once and reused.
 */
package com.zendanix.platform;

import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.zendanix.clothing.ClothingAtlas;
import com.zendanix.clothing.ClothingImage;
import com.zendanix.clothing.ClothingKind;
import com.zendanix.clothing.ClothingTextures;
import com.zendanix.clothing.FounderWardrobe;
import com.zendanix.engine.ApplicationIcon;
import com.zendanix.i18n.I18n;
import com.zendanix.network.OnlineMain;
import com.zendanix.network.Protocol;
import com.zendanix.persistence.WorldStore;
import com.zendanix.player.AccessorySlot;
import com.zendanix.player.AvatarStyle;
import com.zendanix.player.BodyColors;
import com.zendanix.player.HeadShapes;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * All fields are read and written on the Swing event thread; background work reaches them only
 * through the done callback of run or through engine callbacks that post back to the UI.
 */
public final class PortalMain {
  private static final Color NAVY = new Color(9, 34, 48);
  private static final Color PAPER = new Color(249, 247, 230);
  private static final Color GOLD = new Color(255, 184, 66);
  private static final Color TEAL = new Color(21, 102, 111);

  private final JFrame frame = new JFrame("Tumbriki - Inicio");
  private final CardLayout cards = new CardLayout();
  private final JPanel root = new JPanel(cards);
  private final JLabel status = new JLabel(" ");
  private final JLabel accountInfo = new JLabel();
  /**
   * Not final because home() replaces the tabbed pane on every rebuild; code that reads the
   * selected tab must use this field and not a captured reference.
   */
  private JTabbedPane tabs = new JTabbedPane();
  private final JTextField loginName = new JTextField(20);
  private final JTextField registerName = new JTextField(20);
  private final JPasswordField loginPassword = new JPasswordField(20);
  private final JPasswordField registerPassword = new JPasswordField(20);
  private final JPasswordField repeatPassword = new JPasswordField(20);
  private final JCheckBox rememberLogin = new JCheckBox("Recordar mi sesion en este PC", true);
  private final JCheckBox rememberRegister = new JCheckBox("Recordar mi sesion en este PC", true);
  /**
   * The path is relative to the working directory, so the remembered session belongs to the folder
   * the program is started from.
   */
  private final RememberedLogin savedLogin = new RememberedLogin(
      Path.of(".tools", "remembered-session.dat"));

  /**
   * Null means signed out; run, load and flushEquip check it before sending anything.
   */
  private PortalClient client;
  private PortalProtocol.Profile profile;
  /**
   * game is set only while a match is opening or open, so join refuses a second one while it is
   * non-null.
   */
  private OnlineMain game;
  /**
   * engine holds the single OnlineMain created on the first join and reused for later ones; it is
   * never cleared, which is why the close handler stops it instead of disposing the frame
   * directly.
   */
  private OnlineMain engine;
  private Canvas gameCanvas;
  private JLabel gameTitle;
  /**
   * Set once the 3D view has failed or closed outside a shutdown; join then refuses to open
   * another game for the rest of the process.
   */
  private boolean engineFailed;
  private JPanel gamePanel;
  private final JPanel loading = new JPanel(new GridBagLayout());
  private final JLabel loadingDetail = new JLabel("Conectando al juego");
  /**
   * Set by the window close handler before logout runs, so logout and the engine callbacks take
   * their shutdown paths (synchronous close, keeping the remembered session, disposing the frame).
   */
  private boolean closing;
  /**
   * True while a run task is in flight; many buttons check it so their work is not silently
   * dropped by run.
   */
  private boolean busy;
  /**
   * Incremented on logout and when leaving the loading screen; run and flushEquip compare it to
   * what they captured and ignore work started before the change.
   */
  private long generation;
  /**
   * Defaults used until connection() reads a properties file or the connection dialog replaces
   * them.
   */
  private String host = "127.0.0.1";
  private String code = "";
  private int port = Protocol.PORT;
  private CatalogView catalog;
  private CatalogView myGames;
  private UsersView usersView;

  private final JComboBox<String> head = new JComboBox<>(HeadShapes.NAMES);
  private final JComboBox<String> skin = new JComboBox<>(BodyColors.NAMES);
  private final JComboBox<String> torso = new JComboBox<>(BodyColors.NAMES);
  private final JComboBox<String> legs = new JComboBox<>(BodyColors.NAMES);
  /**
   * The 2D/3D choices live outside the preview panels so they survive home() rebuilding those
   * panels.
   */
  private boolean avatarThreeD = true;
  private boolean shopThreeD = true;
  private final AvatarPreviewPanel preview = new AvatarPreviewPanel(true, value -> avatarThreeD = value);
  private AvatarPreviewPanel shopPreview;
  private JLabel shopPreviewName;
  private final JComboBox<String> hats = new JComboBox<>();
  private final JCheckBox adminCape = new JCheckBox("Capa de administrador \u00b7 exclusiva");
  /**
   * Parallel to the items of hats: index i in the combo maps to hatIds.get(i), and index 0 is
   * always the "no accessory" entry with id 0.
   */
  private final List<Integer> hatIds = new ArrayList<>();
  private final JComboBox<String> shirts = new JComboBox<>();
  private final JComboBox<String> tops = new JComboBox<>();
  private final JComboBox<String> pants = new JComboBox<>();
  private final List<String> topIds = new ArrayList<>();
  private final List<String> pantsIds = new ArrayList<>();
  private final JComboBox<ClothingKind> importKind = new JComboBox<>(ClothingKind.values());
  /**
   * Kind of the locally imported, not yet saved garment; read together with shirtDraftId by
   * updateAvatarPreview.
   */
  private ClothingKind shirtDraftKind = ClothingKind.PRINT;
  /**
   * Selected tab indexes of the nested tab panes, kept so a home() rebuild reopens the same
   * sub-tab instead of jumping back to the first.
   */
  private int marketSection;
  private int accessoryCategory;
  private int clothesCategory;
  private int avatarCategory;
  private int avatarAccessoryCategory;
  private int avatarClothesCategory;
  private int bodyCategory;
  /**
   * One idempotency token per owner action key, kept until the server confirms the action; cleared
   * on logout.
   */
  private final Map<String, String> ownerOperationTokens = new HashMap<>();
  /**
   * Holds the parts of the style that have no combo box (back, front, shoulder, face, arm and leg
   * colours, body, animation); selectedAvatar copies them from here.
   */
  private AvatarStyle accessoryDraft = AvatarStyle.DEFAULT;
  /**
   * The latest style waiting to be sent; null when nothing is pending.
   */
  private AvatarStyle queuedAppearance;
  /**
   * Generation at the moment of queueing, so a queued equip is dropped if the user logged out or
   * left in between.
   */
  private long equipGeneration;
  /**
   * Fires 120 ms after the last queueEquip; Swing timers repeat, so it keeps firing while run is
   * busy until flushEquip sends or discards the style.
   */
  private final Timer equipQueue = new Timer(120, event -> flushEquip());
  private final List<String> shirtIds = new ArrayList<>();
  private final JTextField shirtName = new JTextField(20);
  private final JLabel shirtDraftInfo = new JLabel("Elige el tipo de prenda y su plantilla");
  /**
   * PNG bytes of an imported garment that is only previewed locally; null when there is no draft.
   */
  private byte[] shirtDraft;
  private String shirtDraftId = "";
  /**
   * Every 15 seconds, while signed in and idle, it refetches the profile. The tabs are rebuilt
   * only when role, inventory or owned clothing changed, so ordinary balance updates just refresh
   * the header and leave in-progress edits alone.
   */
  private final Timer heartbeat = new Timer(15000, event -> {
    if (client != null && !busy) {
      run(() -> client.profile(), p -> {
        // A null old profile counts as unchanged, so the first heartbeat after sign-in never
        // rebuilds.
        boolean changed = profile != null && (!profile.role().equals(p.role())
            || !profile.inventory().equals(p.inventory()) || !profile.shirts().equals(p.shirts()));
        // Captured before the rebuild, because home() replaces tabs with a new pane that starts on
        // tab 0.
        int selected = tabs.getSelectedIndex();
        profile = p;
        if (changed) {
          home();
          // Clamped because the tab count can shrink: if the owner loses the admin role, seven
          // tabs become six and a saved index of 6 becomes 5.
          tabs.setSelectedIndex(Math.min(selected, tabs.getTabCount() - 1));
          // The rebuilt tabs start on 0, so staying on the games tab fires no change to load them.
          if (tabs.getSelectedIndex() == 0) {
            load(catalog);
          }
        }
        header();
      });
    }
  });

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      try {
        PortalMain portal = new PortalMain();
        // Without --profile the connection settings are read from a fixed relative path;
        // connection() returns quietly if that file does not exist.
        Path connection = Path.of(
            args.length > 1 && args[0].equals("--profile") ? args[1] : ".tools/vps-client.properties");
        portal.connection(connection);
        portal.frame.setVisible(true);
        // Owner mode signs in with the credentials from the given file; otherwise an existing
        // remembered session is resumed automatically.
        if (args.length > 3 && args[2].equals("--owner")) {
          portal.owner(Path.of(args[3]));
        } else if (portal.savedLogin.exists()) {
          portal.restoreSession();
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null, I18n.dialog("No se pudo abrir Tumbriki: "
            + e.getMessage()));
      }
    });
  }

  /**
   * Builds the static cards "login" and "loading" and the status bar; the "home" card is added
   * later by home() and the "game" card by the first join.
   */
  public PortalMain() {
    UIManager.put("Button.font", new Font("Dialog", Font.BOLD, 13));
    UIManager.put("Label.font", new Font("Dialog", Font.PLAIN, 14));
    frame.setSize(1120, 780);
    frame.setMinimumSize(new Dimension(900, 680));
    URL icon = PortalMain.class.getResource("/Interface/tumbriki-logo.png");
    if (icon != null) {
      frame.setIconImage(new ImageIcon(icon).getImage());
    }
    frame.setLocationRelativeTo(null);
    // Closing is handled by the listener below: it logs out first, and when a 3D engine exists it
    // only stops it, leaving the frame to be disposed by the engine's onClosed callback once
    // rendering has ended.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        closing = true;
        logout();
        heartbeat.stop();
        if (engine == null) {
          frame.dispose();
        } else {
          engine.stop();
        }
      }
    });
    root.add(login(), "login");
    loading.setBackground(NAVY);
    JPanel loadingBox = form();
    loadingBox.setOpaque(false);
    JLabel loadingTitle = new JLabel("Cargando bloques\u2026");
    loadingTitle.setFont(new Font("Dialog", Font.BOLD, 30));
    loadingTitle.setForeground(GOLD);
    loadingDetail.setForeground(Color.WHITE);
    JProgressBar progress = new JProgressBar();
    progress.setIndeterminate(true);
    progress.setPreferredSize(new Dimension(370, 22));
    loadingBox.add(loadingTitle);
    loadingBox.add(Box.createVerticalStrut(18));
    loadingBox.add(loadingDetail);
    loadingBox.add(Box.createVerticalStrut(18));
    loadingBox.add(progress);
    loadingBox.add(Box.createVerticalStrut(18));
    loadingBox.add(button("Volver al inicio", this::leaveGame));
    loading.add(loadingBox);
    root.add(loading, "loading");
    // The glass pane serves as the overlay shown over the game canvas while a level loads;
    // showGameLoading fills it and the engine's onReady hides it.
    JPanel glass = new JPanel(new GridBagLayout());
    glass.setBackground(NAVY);
    frame.setGlassPane(glass);
    JPanel shell = new JPanel(new BorderLayout());
    shell.add(root, BorderLayout.CENTER);
    JPanel bar = new JPanel(new BorderLayout());
    bar.setBorder(new EmptyBorder(8, 18, 8, 18));
    bar.add(status, BorderLayout.CENTER);
    bar.add(I18n.selector(), BorderLayout.EAST);
    shell.add(bar, BorderLayout.SOUTH);
    frame.setContentPane(shell);
    I18n.installSwing(shell);
    // Started at once but idle until a client exists, because its action checks client first.
    heartbeat.start();
  }

  /**
   * Keys missing from the file fall back to the defaults; a port that is not a number throws
   * NumberFormatException out of this method.
   */
  private void connection(Path file) throws IOException {
    if (!Files.exists(file)) {
      return;
    }
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      p.load(in);
    }
    host = p.getProperty("connectHost", "127.0.0.1");
    port = Integer.parseInt(p.getProperty("connectPort", "28741"));
    code = p.getProperty("accessCode", "");
  }

  /**
   * Reads a username and password from the file and starts a normal login, so it goes through the
   * same validation and remember-me handling as the form.
   */
  private void owner(Path file) throws IOException {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      p.load(in);
    }
    access("LOGIN", p.getProperty("username", "Tumbriki"), p.getProperty("password", ""));
  }

  /**
   * Builds the sign-in card: a login tab, a registration tab, a guest button and, unless public
   * mode is on, the connection settings.
   */
  private JPanel login() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(NAVY);
    JPanel brand = brand("Un peque\u00f1o mundo. Tus propias ideas.");
    panel.add(brand, BorderLayout.NORTH);

    JPanel center = new JPanel(new GridBagLayout());
    center.setOpaque(false);
    JPanel box = new JPanel(new BorderLayout(16, 16));
    box.setBackground(PAPER);
    box.setBorder(new EmptyBorder(24, 30, 24, 30));
    JLabel heading = new JLabel("Bienvenido a Tumbriki");
    heading.setFont(new Font("Dialog", Font.BOLD, 26));
    box.add(heading, BorderLayout.NORTH);

    JTabbedPane forms = new JTabbedPane();
    JPanel signIn = form();
    row(signIn, "Usuario", loginName);
    row(signIn, "Contrase\u00f1a", loginPassword);
    // The user name is trimmed but the password is taken exactly as typed, including spaces.
    JButton enter = button("Iniciar sesi\u00f3n",
        () -> access("LOGIN", loginName.getText().trim(), new String(loginPassword.getPassword())));
    signIn.add(rememberLogin);
    signIn.add(enter);
    signIn.add(button("Entrar con sesion guardada", this::restoreSession));
    forms.addTab("Iniciar sesi\u00f3n", signIn);

    JPanel signUp = form();
    row(signUp, "Usuario (3-16 letras, n\u00fameros o _)", registerName);
    row(signUp, "Contrase\u00f1a (12-128 caracteres)", registerPassword);
    row(signUp, "Repite la contrase\u00f1a", repeatPassword);
    signUp.add(rememberRegister);
    // The repeat check is done locally, so a mismatch never reaches access or the server.
    signUp.add(button("Crear mi cuenta", () -> {
      String password = new String(registerPassword.getPassword());
      if (!password.equals(new String(repeatPassword.getPassword()))) {
        message("Las contrase\u00f1as no coinciden.", true);
        return;
      }
      access("REGISTER", registerName.getText().trim(), password);
    }));
    forms.addTab("Registrarse", signUp);
    box.add(forms, BorderLayout.CENTER);

    JPanel bottom = form();
    bottom.add(button("Seguir como Guest", () -> access("GUEST", "", "")));
    bottom.add(new JLabel("Los Guest pueden jugar y cambiar su aspecto. Crear y publicar requiere cuenta."));
    // Boolean.getBoolean reads a JVM system property; launching with it set to true hides the
    // connection settings button.
    if (!Boolean.getBoolean("tumbriki.public")) {
      bottom.add(button("Configuraci\u00f3n de conexi\u00f3n", this::connectionDialog));
    }
    box.add(bottom, BorderLayout.SOUTH);
    center.add(box);
    panel.add(center, BorderLayout.CENTER);
    JPanel foot = new JPanel(new BorderLayout());
    foot.setBackground(PAPER);
    foot.setBorder(new EmptyBorder(12, 22, 12, 22));
    foot.add(new JLabel("Version temprana \u00b7 pueden aparecer errores"), BorderLayout.CENTER);
    foot.add(new JLabel("Alpha 0.20.0 \u00b7 portal.example"), BorderLayout.EAST);
    panel.add(foot, BorderLayout.SOUTH);
    return panel;
  }

  private JPanel brand(String subtitle) {
    JPanel panel = new JPanel(new BorderLayout(18, 4));
    panel.setBackground(NAVY);
    panel.setBorder(new EmptyBorder(20, 28, 20, 28));
    URL url = PortalMain.class.getResource("/Interface/tumbriki-logo.png");
    if (url != null) {
      ImageIcon icon = new ImageIcon(url);
      panel.add(new JLabel(new ImageIcon(icon.getImage().getScaledInstance(54, 54, Image.SCALE_SMOOTH))),
          BorderLayout.WEST);
    }
    JPanel title = new JPanel(new GridLayout(2, 1));
    title.setOpaque(false);
    JLabel name = new JLabel("TUMBRIKI");
    name.setForeground(Color.WHITE);
    name.setFont(new Font("Dialog", Font.BOLD, 30));
    JLabel sub = new JLabel(subtitle);
    sub.setForeground(new Color(231, 225, 204));
    title.add(name);
    title.add(sub);
    panel.add(title, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Edits the connection fields through a modal dialog. The fields change only after every input
   * is valid, so a bad port leaves the previous host, port and code untouched.
   */
  private void connectionDialog() {
    // Refused while a request is running, so the settings are not changed under a sign-in that is
    // in progress.
    if (busy) {
      return;
    }
    JTextField address = new JTextField(host, 22);
    JTextField number = new JTextField("" + port, 22);
    JPasswordField room = new JPasswordField(code, 22);
    JPanel panel = form();
    row(panel, "Servidor", address);
    row(panel, "Puerto", number);
    row(panel, "C\u00f3digo privado de sala", room);
    if (JOptionPane.showConfirmDialog(frame, I18n.dialog(panel), I18n.tr("Conexi\u00f3n privada"),
        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      try {
        int value = Integer.parseInt(number.getText().trim());
        // Out-of-range ports reuse the parse failure path: "70000" parses but is rejected here
        // with the same message as "abc".
        if (value < 1 || value > 65535) {
          throw new NumberFormatException();
        }
        host = address.getText().trim();
        port = value;
        code = new String(room.getPassword());
        message("Conexi\u00f3n preparada.", false);
      } catch (NumberFormatException e) {
        message("Puerto no v\u00e1lido.", true);
      }
    }
  }

  /**
   * Validates credentials locally (guests skip this), then connects in the background and stores
   * or clears the remembered session depending on the checkbox of the form that was used.
   */
  private void access(String mode, String name, String password) {
    if (!mode.equals("GUEST")) {
      if (!PlatformStore.validName(name)) {
        message("Usuario: 3-16 caracteres; empieza con una letra.", true);
        return;
      }
      try {
        PlatformStore.password(password);
      } catch (IOException e) {
        message(e.getMessage(), true);
        return;
      }
    }
    // The connection settings are copied into locals before the background task starts, so editing
    // them meanwhile cannot mix old and new values in one attempt.
    String address = host;
    String room = code;
    int number = port;
    // Guests are never remembered; for the other modes the checkbox belongs to the form that made
    // the request, registration or login.
    boolean remember = !mode.equals("GUEST")
        && (mode.equals("REGISTER") ? rememberRegister : rememberLogin).isSelected();
    // The flag carries a remember failure from the worker thread to the done callback, so sign-in
    // still succeeds and the warning is shown afterwards.
    AtomicBoolean rememberFailed = new AtomicBoolean();
    // Runs off the event thread. When remembering fails, the token just issued is revoked on the
    // server (errors there are ignored) and sign-in goes on without it.
    run(() -> {
      PortalClient connected = new PortalClient(address, number, room, mode, name, password);
      if (remember) {
        try {
          String token = connected.remember();
          savedLogin.save(address, number, room, connected.initialProfile().name(), token);
        } catch (IOException e) {
          try {
            connected.forget();
          } catch (IOException ignored) {
          }
          rememberFailed.set(true);
        }
      } else {
        // Signing in without the checkbox deletes any older remembered session, so the next start
        // no longer resumes it automatically.
        try {
          savedLogin.clear();
        } catch (IOException ignored) {
        }
      }
      return connected;
    }, connected -> {
      // signedIn runs after run has cleared busy, so the catalog load it starts is accepted as a
      // new task.
      signedIn(connected);
      if (rememberFailed.get()) {
        message("Sesion iniciada. No se pudo recordar en este PC; puedes seguir jugando.", true);
      }
    });
  }

  /**
   * Installs the new client and profile, clears every password field, builds the home tabs and
   * loads the public catalog.
   */
  private void signedIn(PortalClient connected) {
    client = connected;
    profile = client.initialProfile();
    loginPassword.setText("");
    registerPassword.setText("");
    repeatPassword.setText("");
    home();
    cards.show(root, "home");
    load(catalog);
  }

  /**
   * Resumes with the stored token for the current host, port and room. An unreadable file is
   * deleted, a missing entry for this server is reported, and a server refusal about the saved
   * session also deletes the file so later starts stop retrying it.
   */
  private void restoreSession() {
    if (!savedLogin.exists()) {
      message("Inicia sesion una vez con Recordar mi sesion activado.", false);
      return;
    }
    String address = host;
    String room = code;
    int number = port;
    run(() -> {
      Optional<RememberedLogin.Saved> saved;
      try {
        // load is keyed by address, port and room, so a session remembered for another server
        // comes back empty instead of being sent here.
        saved = savedLogin.load(address, number, room);
      } catch (IOException e) {
        savedLogin.clear();
        throw new IOException("No se pudo recuperar la sesion guardada. Inicia sesion una vez.");
      }
      if (saved.isEmpty()) {
        throw new IOException("Inicia sesion para este servidor.");
      }
      try {
        return new PortalClient(address, number, room, "RESUME", "", saved.get().token());
      } catch (IOException e) {
        // Only a failure whose message mentions the saved session clears the file; other errors,
        // such as a server that cannot be reached, keep it for the next try.
        if (e.getMessage() != null && e.getMessage().contains("Sesion guardada")) {
          savedLogin.clear();
        }
        throw e;
      }
    }, this::signedIn);
  }

  /**
   * Rebuilds the whole home card from the current profile. The other code relies on the tab
   * indexes: 0 games, 1 avatar, 2 my games, 3 marketplace, 4 account, 5 users, and 6 owner only
   * for the owner account.
   */
  private void home() {
    // A pending equip is dropped because the combo boxes and drafts it came from are about to be
    // rebuilt from the fresh profile.
    queuedAppearance = null;
    equipQueue.stop();
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(PAPER);
    JPanel top = brand("Juega, construye y comparte.");
    accountInfo.setForeground(GOLD);
    accountInfo.setFont(new Font("Dialog", Font.BOLD, 15));
    top.add(accountInfo, BorderLayout.EAST);
    panel.add(top, BorderLayout.NORTH);

    // Each rebuild creates new catalog and user views, so their page and search state resets to
    // the first page with no query.
    tabs = new JTabbedPane();
    catalog = new CatalogView(false);
    myGames = new CatalogView(true);
    tabs.addTab("Inicio \u00b7 Juegos", catalog.panel);
    tabs.addTab("Mi personaje", avatar());
    tabs.addTab("Mis juegos", myGames.panel);
    tabs.addTab("Marketplace", marketplace());
    tabs.addTab("Mi cuenta", account());
    usersView = new UsersView();
    tabs.addTab("Usuarios", usersView.panel);
    // Only the owner account gets the seventh tab, which is why tab counts differ by role.
    if (isOwner()) {
      tabs.addTab("Propietario", ownerPanel());
    }
    // The listener is added after all tabs exist, so adding them does not trigger loads; a switch
    // is ignored while another request runs.
    tabs.addChangeListener(event -> {
      if (client != null && !busy) {
        if (tabs.getSelectedIndex() == 0) {
          load(catalog);
        } else if (tabs.getSelectedIndex() == 2) {
          load(myGames);
        } else if (tabs.getSelectedIndex() == 5) {
          loadUsers();
        }
      }
    });
    panel.add(tabs, BorderLayout.CENTER);

    JPanel footer = new JPanel(new BorderLayout());
    footer.setBorder(new EmptyBorder(10, 18, 10, 18));
    footer.setBackground(PAPER);
    footer.add(new JLabel("Tumbriki \u00b7 Tus propias ideas"), BorderLayout.CENTER);
    footer.add(button("Cerrar sesi\u00f3n", this::logout), BorderLayout.EAST);
    panel.add(footer, BorderLayout.SOUTH);

    // CardLayout does not expose card names, so the old panel is found by its component name.
    // Removing the visible card makes CardLayout show another, so the new one is shown in its place.
    boolean shown = false;
    for (Component old : root.getComponents()) {
      if (old instanceof JPanel && "home".equals(old.getName())) {
        shown = old.isVisible();
        root.remove(old);
      }
    }
    // The name is set so the next rebuild can find and remove this panel with the loop above.
    panel.setName("home");
    root.add(panel, "home");
    if (shown) {
      cards.show(root, "home");
    }
    header();
  }

  /**
   * Fills the account label from the profile: the role maps to a label, and any role other than
   * ADMIN or MEMBER is shown as a guest.
   */
  private void header() {
    if (profile == null) {
      return;
    }
    String role = switch (profile.role()) {
      case "ADMIN" -> "ADMIN";
      case "MEMBER" -> "Cuenta";
      default -> "Invitado";
    };
    accountInfo.setToolTipText(profile.bricks() + " Bricks");
    // Only guests get the suffix marking the balance as lasting for this session alone.
    accountInfo.setText(Protocol.displayName(profile.name()) + "  \u00b7  " + role + "  \u00b7  "
        + Bricks.format(profile.bricks()) + " Bricks"
        + (profile.role().equals("GUEST") ? " de sesi\u00f3n" : ""));
  }

  /**
   * Like Callable but named for this class: run executes it on the worker thread and any exception
   * it throws becomes an error message.
   */
  @FunctionalInterface
  private interface Task<T> {
    T run() throws Exception;
  }

  /**
   * One paged list of games: own switches between the user's games and the public catalog. page
   * and search live here and are sent on each load, and the label's component name stores the last
   * total so paging can check bounds.
   */
  private final class CatalogView {
    final boolean own;
    int page;
    String search = "";
    final JTextField query = new JTextField(18);
    final JPanel panel = new JPanel(new BorderLayout(12, 12));
    final JPanel grid = new JPanel(new GridLayout(0, 2, 14, 14));
    final JLabel pages = new JLabel();

    CatalogView(boolean own) {
      this.own = own;
      // Starts at "0" so the next-page check can parse it before the first result arrives.
      pages.setName("0");
      panel.setBackground(PAPER);
      panel.setBorder(new EmptyBorder(18, 20, 18, 20));
      grid.setBackground(PAPER);
      JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
      toolbar.setOpaque(false);
      toolbar.add(button("Actualizar", () -> PortalMain.this.load(this)));
      JButton studio = button("Abrir Studio", () -> {
        try {
          // Starts the editor as a separate process with this program's own Java binary and
          // classpath; inheritIO sends its output to this console.
          new ProcessBuilder(
                  Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                  "-cp", System.getProperty("java.class.path"), "com.zendanix.Main")
              .inheritIO().start();
          PortalMain.this.message("Studio abierto. Guarda con F5 y usa Crear un juego para publicarlo.",
              false);
        } catch (IOException e) {
          PortalMain.this.message("No se pudo abrir Studio.", true);
        }
      });
      // Guests cannot open the editor or create games; the buttons stay visible but disabled.
      studio.setEnabled(!profile.role().equals("GUEST"));
      toolbar.add(studio);
      JButton create = button("Crear un juego", PortalMain.this::create);
      create.setEnabled(!profile.role().equals("GUEST"));
      toolbar.add(create);
      if (own && profile.role().equals("GUEST")) {
        toolbar.add(new JLabel("Registra una cuenta para crear y publicar juegos."));
      }

      JPanel searchRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
      searchRow.setOpaque(false);
      searchRow.add(new JLabel("Buscar juegos"));
      searchRow.add(query);
      // A new search always goes back to the first page.
      Runnable find = () -> {
        if (busy) {
          return;
        }
        search = query.getText().trim();
        page = 0;
        PortalMain.this.load(this);
      };
      query.addActionListener(event -> find.run());
      searchRow.add(button("Buscar", find));
      searchRow.add(button("Limpiar", () -> {
        if (busy) {
          return;
        }
        query.setText("");
        search = "";
        page = 0;
        PortalMain.this.load(this);
      }));
      JPanel top = form();
      top.setOpaque(false);
      top.add(searchRow);
      top.add(toolbar);
      panel.add(top, BorderLayout.NORTH);

      JScrollPane scroll = new JScrollPane(grid);
      scroll.setBorder(null);
      scroll.getVerticalScrollBar().setUnitIncrement(20);
      panel.add(scroll, BorderLayout.CENTER);
      JPanel paging = new JPanel(new FlowLayout());
      paging.setOpaque(false);
      paging.add(button("Anterior", () -> {
        if (!busy && page > 0) {
          page--;
          PortalMain.this.load(this);
        }
      }));
      paging.add(pages);
      paging.add(button("Siguiente", () -> {
        // Pages hold 20 games and there is always at least one page. With a stored total of 45,
        // (45 + 19) / 20 = 3 pages, so from page 2 the check 3 < 3 fails and nothing is loaded.
        if (!busy && page + 1 < Math.max(1, (Integer.parseInt(pages.getName()) + 19) / 20)) {
          page++;
          PortalMain.this.load(this);
        }
      }));
      panel.add(paging, BorderLayout.SOUTH);
    }

    /**
     * Called on the event thread with the server result; the page comes from the server, so a
     * request the server corrected is shown as it answered.
     */
    void show(PortalProtocol.Catalog data) {
      page = data.page();
      grid.removeAll();
      pages.setText("P\u00e1gina " + (data.page() + 1) + " \u00b7 " + data.total() + " juegos");
      // Keeps the total for the next-page check.
      pages.setName("" + data.total());
      if (data.games().isEmpty()) {
        grid.add(new JLabel(search.isEmpty()
            ? (own ? "Todav\u00eda no tienes juegos. Crea un borrador desde un mundo guardado."
                : "Todav\u00eda no hay juegos publicados.")
            : "No se encontraron juegos."));
      }
      for (PortalProtocol.GameCard game : data.games()) {
        grid.add(card(game));
      }
      grid.revalidate();
      grid.repaint();
    }
  }

  /**
   * Sends the view's current query and page; nothing happens when signed out, and run drops the
   * request if another one is running.
   */
  private void load(CatalogView view) {
    if (client == null) {
      return;
    }
    String query = view.search;
    int page = view.page;
    boolean own = view.own;
    run(() -> client.searchGames(query, own, page), view::show);
  }

  /**
   * Catalog cards use the full set of actions and run nothing before joining.
   */
  private JPanel card(PortalProtocol.GameCard game) {
    return card(game, false, () -> {
    });
  }

  /**
   * Builds one game card. publicView, used inside the profile dialog, shows only the play button,
   * and beforeJoin lets the dialog close itself before the join starts.
   */
  private JPanel card(PortalProtocol.GameCard game, boolean publicView, Runnable beforeJoin) {
    JPanel card = new JPanel(new BorderLayout(8, 8));
    card.setBackground(Color.WHITE);
    card.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(212, 212, 191)), new EmptyBorder(14, 16, 14, 16)));
    JPanel title = new JPanel(new BorderLayout());
    title.setOpaque(false);
    JLabel name = new JLabel(game.title());
    // Swing labels render text starting with "<html>" as HTML; this client property keeps user
    // titles as plain text.
    name.putClientProperty("html.disable", Boolean.TRUE);
    name.setFont(new Font("Dialog", Font.BOLD, 19));
    name.setForeground(NAVY);
    title.add(name, BorderLayout.NORTH);
    title.add(new JLabel("por " + game.owner() + " \u00b7 "
        + (game.published() ? "Publicado" : "Borrador")), BorderLayout.SOUTH);
    card.add(title, BorderLayout.NORTH);
    JTextArea description = new JTextArea(game.description());
    description.setEditable(false);
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    description.setFont(new Font("Dialog", Font.PLAIN, 14));
    description.setRows(3);
    description.setOpaque(false);
    card.add(description, BorderLayout.CENTER);
    JPanel bottom = form();
    bottom.setOpaque(false);
    bottom.add(new JLabel(game.players() + " / " + game.capacity()
        + " jugadores   \u00b7   " + game.likes() + " Me gusta"));
    JPanel actions = new JPanel(new GridLayout(0, 2, 6, 6));
    actions.setOpaque(false);
    actions.add(button("Jugar", () -> {
      beforeJoin.run();
      join(game);
    }));
    if (!publicView) {
      // Toggles the like state shown on this card and then reloads whichever catalog tab is
      // selected, so the card is rebuilt with the new count.
      JButton like = button(game.liked() ? "Quitar like" : "Me gusta",
          () -> run(() -> {
            client.like(game.id(), !game.liked());
            return true;
          }, ok -> load(selectedCatalog())));
      // Guests cannot like, and drafts cannot be liked.
      like.setEnabled(!profile.role().equals("GUEST") && game.published());
      actions.add(like);
      // Owners see publish or hide for their own games; admins see it for every game.
      if (game.owned() || profile.role().equals("ADMIN")) {
        actions.add(button(game.published() ? "Ocultar" : "Publicar",
            () -> run(() -> {
              client.publish(game.id(), !game.published());
              return true;
            }, ok -> load(selectedCatalog()))));
      }
    }
    if (!publicView) {
      actions.add(button("Ver creador", () -> openProfile(game.owner())));
    }
    bottom.add(actions);
    card.add(bottom, BorderLayout.SOUTH);
    card.setPreferredSize(new Dimension(430, 230));
    return card;
  }

  /**
   * Paged user search. Unlike CatalogView it keeps the total in a field, and pages hold 20 users.
   */
  private final class UsersView {
    final JPanel panel = new JPanel(new BorderLayout(12, 12));
    final JPanel grid = new JPanel(new GridLayout(0, 2, 12, 12));
    final JTextField query = new JTextField(20);
    final JLabel pages = new JLabel(" ");
    int page;
    int total;
    String search = "";

    UsersView() {
      panel.setBackground(PAPER);
      panel.setBorder(new EmptyBorder(18, 20, 18, 20));
      grid.setBackground(PAPER);
      JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
      toolbar.setOpaque(false);
      toolbar.add(new JLabel("Buscar usuarios"));
      toolbar.add(query);
      Runnable find = () -> {
        if (busy) {
          return;
        }
        search = query.getText().trim();
        page = 0;
        PortalMain.this.loadUsers();
      };
      query.addActionListener(event -> find.run());
      toolbar.add(button("Buscar", find));
      toolbar.add(button("Limpiar", () -> {
        if (busy) {
          return;
        }
        query.setText("");
        search = "";
        page = 0;
        PortalMain.this.loadUsers();
      }));
      panel.add(toolbar, BorderLayout.NORTH);
      JScrollPane scroll = new JScrollPane(grid);
      scroll.setBorder(null);
      scroll.getVerticalScrollBar().setUnitIncrement(20);
      panel.add(scroll, BorderLayout.CENTER);
      JPanel paging = new JPanel(new FlowLayout());
      paging.setOpaque(false);
      paging.add(button("Anterior", () -> {
        if (!busy && page > 0) {
          page--;
          PortalMain.this.loadUsers();
        }
      }));
      paging.add(pages);
      paging.add(button("Siguiente", () -> {
        // With 40 users, page 1 shows users 20 to 39 and (1 + 1) * 20 < 40 is false, so there is
        // no page 2.
        if (!busy && (page + 1) * 20 < total) {
          page++;
          PortalMain.this.loadUsers();
        }
      }));
      panel.add(paging, BorderLayout.SOUTH);
    }

    /**
     * Adopts the page and total from the server before redrawing, so the next paging check uses
     * the server's numbers.
     */
    void show(PortalProtocol.Users result) {
      page = result.page();
      total = result.total();
      pages.setText("Pagina " + (page + 1) + " \u00b7 " + total + " usuarios");
      grid.removeAll();
      if (result.users().isEmpty()) {
        grid.add(new JLabel("No se encontraron usuarios."));
      }
      for (PortalProtocol.PublicUser user : result.users()) {
        JPanel row = new JPanel(new BorderLayout(8, 12));
        row.setBackground(Color.WHITE);
        row.setBorder(new EmptyBorder(18, 18, 18, 18));
        JLabel name = new JLabel(user.name() + (user.admin() ? " \u00b7 ADMIN" : ""));
        name.setFont(new Font("Dialog", Font.BOLD, 18));
        row.add(name, BorderLayout.CENTER);
        row.add(button("Ver perfil", () -> PortalMain.this.openProfile(user.name())),
            BorderLayout.SOUTH);
        row.setPreferredSize(new Dimension(340, 120));
        grid.add(row);
      }
      grid.revalidate();
      grid.repaint();
    }
  }

  /**
   * Does nothing before the home tabs exist or after logout.
   */
  private void loadUsers() {
    if (client == null || usersView == null) {
      return;
    }
    String query = usersView.search;
    int page = usersView.page;
    run(() -> client.searchUsers(query, page), usersView::show);
  }

  /**
   * Fetches the first page of the user's published games and opens the profile dialog.
   */
  private void openProfile(String name) {
    if (client == null || busy) {
      return;
    }
    run(() -> client.publicProfile(name, 0), data -> {
      // The modal dialog blocks inside this callback until it closes, and run only restores the
      // cursor after the callback returns, so the cursor is reset here first.
      frame.setCursor(Cursor.getDefaultCursor());
      new PublicProfileView(data).dialog.setVisible(true);
    });
  }

  /**
   * Modal profile dialog for one user: the avatar plus a paged list of their published games,
   * loaded 20 at a time through reload.
   */
  private final class PublicProfileView {
    /**
     * The preview's 3D toggle callback does nothing, so switching modes here does not change the
     * avatar tab's setting.
     */
    final JDialog dialog = new JDialog(frame, "Perfil de usuario", true);
    final AvatarPreviewPanel avatar = new AvatarPreviewPanel(true, value -> {
    });
    final JPanel games = new JPanel(new GridLayout(0, 1, 10, 10));
    final JLabel pages = new JLabel();
    final String name;
    int page;
    int total;

    PublicProfileView(PortalProtocol.UserProfile data) {
      name = data.user().name();
      dialog.setTitle("Perfil \u00b7 " + name);
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      JPanel content = new JPanel(new BorderLayout(16, 16));
      content.setBackground(PAPER);
      content.setBorder(new EmptyBorder(18, 20, 18, 20));
      JPanel identity = new JPanel(new BorderLayout(8, 8));
      identity.setOpaque(false);
      identity.setPreferredSize(new Dimension(330, 440));
      JLabel title = new JLabel(name + (data.user().admin() ? " \u00b7 ADMIN" : ""));
      title.setFont(new Font("Dialog", Font.BOLD, 23));
      identity.add(title, BorderLayout.NORTH);
      avatar.setStyle(data.user().style());
      identity.add(avatar, BorderLayout.CENTER);
      identity.add(new JLabel("Personaje publico"), BorderLayout.SOUTH);
      content.add(identity, BorderLayout.WEST);

      JPanel right = new JPanel(new BorderLayout(8, 10));
      right.setOpaque(false);
      right.add(new JLabel("Juegos publicados por " + name), BorderLayout.NORTH);
      games.setOpaque(false);
      JScrollPane scroll = new JScrollPane(games);
      scroll.setBorder(null);
      scroll.getVerticalScrollBar().setUnitIncrement(20);
      right.add(scroll, BorderLayout.CENTER);
      JPanel paging = new JPanel(new FlowLayout());
      paging.setOpaque(false);
      paging.add(button("Anterior", () -> reload(page - 1)));
      paging.add(pages);
      paging.add(button("Siguiente", () -> reload(page + 1)));
      right.add(paging, BorderLayout.SOUTH);
      content.add(right, BorderLayout.CENTER);
      content.add(button("Cerrar perfil", dialog::dispose), BorderLayout.SOUTH);
      dialog.setContentPane(content);
      dialog.setSize(1000, 660);
      dialog.setMinimumSize(new Dimension(800, 540));
      dialog.setLocationRelativeTo(frame);
      show(data);
    }

    /**
     * Requested pages outside 0 to the last page are ignored: with 25 games the pages are 0 and 1,
     * and page 2 fails because 40 < 25 is false.
     */
    void reload(int requested) {
      // While the modal dialog is open its own event loop still processes run's done callback, so
      // the result arrives here.
      if (!busy && requested >= 0 && requested * 20 < total) {
        run(() -> client.publicProfile(name, requested), this::show);
      }
    }

    void show(PortalProtocol.UserProfile data) {
      // The first call comes from the constructor before the dialog is shown, and page is still 0
      // then, so it is not skipped.
      if (!dialog.isDisplayable() && page > 0) {
        return;
      }
      page = data.games().page();
      total = data.games().total();
      avatar.setStyle(data.user().style());
      pages.setText("Pagina " + (page + 1) + " \u00b7 " + total + " juegos");
      games.removeAll();
      if (data.games().games().isEmpty()) {
        games.add(new JLabel("Este usuario todavia no tiene juegos publicados."));
      }
      for (PortalProtocol.GameCard game : data.games().games()) {
        // Play disposes the dialog before joining, so the game opens in the main window without
        // the modal dialog on top.
        games.add(PortalMain.this.card(game, true, dialog::dispose));
      }
      games.revalidate();
      games.repaint();
    }
  }

  /**
   * Index 2 is "Mis juegos"; any other tab reloads the public catalog.
   */
  private CatalogView selectedCatalog() {
    return tabs.getSelectedIndex() == 2 ? myGames : catalog;
  }

  /**
   * Builds the avatar editor from the profile. The combo boxes are shared fields reused by every
   * rebuild, so their old listeners are removed first; otherwise each rebuild would add another
   * copy, and filling the combos would fire preview and equip logic.
   */
  private JPanel avatar() {
    JPanel panel = new JPanel(new BorderLayout(16, 16));
    panel.setBackground(PAPER);
    panel.setBorder(new EmptyBorder(20, 20, 20, 20));
    panel.add(preview, BorderLayout.CENTER);
    for (JComboBox<String> combo : List.of(head, skin, torso, legs, hats, shirts)) {
      for (ActionListener listener : combo.getActionListeners()) {
        combo.removeActionListener(listener);
      }
    }
    // Unsaved edits from before the rebuild are discarded; the draft starts again from the saved
    // style.
    accessoryDraft = profile.style();
    hats.removeAllItems();
    hatIds.clear();
    hats.addItem("Sin accesorio");
    // hatIds must stay the same length as the combo items; slot 0 means no head accessory.
    hatIds.add(0);
    for (Marketplace.Item item : Marketplace.wardrobe(profile.inventory())) {
      if (item.slot() == AccessorySlot.HEAD && profile.inventory().contains(item.id())) {
        hats.addItem(item.title());
        hatIds.add(item.hat());
      }
    }
    shirts.removeAllItems();
    shirtIds.clear();
    shirts.addItem("Sin camiseta");
    shirtIds.add("");
    for (PortalProtocol.ShirtInfo item : profile.shirts()) {
      // This combo lists only PRINT garments; shirts and pants get their own combos through
      // fillClothes.
      if (item.kind() == ClothingKind.PRINT) {
        shirts.addItem(item.name());
        shirtIds.add(item.id());
      }
    }
    // fillClothes rebuilds the tops and pants combos and their id lists the same way, selecting
    // the currently worn item.
    fillClothes(tops, topIds, ClothingKind.SHIRT, profile.style().top());
    fillClothes(pants, pantsIds, ClothingKind.PANTS, profile.style().pants());
    AvatarStyle style = profile.style();
    adminCape.setSelected(style.cape());
    // indexOf returns -1 for an item no longer owned, and Math.max turns that into the "none"
    // entry.
    hats.setSelectedIndex(Math.max(0, hatIds.indexOf(style.hat())));
    shirts.setSelectedIndex(Math.max(0, shirtIds.indexOf(style.shirt())));
    head.setSelectedIndex(style.head());
    skin.setSelectedIndex(style.skin());
    torso.setSelectedIndex(style.torso());
    legs.setSelectedIndex(style.legs());
    // Listeners are attached only after the saved selections are set, so restoring them does not
    // trigger a preview or an equip.
    ActionListener change = event -> updateAvatarPreview();
    for (JComboBox<String> combo : List.of(head, skin, torso, legs, hats)) {
      combo.addActionListener(change);
    }
    // Picking a shirt from the combo discards an imported draft and fetches textures the new
    // selection still lacks.
    shirts.addActionListener(event -> {
      shirtDraft = null;
      shirtDraftId = "";
      updateAvatarPreview();
      loadSelectedShirt();
    });
    JTabbedPane sections = new JTabbedPane();
    sections.setPreferredSize(new Dimension(510, 500));
    JPanel body = form();
    body.setOpaque(false);
    body.add(new JLabel("Forma de la cabeza"));
    JPanel shapes = new JPanel(new GridLayout(0, 3, 6, 6));
    shapes.setOpaque(false);
    // One free tile per head shape; the selected check compares against the live combo, so the
    // highlight follows later changes.
    for (int shape = 0; shape < HeadShapes.NAMES.length; shape++) {
      int value = shape;
      AvatarStyle tileStyle = new AvatarStyle(shape, 2, 0, 1);
      ItemTile tile = new ItemTile(HeadShapes.NAMES[shape], "Gratis", tileStyle, null, null,
          () -> head.getSelectedIndex() == value,
          () -> {
            // Setting the combo already updates the preview through its listener; queueEquip then
            // saves the new shape after the debounce.
            head.setSelectedIndex(value);
            queueEquip(selectedAvatar());
            tabs.repaint();
          });
      tile.setPreferredSize(new Dimension(145, 180));
      shapes.add(tile);
    }
    body.add(shapes);
    JTabbedPane bodyTabs = new JTabbedPane();
    bodyTabs.addTab("Cabeza", galleryScroll(body));
    bodyTabs.addTab("Personajes", collection(AvatarCatalog.Kind.BODY, preview, true));
    // A painted style can change colours without combos, such as the arm and leg colours, so the
    // whole result goes into accessoryDraft and the three combos are synced to its values.
    BodyPaintPanel painter = new BodyPaintPanel(this::selectedAvatar, (part, color) -> {
      AvatarStyle painted = part.paint(selectedAvatar(), color);
      accessoryDraft = painted;
      skin.setSelectedIndex(painted.skin());
      torso.setSelectedIndex(painted.torso());
      legs.setSelectedIndex(painted.legs());
      updateAvatarPreview();
      queueEquip(painted);
      tabs.repaint();
    });
    bodyTabs.addTab("Color de piel", galleryScroll(painter));
    // Restores the sub-tab used before the last rebuild.
    bodyTabs.setSelectedIndex(bodyCategory);
    bodyTabs.addChangeListener(event -> bodyCategory = bodyTabs.getSelectedIndex());
    sections.addTab("Cuerpo", bodyTabs);
    JTabbedPane accessories = new JTabbedPane();
    accessories.addTab("Todos", ownedAccessories(null));
    for (AccessorySlot slot : AccessorySlot.values()) {
      accessories.addTab(slot.title, ownedAccessories(slot));
    }
    accessories.setSelectedIndex(avatarAccessoryCategory);
    accessories.addChangeListener(event -> avatarAccessoryCategory = accessories.getSelectedIndex());
    sections.addTab("Accesorios", accessories);
    JTabbedPane clothes = new JTabbedPane();
    clothes.addTab("Todos", ownedClothes(null));
    for (ClothingKind kind : new ClothingKind[] {ClothingKind.PANTS, ClothingKind.SHIRT,
        ClothingKind.PRINT}) {
      clothes.addTab(kind == ClothingKind.PANTS ? "Pantalones" : kind == ClothingKind.SHIRT
          ? "Camisas" : "Camisetas", ownedClothes(kind));
    }
    clothes.setSelectedIndex(avatarClothesCategory);
    clothes.addChangeListener(event -> avatarClothesCategory = clothes.getSelectedIndex());
    sections.addTab("Ropa", clothes);
    sections.addTab("Animaciones", collection(AvatarCatalog.Kind.ANIMATION, preview, true));
    JPanel create = form();
    create.setOpaque(false);
    create.add(new JLabel("Importar tu ropa es gratis \u00b7 hasta 20 creaciones"));
    row(create, "Tipo de prenda", importKind);
    create.add(button("Guardar plantilla PNG", this::saveShirtTemplate));
    create.add(button("Guardar guia con zonas", () -> saveClothingTemplate(true)));
    create.add(button("Importar PNG para probar", this::importShirt));
    row(create, "Nombre de tu prenda", shirtName);
    create.add(shirtDraftInfo);
    // Uploads the imported PNG and equips it. Any pending equip is cancelled first so an older
    // queued style cannot be saved after the upload.
    JButton save = button("Guardar prenda y equipar", () -> {
      if (shirtDraft == null) {
        message("Importa primero un PNG para probarlo.", true);
        return;
      }
      String name = shirtName.getText().trim();
      if (!ClothingImage.validName(name)) {
        message("Nombre de 1 a 40 letras, numeros, espacios, punto, guion o _.", true);
        return;
      }
      // The queue is stopped before building the upload so flushEquip cannot send a style while
      // the upload is running.
      queuedAppearance = null;
      equipQueue.stop();
      byte[] png = shirtDraft;
      ClothingKind kind = shirtDraftKind;
      // The garment's slot is emptied in the base style; the server response decides what is
      // equipped, and that profile replaces the local one.
      AvatarStyle base = kind.equip(selectedAvatar(), "");
      PortalClient active = client;
      // The client is captured now, so a logout during the upload still uses the connection that
      // started it; run's generation check then drops the result.
      run(() -> active.uploadShirt(name, png, base, kind), updated -> {
        profile = updated;
        shirtDraft = null;
        shirtDraftId = "";
        shirtName.setText("");
        home();
        tabs.setSelectedIndex(1);
        message("Prenda guardada y equipada sin gastar Bricks.", false);
      });
    });
    // Guests can import and preview but not save.
    save.setEnabled(!profile.role().equals("GUEST"));
    create.add(save);
    create.add(button("Descartar prueba", () -> {
      shirtDraft = null;
      shirtDraftId = "";
      updateAvatarPreview();
    }));
    JButton publish = button("Publicar o retirar mis creaciones", this::publishClothes);
    publish.setEnabled(!profile.role().equals("GUEST"));
    create.add(publish);
    sections.addTab("Crear", galleryScroll(create));
    sections.setSelectedIndex(avatarCategory);
    // Index 3 is the "Animaciones" tab; only there does the preview play motion.
    sections.addChangeListener(event -> {
      avatarCategory = sections.getSelectedIndex();
      preview.setMotionPreview(avatarCategory == 3 ? 1 : 0);
    });
    preview.setThreeD(avatarThreeD);
    updateAvatarPreview();
    // The change listener does not fire for the index set above, so motion preview is switched on
    // here when the rebuild reopens the animations tab.
    if (avatarCategory == 3) {
      preview.setMotionPreview(1);
    }
    panel.add(sections, BorderLayout.EAST);
    return panel;
  }

  /**
   * Wraps a gallery in a vertical-only scroll pane with a marketplace shortcut under it; with
   * horizontal scrolling disabled, wide grids shrink to the pane width.
   */
  private JScrollPane galleryScroll(JPanel content) {
    JPanel box = form();
    box.setOpaque(false);
    // BoxLayout aligns children by alignmentX; 0 puts the content and the button on the same left
    // edge.
    content.setAlignmentX(0);
    box.add(content);
    box.add(Box.createVerticalStrut(14));
    JButton market = button("Ir al marketplace", () -> {
      tabs.setSelectedIndex(3);
      message("Explora y prueba ropa y accesorios en Marketplace.", false);
    });
    market.setAlignmentX(0);
    // Lets the button take the full width while keeping its height fixed.
    market.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    box.add(market);
    box.add(Box.createVerticalStrut(12));
    JScrollPane scroll = new JScrollPane(box,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(new EmptyBorder(10, 10, 10, 10));
    scroll.getVerticalScrollBar().setUnitIncrement(24);
    return scroll;
  }

  /**
   * Two-column grid shared by the galleries; rows grow as tiles are added.
   */
  private JPanel tileGrid() {
    JPanel grid = new JPanel(new GridLayout(0, 2, 10, 10));
    grid.setOpaque(false);
    return grid;
  }

  /**
   * Builds the owned-accessory gallery for one slot, or for all slots when filter is null. The
   * first tile removes accessories, owned items follow, and admins also get the cape under "all"
   * and the back slot.
   */
  private JScrollPane ownedAccessories(AccessorySlot filter) {
    JPanel grid = tileGrid();
    // The client is captured so the tiles' texture loader stays tied to the connection current
    // when the tab was built.
    PortalClient active = client;
    // Under "all", the first tile clears every slot and the cape at once; its highlight shows when
    // nothing is worn.
    if (filter == null) {
      grid.add(new ItemTile("Quitar todos los accesorios", "Equipar", AvatarStyle.DEFAULT,
          null, null,
          () -> !selectedAvatar().hasAccessories() && !selectedAvatar().cape(),
          () -> equipSelection(selectedAvatar().withHat(0).withBack(0).withFront(0)
              .withShoulder(0).withFace(0).withCape(false))));
    } else {
      // For the back slot, the cape also counts as wearing something, so "none" is highlighted
      // only when the back slot is empty and no cape is on.
      grid.add(new ItemTile("Sin accesorio de " + filter.title.toLowerCase(Locale.ROOT),
          "Quitar", AvatarStyle.DEFAULT, null, null,
          () -> filter.value(selectedAvatar()) == 0 && (filter != AccessorySlot.BACK
              || !selectedAvatar().cape()),
          () -> equipSelection(filter.equip(selectedAvatar(), 0))));
    }
    for (Marketplace.Item item : Marketplace.wardrobe(profile.inventory())) {
      if ((filter == null || item.slot() == filter) && profile.inventory().contains(item.id())) {
        grid.add(new ItemTile(item.title(), "Pulsar para equipar",
            Marketplace.equip(AvatarStyle.DEFAULT, item), item.slot(), active::clothingBytes,
            () -> item.slot().value(selectedAvatar()) == item.hat(),
            () -> equipSelection(Marketplace.equip(selectedAvatar(), item))));
      }
    }
    // The cape is not an inventory item; the role check alone decides whether it is offered.
    if (profile.role().equals("ADMIN") && (filter == null || filter == AccessorySlot.BACK)) {
      grid.add(new ItemTile("Capa de administrador", "Exclusiva", AvatarStyle.DEFAULT.withCape(true),
          AccessorySlot.BACK, null, () -> selectedAvatar().cape(),
          () -> equipSelection(selectedAvatar().withCape(true))));
    }
    // A count of one means only the removal tile was added, so the user is pointed to the
    // marketplace.
    if (grid.getComponentCount() == 1) {
      grid.add(new JLabel("Compra accesorios en Marketplace."));
    }
    // Capping the height at the preferred size stops the BoxLayout in galleryScroll from
    // stretching a short grid over the whole pane.
    grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, grid.getPreferredSize().height));
    return galleryScroll(grid);
  }

  /**
   * Same structure as ownedAccessories for garments: one "none" tile per kind, then each owned
   * garment of the filtered kind.
   */
  private JScrollPane ownedClothes(ClothingKind filter) {
    JPanel grid = tileGrid();
    PortalClient active = client;
    // With a filter exactly one removal tile is added; without one, one per clothing kind.
    for (ClothingKind kind : ClothingKind.values()) {
      if (filter == null || filter == kind) {
        grid.add(new ItemTile("Sin " + kind.title.toLowerCase(Locale.ROOT), "Quitar",
            AvatarStyle.DEFAULT, null, null,
            () -> kind.value(selectedAvatar()).isEmpty(),
            () -> equipSelection(kind.equip(selectedAvatar(), ""))));
      }
    }
    // Garments come from the profile, so items bought or uploaded since the last rebuild appear
    // only after the next one.
    for (PortalProtocol.ShirtInfo item : profile.shirts()) {
      if (filter == null || filter == item.kind()) {
        grid.add(new ItemTile(item.name(), "Pulsar para equipar",
            item.kind().equip(AvatarStyle.DEFAULT, item.id()), null, active::clothingBytes,
            () -> item.kind().value(selectedAvatar()).equals(item.id()),
            () -> equipSelection(item.kind().equip(selectedAvatar(), item.id()))));
      }
    }
    grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, grid.getPreferredSize().height));
    return galleryScroll(grid);
  }

  /**
   * Applies a style chosen from a gallery. The draft is dropped, the style becomes the source for
   * the parts without combos, the combos are synced to it, and the save is queued.
   */
  private void equipSelection(AvatarStyle style) {
    shirtDraft = null;
    shirtDraftId = "";
    // Must be set before the combos, because their listeners rebuild the preview from
    // selectedAvatar, which reads accessoryDraft.
    accessoryDraft = style;
    adminCape.setSelected(style.cape());
    hats.setSelectedIndex(Math.max(0, hatIds.indexOf(style.hat())));
    shirts.setSelectedIndex(Math.max(0, shirtIds.indexOf(style.shirt())));
    tops.setSelectedIndex(Math.max(0, topIds.indexOf(style.top())));
    pants.setSelectedIndex(Math.max(0, pantsIds.indexOf(style.pants())));
    updateAvatarPreview();
    queueEquip(selectedAvatar());
    tabs.repaint();
  }

  /**
   * Debounces saving: several clicks within 120 ms restart the timer each time, so only the last
   * style is sent, as one request.
   */
  private void queueEquip(AvatarStyle style) {
    queuedAppearance = style;
    equipGeneration = generation;
    // restart resets the delay even if the timer is already running.
    equipQueue.restart();
  }

  /**
   * Sends the queued style when the timer fires. A style from an older generation or from a
   * signed-out session is discarded; while another request runs, the timer keeps repeating and the
   * style stays queued for the next tick.
   */
  private void flushEquip() {
    if (client == null || queuedAppearance == null || equipGeneration != generation) {
      equipQueue.stop();
      queuedAppearance = null;
      return;
    }
    // Returns without stopping the timer, so the next 120 ms tick tries again.
    if (busy) {
      return;
    }
    AvatarStyle selected = queuedAppearance;
    queuedAppearance = null;
    equipQueue.stop();
    PortalClient active = client;
    run(() -> {
      // Missing garment textures are downloaded first so the preview can draw the new style once
      // the server confirms it.
      for (String id : selected.clothes()) {
        if (!ClothingTextures.loaded(id)) {
          active.clothingBytes(id);
        }
      }
      return active.appearance(selected);
    }, updated -> {
      profile = updated;
      header();
      // If the user queued another change or imported a draft while this was saving, the preview
      // keeps showing that newer local state.
      if (queuedAppearance == null && shirtDraft == null) {
        preview.setStyle(selectedAvatar());
      }
      // The shop preview, if built, follows the saved appearance.
      if (shopPreview != null) {
        shopPreview.setStyle(updated.style());
      }
      tabs.repaint();
      message("Equipado y guardado.", false);
    });
  }

  /**
   * Redraws the avatar preview from the combos. It returns early before the editor is built
   * (hatIds empty) and while a combo is being repopulated and reports index -1.
   */
  private void updateAvatarPreview() {
    if (hatIds.isEmpty() || head.getSelectedIndex() < 0 || skin.getSelectedIndex() < 0
        || torso.getSelectedIndex() < 0
        || legs.getSelectedIndex() < 0) {
      return;
    }
    // hats can briefly be out of step with hatIds during a rebuild; a mismatch skips this redraw
    // instead of reading a wrong id.
    int selected = hats.getSelectedIndex();
    if (selected < 0 || selected >= hatIds.size()) {
      return;
    }
    AvatarStyle style = selectedAvatar();
    // A draft is shown on top of the current selection in its own slot, using the id registered
    // locally at import.
    preview.setStyle(shirtDraft == null ? style : shirtDraftKind.equip(style, shirtDraftId));
  }

  private void loadSelectedShirt() {
    if (busy || shirtDraft != null) {
      return;
    }
    for (String id : selectedAvatar().clothes()) {
      if (!ClothingTextures.loaded(id)) {
        PortalClient active = client;
        // Downloads one missing texture; its callback redraws and calls this method again, so
        // textures are fetched one by one until all are cached.
        run(() -> active.clothingBytes(id), bytes -> {
          updateAvatarPreview();
          loadSelectedShirt();
        });
        // Only one request is started per call, since run would drop any further ones while busy.
        return;
      }
    }
  }

  /**
   * An empty string means no shirt, which also covers a combo index that is out of step with
   * shirtIds.
   */
  private String selectedShirt() {
    int index = shirts.getSelectedIndex();
    return index >= 0 && index < shirtIds.size() ? shirtIds.get(index) : "";
  }

  /**
   * Combines the combo selections with the parts kept in accessoryDraft. The cape applies only
   * when the role is ADMIN, whatever the checkbox says.
   */
  private AvatarStyle selectedAvatar() {
    return new AvatarStyle(head.getSelectedIndex(), skin.getSelectedIndex(),
        torso.getSelectedIndex(), legs.getSelectedIndex(),
        hatIds.get(Math.max(0, hats.getSelectedIndex())),
        profile.role().equals("ADMIN") && adminCape.isSelected(), selectedShirt(),
        selectedId(tops, topIds), selectedId(pants, pantsIds), accessoryDraft.back(),
        accessoryDraft.front(), accessoryDraft.shoulder(), accessoryDraft.face(),
        accessoryDraft.leftArmColor(), accessoryDraft.rightArmColor(),
        accessoryDraft.rightLegColor(), accessoryDraft.body(), accessoryDraft.animation());
  }

  /**
   * Loads a PNG for a local try-on. Nothing is sent to the server; the image is normalized for the
   * chosen kind and registered under a fresh random id so the preview can draw it before it is
   * saved.
   */
  private void importShirt() {
    if (busy) {
      return;
    }
    ClothingKind kind = (ClothingKind) importKind.getSelectedItem();
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(kind.title + " \u00b7 PNG " + kind.size + " x " + kind.size);
    chooser.setFileFilter(new FileNameExtensionFilter("Imagen PNG", "png"));
    if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    Path file = chooser.getSelectedFile().toPath();
    try {
      // The size is checked from file metadata before reading, so large files are rejected without
      // loading them.
      if (Files.size(file) > ClothingImage.MAX_BYTES) {
        throw new IOException("El PNG supera el tamano maximo permitido.");
      }
      byte[] png;
      try (InputStream data = Files.newInputStream(file)) {
        // readNBytes caps how much is read even if the file grew after the size check;
        // ClothingImage.normalize then validates and converts the bytes for the kind.
        png = ClothingImage.normalize(data.readNBytes(1_200_001), kind);
      }
      // A random id keeps each import apart in the texture cache, so a second import cannot reuse
      // the first one's texture.
      String id = UUID.randomUUID().toString();
      ClothingTextures.register(id, png);
      shirtDraft = png;
      shirtDraftId = id;
      shirtDraftKind = kind;
      shirtName.setText("Mi " + kind.title.toLowerCase(Locale.ROOT));
      shirtDraftInfo.setText("Vista previa local \u00b7 todavia sin guardar");
      updateAvatarPreview();
      message("Revisa tu camiseta en 2D o 3D y pulsa Guardar prenda y equipar.", false);
    } catch (IOException e) {
      message(e.getMessage(), true);
    }
  }

  /**
   * Rebuilds one garment combo and its parallel id list from the owned clothing of one kind, with
   * "none" at index 0 mapped to the empty id. The selection is restored before the listener is
   * attached, so restoring it triggers nothing.
   */
  private void fillClothes(JComboBox<String> combo, List<String> ids,
      ClothingKind kind, String selected) {
    for (ActionListener listener : combo.getActionListeners()) {
      combo.removeActionListener(listener);
    }
    combo.removeAllItems();
    ids.clear();
    combo.addItem("Sin " + kind.title.toLowerCase(Locale.ROOT));
    ids.add("");
    for (PortalProtocol.ShirtInfo item : profile.shirts()) {
      if (item.kind() == kind) {
        combo.addItem(item.name());
        ids.add(item.id());
      }
    }
    // A garment that is no longer owned gives -1 and falls back to "none".
    combo.setSelectedIndex(Math.max(0, ids.indexOf(selected)));
    // Like the shirts combo, a change discards the draft and fetches missing textures.
    combo.addActionListener(event -> {
      shirtDraft = null;
      shirtDraftId = "";
      updateAvatarPreview();
      loadSelectedShirt();
    });
  }

  /**
   * An empty string means nothing selected or an index outside the id list.
   */
  private static String selectedId(JComboBox<String> combo, List<String> ids) {
    int i = combo.getSelectedIndex();
    return i >= 0 && i < ids.size() ? ids.get(i) : "";
  }

  /**
   * Lets a creator set the price and sale state of garments they made. Only clothing whose creator
   * matches the profile name is offered, and the form starts with the first one's current values.
   */
  private void publishClothes() {
    List<PortalProtocol.ShirtInfo> own = profile.shirts().stream()
        .filter(item -> item.creator().equals(profile.name())).toList();
    if (own.isEmpty()) {
      message("Primero importa y guarda una prenda propia.", true);
      return;
    }
    JComboBox<String> choices = new JComboBox<>(own.stream()
        .map(item -> item.name() + " \u00b7 " + item.kind().title)
        .toArray(String[]::new));
    JTextField price = new JTextField(Long.toString(own.get(0).price()));
    JCheckBox listed = new JCheckBox("En venta en Marketplace", own.get(0).listed());
    // Switching the garment reloads its own saved price and listed state into the form.
    choices.addActionListener(event -> {
      PortalProtocol.ShirtInfo item = own.get(choices.getSelectedIndex());
      price.setText(Long.toString(item.price()));
      listed.setSelected(item.listed());
    });
    JPanel panel = form();
    row(panel, "Prenda propia", choices);
    row(panel, "Precio en Bricks (0 = gratis)", price);
    panel.add(listed);
    panel.add(new JLabel("Cada compra abona el precio completo a tu cuenta."));
    if (JOptionPane.showConfirmDialog(frame, I18n.dialog(panel), I18n.tr("Publicar ropa"),
        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
      return;
    }
    try {
      String text = price.getText().trim();
      // Only 1 to 16 ASCII digits are accepted, which excludes signs, decimals and values beyond
      // the range of long, so parseLong cannot overflow.
      if (!text.matches("[0-9]{1,16}")) {
        throw new NumberFormatException();
      }
      long value = Long.parseLong(text);
      // "9000000000000001" passes the digit check but goes over this limit and gets the same error
      // message.
      if (value > 9000000000000000L) {
        throw new NumberFormatException();
      }
      String id = own.get(choices.getSelectedIndex()).id();
      boolean onSale = listed.isSelected();
      run(() -> client.publishClothing(id, value, onSale), updated -> {
        profile = updated;
        home();
        tabs.setSelectedIndex(1);
        message(onSale ? "Prenda publicada en Marketplace."
            : "Prenda retirada de la venta; sus compradores la conservan.", false);
      });
    } catch (NumberFormatException e) {
      message("Escribe un precio entero entre 0 y 9000000000000000", true);
    }
  }

  /**
   * Saves the plain base template, without the guide zones.
   */
  private void saveShirtTemplate() {
    saveClothingTemplate(false);
  }

  /**
   * Writes a template PNG for the selected clothing kind, with guide zones when guide is true. The
   * suggested file name combines the template type, the kind's name and its size.
   */
  private void saveClothingTemplate(boolean guide) {
    ClothingKind kind = (ClothingKind) importKind.getSelectedItem();
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Guardar plantilla transparente de camiseta");
    chooser.setSelectedFile(new File(
        (guide ? "Guia-" : "Base-") + kind.name() + "-Tumbriki-" + kind.size + ".png"));
    if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    Path file = chooser.getSelectedFile().toPath();
    // The extension is added when missing; the overwrite check below looks at the final name, so
    // "shirt" is tested as "shirt.png".
    if (!file.toString().toLowerCase(Locale.ROOT).endsWith(".png")) {
      file = Path.of(file + ".png");
    }
    // Declining the overwrite prompt cancels the save.
    if (Files.exists(file) && JOptionPane.showConfirmDialog(frame,
        I18n.dialog("El archivo ya existe. \u00bfReemplazarlo?"), I18n.tr("Guardar plantilla"),
        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }
    try {
      ImageIO.write(ClothingAtlas.template(kind, guide), "png", file.toFile());
      message(guide ? "Guia guardada. Quita guias y textos antes de importar."
          : "Base guardada. Dibuja tu ropa y conserva PNG " + kind.size + " x " + kind.size + ".", false);
    } catch (IOException e) {
      message("No se pudo guardar la plantilla: " + e.getMessage(), true);
    }
  }

  /**
   * Account tab: name, role and balance, a password change for registered users, and a balance
   * editor for the owner account.
   */
  private JPanel account() {
    JPanel panel = form();
    panel.setBorder(new EmptyBorder(28, 32, 28, 32));
    panel.setBackground(PAPER);
    panel.add(new JLabel("Cuenta: " + Protocol.displayName(profile.name())));
    panel.add(new JLabel("Acceso: " + profile.role()));
    panel.add(new JLabel("Saldo: " + Bricks.format(profile.bricks())
        + " Bricks. Puedes comprar accesorios en Marketplace."));
    // Guests get no password change, only a hint about registering.
    if (profile.role().equals("GUEST")) {
      panel.add(new JLabel("Tu aspecto y saldo son temporales. Cierra sesi\u00f3n para registrarte."));
    } else {
      panel.add(button("Cambiar contrase\u00f1a", () -> {
        JPasswordField old = new JPasswordField(20);
        JPasswordField next = new JPasswordField(20);
        JPasswordField repeat = new JPasswordField(20);
        JPanel form = form();
        row(form, "Contrase\u00f1a actual", old);
        row(form, "Nueva contrase\u00f1a", next);
        row(form, "Repite la nueva", repeat);
        if (JOptionPane.showConfirmDialog(frame, I18n.dialog(form), I18n.tr("Cambiar contrase\u00f1a"),
            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
          return;
        }
        String current = new String(old.getPassword());
        String password = new String(next.getPassword());
        if (!password.equals(new String(repeat.getPassword()))) {
          message("Las contrase\u00f1as no coinciden.", true);
          return;
        }
        // The current password is sent along, so the server checks it and its refusal becomes the
        // error message.
        run(() -> {
          client.password(current, password);
          return true;
        }, ok -> message("Contrase\u00f1a actualizada.", false));
      }));
    }
    // Sets the owner's own balance to an exact value, not by adding, using the same digit and
    // upper-bound checks as the clothing price.
    if (isOwner()) {
      panel.add(button("Administrar mis Bricks", () -> {
        String value = JOptionPane.showInputDialog(frame,
            I18n.dialog("Cantidad exacta de Bricks (0 a 9000000000000000)"), Long.toString(profile.bricks()));
        if (value == null) {
          return;
        }
        try {
          if (!value.trim().matches("[0-9]{1,16}")) {
            throw new NumberFormatException();
          }
          long amount = Long.parseLong(value.trim());
          if (amount > 9000000000000000L) {
            throw new NumberFormatException();
          }
          // After the update the home is rebuilt and reopened on tab 4, the account tab.
          run(() -> client.balance(amount), p -> {
            profile = p;
            home();
            cards.show(root, "home");
            tabs.setSelectedIndex(4);
            message("Saldo actualizado: " + Bricks.format(p.bricks()) + " Bricks.", false);
          });
        } catch (NumberFormatException e) {
          message("Escribe una cantidad v\u00e1lida, sin puntos ni letras.", true);
        }
      }));
    }
    return panel;
  }

  /**
   * Requires both the ADMIN role and one fixed account name; any other admin sees neither the
   * owner tab nor the balance editor.
   */
  private boolean isOwner() {
    return profile != null && profile.role().equals("ADMIN")
        && profile.name().equals("Tumbriki");
  }

  /**
   * Owner tools, all aimed at the user typed in the target field: look up, grant or remove admin,
   * gift Bricks, gift any marketplace accessory, or gift clothing the owner made.
   */
  private JPanel ownerPanel() {
    JPanel panel = new JPanel(new BorderLayout(12, 12));
    panel.setBackground(PAPER);
    panel.setBorder(new EmptyBorder(16, 20, 16, 20));
    JTextField target = new JTextField(16);
    JTextField amount = new JTextField("50", 12);
    JLabel result = new JLabel("Solo tu cuenta Tumbriki puede cambiar permisos o regalar articulos.");
    JPanel controls = form();
    controls.setOpaque(false);
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    row.setOpaque(false);
    row.add(new JLabel("Usuario destinatario"));
    row.add(target);
    // Looking up goes straight to sendOwnerAction; every changing action passes through
    // confirmOwnerAction first.
    row.add(button("Ver usuario", () -> sendOwnerAction("LOOKUP", target.getText().trim(), "", result)));
    controls.add(row);
    JPanel roles = new JPanel(new FlowLayout(FlowLayout.LEFT));
    roles.setOpaque(false);
    roles.add(button("Hacer administrador", () -> confirmOwnerAction("ADMIN", target.getText().trim(),
        "true", "Nombrar administrador", result)));
    roles.add(button("Quitar administrador", () -> confirmOwnerAction("ADMIN", target.getText().trim(),
        "false", "Retirar permiso de administrador", result)));
    controls.add(roles);
    JPanel cash = new JPanel(new FlowLayout(FlowLayout.LEFT));
    cash.setOpaque(false);
    cash.add(new JLabel("Bricks a regalar"));
    cash.add(amount);
    cash.add(button("Regalar Bricks", () -> {
      String value = amount.getText().trim();
      try {
        // A gift must be at least 1 Brick and no more than the same upper bound used for prices.
        if (!value.matches("[0-9]{1,16}") || Long.parseLong(value) < 1
            || Long.parseLong(value) > 9000000000000000L) {
          throw new NumberFormatException();
        }
        confirmOwnerAction("BRICKS", target.getText().trim(), value,
            "Agregar " + value + " Bricks al saldo", result);
      } catch (NumberFormatException e) {
        message("Cantidad de Bricks no valida.", true);
      }
    }));
    controls.add(cash);
    controls.add(result);
    panel.add(controls, BorderLayout.NORTH);
    JTabbedPane gifts = new JTabbedPane();
    JPanel accessories = new JPanel(new GridLayout(0, 4, 10, 10));
    accessories.setOpaque(false);
    PortalClient active = client;
    // The full marketplace catalog is offered here, not just the owner's inventory.
    for (Marketplace.Item item : Marketplace.ITEMS) {
      accessories.add(new ItemTile(item.title(), "Pulsar para regalar",
          Marketplace.equip(AvatarStyle.DEFAULT, item), item.slot(), active::clothingBytes, null,
          () -> confirmOwnerAction("ACCESSORY", target.getText().trim(), item.id(),
              "Regalar " + item.title(), result)));
    }
    JScrollPane accessoryScroll = new JScrollPane(accessories);
    accessoryScroll.getVerticalScrollBar().setUnitIncrement(24);
    gifts.addTab("Regalar accesorios", accessoryScroll);
    JPanel clothes = new JPanel(new GridLayout(0, 4, 10, 10));
    clothes.setOpaque(false);
    // Only the owner's own creations are giftable, and items FounderWardrobe marks as exclusive
    // are left out.
    for (PortalProtocol.ShirtInfo item : profile.shirts()) {
      if (item.creator().equals(profile.name())
          && !FounderWardrobe.exclusive(item.id())) {
        clothes.add(new ItemTile(item.name(), "Pulsar para regalar",
            item.kind().equip(AvatarStyle.DEFAULT, item.id()), null, active::clothingBytes, null,
            () -> confirmOwnerAction("CLOTHES", target.getText().trim(), item.id(),
                "Regalar " + item.name(), result)));
      }
    }
    JScrollPane clothesScroll = new JScrollPane(clothes);
    clothesScroll.getVerticalScrollBar().setUnitIncrement(24);
    gifts.addTab("Regalar mi ropa", clothesScroll);
    panel.add(gifts, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Checks the target name locally and asks for a yes/no confirmation, naming the action and the
   * target, before sending anything.
   */
  private void confirmOwnerAction(String action, String target, String value,
      String description, JLabel result) {
    if (!PlatformStore.validName(target)) {
      message("Escribe el usuario destinatario.", true);
      return;
    }
    if (JOptionPane.showConfirmDialog(frame, I18n.dialog(description + " a " + target + "?"),
        I18n.tr("Confirmar accion de propietario"), JOptionPane.YES_NO_OPTION)
        == JOptionPane.YES_OPTION) {
      sendOwnerAction(action, target, value, result);
    }
  }

  /**
   * Sends one owner action and shows the target's resulting name, role and balance in the result
   * label.
   */
  private void sendOwnerAction(String action, String target, String value, JLabel result) {
    if (!isOwner() || !PlatformStore.validName(target)) {
      message("Usuario no valido.", true);
      return;
    }
    // The same token is reused until the action succeeds, so a retried request is not applied twice.
    String key = target.toLowerCase(Locale.ROOT) + ":" + action + ":" + value;
    // The key lowercases the target, so "User1" and "user1" share a token: gifting 50 Bricks to
    // either gives "user1:BRICKS:50".
    String token = ownerOperationTokens.computeIfAbsent(key, ignored -> UUID.randomUUID().toString());
    run(() -> client.ownerAction(action, target, value, token), updated -> {
      // The token is removed only on success; a failed request leaves it, so repeating the same
      // action reuses it.
      ownerOperationTokens.remove(key);
      result.setText(updated.name() + " \u00b7 " + (updated.admin() ? "ADMIN" : "Cuenta") + " \u00b7 "
          + Bricks.format(updated.bricks()) + " Bricks");
      message(action.equals("LOOKUP") ? "Usuario consultado."
          : "Accion aplicada. El usuario conserva su aspecto y recibe el regalo en su inventario.", false);
    });
  }

  /**
   * Marketplace tab with four sections. The clothing section is the only one that loads from the
   * server, and only when it is shown.
   */
  private JPanel marketplace() {
    JPanel root = new JPanel(new BorderLayout());
    JTabbedPane sections = new JTabbedPane();
    sections.addTab("Accesorios", accessoryShop());
    ClothesView clothing = new ClothesView();
    sections.addTab("Ropa", clothing.panel);
    sections.addTab("Personajes", marketCollection(AvatarCatalog.Kind.BODY));
    sections.addTab("Animaciones", marketCollection(AvatarCatalog.Kind.ANIMATION));
    // The listener is attached before the saved section is restored, so restoring section 1 fires
    // it and starts a load.
    sections.addChangeListener(event -> {
      marketSection = sections.getSelectedIndex();
      if (marketSection == 1) {
        clothing.load();
      }
    });
    // When section 1 is restored, the deferred call queues another load after the current event;
    // ClothesView's revision counter lets only the latest result render.
    sections.setSelectedIndex(marketSection);
    if (marketSection == 1) {
      SwingUtilities.invokeLater(clothing::load);
    }
    root.add(sections);
    return root;
  }

  /**
   * Shop page for characters or animations, with a separate preview that starts from the saved
   * style.
   */
  private JPanel marketCollection(AvatarCatalog.Kind kind) {
    JPanel panel = new JPanel(new BorderLayout(12, 12));
    panel.setBackground(PAPER);
    panel.setBorder(new EmptyBorder(16, 16, 16, 16));
    AvatarPreviewPanel display = new AvatarPreviewPanel(true, value -> {
    });
    display.setStyle(profile.style());
    display.setPreferredSize(new Dimension(300, 440));
    panel.add(collection(kind, display, false), BorderLayout.CENTER);
    panel.add(display, BorderLayout.EAST);
    return panel;
  }

  /**
   * Builds a gallery of AvatarCatalog items. Inside the avatar tab (inAvatar) equipping changes
   * the local selection and is queued; in the marketplace it is saved on the server at once. Items
   * not owned can only be previewed or bought.
   */
  private JPanel collection(AvatarCatalog.Kind kind, AvatarPreviewPanel display, boolean inAvatar) {
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setOpaque(false);
    JPanel grid = tileGrid();
    if (kind == AvatarCatalog.Kind.ANIMATION) {
      JPanel controls = new JPanel(new FlowLayout());
      controls.setOpaque(false);
      JComboBox<String> demo = new JComboBox<>(new String[] {"Quieto", "Caminar", "Correr", "Saltar"});
      demo.setSelectedIndex(1);
      demo.addActionListener(e -> display.setMotionPreview(demo.getSelectedIndex()));
      controls.add(new JLabel("Vista previa"));
      controls.add(demo);
      panel.add(controls, BorderLayout.NORTH);
    }
    for (AvatarCatalog.Item item : AvatarCatalog.visible(kind, profile.name())) {
      // Variant 0 is treated as owned without an inventory entry, so the default character and
      // animation are always equippable.
      boolean owned = item.variant() == 0 || profile.inventory().contains(item.id());
      AvatarStyle tileStyle = item.equip(profile.style());
      JPanel card = new JPanel(new BorderLayout(0, 6));
      card.setOpaque(false);
      // Preview only: the item is shown on the current selection (avatar tab) or the saved style
      // (shop), and nothing is saved.
      Runnable show = () -> {
        display.setStyle(item.equip(inAvatar ? selectedAvatar() : profile.style()));
        display.setMotionPreview(kind == AvatarCatalog.Kind.ANIMATION ? 1 : 0);
      };
      // In the avatar tab, equipSelection queues the save; in the shop, the appearance is saved
      // immediately and shopUpdated rebuilds the home.
      Runnable equip = () -> {
        if (inAvatar) {
          equipSelection(item.equip(selectedAvatar()));
          display.setMotionPreview(kind == AvatarCatalog.Kind.ANIMATION ? 1 : 0);
        } else {
          // If another request is running, run drops this one and nothing is saved.
          run(() -> client.appearance(item.equip(profile.style())), this::shopUpdated);
        }
      };
      // Clicking the tile equips items the user owns and only previews the rest.
      card.add(new ItemTile(item.name(), item.exclusive() ? "Exclusivo de Tumbriki"
          : owned ? "Pulsar para equipar" : Bricks.format(item.price()) + " Bricks", tileStyle, null,
          client::clothingBytes, () -> owned && item.value(inAvatar ? selectedAvatar() : profile.style())
              == item.variant(),
          owned ? equip : show), BorderLayout.CENTER);
      JButton action = button(owned ? "Equipar"
          : item.exclusive() ? "Fuera de venta"
              : "Comprar \u00b7 " + Bricks.format(item.price()) + " Bricks", () -> {
                if (owned) {
                  equip.run();
                } else if (JOptionPane.showConfirmDialog(frame,
                    I18n.dialog("\u00bfComprar " + item.name() + " por " + item.price()
                        + " Bricks?"), I18n.tr("Confirmar compra"), JOptionPane.OK_CANCEL_OPTION)
                    == JOptionPane.OK_OPTION) {
                  // The server performs the purchase and returns the updated profile; the home is
                  // rebuilt and reopened on the avatar or marketplace tab, matching where the
                  // purchase was made.
                  run(() -> client.buy(item.id()), updated -> {
                    profile = updated;
                    home();
                    tabs.setSelectedIndex(inAvatar ? 1 : 3);
                    message("Comprado, equipado y guardado.", false);
                  });
                }
              });
      // Owned items can always be equipped; a purchase needs a non-exclusive item and a non-guest
      // account.
      action.setEnabled(owned
          || (!item.exclusive() && !profile.role().equals("GUEST")));
      card.add(action, BorderLayout.SOUTH);
      grid.add(card);
    }
    JScrollPane scroll = new JScrollPane(grid);
    scroll.setBorder(null);
    scroll.getVerticalScrollBar().setUnitIncrement(24);
    panel.add(scroll, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Accessory shop: a shared try-on preview on the right and one grid per slot plus "all". The
   * preview is stored in shopPreview so flushEquip can update it after a save.
   */
  private JPanel accessoryShop() {
    JPanel panel = new JPanel(new BorderLayout(12, 12));
    panel.setBackground(PAPER);
    panel.setBorder(new EmptyBorder(16, 16, 16, 16));
    // The preview keeps the 3D setting in shopThreeD, which ClothesView's preview also uses.
    shopPreview = new AvatarPreviewPanel(shopThreeD, value -> shopThreeD = value);
    shopPreview.setStyle(profile.style());
    shopPreviewName = new JLabel("Tu aspecto actual", SwingConstants.CENTER);
    JPanel side = new JPanel(new BorderLayout(8, 8));
    side.setOpaque(false);
    side.setPreferredSize(new Dimension(290, 440));
    side.add(shopPreviewName, BorderLayout.NORTH);
    side.add(shopPreview, BorderLayout.CENTER);
    side.add(button("Quitar prueba", () -> {
      shopPreview.setStyle(profile.style());
      shopPreviewName.setText("Tu aspecto actual");
    }), BorderLayout.SOUTH);
    panel.add(side, BorderLayout.EAST);

    JTabbedPane categories = new JTabbedPane();
    categories.addTab("Todos", accessoryMarketGrid(null, shopPreview));
    for (AccessorySlot slot : AccessorySlot.values()) {
      categories.addTab(slot.title, accessoryMarketGrid(slot, shopPreview));
    }
    // The saved index is clamped to the tabs that exist before it is restored.
    categories.setSelectedIndex(Math.max(0,
        Math.min(accessoryCategory, categories.getTabCount() - 1)));
    categories.addChangeListener(event -> accessoryCategory = categories.getSelectedIndex());
    panel.add(categories, BorderLayout.CENTER);
    panel.add(new JLabel("Pulsa una imagen para probar; comprar requiere confirmar el precio."),
        BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Grid of every marketplace accessory, optionally limited to one slot. Owned items are equipped
   * and saved at once, and the others are tried on in the shared preview.
   */
  private JScrollPane accessoryMarketGrid(AccessorySlot filter, AvatarPreviewPanel display) {
    JPanel items = new JPanel(new GridLayout(0, 2, 12, 12));
    items.setOpaque(false);
    PortalClient active = client;
    for (Marketplace.Item item : Marketplace.ITEMS) {
      if (filter != null && item.slot() != filter) {
        continue;
      }
      JPanel card = form();
      card.setBackground(Color.WHITE);
      // Ownership is fixed when the grid is built; buying rebuilds the whole home, and with it
      // this grid.
      boolean owned = profile.inventory().contains(item.id());
      // The equip starts from the saved style, not from the preview, so try-ons are never saved
      // with it.
      Runnable equip = () -> run(() -> client.appearance(Marketplace.equip(profile.style(), item)),
          this::shopUpdated);
      // Try-ons add up: each one equips the item on whatever the preview shows, so a hat and then
      // a face accessory can be seen together.
      Runnable show = () -> {
        display.setStyle(Marketplace.equip(display.getStyle(), item));
        shopPreviewName.setText("Probando: " + item.title());
      };
      card.add(new ItemTile(item.title(), Bricks.format(item.price()) + " Bricks",
          Marketplace.equip(AvatarStyle.DEFAULT, item), item.slot(), active::clothingBytes,
          () -> owned && item.slot().value(profile.style()) == item.hat(),
          owned ? equip : show));
      JButton buy = button(owned ? "Equipar" : "Comprar \u00b7 " + Bricks.format(item.price()),
          () -> {
            if (owned) {
              equip.run();
            } else if (JOptionPane.showConfirmDialog(frame,
                I18n.dialog("\u00bfComprar " + item.title() + " por " + item.price() + " Bricks?"),
                I18n.tr("Confirmar compra"), JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.OK_OPTION) {
              run(() -> client.buy(item.id()), this::shopUpdated);
            }
          });
      // Guests can try items on but cannot buy or equip here.
      buy.setEnabled(!profile.role().equals("GUEST"));
      card.add(buy);
      items.add(card);
    }
    JScrollPane scroll = new JScrollPane(items);
    scroll.setBorder(null);
    scroll.getVerticalScrollBar().setUnitIncrement(24);
    return scroll;
  }

  /**
   * Paged search of clothing published by creators, with a try-on preview. Each load gets a
   * revision number; results from older requests are not rendered, and a load that arrives while
   * busy is retried by a short timer.
   */
  private final class ClothesView {
    final JPanel panel = new JPanel(new BorderLayout(12, 12));
    final JPanel items = new JPanel(new GridLayout(0, 2, 12, 12));
    final JTextField query = new JTextField(16);
    final JLabel pages = new JLabel(" ");
    final AvatarPreviewPanel avatar = new AvatarPreviewPanel(shopThreeD,
        value -> shopThreeD = value);
    int page;
    /**
     * Incremented on every load call, including calls that were deferred.
     */
    int revision;
    boolean loaded;
    /**
     * Retries a deferred load. It stops itself when signed out, and while busy it keeps ticking
     * every 120 ms until load can run.
     */
    final Timer reload = new Timer(120, event -> {
      if (client == null) {
        ((Timer) event.getSource()).stop();
      } else if (!busy) {
        ((Timer) event.getSource()).stop();
        load();
      }
    });

    ClothesView() {
      panel.setBackground(PAPER);
      panel.setBorder(new EmptyBorder(18, 18, 18, 18));
      items.setOpaque(false);
      JPanel search = new JPanel(new FlowLayout(FlowLayout.LEFT));
      search.setOpaque(false);
      search.add(new JLabel("Nombre o creador"));
      search.add(query);
      search.add(button("Buscar", () -> {
        page = 0;
        load();
      }));
      query.addActionListener(event -> {
        page = 0;
        load();
      });
      panel.add(search, BorderLayout.NORTH);
      JScrollPane scroll = new JScrollPane(items);
      scroll.setBorder(null);
      scroll.getVerticalScrollBar().setUnitIncrement(24);
      JTabbedPane categories = new JTabbedPane();
      // The tabs only act as category selectors: their panels stay empty apart from the one shared
      // scroll pane.
      for (String name : new String[] {"Todos", "Pantalones", "Camisas", "Camisetas"}) {
        categories.addTab(name, new JPanel(new BorderLayout()));
      }
      // A component can have a single parent, so the shared scroll pane is placed in the restored
      // tab here and moved on each tab change below.
      categories.setSelectedIndex(clothesCategory);
      ((JPanel) categories.getSelectedComponent()).add(scroll);
      // Changing category moves the results, resets to the first page and reloads with the new
      // type.
      categories.addChangeListener(event -> {
        clothesCategory = categories.getSelectedIndex();
        ((JPanel) categories.getSelectedComponent()).add(scroll);
        categories.revalidate();
        page = 0;
        load();
      });
      panel.add(categories, BorderLayout.CENTER);
      JPanel side = new JPanel(new BorderLayout(8, 8));
      side.setOpaque(false);
      side.setPreferredSize(new Dimension(300, 430));
      avatar.setStyle(profile.style());
      side.add(avatar, BorderLayout.CENTER);
      side.add(button("Quitar pruebas", () -> avatar.setStyle(profile.style())),
          BorderLayout.SOUTH);
      panel.add(side, BorderLayout.EAST);
      JPanel paging = new JPanel(new FlowLayout());
      paging.setOpaque(false);
      paging.add(button("Anterior", () -> {
        // Page numbers stop at 0 going back.
        page = Math.max(0, page - 1);
        load();
      }));
      paging.add(pages);
      // Next has no upper bound here; render adopts the page the server returns.
      paging.add(button("Siguiente", () -> {
        page++;
        load();
      }));
      panel.add(paging, BorderLayout.SOUTH);
      items.add(new JLabel("Busca ropa publicada por sus creadores."));
    }

    /**
     * Requests the current query, category and page. Example: a request with revision 1 is running
     * and the user searches again; that call sets revision 2 and arms the timer. Result 1 then
     * fails token == revision and triggers a new load, so the last search is the one shown.
     */
    void load() {
      if (client == null) {
        return;
      }
      // The revision is taken before the busy check, so even a deferred call marks earlier results
      // as stale.
      int token = ++revision;
      // The timer, not run, keeps the request, since run would drop it.
      if (busy) {
        reload.restart();
        return;
      }
      reload.stop();
      String text = query.getText().trim();
      // Maps the category tab index to the type the server expects, in the same order as the tabs.
      String type = new String[] {"ALL", "PANTS", "SHIRT", "PRINT"}[clothesCategory];
      int requested = page;
      run(() -> client.clothingCatalog(text, type, requested), result -> {
        // A stale result is not shown; another load runs with the current inputs.
        if (token == revision) {
          render(result);
        } else {
          load();
        }
      });
    }

    /**
     * Draws one page of results. Ownership is checked against the profile's clothing at render
     * time.
     */
    void render(PortalProtocol.ClothesPage result) {
      loaded = true;
      // The server's page number replaces the local one, which keeps the "next" button from
      // running past the end.
      page = result.page();
      items.removeAll();
      pages.setText("Pagina " + (page + 1) + " \u00b7 " + result.total() + " prendas");
      if (result.items().isEmpty()) {
        items.add(new JLabel("Todavia no hay ropa que coincida con tu busqueda."));
      }
      for (PortalProtocol.ShirtInfo item : result.items()) {
        JPanel card = form();
        card.setBackground(Color.WHITE);
        card.setBorder(new EmptyBorder(18, 18, 18, 18));
        // Ownership is decided by id among the garments in the profile.
        boolean owned = profile.shirts().stream().anyMatch(own -> own.id().equals(item.id()));
        PortalClient active = client;
        card.add(new ItemTile(item.name(), Bricks.format(item.price()) + " Bricks",
            item.kind().equip(AvatarStyle.DEFAULT, item.id()), null, active::clothingBytes,
            () -> owned && item.kind().value(profile.style()).equals(item.id()), () -> {
              // Owned items are saved as worn at once; others are tried on the preview after their
              // texture is downloaded, if it is not cached yet.
              if (owned) {
                run(() -> client.appearance(item.kind().equip(profile.style(), item.id())),
                    PortalMain.this::shopUpdated);
              } else {
                Runnable show = () -> avatar.setStyle(item.kind().equip(avatar.getStyle(), item.id()));
                // Cached textures are shown immediately without a request.
                if (ClothingTextures.loaded(item.id())) {
                  show.run();
                } else {
                  run(() -> client.clothingBytes(item.id()), bytes -> show.run());
                }
              }
            }));
        card.add(new JLabel("Por " + item.creator()));
        JButton buy = button(owned ? "Equipar" : "Comprar y equipar", () -> {
          if (owned) {
            run(() -> client.appearance(item.kind().equip(profile.style(), item.id())),
                PortalMain.this::shopUpdated);
          } else if (JOptionPane.showConfirmDialog(frame,
              I18n.dialog("\u00bfComprar " + item.name() + " por " + item.price()
                  + " Bricks?\nEl creador " + item.creator() + " recibira esa cantidad."),
              I18n.tr("Confirmar compra"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // The price shown is sent with the purchase request along with the id.
            run(() -> client.buyClothing(item.id(), item.price()), PortalMain.this::shopUpdated);
          }
        });
        buy.setEnabled(!profile.role().equals("GUEST"));
        card.add(buy);
        items.add(card);
      }
      items.revalidate();
      items.repaint();
    }
  }

  /**
   * Shared success path for shop actions: the new profile replaces the old one and the home is
   * rebuilt and reopened on the marketplace tab.
   */
  private void shopUpdated(PortalProtocol.Profile updated) {
    profile = updated;
    home();
    cards.show(root, "home");
    tabs.setSelectedIndex(3);
    message("Aspecto y saldo guardados.", false);
  }

  /**
   * Draws one accessory illustration, centred horizontally in the panel.
   */
  private static final class HatPreview extends JPanel {
    final int type;

    HatPreview(int type) {
      this.type = type;
      setOpaque(false);
      setPreferredSize(new Dimension(200, 170));
      setMaximumSize(new Dimension(300, 200));
    }

    @Override
    protected void paintComponent(Graphics original) {
      super.paintComponent(original);
      // Draws on a copy of the Graphics so the antialiasing hint does not stay on the caller's
      // context; the copy is disposed afterwards.
      Graphics2D g = (Graphics2D) original.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      AccessoryIllustration.paint(g, getWidth() / 2, 135, type, 1.0);
      g.dispose();
    }
  }

  /**
   * Creates a draft game from a saved world file. The file is chosen and the title and description
   * are entered on the event thread; the world is loaded and uploaded in the background.
   */
  private void create() {
    if (busy || profile.role().equals("GUEST")) {
      return;
    }
    // The chooser opens in the relative "worlds" directory, where the editor keeps saved worlds.
    JFileChooser chooser = new JFileChooser(Path.of("worlds").toFile());
    chooser.setFileFilter(new FileNameExtensionFilter(
        "Mundos de Tumbriki (*.rvworld)", "rvworld"));
    chooser.setDialogTitle("Elige un mundo guardado desde Tumbriki Studio");
    if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    Path world = chooser.getSelectedFile().toPath().toAbsolutePath();
    JTextField title = new JTextField("Mi juego", 26);
    JTextArea description = new JTextArea(4, 26);
    description.setLineWrap(true);
    JPanel form = form();
    row(form, "Nombre del juego", title);
    row(form, "Descripción", new JScrollPane(description));
    if (JOptionPane.showConfirmDialog(frame, I18n.dialog(form), I18n.tr("Crear borrador"),
        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
      return;
    }
    String name = title.getText();
    // Line breaks become spaces, so the description is sent as a single line.
    String text = description.getText().replace('\n', ' ').replace('\r', ' ');
    // The world is read in the background from its own folder, so a large file does not block the
    // window.
    run(() -> client.create(name, text, new WorldStore(world.getParent()).load(world)), id -> {
      tabs.setSelectedIndex(2);
      myGames.page = 0;
      load(myGames);
      message("Borrador creado. Usa Publicar cuando esté listo.", false);
    });
  }

  /**
   * Covers the game card with the loading overlay; it stays until the engine reports ready or the
   * game is left.
   */
  private void showGameLoading() {
    JPanel glass = (JPanel) frame.getGlassPane();
    glass.removeAll();
    JPanel note = form();
    note.setOpaque(false);
    JLabel label = new JLabel("Cargando bloques\u2026");
    label.setFont(new Font("Dialog", Font.BOLD, 30));
    label.setForeground(GOLD);
    JLabel detail = new JLabel("Preparando escenario y personajes");
    detail.setForeground(Color.WHITE);
    JProgressBar progress = new JProgressBar();
    progress.setIndeterminate(true);
    progress.setPreferredSize(new Dimension(370, 22));
    note.add(label);
    note.add(Box.createVerticalStrut(18));
    note.add(detail);
    note.add(Box.createVerticalStrut(18));
    note.add(progress);
    note.add(Box.createVerticalStrut(18));
    note.add(button("Volver al inicio", this::leaveGame));
    glass.add(note);
    glass.setVisible(true);
    root.revalidate();
    root.repaint();
  }

  /**
   * Opens a game in the embedded 3D view. The first join creates the engine, its canvas and the
   * game card; later joins hand the new connection to the same engine. Only one game can be
   * opening or open at a time.
   */
  private void join(PortalProtocol.GameCard info) {
    // busy also counts, because the join request itself goes through run.
    if (busy || game != null) {
      message("Ya hay una partida abriéndose o abierta.", true);
      return;
    }
    if (engineFailed) {
      message("Reinicia Tumbriki para volver a abrir la vista 3D.", true);
      return;
    }
    loadingDetail.setText("Conectando a " + info.title());
    cards.show(root, "loading");
    run(() -> client.join(info.id()), connected -> {
      // Reuse path: the card, title label and canvas from the first join already exist, so only
      // the title and connection change.
      if (engine != null) {
        game = engine;
        gameTitle.setText("  " + info.title());
        cards.show(root, "game");
        showGameLoading();
        engine.joinGame(connected);
        return;
      }
      // engine and game are set together: engine for the rest of the process, game until the match
      // ends.
      OnlineMain opened = new OnlineMain(connected);
      engine = opened;
      game = opened;
      AppSettings settings = new AppSettings(true);
      settings.setTitle("Tumbriki");
      // The render size follows the window, with a minimum of 800 by 480; the height is reduced to
      // leave space for the title bar.
      settings.setResolution(Math.max(800, root.getWidth()), Math.max(480, root.getHeight() - 44));
      settings.setVSync(true);
      settings.setFrameRate(60);
      settings.setSamples(2);
      // A null audio renderer starts the engine without sound.
      settings.setAudioRenderer(null);
      ApplicationIcon.apply(settings);
      opened.setSettings(settings);
      opened.setShowSettings(false);
      opened.setPauseOnLostFocus(false);
      JPanel view = new JPanel(new BorderLayout());
      gamePanel = view;
      JPanel bar = new JPanel(new BorderLayout());
      bar.setBackground(PAPER);
      gameTitle = new JLabel("  " + info.title());
      gameTitle.putClientProperty("html.disable", Boolean.TRUE);
      bar.add(gameTitle, BorderLayout.CENTER);
      bar.add(button("Menú", this::leaveGame), BorderLayout.EAST);
      view.add(bar, BorderLayout.NORTH);
      // Leaving a match keeps the engine running for later joins; the check ignores callbacks from
      // a game that is no longer current.
      opened.onLeft(() -> {
        if (game != opened) {
          return;
        }
        game = null;
        frame.getGlassPane().setVisible(false);
        cards.show(root, client == null ? "login" : "home");
        root.revalidate();
        root.repaint();
        if (client != null) {
          load(selectedCatalog());
        }
      });
      // The engine closed entirely. During shutdown this is where the frame is disposed; otherwise
      // the 3D view cannot be restarted, so joins are blocked from now on.
      opened.onClosed(() -> {
        game = null;
        frame.getGlassPane().setVisible(false);
        if (closing) {
          frame.dispose();
        } else {
          engineFailed = true;
          cards.show(root, client == null ? "login" : "home");
          message("La vista 3D se detuvo. Reinicia Tumbriki para volver a jugar.", true);
        }
      });
      // Engine errors are shown in the status bar.
      opened.onFailure(error -> message(error, true));
      try {
        opened.createCanvas();
        gameCanvas = ((JmeCanvasContext) opened.getContext()).getCanvas();
        gameCanvas.setPreferredSize(new Dimension(1000, 600));
        gameCanvas.setFocusable(true);
        // Losing focus is forwarded to the engine through its queue, so the change is handled on
        // the render thread.
        gameCanvas.addFocusListener(new FocusAdapter() {
          @Override
          public void focusLost(FocusEvent event) {
            opened.enqueue(opened::loseFocus);
          }
        });
        view.add(gameCanvas, BorderLayout.CENTER);
        root.add(view, "game");
        cards.show(root, "game");
        showGameLoading();
        // The overlay is removed only if this engine is still the current game and the window is
        // not closing.
        opened.onReady(() -> {
          if (game == opened && !closing) {
            frame.getGlassPane().setVisible(false);
            gameCanvas.requestFocusInWindow();
            message("WASD: caminar \u00b7 Espacio: saltar \u00b7 Esc: menú", false);
          }
        });
        opened.startCanvas();
      } catch (RuntimeException e) {
        connected.close();
        game = null;
        engineFailed = true;
        frame.getGlassPane().setVisible(false);
        cards.show(root, "home");
        message("No se pudo cargar la partida: " + e.getMessage(), true);
      }
    });
  }

  /**
   * During a match it asks the engine to exit and lets onLeft restore the home. While still
   * connecting it bumps the generation, so run closes the pending join result instead of opening
   * it.
   */
  private void leaveGame() {
    if (game != null) {
      game.requestExit();
      return;
    }
    // The bump is what cancels a join still in progress.
    generation++;
    cards.show(root, client == null ? "login" : "home");
    frame.getGlassPane().setVisible(false);
  }

  /**
   * Signs out locally at once and tells the server in the background. Queued equips, owner tokens
   * and in-flight results are invalidated, a running game is stopped or asked to leave, and the UI
   * returns to the sign-in card.
   */
  private void logout() {
    queuedAppearance = null;
    equipQueue.stop();
    ownerOperationTokens.clear();
    // Any run task still in flight compares its generation and drops its result.
    generation++;
    // On shutdown the engine is stopped outright; otherwise the leave is queued onto the engine's
    // own thread.
    if (game != null) {
      if (closing) {
        game.stop();
      } else {
        game.enqueue(game::leaveGame);
      }
    }
    PortalClient leaving = client;
    client = null;
    boolean kept = false;
    // On window close the remembered session is kept, so the next start can resume it; an explicit
    // logout deletes it.
    if (!closing) {
      try {
        savedLogin.clear();
      } catch (IOException e) {
        kept = true;
      }
    }
    if (leaving != null) {
      if (closing) {
        leaving.close();
      } else {
        // The logout request runs on a daemon thread, so a slow server does not block the UI and
        // the thread does not keep the JVM alive.
        Thread logout = new Thread(() -> {
          try {
            leaving.logout();
          } catch (IOException ignored) {
          } finally {
            leaving.close();
          }
        }, "Tumbriki-logout");
        logout.setDaemon(true);
        logout.start();
      }
    }
    // Clearing the profile makes header() and isOwner() treat the window as signed out.
    profile = null;
    shirtDraft = null;
    shirtDraftId = "";
    shirtName.setText("");
    cards.show(root, "login");
    loginPassword.setText("");
    registerPassword.setText("");
    repeatPassword.setText("");
    message(kept ? "No se pudo borrar la sesion recordada en este PC." : "Sesión cerrada.", kept);
  }

  /**
   * Runs one Task on a SwingWorker and gives its result to success on the event thread. A second
   * call while one is running is dropped, not queued.
   */
  private <T> void run(Task<T> task, Consumer<T> success) {
    if (busy) {
      return;
    }
    busy = true;
    // The generation at start is compared in done; a result from before a logout or leave is
    // closed if it is AutoCloseable and never reaches success.
    long attempt = generation;
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    message("Conectando...", false);
    new SwingWorker<T, Void>() {
      @Override
      protected T doInBackground() throws Exception {
        return task.run();
      }

      @Override
      protected void done() {
        // busy is cleared before success runs, so a success handler can start the next request;
        // its run then sets busy again.
        busy = false;
        try {
          T result = get();
          // A stale join connection is closed here instead of being opened after the user left.
          if (attempt != generation) {
            if (result instanceof AutoCloseable resource) {
              resource.close();
            }
            frame.setCursor(Cursor.getDefaultCursor());
            return;
          }
          message("Listo.", false);
          success.accept(result);
        } catch (Exception e) {
          // get() wraps task failures in ExecutionException; the cause holds the message that is
          // shown.
          Throwable error = e.getCause() == null ? e : e.getCause();
          // While signed in and not in a game, a failure returns to the home card, which also
          // leaves the loading screen after a failed join.
          if (game == null && client != null) {
            cards.show(root, "home");
          }
          message(error.getMessage() == null ? "No se pudo completar la operación."
              : error.getMessage(), true);
        }
        // If the success handler started another task, busy is true again and the wait cursor
        // stays until that one finishes.
        if (!busy) {
          frame.setCursor(Cursor.getDefaultCursor());
        }
      }
    }.execute();
  }

  /**
   * A single status line for everything: red for errors, teal for the rest, and each message
   * replaces the one before.
   */
  private void message(String text, boolean error) {
    status.setText(text);
    status.setForeground(error ? new Color(164, 36, 36) : TEAL);
  }

  /**
   * A vertical BoxLayout panel, used for stacking forms and cards.
   */
  private static JPanel form() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    return panel;
  }

  /**
   * Adds a left-aligned label and input, one under the other.
   */
  private static void row(JPanel panel, String label, JComponent input) {
    JLabel text = new JLabel(label);
    text.setBorder(new EmptyBorder(8, 0, 4, 0));
    text.setAlignmentX(Component.LEFT_ALIGNMENT);
    input.setAlignmentX(Component.LEFT_ALIGNMENT);
    // BoxLayout would otherwise stretch inputs to fill the panel; scroll panes (the description
    // area) may be taller than single-line fields.
    input.setMaximumSize(new Dimension(600,
        input instanceof JScrollPane ? 100 : 32));
    panel.add(text);
    panel.add(input);
  }

  /**
   * Every button gets the same gold style and runs the action on click, on the event thread.
   */
  private static JButton button(String label, Runnable action) {
    JButton button = new JButton(label);
    button.setBackground(GOLD);
    button.setForeground(NAVY);
    button.setFocusPainted(false);
    button.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(211, 159, 66)),
        new EmptyBorder(8, 14, 8, 14)));
    button.addActionListener(event -> action.run());
    return button;
  }
}
