/*
 * Builds and runs a single modeless Swing dialog for managing saved trading connections in three
 * families (BYBIT, DXFEED, RITHMIC). The dialog is backed by a JSON store that is loaded once and
 * written back after each change. show() loads the store, builds the dialog, restores its
 * remembered bounds and opens the first tab; tab changes and drawer clicks then go through
 * switchFamily and showItem, which filter the left drawer, mark the selected item and rebuild one
 * form in the right-hand editor area. Bybit saves are checked against the exchange's V5 REST API
 * on a background thread before the account is changed and persisted, and an info panel fetches
 * account and key details the same way, with every result applied back on the event dispatch
 * thread. Feedback goes through a single-slot toast drawn in the dialog's popup layer, and a
 * Preferences node keeps the dialog's position and size between openings.
 */
package org.ng.exocharts.desktop.jcef;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatTabbedPane;
import com.formdev.flatlaf.util.ColorFunctions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Only the store and the single open instance are static; every other field belongs to one dialog,
 * and close() drops the instance, so the next show() builds every component again from the store
 * already in memory.
 */
final class ExchangeAccountManager {

    /* ---------------- model ---------------- */

    private enum Family {
        /**
         * The constructor converts tab indexes to these constants by ordinal, so the enum order
         * must stay the same as the order of the addTab calls.
         */
        BYBIT, DXFEED, RITHMIC
    }

    /** Default drawer selection per family (Bybit + dxFeed data account). */
    private static final String ACC_BYBIT_1 = "ACC_BYBIT_1";
    /**
     * These ids seed lastItemId; switchFamily opens a remembered id only when a drawer item with
     * that id exists, and the DXFEED drawer item is always created with ACC_DXFEED_1.
     */
    private static final String ACC_DXFEED_1 = "ACC_DXFEED_1";

    /** Bybit server regions - dropdown label -> REST base URL. */
    private static final String[][] REGIONS = {
            {"Main network: " + KlineBackfill.bybitRest(), KlineBackfill.bybitRest()},
            {"Secondary network: https://api.bytick.com", "https://api.bytick.com"},
            {"Netherland users: https://api.bybit.nl", "https://api.bybit.nl"},
            {"Hong Kong users: https://api.byhkbit.com", "https://api.byhkbit.com"},
            {"Turkey users: https://api.bybit-tr.com", "https://api.bybit-tr.com"},
            {"Kazakhstan users: https://api.bybit.kz", "https://api.bybit.kz",},};

    /* ---------------- texts ---------------- */
    private static final String GET_KEY_URL = "https://www.bybit.com/app/user/add-secret-key?affiliate_id=YOUR_AFFILIATE_ID&type=system";
    private static final String INSTRUCTIONS_URL =
            "https://docs.northwind.example/setup/creating-an-api-key/creating-a-bybit-api-key";

    private static final String HINT = "Supports futures & spot live trading. Only Bybit System-generated API Keys.";

    // Duplicate / delete dialogs
    private static final String DUP_MSG = "This API key already int the database.\n Please use another key to continue.";
    private static final String DUP_TITLE = "API key already exist!";
    /**
     * Shared by both delete handlers; a Yes answer is required before the account is removed from
     * the store.
     */
    private static final String DELETE_CONFIRM =
            "This account will be deleted from Northwind Desktop platform.\nActive positions and orders will stay as is.\nActive connections using this api key will be dropped.\nData stream and orderflow data won't be affected.\nDo you want to continue?";
    /**
     * Shown both by the save verification and by the info panel when the account's
     * unifiedMarginStatus is not one of the three accepted values.
     */
    private static final String UTA_ERROR = "Error:  Please upgrade to Unified Account 2.0.";

    // dxFeed / Rithmic pages
    private static final String DXFEED_GET_URL = "https://get.dxfeed.com/orders/new/northwind/?utm_source=partner&utm_medium=app&utm_campaign=Northwind";
    private static final String DXFEED_HELP_URL = "https://help.northwind.example/hc/en-us/articles/4409019317905-How-to-connect-dxFeed-data";
    private static final String RITHMIC_HELP_URL =
            "https://help.northwind.example/";
    /**
     * The fixed-width HTML table makes the JLabel wrap the note at 380 pixels instead of growing
     * to one long line.
     */
    private static final String RITHMIC_NOTE =
            "<html><table width='380' cellpadding='0' cellspacing='0' border='0'><tr><td><b>Note:</b> Northwind is undergoing Rithmic conformance "
                    + "provisioning. The R|API+ and R|Trader backends are currently available against testing endpoints only. Full trading "
                    + "capabilities will be enabled with next update.</td></tr></table></html>";
    /**
     * Tooltips shown on the RITHMIC buttons while they are disabled; the Connect tooltip is
     * cleared once a saved username enables it.
     */
    private static final String TIP_CONNECT_SAVED_FIRST = "Save credentials first  -  Connect uses the saved values.";
    private static final String TIP_ACCOUNT_INFO_FIRST = "Connect first to enable Account Info.";
    private static final String TIP_DOWNLOAD_FIRST = "Connect first to enable Download Instruments.";

    /** (?) button target. */
    private static final String HELP_MANUAL_URL = "https://help.northwind.example/hc/en-us/categories/360003443678-Desktop-Pro-user-manual";

    /** Bybit logo shown in the Bybit form header (Base64 PNG). */
    private static final String BYBIT_LOGO_B64 = "iVBORw0KGgoAAAANSUhEUgAAAGYAAAAtCAYAAABcQB7NAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAJ2SURBVHhe7ZkxTsNAEEVzAHoikKioUgcKDkAPBccIBceIxBXoUMQ9Iu4RDkFp9EUsJp/Z9Xhth7GZL70qk2F2364didnp/KIK/BFinBJinBJinBJinBJiiMXluYpWOyQhhlguzqrP19kBt9dztXZIQgwRYpwSYpwSYpwSYpwyKjGbzZuJ1eNTdXf/oPYA+Iy/k6sH6/Xzr+/Iz/mzFE2z1VjEaP3bIHulMIlpm93uQ92E5dXNvuInuUHRg4MNljVtk5qtxiKma2SvFIOIqcObCHADZLBREMZ1YLt931d9B7VcUxptNvAvxGibbr01ltsCSpM6EKMWg1OPRUmwaXzCEdRyP9TKaDcBsmS0GsDpOptFDPcHqYOk1cpeKYrEaCcX4I9ysCFaHTZahm8NJ/Ve4HSezSBGQ+ufe5c10asYwCdTWzxADxl5I/i2pHoATm42S9/Jimm6CTXaran7cnIL5HSdbXJiMBifSCQ3HPrIYOP4V1vutgBO19lGLQYbKEmlaVOxGNTk0rQ4TtfZRi3GktQjjOFbI9MkFpQk13fyYnBaMazWj0ndGsvCSpKbbfJiEKscLIBjvXGlSc02yZc/v7iR0g3W/oYGJzWb9sjUZpucmBqWg5Op1TGcPsXUWGabrBjtsaTVMZwhxGizYUNlDcS8rE4OmIQYfMbR6hjOEGJKZ7PgWgyGw+NBxvKTF3D6FtNlNgsuxGCBWBSj5dgv/yFms+BCjDXayzUFp1SMNW1mszAaMVh4m8E4Q4ppO5sF12Lqx4j2D6gmOH2L6TKbhT8RExyfEOOUEOOUEOOUEOOUEOOUEOOUEOOUEOOUEOOUEOOSi+oLrIAEERqmJMoAAAAASUVORK5CYII=";

    /* ---------------- store (saved to disk) ---------------- */

    private static final Path STORE_FILE = JcefShellMain.DATA_DIR.resolve("api-connections.json");

    /**
     * One saved connection; Bybit accounts use every field, while RITHMIC accounts keep the
     * username in apiKey, the password in apiSecret and the endpoint in region.
     */
    static final class Account {
        /**
         * The random default is replaced by createAccount and by the seeding in loadStore with a
         * family prefix plus System.nanoTime(); drawer items and the lookup helpers find accounts
         * by this value, so it must stay unique within a list.
         */
        String uuid = UUID.randomUUID().toString();
        String name = "";
        String apiKey = "";
        String apiSecret = "";
        /**
         * Compared with the base URLs in REGIONS when a form is built; a value that matches no row
         * selects the first row of the region combo.
         */
        String region = "https://api.bybit.com";
        /**
         * Set from the key's readOnly flag on a verified Bybit save and true for the seeded
         * default Bybit account; rebuildDrawer passes it on so the drawer item gets the asterisk
         * icon.
         */
        boolean readOnly;
        /** True once this account has been saved with verified credentials. Locks the API key+secret fields. */
        boolean onceConnected;
        /** Creation time - the drawer's sort key. */
        long dateCreated = System.currentTimeMillis();
        /* cached key info, filled on a verified save */
        String exchangeUserId = "";
        /**
         * Filled on a verified Bybit save: both contract flags come from the ContractTrade
         * permission and spot from the Spot permission, and all three are false for a read-only
         * key.
         */
        boolean canTradeSpot, canTradeInverse, canTradeLinear;
    }

    /** One desktop install = one store: Bybit and Rithmic account lists plus the dxFeed credentials. */
    static final class Store {
        /**
         * loadStore replaces any of these fields that are null after loading the file, so the rest
         * of the code can use them without null checks.
         */
        List<Account> bybit = new ArrayList<>();
        List<Account> rithmic = new ArrayList<>();
        /**
         * Only one DXFEED login exists, so its username and password sit on the store itself
         * rather than in an Account; the login handler writes them trimmed.
         */
        String dxFeedUser = "";
        String dxFeedPass = "";

        /** legacy flat store, migrated on first load */
        List<Account> accounts;
    }

    /**
     * Shared by every dialog instance and loaded once by loadStore; it stays in memory after
     * close(), so reopening the dialog shows the same lists without rereading the file.
     */
    private static Store store;

    /* ---------------- dialog ---------------- */

    private static ExchangeAccountManager instance;

    /**
     * Closing always goes through close(), because the default close operation set below does
     * nothing on its own.
     */
    private final JDialog dialog;
    private final FlatTabbedPane tabs = new FlatTabbedPane();
    /**
     * The drawer's item column; rebuildDrawer fills it with items of all three families and
     * filterDrawer hides those of the other families.
     */
    private final JPanel left = new JPanel();
    /**
     * Backdrop painted behind both the drawer scroller and its footer; applyLeftColor picks its
     * color from the theme.
     */
    private final JPanel leftWrap = new JPanel(new MigLayout("insets 9 0 0 0, fill"));
    /**
     * Right-hand area that showItem empties and refills with exactly one family form at a time.
     */
    private final JPanel editorHost = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
    /**
     * Drawer footer that refreshFooter refills with the Add New button of the current family, or
     * leaves empty for DXFEED.
     */
    private final JPanel addHost = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
    /**
     * Mirrors the DrawerItems currently in left, in the order they were added; rebuildDrawer
     * clears both together, so lookups only see buttons that are on screen.
     */
    private final List<DrawerItem> drawerItems = new ArrayList<>();
    /**
     * The family of the selected tab; refreshFooter and rebuildDxFeedPage read it, and the theme
     * listener uses it to restore the drawer view.
     */
    private Family family = Family.BYBIT;
    /** Remembered drawer selection per tab - tab round trips restore it. */
    private final Map<Family, String> lastItemId = new EnumMap<>(Family.class);
    /** dxFeed Data Account - status text + logged-in flag drive the page. */
    private String dxFeedStatus = "";
    /**
     * Changed only through setDxFeedLoggedIn; applyDxFeedState reads it each time the DXFEED page
     * is built.
     */
    private boolean dxFeedLoggedIn;
    /**
     * The toast currently in the popup layer, or null; toast() removes it before adding a new one
     * and its timer clears it.
     */
    private Component notice;
    /** The theme listener, removed when the dialog closes. */
    private final java.beans.PropertyChangeListener lafListener;

    /** Remembered dialog bounds. */
    private static final Preferences BOUNDS = Preferences.userRoot().node("EXO-AccountModal4Swing");

    /**
     * Builds the fixed frame (tabs, drawer, bottom bar) once; family forms are added later by
     * showItem. The store must already be loaded, because the theme listener registered here calls
     * rebuildDrawer, which reads it.
     */
    private ExchangeAccountManager(Window owner) {
        dialog = new JDialog(owner, "Exchange Account Manager", Dialog.ModalityType.MODELESS);
        // With DO_NOTHING_ON_CLOSE the window close button, Escape and the Close button all end in
        // close(), which saves the bounds and removes the theme listener.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setMinimumSize(new Dimension(200, 200));
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component inside it has
        // focus.
        dialog.getRootPane().registerKeyboardAction(ev -> close(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // macOS: content runs under a transparent title bar, so the title is rendered as our own label.
        JLabel macTitle = null;
        // These client properties only take effect on macOS, so they are set only there; macTitle
        // stays null on other platforms and is only used inside the matching IS_MAC branch below.
        if (JcefShellMain.IS_MAC) {
            JRootPane rp = dialog.getRootPane();
            rp.putClientProperty("apple.awt.fullWindowContent", true);
            rp.putClientProperty("apple.awt.transparentTitleBar", true);
            rp.putClientProperty("FlatLaf.macOS.windowButtonsSpacing", "medium");
            // The native title is hidden, and macTitle is placed in the title band built further
            // down so the dialog still shows a centered title.
            rp.putClientProperty("apple.awt.windowTitleVisible", false);
            rp.putClientProperty("apple.awt.fullscreenable", false);
            macTitle = new JLabel("Exchange Account Manager");
            macTitle.setForeground(UIManager.getColor("TitlePane.foreground"));
            macTitle.setHorizontalAlignment(SwingConstants.CENTER);
        }

        // Starting selections per family; the RITHMIC family has no entry, so switchFamily
        // restores nothing for it until an item has been shown.
        lastItemId.put(Family.BYBIT, ACC_BYBIT_1);
        lastItemId.put(Family.DXFEED, ACC_DXFEED_1);

        /* bold tab row with theme-derived foreground and an orange underline */
        tabs.setFont(tabs.getFont().deriveFont(Font.BOLD));
        // The tab text color is derived from the theme's disabled foreground, darkened on light
        // themes and lightened on dark ones, so it follows a theme switch without code changes.
        tabs.putClientProperty("FlatLaf.style", "[light]foreground:darken($TabbedPane.disabledForeground,20%);"
                + "[dark]foreground:lighten($TabbedPane.disabledForeground,25%);"
                + "underlineColor: #f29b30;" + "inactiveUnderlineColor: #f29b30;tabHeight: 36;");
        // Added in Family order: the change listener converts the selected index straight to
        // Family.values()[index].
        tabs.addTab("Bybit", null);
        tabs.addTab("dxFeed", null);
        tabs.addTab("Rithmic", null);
        tabs.addChangeListener(e -> {
            int i = tabs.getSelectedIndex();
            // Guards against -1 when no tab is selected. Selecting a tab from code also fires this
            // listener; switchFamily calls setSelectedIndex only when the index differs, which
            // ends that round trip after one nested call.
            if (i >= 0 && i < Family.values().length) switchFamily(Family.values()[i]);
        });

        /* ---- left drawer ---- */
        JPanel leftPanel = new JPanel(new MigLayout("insets 0 0 0 0, fill"));
        // Minimum and preferred size are both 240, so the drawer keeps one width while the editor
        // area takes any extra space.
        leftPanel.setMinimumSize(new Dimension(240, 240));
        leftPanel.setPreferredSize(new Dimension(240, 240));
        leftWrap.setOpaque(true);      // paints the drawer + footer backdrop
        left.setLayout(new MigLayout("flowy, fillx, insets 0, hidemode 3"));
        // Vertically scrollable once items outgrow the fixed left panel; no horizontal scrollbar.
        JScrollPane drawerScroll = new JScrollPane(left);
        drawerScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        drawerScroll.setOpaque(false);
        drawerScroll.getViewport().setOpaque(false);
        // Ten pixels per scroll unit, so wheel scrolling through many drawer items moves in small
        // steps.
        drawerScroll.getVerticalScrollBar().setUnitIncrement(10);
        drawerScroll.getVerticalScrollBar().putClientProperty("FlatLaf.style", "thumbInsets:0,1,0,1;trackInsets:0,1,0,1;");
        drawerScroll.setBorder(BorderFactory.createEmptyBorder());
        addHost.setOpaque(false);      // footer shares the drawer's backdrop
        // The scroller takes all vertical space (pushy) and the footer keeps its own height
        // underneath it.
        leftWrap.add(drawerScroll, "grow, pushy, wrap");
        leftWrap.add(addHost, "growx");  // footer pinned full-width under the scroller
        leftPanel.add(leftWrap, "grow");

        /* ---- right panel + bottom bar ---- */
        editorHost.setOpaque(false);
        // The help button opens the manual URL through openBrowser, which only logs a failure.
        FlatButton help = new FlatButton();
        help.setButtonType(FlatButton.ButtonType.help);
        help.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        help.addActionListener(e -> openBrowser(HELP_MANUAL_URL));
        FlatButton close = new FlatButton();
        close.setText("Close");
        close.addActionListener(e -> close());
        JPanel bottom = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
        JPanel helpWrap = new JPanel(new MigLayout("insets 12 15 11 15, fill"));
        helpWrap.setOpaque(false);
        helpWrap.add(help);
        JPanel closeWrap = new JPanel(new MigLayout("insets 11 15 11 15, fill"));
        closeWrap.setOpaque(false);
        closeWrap.add(close);
        bottom.add(helpWrap, "dock west");
        bottom.add(closeWrap, "dock east");
        // The hairline color is read once here; the theme listener replaces the border with a
        // freshly computed color after a look-and-feel change.
        bottom.setBorder(new MatteBorder(1, 0, 0, 0, bordersColor())); // hairline above the bottom bar

        // Dock order matters in MigLayout: tabs on top, then the drawer on the west, the editor in
        // the center and the bottom bar at the south.
        JPanel right = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
        right.add(tabs, "dock north");
        right.add(leftPanel, "dock west");
        right.add(editorHost, "dock center");
        right.add(bottom, "dock south");

        // macOS only: a title band above the tab row, with a placeholder FlatLaf sizes to the window buttons.
        JPanel root = new JPanel(new BorderLayout());
        // On macOS the content runs under the transparent title bar, so this band keeps the tab
        // row below the window buttons.
        if (JcefShellMain.IS_MAC) {
            JPanel buttonsPlaceholder = new JPanel(new FlowLayout());
            buttonsPlaceholder.setOpaque(false);
            // FlatLaf sizes this placeholder to the macOS window buttons, and the mac
            // zeroInFullScreen value lets it shrink to nothing in full screen.
            buttonsPlaceholder.putClientProperty("FlatLaf.fullWindowContent.buttonsPlaceholder", "mac zeroInFullScreen");
            JPanel macTitleBar = new JPanel(new BorderLayout());
            macTitleBar.setOpaque(false);
            macTitleBar.add(buttonsPlaceholder, BorderLayout.WEST);
            macTitleBar.add(macTitle, BorderLayout.CENTER);
            // Only the height of 28 matters here; BorderLayout stretches the band to the dialog's
            // width.
            macTitleBar.setPreferredSize(new Dimension(10, 28));
            root.add(macTitleBar, BorderLayout.NORTH);
        }
        root.add(right, BorderLayout.CENTER);
        dialog.setContentPane(root);

        // Live theme toggle: re-tint the drawer, its items and the bottom hairline.
        UIManager.addPropertyChangeListener(lafListener = pce -> {
            // Only a whole look-and-feel change matters. rebuildDrawer recreates every item with
            // the new text color, which leaves them all visible and unselected, so filterDrawer
            // and markSelected must run after it to restore the current family's view.
            if (!"lookAndFeel".equals(pce.getPropertyName())) return;
            applyLeftColor();
            rebuildDrawer();
            filterDrawer(family);
            markSelected(lastItemId.get(family));
            // A new border is needed because MatteBorder holds its color; the old one would keep
            // the previous theme's hairline.
            bottom.setBorder(new MatteBorder(1, 0, 0, 0, bordersColor()));
        });
    }

    /* ---------------- entry point ---------------- */

    static void show() {
        // Only one dialog exists at a time: a second call just raises the open one and skips all
        // setup below.
        if (instance != null) {
            instance.dialog.toFront();
            return;
        }
        // The store is loaded before construction, because the constructor's theme listener and
        // rebuildDrawer read it.
        loadStore();
        instance = new ExchangeAccountManager(JcefShellMain.mainFrameOrNull());
        // Last-used bounds, else a centered default over the main window.
        int w = BOUNDS.getInt("width", 960);
        int h = BOUNDS.getInt("height", 720);
        int x = BOUNDS.getInt("x", 0);
        int y = BOUNDS.getInt("y", 0);
        // Clamped to 200, the same as the dialog's minimum size, in case stored values are
        // smaller.
        instance.dialog.setSize(Math.max(200, w), Math.max(200, h));
        Window parent = JcefShellMain.mainFrameOrNull();
        // (0, 0) is treated as no saved position. Centering uses the stored w and h: with the main
        // window at (100, 50) sized 1600 by 900 and the defaults 960 by 720, the dialog is placed
        // at (420, 140).
        if (x == 0 && y == 0) {
            if (parent != null && parent.isShowing()) {
                instance.dialog.setLocation(parent.getX() + (parent.getWidth() - w) / 2, parent.getY() + (parent.getHeight() - h) / 2);
            } else {
                // Without a showing main window the dialog is centered on the screen.
                instance.dialog.setLocationRelativeTo(null);
            }
        } else {
            instance.dialog.setLocation(x, y);
        }
        // remembered bounds off the parent's screen -> move next to the parent
        if (parent != null && parent.isShowing() && !parent.getGraphicsConfiguration().getBounds().intersects(instance.dialog.getBounds())) {
            // Runs after either placement: when the dialog's bounds do not intersect the screen
            // that holds the main window, it is moved 20 pixels right and down from the main
            // window's corner.
            instance.dialog.setLocation(parent.getX() + 20, parent.getY() + 20);
        }
        // Drawer first, then the backdrop color, then the tab: switchFamily needs the drawer items
        // to exist before it can restore a selection.
        instance.rebuildDrawer();
        instance.applyLeftColor();
        // setSelectedIndex fires the change listener only when the index actually changes, so
        // switchFamily is called explicitly afterwards in every case.
        instance.tabs.setSelectedIndex(0);
        instance.switchFamily(Family.BYBIT);
        instance.dialog.setVisible(true);
        instance.dialog.toFront();
        // Logs the account counts per family each time a new dialog opens.
        System.out.println("[accounts] Exchange Account Manager open (" + store.bybit.size() + " bybit / " + store.rithmic.size() + " rithmic account(s))");
    }

    private void close() {
        // Position and size are stored before dispose so the next show() can restore them.
        BOUNDS.putInt("x", dialog.getX());
        BOUNDS.putInt("y", dialog.getY());
        BOUNDS.putInt("width", dialog.getWidth());
        BOUNDS.putInt("height", dialog.getHeight());
        dialog.dispose();
        // UIManager keeps its property change listeners globally; left registered, this listener
        // would keep the disposed dialog reachable and keep rebuilding its drawer on every theme
        // change.
        UIManager.removePropertyChangeListener(lafListener);
        // Clearing instance lets show() build a new dialog; the static store stays loaded.
        instance = null;
    }

    private static void openBrowser(String url) {
        // Any failure, such as a platform without browse support or a malformed URI, is caught and
        // only logged.
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            System.out.println("[accounts] could not open browser for " + url);
        }
    }

    /**
     * A drawer button that carries its family and item id, so click handlers and lookups need no
     * separate table.
     */
    private static final class DrawerItem extends FlatButton {
        final Family family;
        final String itemId;
        /**
         * Selection flag separate from the button model; clicking does not change it, only
         * setDoSelected does.
         */
        boolean doSelected;

        DrawerItem(Family family, String itemId) {
            this.family = family;
            this.itemId = itemId;
        }

        void setDoSelected(boolean v) {
            doSelected = v;
            // Repainted at once because the look of the item depends on isSelected().
            repaint();
        }

        /** Painting follows isSelected(), so the drawer selection is reported through it. */
        @Override
        public boolean isSelected() {
            // The toolbar button style paints the selected background and foreground whenever this
            // returns true.
            return doSelected;
        }

    }

    /**
     * Paints the left area in the theme's side shade (SidePanel, else Desktop background); if that is missing or
     * equal to the panel background, uses the panel background shifted by 3% (lighter on dark, darker on light).
     */
    private void applyLeftColor() {
        Color panel = UIManager.getColor("Panel.background");
        Color c = UIManager.getColor("SidePanel.background");
        // Desktop.background is the second choice when the theme defines no side panel color.
        if (c == null) c = UIManager.getColor("Desktop.background");
        if (c == null || rgbEquals(c, panel))
            c = FlatLaf.isLafDark() ? ColorFunctions.lighten(panel, 0.03f) : ColorFunctions.darken(panel, 0.03f);
        leftWrap.setBackground(c);
        // The color is also written into the FlatLaf style as six hex digits with the alpha masked
        // off, so FlatLaf styling uses the same background; for example RGB 0x2B2D30 becomes
        // background:#2b2d30.
        leftWrap.putClientProperty("FlatLaf.style", "background:" + String.format("#%06x", c.getRGB() & 0xFFFFFF) + ";");
        leftWrap.revalidate();
        leftWrap.repaint();
    }

    private static boolean rgbEquals(Color a, Color b) {
        // Two nulls count as equal and one null as different; otherwise getRGB compares the packed
        // ARGB values, alpha included.
        if (a == null || b == null) return a == b;
        return (a.getRGB() == b.getRGB());
    }

    /** Drawer text color - the title-pane foreground with its brightness capped (0.82 dark, 0.22 light). */
    private static String settingsMenuColor() {
        Color fg = UIManager.getColor("TitlePane.foreground");
        float anchor = FlatLaf.isLafDark() ? 0.82f : 0.22f;
        // Assumes the theme defines TitlePane.foreground. Example: pure white on a dark theme has
        // brightness 1.0, which is capped to 0.82 and gives #d1d1d1; black on a light theme has
        // brightness 0 and stays #000000.
        float[] hsb = Color.RGBtoHSB(fg.getRed(), fg.getGreen(), fg.getBlue(), null);
        if (hsb[2] > anchor) hsb[2] = anchor;
        return String.format("#%06x", Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0xFFFFFF);
    }

    /** The bottom-bar hairline color. */
    private static Color bordersColor() {
        // Falls back through three keys; the last one darkens Separator.foreground by 5% and
        // expects that key to be set.
        Color c = UIManager.getColor("Borders.color");
        if (c == null) c = UIManager.getColor("Borders.ContrastBorderColor");
        if (c == null) c = ColorFunctions.darken(UIManager.getColor("Separator.foreground"), 0.05f);
        return c;
    }

    /* ---------------- left drawer ---------------- */

    private void rebuildDrawer() {
        // The list and the panel are cleared together so drawerItems always matches what left
        // contains.
        drawerItems.clear();
        left.removeAll();
        // Computed once per rebuild and baked into every item's style string, which is why a theme
        // change needs a full rebuild.
        String c = settingsMenuColor();
        // Sorting a copy leaves the store's list order untouched; within each family items appear
        // oldest first by dateCreated.
        List<Account> bybitSorted = new ArrayList<>(store.bybit);
        bybitSorted.sort(java.util.Comparator.comparingLong(a -> a.dateCreated));
        for (Account acc : bybitSorted) left.add(makeDrawerItem(Family.BYBIT, acc.uuid, acc.name, acc.readOnly, c), "growx");
        // The single DXFEED item is always added, with the asterisk icon, whatever the store
        // holds.
        left.add(makeDrawerItem(Family.DXFEED, ACC_DXFEED_1, "dxFed Data Account", true, c), "growx");
        List<Account> rithmicSorted = new ArrayList<>(store.rithmic);
        rithmicSorted.sort(java.util.Comparator.comparingLong(a -> a.dateCreated));
        for (Account acc : rithmicSorted) left.add(makeDrawerItem(Family.RITHMIC, acc.uuid, acc.name, acc.readOnly, c), "growx");
        left.revalidate();
        left.repaint();
    }

    /** Toolbar-style drawer item; read-only items carry an asterisk icon and a smaller left margin. */
    private DrawerItem makeDrawerItem(Family fam, String itemId, String text, boolean withAsterisk, String c) {
        DrawerItem item = new DrawerItem(fam, itemId);
        item.setText(text);
        if (withAsterisk) item.setIcon(asteriskIcon(item));
        // Items with the asterisk icon get a 13 pixel left margin and items without it 31 pixels.
        int imarg = withAsterisk ? 13 : 31;
        item.setFont(item.getFont().deriveFont(13f));
        item.setHorizontalAlignment(SwingConstants.LEADING);
        // The toolbar button type is what makes the toolbar.* style keys below apply.
        item.putClientProperty("JButton.buttonType", "toolBarButton");
        // The same text color is set for normal and hover states in both themes, and the hover
        // background is transparent, so hovering changes nothing; pressed and selected colors come
        // from the theme's Exo.toolbar variables.
        item.putClientProperty("FlatLaf.style", "arc:0;toolbar.margin:4," + imarg + ",4,25;"
                + "borderWidth:0;toolbar.focusWidth:0;innerFocusWidth:0;"
                + "toolbar.hoverBackground:$ffffff00;" // transparent hover background
                + "[dark]foreground:" + c + ";[dark]toolbar.hoverForeground:" + c + ";[dark]hoverForeground:" + c + ";"
                + "[light]foreground:" + c + ";[light]toolbar.hoverForeground:" + c + ";[light]hoverForeground:" + c + ";"
                + "toolbar.pressedBackground:$Exo.toolbar.selectedBackground;toolbar.selectedBackground:$Exo.toolbar.selectedBackground;"
                + "toolbar.selectedForeground:$Exo.toolbar.selectedForeground;toolbar.pressedForeground:$Exo.toolbar.selectedForeground;"
                + "iconTextGap:4;");
        // The handler reads family and id from the item at click time and routes through showItem
        // like every other selection.
        item.addActionListener(e -> showItem(item.family, item.itemId));
        drawerItems.add(item);
        return item;
    }

    /** Asterisk icon tinted to the item's current (selected or idle) foreground. */
    private FlatSVGIcon asteriskIcon(DrawerItem item) {
        FlatSVGIcon asterisk = new FlatSVGIcon("swing_resources/asterisk-10px.svg");
        // The tint is fixed when the icon is built. markSelected builds a new icon for every item
        // with one, so it follows each selection change.
        Color asteriskColor = item.doSelected ? UIManager.getColor("List.selectionForeground") : item.getForeground();
        // The filter maps every color in the SVG to the single tint captured above, whatever
        // colors the file itself uses.
        asterisk.setColorFilter(new FlatSVGIcon.ColorFilter(cc -> asteriskColor));
        return asterisk;
    }

    private void filterDrawer(Family fam) {
        for (DrawerItem it : drawerItems) {
            it.setVisible(it.family == fam);
            // Every selection is cleared here, so a caller must follow with markSelected to show a
            // selection again.
            it.setDoSelected(false);
        }
        left.revalidate();
        left.repaint();
    }

    private void markSelected(String itemId) {
        for (DrawerItem it : drawerItems) {
            // Hidden items are never marked, so this must run after filterDrawer for the same
            // family; a null id clears every mark. The flag is set before the icon is rebuilt
            // because asteriskIcon reads it.
            it.setDoSelected(it.isVisible() && itemId != null && it.itemId.equals(itemId));
            if (it.getIcon() != null) it.setIcon(asteriskIcon(it)); // re-tint the asterisk for the selected or idle state
        }
        left.repaint();
    }

    /* ---------------- tab + item selection ---------------- */

    private void switchFamily(Family fam) {
        family = fam;
        // Avoids calling setSelectedIndex when the tab already matches, which would otherwise fire
        // the change listener again.
        if (tabs.getSelectedIndex() != fam.ordinal()) tabs.setSelectedIndex(fam.ordinal());
        filterDrawer(fam);
        refreshFooter();
        // A remembered id is opened only while a drawer item for it exists; after a delete the
        // stale id is skipped here.
        String itemId = lastItemId.get(fam);
        if (drawerItem(fam, itemId) != null) showItem(fam, itemId);
    }

    private DrawerItem drawerItem(Family fam, String itemId) {
        // Linear scan; the first item with matching family and id wins.
        if (itemId == null) return null;
        for (DrawerItem it : drawerItems) if (it.family == fam && it.itemId.equals(itemId)) return it;
        return null;
    }

    private void showItem(Family fam, String itemId) {
        // A null id is ignored and leaves the current view unchanged.
        if (itemId == null) return;
        // Remembered before the lookup below, so a later tab round trip comes back to this item
        // even if its account could not be found.
        lastItemId.put(fam, itemId);
        // Order matters: filterDrawer hides the other families and clears marks, then markSelected
        // marks this item, which it only does for visible items.
        filterDrawer(fam);
        markSelected(itemId);
        refreshFooter();
        // The previous form is dropped; any info panel requests still running then update
        // components that are no longer shown.
        editorHost.removeAll();
        if (fam == Family.BYBIT) {
            Account acc = bybitAccount(itemId);
            if (acc == null) {
                // On a missing account the editor stays empty and only the error toast is shown.
                toast(TOAST_ERROR, null, "Error: Bybit account not found");
            } else {
                editorHost.add(buildBybitForm(acc), "grow, pushy");
            }
        } else if (fam == Family.DXFEED) {
            editorHost.add(buildDxFeedForm(), "grow, pushy");
        } else {
            Account acc = rithmicAccount(itemId);
            if (acc == null) {
                toast(TOAST_ERROR, null, "Error: Rithmic account not found");
            } else {
                editorHost.add(buildRithmicForm(acc), "grow, pushy");
            }
        }
        editorHost.revalidate();
        editorHost.repaint();
    }

    /** Drawer footer: "Add New" for the Bybit and Rithmic families, nothing for dxFeed. */
    private void refreshFooter() {
        // Cleared first so switching tabs replaces the previous family's button instead of adding
        // a second one.
        addHost.removeAll();
        if (family == Family.BYBIT) {
            addHost.add(addNewButton("Add New Bybit Account", e -> {
                // createAccount adds the account to the store list; persisting and rebuilding the
                // drawer first makes the new item exist before showItem selects it.
                Account acc = createAccount(store.bybit, "Bybit New", "https://api.bybit.com");
                persist();
                rebuildDrawer();
                filterDrawer(Family.BYBIT);
                showItem(Family.BYBIT, acc.uuid);
            }), "growx, pushx");
        } else if (family == Family.RITHMIC) {
            addHost.add(addNewButton("Add New Rithmic Account", e -> {
                // New RITHMIC accounts start with the same endpoint that loadStore gives the
                // seeded RITHMIC account.
                Account acc = createAccount(store.rithmic, "Rithmic New", "wss://rituz00100.rithmic.com:443");
                persist();
                rebuildDrawer();
                filterDrawer(Family.RITHMIC);
                showItem(Family.RITHMIC, acc.uuid);
            }), "growx, pushx");
        }
        addHost.revalidate();
        addHost.repaint();
    }

    /** FlatButton that always paints as the default button. */
    private static final class DefaultFlatButton extends FlatButton {
        /**
         * Reporting true paints the button in the default-button style; it is not registered as
         * the root pane's default button, so Enter does not press it.
         */
        @Override
        public boolean isDefaultButton() { return true; }
    }

    private FlatButton addNewButton(String tooltip, ActionListener action) {
        FlatButton addnew = new DefaultFlatButton();
        addnew.setText("Add New");
        addnew.setButtonType(FlatButton.ButtonType.borderless);
        addnew.setToolTipText(tooltip);
        FlatSVGIcon addIcon = new FlatSVGIcon("swing_resources/user.svg");
        // The lambda reads UIManager each time the filter is applied, so the icon tint follows the
        // current theme.
        addIcon.setColorFilter(new FlatSVGIcon.ColorFilter(cc -> UIManager.getColor("Menu.icon.arrowColor")));
        addnew.setIcon(addIcon);
        addnew.putClientProperty("FlatLaf.styleClass", "small");
        addnew.putClientProperty("FlatLaf.style", "minimumHeight: 22; margin: 2,8,2,8");
        addnew.addActionListener(action);
        return addnew;
    }

    /* ---------------- account creation ---------------- */

    /** New account named "<Name> (n)", n = first free number starting at pool size + 1 (below 99). */
    private Account createAccount(List<Account> pool, String baseName, String region) {
        Account acc = new Account();
        acc.apiKey = "";
        // The id prefix comes from the base name: a name starting with Bybit gets ACC_BYBIT_, any
        // other name ACC_RITHMIC_, followed by System.nanoTime().
        acc.uuid = (baseName.startsWith("Bybit") ? "ACC_BYBIT_" : "ACC_RITHMIC_") + System.nanoTime();
        acc.dateCreated = System.currentTimeMillis();
        // Worked example: a pool holding Bybit Main and Bybit New (2) starts at n = 3; no name
        // contains Bybit New (3), so that name is used.
        int n = pool.size() + 1;
        for (; n < 99; n++) {
            boolean taken = false;
            for (Account ex : pool) {
                // A substring test, so a name such as Bybit New (3) copy also counts as taking
                // number 3.
                if (ex.name.contains(baseName + " (" + n + ")")) {
                    taken = true;
                    break;
                }
            }
            if (!taken) break;
        }
        // If every number up to 98 is taken the loop ends with n = 99 and that name is used
        // without a further check.
        acc.name = baseName + " (" + n + ")";
        acc.readOnly = false;
        acc.region = region;
        // The account is only added to the list here; callers persist it.
        pool.add(acc);
        return acc;
    }

    /* ---------------- family editors ---------------- */

    private void refreshAfterSave(Family fam, Account acc) {
        // Persist first so the file and JcefShellMain.accountsChanged see the change, then rebuild
        // the drawer for a possibly renamed account, then showItem rebuilds the form, which also
        // takes a fresh saved-value snapshot for the Save check.
        persist();
        rebuildDrawer();           // account name may have changed
        filterDrawer(fam);
        showItem(fam, acc.uuid);   // rebuild the form
    }

    /**
     * Unlike a save, the editor is emptied instead of moving to another item.
     */
    private void refreshAfterDelete(Family fam) {
        persist();
        rebuildDrawer();
        filterDrawer(fam);
        // lastItemId still holds the deleted id; switchFamily skips it because no drawer item
        // matches any more.
        editorHost.removeAll();
        refreshFooter();
        editorHost.revalidate();
        editorHost.repaint();
    }

    private Account bybitAccount(String uuid) {
        // Linear search by uuid; null when the account was removed from the store meanwhile.
        for (Account a : store.bybit) if (a.uuid.equals(uuid)) return a;
        return null;
    }

    private Account rithmicAccount(String uuid) {
        for (Account a : store.rithmic) if (a.uuid.equals(uuid)) return a;
        return null;
    }

    /* ---------------- Bybit form ---------------- */

    private JComponent buildBybitForm(Account acc) {
        // Saved state, compared against the fields to gate Save.
        final boolean savedLocked = acc.onceConnected;
        // Snapshot of the saved values at build time; saveEnable compares the fields with these,
        // and refreshAfterSave rebuilds the form so the snapshot follows each save.
        final String s0Name = acc.name, s0Key = acc.apiKey, s0Secret = acc.apiSecret, s0Region = acc.region;
        JPanel wrap = new JPanel(new MigLayout("wrap,fill", "[fill]", "[][grow,fill]"));
        JPanel body = new JPanel(new MigLayout("fill,wrap", "[fill]"));

        // header: titles and links, logo on the right
        JPanel head = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
        JPanel logoPanel = new JPanel();
        logoPanel.setOpaque(false);
        JLabel bybitLogo;
        try {
            // A decoding failure falls back to a plain text label, so the header always has
            // something on the right.
            byte[] png = Base64.getDecoder().decode(BYBIT_LOGO_B64);
            bybitLogo = new JLabel(new ImageIcon(png));
        } catch (Exception ex) {
            bybitLogo = new JLabel("Bybit");
        }
        logoPanel.add(bybitLogo);
        head.add(logoPanel, "dock east");
        JPanel titles = new JPanel(new MigLayout("fillx,wrap", "[fill]"));
        titles.setOpaque(false);
        JLabel bybitTitle = new JLabel("Bybit");
        bybitTitle.putClientProperty("FlatLaf.style", "font:bold +3");
        titles.add(bybitTitle);
        // The fixed width keeps the hint on one line instead of letting it set the header's width.
        titles.add(new JLabel(HINT), "width 500");
        titles.add(linkLabel("Get Bybit API key", GET_KEY_URL), "gapy 0 0");
        titles.add(linkLabel("Instructions for Bybit API key", INSTRUCTIONS_URL), "gapy 0 0");
        head.add(titles, "dock center");
        body.add(head);

        /* ---- form body + info ---- */
        JPanel core = new JPanel(new MigLayout("fillx,wrap,insets 5 30 5 30", "[fill]"));
        core.setOpaque(false);
        // Two columns: the form fields in column 0 and, when present, the info panel in column 1
        // spanning all rows.
        JPanel formBody = new JPanel(new MigLayout("wrap,fillx,insets 0", "[fill][grow, push]"));
        formBody.setOpaque(false);
        JTextField nameField = new JTextField(acc.name);
        JTextField keyField = new JTextField(acc.apiKey);
        JPasswordField secretField = new JPasswordField(acc.apiSecret);
        // The reveal button lets the secret be checked without copying it elsewhere.
        secretField.putClientProperty("FlatLaf.style", "arc:5;showRevealButton:true");
        formBody.add(new JLabel("Name:"), "cell 0 0,width 300");
        formBody.add(nameField, "grow 0,cell 0 1,width 300");
        formBody.add(new JLabel("API key:"), "grow 0, cell 0 2,gapy 5 0,width 300");
        formBody.add(keyField, "grow 0, cell 0 3,width 300");
        formBody.add(new JLabel("API Secret:"), "grow 0, cell 0 4,gapy 5 0,width 300");
        formBody.add(secretField, "grow 0, cell 0 5,width 300");
        nameField.putClientProperty("JTextField.placeholderText", "Account name");
        keyField.putClientProperty("JTextField.placeholderText", "API Key");
        secretField.putClientProperty("JTextField.placeholderText", "API Secret");

        // API key + secret are locked once the account has been saved verified
        keyField.setEnabled(!savedLocked);
        secretField.setEnabled(!savedLocked);

        // Each combo item is a REGIONS row, label first and base URL second; si ends at the last
        // row whose URL equals the saved region.
        JComboBox<String[]> regionBox = new JComboBox<>();
        int si = 0;                              // unknown region -> first entry selected
        for (int i = 0; i < REGIONS.length; i++) {
            regionBox.addItem(REGIONS[i]);
            if (REGIONS[i][1].equals(acc.region)) si = i;
        }
        // The renderer displays the label half of each row and adds a Region caption in the closed
        // combo.
        regionBox.setRenderer(new RegionRenderer(regionBox));
        regionBox.setSelectedIndex(si);
        regionBox.setPreferredSize(new Dimension(300, 26));
        regionBox.setMaximumSize(regionBox.getPreferredSize());
        JPanel regionRow = new JPanel(new MigLayout("insets 0, fillx"));
        regionRow.setOpaque(false);
        regionRow.add(regionBox, "grow 0, width 280");
        formBody.add(regionRow, "grow 0, cell 0 7, gapy 5 0,shrinkx, width 280");

        // Built only for an account with a saved key, and its requests use the saved key and
        // secret, not what is currently typed in the fields.
        if (!acc.apiKey.isBlank()) formBody.add(buildBybitInfoPanel(acc), "cell 1 0, span 0 12, grow");

        // Cleared by onSaveBybit when a save starts; the outcome itself is reported by toast.
        JLabel saveStatus = new JLabel("");
        formBody.add(saveStatus, "cell 0 8, gapy 0 0");

        /* ---- save: enabled only when something changed and name, key and secret are non-blank ---- */
        FlatButton save = new DefaultFlatButton();
        Runnable saveEnable = () -> {
            String cN = nameField.getText(), cK = keyField.getText(), cS = String.valueOf(secretField.getPassword());
            // A selection that is not a REGIONS row counts as the saved region, so it never marks
            // the form as changed by itself.
            String cR = regionBox.getSelectedItem() instanceof String[] r ? r[1] : s0Region;
            // Example: typing a character into the name and deleting it again makes changed false,
            // so Save turns off again.
            boolean changed = !(s0Name.equals(cN) && s0Key.equals(cK) && s0Secret.equals(cS) && s0Region.equals(cR));
            save.setEnabled(changed && !cN.isBlank() && !cK.isBlank() && !cS.isBlank());
        };
        // Run once before any edit so the initial state is right; a fresh account with empty key
        // and secret starts with Save disabled.
        saveEnable.run();
        nameField.getDocument().addDocumentListener(docChanged(saveEnable));
        keyField.getDocument().addDocumentListener(docChanged(saveEnable));
        secretField.getDocument().addDocumentListener(docChanged(saveEnable));
        // Region changes fire an action event, not a document event, so they need their own
        // listener.
        regionBox.addActionListener(ev -> saveEnable.run());
        save.setText("Save");
        // The handler gets the components rather than their values, so it reads what is in the
        // fields at the moment Save is pressed.
        save.addActionListener(ev -> onSaveBybit(acc, nameField, keyField, secretField, regionBox, save, saveStatus));
        JPanel saveRow = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
        saveRow.setOpaque(false);
        saveRow.add(save, "dock west");
        formBody.add(saveRow, "cell 0 9, gapy 5 0");

        FlatButton delete = new FlatButton();
        delete.setText("Delete account");
        // Not focusable, so it never takes focus away from the text fields after a click.
        delete.setFocusable(false);
        delete.putClientProperty("FlatLaf.styleClass", "small");
        FlatSVGIcon dIcon = new FlatSVGIcon("swing_resources/userCancel12px.svg");
        dIcon.setColorFilter(new FlatSVGIcon.ColorFilter(cc -> deleteIconColor()));
        delete.setIcon(dIcon);
        delete.setButtonType(FlatButton.ButtonType.borderless);
        delete.putClientProperty("FlatLaf.style", "foreground:$Component.error.focusedBorderColor; minimumHeight: 22; margin: 2,8,2,8");
        delete.addActionListener(ev -> onDeleteBybit(acc));
        JPanel deleteRow = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
        deleteRow.setOpaque(false);
        deleteRow.add(delete, "dock west");
        formBody.add(deleteRow, "cell 0 10,  gapy 20 0");
        // An empty panel that grows to take the leftover height, keeping the rows above packed at
        // the top.
        formBody.add(new JPanel(), "cell 0 11, gapy 0 0, grow, push"); // trailing filler

        core.add(formBody, "gapy 0 0, grow");
        body.add(core, "wrap, grow, pushy");

        // Only vertical scrolling; the form keeps its fixed widths and scrolls when the dialog is
        // short.
        JScrollPane scroll = new JScrollPane(body);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        wrap.add(scroll);
        return wrap;
    }

    /** Save: rejects a key already used by another account, then verifies it against the Bybit REST API. */
    private void onSaveBybit(Account acc, JTextField nameField, JTextField keyField, JPasswordField secretField, JComboBox<String[]> regionBox, FlatButton save, JLabel status) {
        // The key is compared trimmed against the stored key of every other Bybit account; the
        // account's own key is excluded by uuid, so saving the same key again is allowed.
        String newKey = keyField.getText().trim();
        for (Account x : store.bybit)
            if (!x.uuid.equals(acc.uuid) && x.apiKey.equals(newKey)) {
                JOptionPane.showMessageDialog(dialog, DUP_MSG, DUP_TITLE, JOptionPane.ERROR_MESSAGE);
                return;
            }
        save.setText("Saving...");
        save.setEnabled(false);                          // no double fire while verifying
        // Cleared so text from an earlier save does not remain while a new one runs.
        status.setText("");
        // The base URL of the selected row, or the saved region when the selection is not a row.
        String region = regionBox.getSelectedItem() instanceof String[] r ? r[1] : acc.region;
        // Let Swing paint the "Saving..." state before the verification starts.
        SwingUtilities.invokeLater(() -> runBybitVerify(acc, nameField, keyField, secretField, region, save));
    }

    /**
     * Verification: GET /v5/account/info (must be Unified Account 2.0), then /v5/user/query-api for the key's
     * permissions; the account is updated and persisted only on a clean, non-expired reply.
     */
    private void runBybitVerify(Account acc, JTextField nameField, JTextField keyField, JPasswordField secretField, String region, FlatButton save) {
        Account typed = new Account();   // the values typed at Save are verified, and they are saved
        typed.apiKey = keyField.getText().trim();
        typed.apiSecret = String.valueOf(secretField.getPassword()).trim();
        typed.region = region;
        // Runs on the common ForkJoin pool, so it touches no Swing component; it returns an
        // outcome code plus detail, which is retMsg, exception text, or the full query-api body on
        // success.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                String info = restGet(typed, "/v5/account/info");
                // A successful reply carries retCode 0; any other value, or a missing field which
                // jsonField returns as empty, stops here with retMsg.
                if (!"0".equals(jsonField(info, "retCode"))) return new String[]{"CONN_ERR", jsonField(info, "retMsg")};
                String uta = jsonField(info, "unifiedMarginStatus");
                // Only the three UTA 2.0 statuses pass; anything else, including an empty status,
                // ends with the UTA outcome before the key is queried.
                if (!("UTA2_0".equals(uta) || "UTA2_0_PRO".equals(uta) || "UTA2_0_PRO2".equals(uta))) return new String[]{"UTA", ""};
                String q = restGet(typed, "/v5/user/query-api");
                if (!"0".equals(jsonField(q, "retCode"))) return new String[]{"KEY_ERR", ""};
                return new String[]{"OK", q};
            } catch (Exception ex) {
                return new String[]{"NET", FeedDiagnostics.rootMsg(ex)};
            }
        }).orTimeout(20, java.util.concurrent.TimeUnit.SECONDS).whenComplete((res, ex) -> SwingUtilities.invokeLater(() -> {
            save.setText("Save");                        // any outcome ends the in-flight phase
            // A 20-second timeout or an unexpected failure arrives as ex with res null. Save is
            // not re-enabled in any branch: it stays disabled until an edit reruns saveEnable, and
            // after a success the rebuilt form starts disabled because nothing differs from the
            // new snapshot.
            if (ex != null || res == null) {
                toast(TOAST_ERROR, dialog.getRootPane(), "Account connection error: " + (ex != null ? FeedDiagnostics.rootMsg(ex) : "no result"));
                return;
            }
            switch (res[0]) {
                case "CONN_ERR" -> toast(TOAST_ERROR, dialog.getRootPane(), "Account connection error: " + res[1]);
                case "UTA" -> toast(TOAST_ERROR, dialog.getRootPane(), UTA_ERROR);
                case "KEY_ERR" -> toast(TOAST_ERROR, dialog.getRootPane(), "Account connection error [08854].");
                case "NET" -> toast(TOAST_ERROR, dialog.getRootPane(), "Account connection error: " + res[1]);
                case "OK" -> {
                    String q = res[1];
                    long expiredAt = parseLong(jsonField(q, "expiredAt"));
                    long createdAt = parseLong(jsonField(q, "createdAt"));
                    // Expired only when the expiry is set, later than creation and in the past:
                    // createdAt 1000 with expiredAt 2000 and now 3000 is rejected, while expiredAt
                    // 0 never is.
                    if (expiredAt > createdAt && expiredAt > 0 && System.currentTimeMillis() > expiredAt) {
                        toast(TOAST_ERROR, dialog.getRootPane(), "Account api key is expired [088155].");
                        return;
                    }
                    // The account changes only here; key, secret and region are the values
                    // captured at Save, while the name is read from its field at this point.
                    acc.name = nameField.getText().trim();
                    acc.apiKey = typed.apiKey;
                    acc.apiSecret = typed.apiSecret;
                    acc.exchangeUserId = jsonField(q, "userID");
                    // Any readOnly value other than 0 or false counts as read-only: 1 gives true,
                    // 0 gives false.
                    boolean ro = !"0".equals(jsonField(q, "readOnly")) && !"false".equalsIgnoreCase(jsonField(q, "readOnly"));
                    acc.readOnly = ro;
                    String ct = jsonField(q, "ContractTrade");
                    // Linear and inverse trading share one flag, true when the contract permission
                    // mentions Order or Position and the key is not read-only.
                    acc.canTradeLinear = acc.canTradeInverse = !ro && (ct.contains("Order") || ct.contains("Position"));
                    acc.canTradeSpot = !ro && jsonField(q, "Spot").contains("SpotTrade");
                    acc.region = region;
                    acc.onceConnected = true;             // API key+secret fields lock from now on
                    toast(TOAST_SUCCESS, dialog.getRootPane(), "Account saved.");
                    refreshAfterSave(Family.BYBIT, acc);     // rebuild: the info panel appears
                    System.out.println("[accounts] saved Bybit account '" + acc.name + "' (verified, " + region + ")");
                }
                // Any other outcome code is ignored; the Save label has already been restored
                // above.
                default -> {
                }
            }
        }));
    }

    /** Deletes a Bybit account after confirmation; the sidebar and dock leave it for the paper account if it was active. */
    private void onDeleteBybit(Account acc) {
        // Any answer but Yes, including closing the confirmation, cancels the delete.
        if (JOptionPane.showConfirmDialog(dialog, DELETE_CONFIRM, "Delete account?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
        // Removed by uuid; refreshAfterDelete then persists the shortened list.
        store.bybit.removeIf(x -> x.uuid.equals(acc.uuid));
        refreshAfterDelete(Family.BYBIT);
    }

    /** Bold header renderer for the info table, painted on the TableHeader background. */
    private static final class InfoHeaderRenderer extends javax.swing.DefaultListCellRenderer
            implements javax.swing.table.TableCellRenderer {
        /**
         * Held so each header cell can be sized to its column's current width.
         */
        private final JTable table;

        InfoHeaderRenderer(JTable table) {
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focused, int row, int col) {
            // A new label is made for every call instead of reusing one; since it is not opaque,
            // its paint method fills the header background itself before drawing the text.
            JLabel h = new JLabel(value != null ? String.valueOf(value) : "") {
                @Override
                protected void paintComponent(Graphics g) {
                    // non-opaque label: fill the header background ourselves
                    g.setColor(UIManager.getColor("TableHeader.background"));
                    g.fillRect(0, 0, getWidth(), getHeight());
                    super.paintComponent(g);
                }
            };
            h.setOpaque(false);
            h.setForeground(UIManager.getColor("TableHeader.foreground"));
            h.setFont(h.getFont().deriveFont(Font.BOLD));
            h.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            // Height 21 matches the table's row height and the header height set in the panel's
            // style.
            h.setPreferredSize(new Dimension(table.getColumnModel().getColumn(col).getWidth(), 21));
            return h;
        }
    }

    /** "Info" panel beside the form: account and key details loaded asynchronously from the Bybit REST API. */
    private JComponent buildBybitInfoPanel(Account acc) {
        // Three rows: the title row, the separator with no gap after it, and the table, which
        // fills the rest.
        JPanel wrap = new JPanel(new MigLayout("fillx,wrap,insets 10 10 10 10", "[fill]", "[][]0[fill]"));
        wrap.putClientProperty("FlatLaf.style", "arc:5;background:$Table.background;");
        JPanel headerRow = new JPanel(new MigLayout("insets 0, fillx"));
        headerRow.setOpaque(false);
        JLabel infoTitle = new JLabel("Info");
        infoTitle.putClientProperty("FlatLaf.style", "font:bold +2;[dark]foreground:darken($Table.foreground,20%);[light]foreground:lighten($Table.foreground,20%);");
        JLabel bybitIdLabel = new JLabel("");
        headerRow.add(infoTitle, "cell 0 0, pushx, grow");
        headerRow.add(bybitIdLabel, "cell 1 0");
        wrap.add(headerRow, "gapx 10");
        JSeparator headerSep = new JSeparator();
        headerSep.putClientProperty("FlatLaf.style", "foreground:$Table.gridColor;");
        wrap.add(headerSep, "height 2");
        // Overriding isCellEditable makes every cell read-only, so double-clicks never open an
        // editor.
        javax.swing.table.DefaultTableModel tm = new javax.swing.table.DefaultTableModel(new Object[]{"", "NAME"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        JTable table = new JTable(tm);
        table.setShowGrid(true);
        // With auto resize off, the key column is held at 150 pixels and the value column keeps
        // its own width.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(0).setMaxWidth(150);
        table.getTableHeader().setDefaultRenderer(new InfoHeaderRenderer(table));
        // Selection and focus colors reuse the header hover background, so a clicked row is
        // highlighted in the same shade as the header.
        table.putClientProperty("FlatLaf.style", "rowHeight:21;showHorizontalLines:true;intercellSpacing:0,1;"
                + "[dark]foreground:darken($Table.foreground,20%);[light]foreground:lighten($Table.foreground,20%);"
                + "cellFocusColor:$TableHeader.hoverBackground;"
                + "selectionBackground:$TableHeader.hoverBackground;selectionInactiveBackground:$TableHeader.hoverBackground;"
                + "selectionForeground:$Table.foreground;");
        table.getTableHeader().putClientProperty("FlatLaf.style", "height:21;hoverBackground:null;pressedBackground:null;separatorColor:$TableHeader.background;");
        wrap.add(new JScrollPane(table));

        // Account info first (with REST latency), then the key info on a UTA 2.0 account.
        long latencyStart = System.nanoTime();
        // latencyStart is taken on the event dispatch thread before the task is queued, so the
        // reported time also counts any wait for a pool thread. The body comes back with its
        // elapsed milliseconds, or an ERR: marker and -1 on exception.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                String body = restGet(acc, "/v5/account/info");
                return new String[]{body, String.valueOf((System.nanoTime() - latencyStart) / 1_000_000)};
            } catch (Exception ex) {
                return new String[]{"ERR:" + FeedDiagnostics.rootMsg(ex), "-1"};
            }
        }).orTimeout(15, java.util.concurrent.TimeUnit.SECONDS).whenComplete((res, ex) -> SwingUtilities.invokeLater(() -> {
            // res is null when the 15-second timeout fired, in which case ex is set too.
            String body = res != null ? res[0] : null;
            String latency = res != null ? res[1] : "-1";
            // Both failure kinds only give the panel a titled error border; no rows are added.
            if (ex != null || body == null || body.startsWith("ERR:")) {
                wrap.setBorder(new TitledBorder("Error requesting info: "));
                wrap.revalidate();
                wrap.repaint();
                return;
            }
            if (!"0".equals(jsonField(body, "retCode"))) {
                wrap.setBorder(new TitledBorder("Error requesting info: "));
                wrap.revalidate();
                wrap.repaint();
                return;
            }
            String uta = jsonField(body, "unifiedMarginStatus");
            // These three rows are added before the UTA check, so they show even for an account
            // that fails it.
            tm.addRow(new Object[]{"UTA: ", uta});
            tm.addRow(new Object[]{"Margin:", jsonField(body, "marginMode")});
            tm.addRow(new Object[]{"Spot Hedging:", jsonField(body, "spotHedgingStatus")});
            // A non-UTA 2.0 account gets the error label and no key query at all.
            if (!("UTA2_0".equals(uta) || "UTA2_0_PRO".equals(uta) || "UTA2_0_PRO2".equals(uta))) {
                wrap.add(new JLabel(UTA_ERROR));
                tm.fireTableDataChanged();
                wrap.revalidate();
                wrap.repaint();
                return;
            }
            // second call for the key's permission rows
            java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                // The second request starts only after the first has been shown, chained from the
                // EDT callback; its failures use a different border title so the two can be told
                // apart.
                try {
                    return restGet(acc, "/v5/user/query-api");
                } catch (Exception qe) {
                    return "ERR:" + FeedDiagnostics.rootMsg(qe);
                }
            }).orTimeout(15, java.util.concurrent.TimeUnit.SECONDS).whenComplete((q, qex) -> SwingUtilities.invokeLater(() -> {
                if (qex != null || q == null || q.startsWith("ERR:")) {
                    wrap.setBorder(new TitledBorder("Error requesting account info: "));
                    wrap.revalidate();
                    wrap.repaint();
                    return;
                }
                // Adds the key rows and starts the stream probe; the probe's row arrives later on
                // its own.
                fillBybitKeyInfo(tm, wrap, bybitIdLabel, q, acc.region, latency);
                tm.fireTableDataChanged();
                wrap.revalidate();
                wrap.repaint();
            }));
            // Repaints with the first request's rows while the second request is still running.
            wrap.revalidate();
            wrap.repaint();
        }));
        // Returned before either request finishes; the callbacks fill the captured table model and
        // panel later.
        return wrapInfoPanel(wrap);
    }

    /** Appends the info rows from a /v5/user/query-api reply. */
    private void fillBybitKeyInfo(javax.swing.table.DefaultTableModel tm, JPanel wrap, JLabel bybitIdLabel, String q, String region, String latency) {
        // Every value comes from jsonField, so a missing field shows as an empty cell rather than
        // failing.
        String apiNote = jsonField(q, "note");
        String readOnly = jsonField(q, "readOnly");
        // Same read-only rule as the save verification: anything but 0 or false means read-only.
        boolean ro = !"0".equals(readOnly) && !"false".equalsIgnoreCase(readOnly);
        long expiredAt = parseLong(jsonField(q, "expiredAt"));
        long createdAt = parseLong(jsonField(q, "createdAt"));
        String deadlineDay = jsonField(q, "deadlineDay");
        // Example: expiredAt 0 gives No expiration; createdAt 1000, expiredAt 5000 and now 6000
        // give hasExpiry true and alive false, so the row reads 5000 in (<deadlineDay>days),
        // EXPIRED!!!.
        boolean hasExpiry = expiredAt > 0 && expiredAt > createdAt;
        boolean alive = hasExpiry && System.currentTimeMillis() < expiredAt;
        String expires = !hasExpiry ? "No expiration" : (alive ? expiredAt + " in (" + deadlineDay + "days), valid" : expiredAt + " in (" + deadlineDay + "days), EXPIRED!!!");
        String userId = jsonField(q, "userID");
        bybitIdLabel.setText("Bybit user ID: " + userId);
        bybitIdLabel.setToolTipText("Bybit user ID: " + userId);
        // an expired key reports trading as disabled
        boolean frozenKey = hasExpiry && !alive;
        tm.addRow(new Object[]{"Note:", apiNote});
        tm.addRow(new Object[]{"Global Access:", readOnly});
        String contract = jsonField(q, "ContractTrade");
        // A permission counts as trading only when the key is neither expired nor read-only; the
        // raw permission text is kept with the verdict appended and trimmed, so an empty
        // permission shows just Trading disabled.
        String cTrade = !frozenKey && !ro && (contract.contains("Order") || contract.contains("Position")) ? " Trading enabled." : " Trading disabled.";
        tm.addRow(new Object[]{"USDT, USD Access: ", (contract + cTrade).trim()});
        String deriv = jsonField(q, "Derivatives");
        String dTrade = !frozenKey && !ro && deriv.contains("DerivativesTrade") ? " Trading enabled." : " Trading disabled.";
        tm.addRow(new Object[]{"USDC Access: ", (deriv + dTrade).trim()});
        String spot = jsonField(q, "Spot");
        String sTrade = !frozenKey && !ro && spot.contains("SpotTrade") ? " Trading enabled." : " Trading disabled.";
        tm.addRow(new Object[]{"Spot Access: ", (spot + sTrade).trim()});
        tm.addRow(new Object[]{"Wallet Access: ", jsonField(q, "Wallet")});
        tm.addRow(new Object[]{"IP Bound: ", jsonField(q, "ips")});
        tm.addRow(new Object[]{"Expires:", expires});
        tm.addRow(new Object[]{"VIP Level:", jsonField(q, "vipLevel")});
        tm.addRow(new Object[]{"Type:", "true".equalsIgnoreCase(jsonField(q, "isMaster")) ? "Master-account" : "Sub-account"});
        tm.addRow(new Object[]{"KYC:", jsonField(q, "kycLevel")});
        // Reuses the latency measured by the account info request, not the key query.
        tm.addRow(new Object[]{"Rest Api:", region + " ok, " + latency + "ms"});
        // Stream Api row appears once the public stream delivers its first message
        wsProbe(ms -> SwingUtilities.invokeLater(() -> {
            // A failed or silent probe adds no row at all.
            if (ms < 0) return;
            tm.addRow(new Object[]{"Stream Api:", "wss://stream.bybit.com ok, delivered in " + ms + "ms"});
            tm.fireTableDataChanged();
        }));
    }

    /** Wraps the info panel with a 7px vertical margin. */
    private JComponent wrapInfoPanel(JComponent info) {
        // The 7 pixel top and bottom insets separate the info panel from the form rows it spans.
        JPanel w = new JPanel(new MigLayout("fill,insets 7 0 7 0", "[fill]", "[fill]"));
        w.setOpaque(false);
        w.add(info);
        return w;
    }

    /* ---------------- dxFeed form ---------------- */

    private JComponent buildDxFeedForm() {
        JPanel wrap = new JPanel(new MigLayout("wrap,fillx, hidemode 3", "[fill]", "[][grow,fill]"));
        JPanel content = new JPanel(new MigLayout("fillx,wrap", "[fill]"));
        content.setOpaque(false);
        JLabel logo = null;
        try {
            // getResource returns null for a missing image and ImageIcon then throws; the catch
            // leaves logo null so the text label below is used.
            logo = new JLabel(new ImageIcon(getClass().getResource("/images/dxfeed_logo.png")));
        } catch (Exception ignore) {
        }
        if (logo == null) logo = new JLabel("dxFeed");
        content.add(logo, "gapy 0 15");
        JLabel dxTitle = new JLabel("dxFeed");
        dxTitle.putClientProperty("FlatLaf.style", "font:bold +3");
        content.add(dxTitle);
        content.add(linkLabel("Get dxFeed account", DXFEED_GET_URL), "gapy 15 0");
        content.add(linkLabel("Instructions for dxFeed connection", DXFEED_HELP_URL), "gapy 0 15");

        JPanel form = new JPanel(new MigLayout("fillx,wrap,insets 5 30 5 30,width 400, hidemode 3", "[fill]", ""));
        form.setOpaque(false);
        JLabel uLabel = new JLabel("Username:");
        // The fields start from the store, so credentials saved by an earlier login reappear when
        // the page is rebuilt.
        JTextField username = new JTextField(store.dxFeedUser);
        username.putClientProperty("JTextField.placeholderText", "username");
        JLabel pLabel = new JLabel("Password:");
        JPasswordField password = new JPasswordField(store.dxFeedPass);
        password.putClientProperty("JTextField.placeholderText", "password");
        JCheckBox devEnv = new JCheckBox("Developer environment");
        devEnv.setToolTipText("Log in as a developer, Only for dxFeed employees.");
        // The status text lives on the dialog instance, so rebuilding the page keeps the latest
        // status.
        JLabel dxStatus = new JLabel(dxFeedStatus);
        JButton login = new DefaultFlatButton();
        login.setText("Login");
        // Fixed login colors that do not follow the theme.
        login.putClientProperty("FlatLaf.style", "background:#e54124;foreground:#F0F0F0;");
        login.setFocusable(false);
        JButton logoff = new FlatButton();
        logoff.setText("Logout");
        JButton download = new FlatButton();
        download.setText("Download Instruments");
        download.putClientProperty("FlatLaf.style", "background:#f4511e;foreground:#F0F0F0;");
        download.setFocusable(false);
        JLabel spaceholder1 = new JLabel("");
        JLabel spaceholder2 = new JLabel("");

        // Enabled only while both fields are non-empty; unlike the Bybit check, whitespace counts
        // as content here.
        Runnable dxEnable = () -> login.setEnabled(!username.getText().isEmpty() && !password.getText().isEmpty());
        dxEnable.run();
        username.getDocument().addDocumentListener(docChanged(dxEnable));
        password.getDocument().addDocumentListener(docChanged(dxEnable));
        login.addActionListener(ev -> {
            // The credentials are kept in the store the page's fields are filled from.
            store.dxFeedUser = username.getText().trim();
            store.dxFeedPass = password.getText().trim();
            // Persisted before the hook runs, so the saved credentials survive whatever the hook
            // does.
            persist();
            dxFeedLoginHook.accept(store.dxFeedUser, store.dxFeedPass);
            if (dxFeedLoginHook == DEFAULT_DXFEED_LOGIN) toast(TOAST_INFO, dialog.getRootPane(), "dxFeed connection is not wired in this build yet.");
        });
        logoff.addActionListener(ev -> dxFeedLogOffHook.run());
        download.addActionListener(ev -> dxFeedDownloadHook.run());
        form.add(uLabel, "gapy 5 0");
        form.add(username);
        form.add(pLabel, "gapy 5 0");
        form.add(password);
        form.add(devEnv);
        form.add(dxStatus, "gapy 15 15");
        form.add(login, "grow 0, al trailing, gapy 15 0");
        form.add(logoff, "grow 0, al trailing, gapy 15 0");
        form.add(download, "grow 0, al trailing, gapy 15 0");
        form.add(spaceholder1, "gapy 20 0");
        form.add(spaceholder2, "gapy 5 0");
        content.add(form, "wrap");

        wrap.add(content);
        // Visibility is applied once all components exist; a change of the logged-in state
        // rebuilds the page rather than updating it in place.
        applyDxFeedState(login, logoff, download, uLabel, pLabel, username, password, devEnv, dxStatus);
        return wrap;
    }

    /** Logged in: logout + download shown, credentials hidden; logged out: the reverse. */
    private void applyDxFeedState(JButton login, JButton logoff, JButton download, JLabel uLabel, JLabel pLabel, JTextField username, JTextField password, JCheckBox devEnv, JLabel dxStatus) {
        boolean in = dxFeedLoggedIn;
        login.setVisible(!in);
        logoff.setVisible(in);
        download.setVisible(in);
        uLabel.setVisible(!in);
        pLabel.setVisible(!in);
        username.setVisible(!in);
        password.setVisible(!in);
        devEnv.setVisible(true);   // checkbox stays visible in both states
        dxStatus.setText(dxFeedStatus);
    }

    /* ---------------- Rithmic form ---------------- */

    private JComponent buildRithmicForm(Account acc) {
        // Saved values captured for the Save check; unlike the Bybit form, no field here is locked
        // after a save.
        String savedKey = acc.apiKey;
        String savedSecret = acc.apiSecret;
        JPanel wrap = new JPanel(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill]"));
        JPanel content = new JPanel(new MigLayout("fillx,wrap,insets 10", "[grow,fill]", "[]"));
        content.setOpaque(false);
        JLabel headerLogo;
        try {
            // The SVG is loaded by path at 202 by 63; a failure while creating it falls back to a
            // large bold text label.
            headerLogo = new JLabel(new FlatSVGIcon("images/rithmic_logo.svg", 202, 63));
        } catch (Exception ex) {
            headerLogo = new JLabel("Rithmic");
            headerLogo.putClientProperty("FlatLaf.style", "font:bold +6");
        }
        headerLogo.setHorizontalAlignment(SwingConstants.LEADING);
        content.add(headerLogo, "gapy 0 15, al left");
        content.add(linkLabel("Instructions for Rithmic connection", RITHMIC_HELP_URL), "gapy 0 15");
        JLabel rithmicNote = new JLabel(RITHMIC_NOTE);
        rithmicNote.putClientProperty("FlatLaf.style", "foreground:$Label.foreground;");
        content.add(rithmicNote, "al left, gapy 0 15, wmax 400");

        JPanel form = new JPanel(new MigLayout("fillx,wrap,insets 5 30 5 30,width 400,hidemode 3", "[fill]", ""));
        form.setOpaque(false);
        // Each label hugs its field; the spacing lives between the field groups.
        JPanel unRow = new JPanel(new MigLayout("fillx,wrap,insets 0,gapy 2", "[fill]"));
        unRow.setOpaque(false);
        unRow.add(new JLabel("Username:"));
        JTextField user = new JTextField(acc.apiKey);  // the Rithmic username is stored in apiKey
        user.putClientProperty("JTextField.placeholderText", "Rithmic username");
        unRow.add(user, "growx");
        form.add(unRow);
        JPanel pwRow = new JPanel(new MigLayout("fillx,wrap,insets 0,gapy 2", "[fill]"));
        pwRow.setOpaque(false);
        pwRow.add(new JLabel("Password:"));
        // The RITHMIC password is kept in apiSecret, next to the username in apiKey.
        JPasswordField pass = new JPasswordField(acc.apiSecret);
        pass.putClientProperty("JTextField.placeholderText", "Rithmic password");
        pwRow.add(pass, "growx");
        form.add(pwRow);
        // System row: (empty) system combo + a small monospace tag beside it.
        JPanel sysRow = new JPanel(new MigLayout("fillx,wrap,insets 0,gapy 2", "[fill]"));
        sysRow.setOpaque(false);
        sysRow.add(new JLabel("System:"));
        JPanel sysLine = new JPanel(new MigLayout("insets 0,gap 6", "[grow,fill][]"));
        sysLine.setOpaque(false);
        // The system combo starts empty and nothing in this form fills it.
        JComboBox<String> system = new JComboBox<>();
        system.setEditable(false);
        sysLine.add(system, "growx");
        JLabel protoTag = new JLabel(" ");
        protoTag.putClientProperty("FlatLaf.style", "font:monospaced; foreground:$Label.disabledForeground;");
        // Preferred, minimum and maximum sizes are all 28 by 16, so the tag takes the same space
        // whatever text it holds.
        protoTag.setPreferredSize(new Dimension(28, 16));
        protoTag.setMinimumSize(new Dimension(28, 16));
        protoTag.setMaximumSize(new Dimension(28, 16));
        sysLine.add(protoTag, "w 28!, h 16!");
        sysRow.add(sysLine, "growx");
        form.add(sysRow);
        // Two placeholder lines under the button row.
        JLabel placeholder = new JLabel(" ");
        placeholder.setVerticalAlignment(SwingConstants.TOP);
        JLabel rithmicInstruction = new JLabel("");
        rithmicInstruction.putClientProperty("FlatLaf.style", "foreground:$Label.disabledForeground;");

        FlatButton save = new DefaultFlatButton();
        save.setText("Save");
        FlatButton info = new FlatButton();
        info.setText("Account Info");
        info.setEnabled(false);
        info.setToolTipText(TIP_ACCOUNT_INFO_FIRST);
        FlatButton connect = new FlatButton();
        connect.setText("Connect");
        FlatButton disconnect = new FlatButton();
        disconnect.setText("Disconnect");
        disconnect.setEnabled(false);
        FlatButton rithmicDownload = new FlatButton();
        rithmicDownload.setText("Download Instruments");
        rithmicDownload.setEnabled(false);
        rithmicDownload.setToolTipText(TIP_DOWNLOAD_FIRST);

        // Save needs a change in either field and both non-blank; the seeded account with empty
        // values keeps Save disabled until both are filled.
        Runnable saveEnable = () -> {
            String u = user.getText(), p = String.valueOf(pass.getPassword());
            save.setEnabled((!savedKey.equals(u) || !savedSecret.equals(p)) && !u.isBlank() && !p.isBlank());
        };
        saveEnable.run();
        user.getDocument().addDocumentListener(docChanged(saveEnable));
        pass.getDocument().addDocumentListener(docChanged(saveEnable));
        save.addActionListener(ev -> {
            // Stored trimmed and marked as connected without any remote check; the form rebuild
            // that follows re-evaluates Connect.
            acc.apiKey = user.getText().trim();
            acc.apiSecret = String.valueOf(pass.getPassword()).trim();
            acc.onceConnected = true;
            toast(TOAST_SUCCESS, dialog.getRootPane(), "Rithmic credentials saved.");
            // The rebuild reads the new saved username, which is what enables Connect.
            refreshAfterSave(Family.RITHMIC, acc);
        });
        connect.addActionListener(ev -> {
            rithmicConnectHook.run();
            if (rithmicConnectHook == DEFAULT_RITHMIC_CONNECT) toast(TOAST_INFO, dialog.getRootPane(), "Rithmic connection is not wired in this build yet.");
        });
        disconnect.addActionListener(ev -> rithmicDisconnectHook.run());
        rithmicDownload.addActionListener(ev -> rithmicDownloadHook.run());
        // Action row: Download Instruments, spacer, Account Info, Connect, Disconnect, Save.
        JPanel rithmicActionRow = new JPanel(new MigLayout("insets 0, gap 6, hidemode 3", "[][grow,fill][][][][]"));
        rithmicActionRow.setOpaque(false);
        rithmicActionRow.add(rithmicDownload);
        rithmicActionRow.add(new JLabel(""), "growx");   // spacer
        rithmicActionRow.add(info);
        rithmicActionRow.add(connect);
        rithmicActionRow.add(disconnect);
        rithmicActionRow.add(save);
        form.add(rithmicActionRow, "growx, gapy 15 0");
        form.add(placeholder, "growx, gapy 8 0");
        form.add(rithmicInstruction, "growx, gapy 4 0");

        // Connect uses the saved credentials, so it needs a saved username.
        connect.setEnabled(acc.apiKey != null && !acc.apiKey.isBlank());
        // The enabled state reflects the saved username at build time, so typing alone does not
        // enable Connect; the tooltip is cleared whenever the button is enabled.
        connect.setToolTipText(connect.isEnabled() ? null : TIP_CONNECT_SAVED_FIRST);
        FlatButton delete = new FlatButton();
        delete.setText("Delete account");
        delete.putClientProperty("FlatLaf.styleClass", "small");
        delete.setButtonType(FlatButton.ButtonType.borderless);
        delete.putClientProperty("FlatLaf.style", "foreground:$Component.error.focusedBorderColor; minimumHeight: 22; margin: 2,8,2,8");
        // Same confirmation and refresh flow as the Bybit delete, on the RITHMIC list.
        delete.addActionListener(ev -> onDeleteRithmic(acc));
        JPanel deleteRow = new JPanel(new MigLayout("insets 0, hidemode 3"));
        deleteRow.setOpaque(false);
        deleteRow.add(delete);
        form.add(deleteRow, "growx, gapy 20 0");

        content.add(form);
        wrap.add(content);
        return wrap;
    }

    /** Deletes a Rithmic account after confirmation. */
    private void onDeleteRithmic(Account acc) {
        if (JOptionPane.showConfirmDialog(dialog, DELETE_CONFIRM, "Delete account?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION) return;
        // The seeding in loadStore runs only when the store is first loaded, so an emptied RITHMIC
        // list stays empty for the rest of the session.
        store.rithmic.removeIf(x -> x.uuid.equals(acc.uuid));
        refreshAfterDelete(Family.RITHMIC);
    }

    /* ---------------- toast ---------------- */

    private static final Color TOAST_SUCCESS = new Color(0x1EA97C);
    /**
     * toast() chooses its icon by reference equality with these constants, so callers must pass
     * them rather than equal new Color objects.
     */
    private static final Color TOAST_INFO = new Color(0x3B82F6);
    private static final Color TOAST_WARNING = new Color(0xCC8925);
    private static final Color TOAST_ERROR = new Color(0xFF5757);

    /**
     * Shows a toast in the root pane's popup layer, top right, for 3.5 seconds. One slot: the newest toast
     * replaces the previous one.
     */
    private void toast(Color color, JRootPane where, String text) {
        // A null target falls back to the dialog's own root pane.
        JRootPane pane = where != null ? where : dialog.getRootPane();
        JLayeredPane layers = pane.getLayeredPane();
        // One slot: the previous toast is removed at once instead of stacking.
        if (notice != null) {
            layers.remove(notice);
            notice = null;
        }
        JPanel t = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Draws on a copy of the graphics context and disposes it, so the antialiasing
                // hint does not leak into later painting.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIManager.getColor("Panel.background"));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
                g2.setColor(color);
                g2.fillRoundRect(getWidth() - 7, 0, 5, getHeight(), 8, 8); // right-edge strip in the toast color
                g2.dispose();
            }
        };
        t.setOpaque(false);
        // Any color that is not one of the success, info or warning constants gets the error icon.
        String iconPath = (color == TOAST_SUCCESS) ? "raven/modal/icon/toast_success.svg"
                         : (color == TOAST_INFO) ? "raven/modal/icon/toast_info.svg"
                               : (color == TOAST_WARNING) ? "raven/modal/icon/toast_warning.svg"
                                     : "raven/modal/icon/toast_error.svg";
        FlatSVGIcon tic = new FlatSVGIcon(iconPath);
        tic.setColorFilter(new FlatSVGIcon.ColorFilter(cx -> color));
        JLabel ic = new JLabel(tic);
        ic.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 4));
        t.add(ic, BorderLayout.WEST);
        // Newlines become <br>, and the div fixes the wrap width at 340 so long messages wrap
        // instead of widening the toast.
        JLabel msg = new JLabel("<html><div style='width:340'>" + text.replace("\n", "<br>") + "</div></html>");
        msg.setBorder(BorderFactory.createEmptyBorder(10, 4, 10, 12));
        t.add(msg, BorderLayout.CENTER);
        // Sized explicitly because a layered pane lays out nothing; without a size the toast would
        // not be painted.
        t.setSize(t.getPreferredSize());
        // Right-aligned with a 10 pixel gap, 62 pixels from the top: in a pane 960 wide a toast
        // 400 wide lands at x 550; x is clamped to 0 when the pane is narrower.
        t.setLocation(Math.max(0, layers.getWidth() - t.getWidth() - 10), 62);
        layers.add(t, JLayeredPane.POPUP_LAYER);
        layers.moveToFront(t);
        layers.repaint(t.getBounds());
        notice = t;

        Timer hide = new Timer(3500, e -> {
            // A newer toast has replaced notice, so an older timer finds a different component and
            // leaves it in place.
            if (notice == t) {
                layers.remove(t);
                layers.repaint();
                notice = null;
            }
        });
        // Fires once; each toast gets its own timer.
        hide.setRepeats(false);
        hide.start();
    }

    /* ---------------- backend hooks ---------------- */

    private static final BiConsumer<String, String> DEFAULT_DXFEED_LOGIN = (user, pass) -> System.out.println("[accounts] dxFeed login requested (backend wiring follow-up)");
    static final BiConsumer<String, String> dxFeedLoginHook = DEFAULT_DXFEED_LOGIN;
    static final Runnable dxFeedLogOffHook = () -> System.out.println("[accounts] dxFeed logoff requested (backend wiring follow-up)");
    static final Runnable dxFeedDownloadHook = () -> System.out.println("[accounts] dxFeed download-instruments requested (backend wiring follow-up)");
    private static final Runnable DEFAULT_RITHMIC_CONNECT = () -> System.out.println("[accounts] rithmic connect requested (backend wiring follow-up)");
    static final Runnable rithmicConnectHook = DEFAULT_RITHMIC_CONNECT;
    static final Runnable rithmicDisconnectHook = () -> System.out.println("[accounts] rithmic disconnect requested (backend wiring follow-up)");
    static final Runnable rithmicDownloadHook = () -> System.out.println("[accounts] rithmic download-instruments requested (backend wiring follow-up)");

    /* ---------------- dxFeed page state ---------------- */

    /** dxFeed status text; "Logged in." switches the page to the logged-in state. */
    static void dxFeedState(String state) {
        // Ignored while no dialog is open; each new dialog starts with an empty status, so a
        // status pushed while closed is not kept.
        if (instance == null || state == null) return;
        instance.dxFeedStatus = state;
        // Only the exact text Logged in. counts; any other text, including an error message, means
        // logged out.
        boolean in = "Logged in.".equals(state);
        if (in) instance.toast(TOAST_SUCCESS, instance.dialog.getRootPane(), "dxFeed Logged in.");
        // A change of the flag rebuilds through setDxFeedLoggedIn; otherwise the page is rebuilt
        // here so the new status text shows.
        if (instance.dxFeedLoggedIn != in) setDxFeedLoggedIn(in);
        else instance.rebuildDxFeedPage();
    }

    static void setDxFeedLoggedIn(boolean in) {
        // Does nothing while closed or when the flag already has this value, which avoids a second
        // rebuild.
        if (instance == null || instance.dxFeedLoggedIn == in) return;
        instance.dxFeedLoggedIn = in;
        instance.rebuildDxFeedPage();
    }

    private void rebuildDxFeedPage() {
        // Only the page on screen is rebuilt; on another tab the new state is picked up when the
        // DXFEED page is next built.
        if (family == Family.DXFEED) showItem(Family.DXFEED, ACC_DXFEED_1);
    }

    private static long parseLong(String s) {
        try {
            // Parsed as a double and truncated, so 1.5e3 gives 1500 and 12.9 gives 12; null, blank
            // or unparsable text gives 0, which the expiry checks treat as no expiry.
            return (s == null || s.isBlank()) ? 0 : (long) Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /* ---------------- bybit rest + stream probe ---------------- */

    /** Signed Bybit V5 GET against the account's region; returns the response body. */
    private String restGet(Account acc, String path) throws Exception {
        // The same timestamp and recvWindow are sent as headers and included in the signed text.
        long ts = System.currentTimeMillis();
        String recvWindow = "5000";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(acc.apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // HMAC-SHA256 keyed by the secret over timestamp, key and recvWindow joined; with ts 1000
        // and key K the signed text is 1000K5000. An empty secret makes SecretKeySpec throw, which
        // the callers handle as a failure.
        String sign = hex(mac.doFinal((ts + acc.apiKey + recvWindow).getBytes(StandardCharsets.UTF_8)));
        // region is the REST base URL and the path is appended as it is, with no query string.
        HttpRequest req = HttpRequest.newBuilder(java.net.URI.create(acc.region + path))
                .timeout(java.time.Duration.ofSeconds(10))
                .header("X-BAPI-API-KEY", acc.apiKey)
                .header("X-BAPI-TIMESTAMP", String.valueOf(ts))
                .header("X-BAPI-RECV-WINDOW", recvWindow)
                .header("X-BAPI-SIGN", sign)
                .GET().build();
        // A new HttpClient per call, with 10-second connect and request timeouts. The body is
        // returned whatever the HTTP status, and callers judge success by the retCode inside it.
        HttpResponse<String> resp = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10)).build()
                .send(req, HttpResponse.BodyHandlers.ofString());
        return resp.body();
    }

    /**
     * Milliseconds until the first message on the public inverse stream after subscribing to BTCUSD trades
     * (-1 on failure or no message within 5 seconds).
     */
    private void wsProbe(java.util.function.LongConsumer onDone) {
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            // t0 is taken before connecting, so the reported time includes the handshake and the
            // subscription round trip.
            long t0 = System.nanoTime();
            java.util.concurrent.atomic.AtomicBoolean got = new java.util.concurrent.atomic.AtomicBoolean(false);
            try {
                // The flowprint.wsUrl system property can point the probe at another stream
                // endpoint.
                WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                        .connectTimeout(java.time.Duration.ofSeconds(10))
                        .buildAsync(java.net.URI.create(System.getProperty("flowprint.wsUrl", "wss://stream.bybit.com/v5/public/inverse")), new WebSocket.Listener() {
                            @Override
                            public void onOpen(WebSocket w) {
                                w.sendText("{\"op\":\"subscribe\",\"args\":[\"publicTrade.BTCUSD\"]}", true);
                                WebSocket.Listener.super.onOpen(w);
                            }

                            @Override
                            public java.util.concurrent.CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                                // Any text frame counts, including a reply to the subscribe
                                // request itself.
                                got.set(true);
                                return WebSocket.Listener.super.onText(w, data, last);
                            }
                        }).get();
                // Polls every 50 ms up to 100 times, a five-second wait after the connection
                // opens, then aborts the socket without a close handshake.
                for (int i = 0; i < 100 && !got.get(); i++) Thread.sleep(50);
                ws.abort();
            } catch (Exception ex) {
                return -1L;
            }
            // Milliseconds since t0 when a message arrived, else -1; the outer 15-second timeout
            // also maps to -1.
            return got.get() ? (System.nanoTime() - t0) / 1_000_000 : -1L;
        }).orTimeout(15, java.util.concurrent.TimeUnit.SECONDS).whenComplete((ms, ex) -> onDone.accept(ex == null && ms != null ? ms : -1L));
    }

    /* ---------------- small helpers ---------------- */

    /** Link-styled label that opens the URL in the browser on a left-button release. */
    private static JLabel linkLabel(String text, String url) {
        // HTML markup only gives the link look; the mouse listener below does the opening.
        JLabel l = new JLabel("<html><a href=\"#\">" + text + "</a></html>");
        // Focusable so the click can move focus to the link, taking it away from any text field.
        l.setFocusable(true);
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    l.requestFocus();
                    openBrowser(url);
                }
            }
        });
        return l;
    }

    /** Delete-icon tint - the theme's error color, falling back to the label foreground. */
    private static Color deleteIconColor() {
        // Falls back to the plain label color when the theme defines neither error color.
        Color c = UIManager.getColor("Component.error.focusedBorderColor");
        if (c == null) c = UIManager.getColor("Component.error.borderColor");
        if (c == null) c = UIManager.getColor("Label.foreground");
        return c;
    }

    /** Region combo renderer: the closed combo shows a "Region:" caption and a vertical separator before the value. */
    private static final class RegionRenderer extends javax.swing.DefaultListCellRenderer {
        private final JComboBox<String[]> combo;
        /**
         * Three columns: the caption, the separator, and the value label that fills the rest.
         */
        private final JPanel host = new JPanel(new MigLayout("insets 0 1 0 1,fill", "[grow 0][grow 0][fill]", "[fill]"));

        RegionRenderer(JComboBox<String[]> combo) {
            this.combo = combo;
            JLabel cap = new JLabel("Region:");
            cap.putClientProperty("FlatLaf.style", "foreground:$Label.disabledForeground;");
            host.add(cap);
            host.add(new JSeparator(JSeparator.VERTICAL));
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Rows are String[] pairs and only the label half is displayed; other values fall back
            // to their string form.
            Component rendered = super.getListCellRendererComponent(list, value instanceof String[] r ? r[0] : String.valueOf(value), index, isSelected, cellHasFocus);
            // Index -1 is the closed combo's display area: the renderer's label replaces the one
            // from the previous call at position 2, so host always holds caption, separator and
            // one value.
            if (index == -1) {
                rendered.setBackground(combo.getBackground());
                if (host.getComponentCount() > 2) host.remove(2);
                host.add(rendered);
                return host;
            }
            // Popup rows are shown plainly, without the caption.
            return rendered;
        }
    }

    /** DocumentListener from a single callback. */
    private static DocumentListener docChanged(Runnable r) {
        // All three document events rerun the callback, so insertions, removals and attribute
        // changes all recheck the buttons.
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                r.run();
            }
        };
    }

    /**
     * Minimal JSON lookup: value after the first occurrence of "key" - a quoted string without the quotes, or the
     * raw text up to the next ',', '}', ']', space or newline; "" when absent.
     */
    private static String jsonField(String json, String key) {
        if (json == null) return "";
        // Example: for {"retCode":0,"retMsg":"OK"} the key retCode yields 0 and retMsg yields OK;
        // an absent key yields an empty string, which never equals 0, so a missing retCode counts
        // as failure.
        String quoted = "\"" + key + "\"";
        // Only the first occurrence anywhere in the text is used, with no regard to nesting, so a
        // key that appears at several levels resolves to the earliest one.
        int k = json.indexOf(quoted);
        if (k < 0) return "";
        int colon = json.indexOf(':', k + quoted.length());
        if (colon < 0) return "";
        int i = colon + 1;
        while (i < json.length() && json.charAt(i) == ' ') i++;
        // A quoted value ends at the next double quote after the opening one.
        if (i < json.length() && json.charAt(i) == '"') {
            int end = json.indexOf('"', i + 1);
            return end < 0 ? "" : json.substring(i + 1, end);
        }
        // Unquoted values such as numbers, true, false or null are cut at the first delimiter:
        // "readOnly":1} yields 1.
        int j = i;
        while (j < json.length() && ",}] \n".indexOf(json.charAt(j)) < 0) j++;
        return json.substring(i, j);
    }

    private static String hex(byte[] bytes) {
        // %02x formats a byte as unsigned, so -1 becomes ff; two lowercase digits per byte, 64
        // characters for a SHA-256 MAC.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /* ---------------- dev commands ---------------- */

    /** Dev command "connman": switch tab, push a dxFeed status message or select a drawer item by id/name. */
    static void devSelect(String what, String arg) {
        // Queued to the event dispatch thread, so it can be called from any thread.
        SwingUtilities.invokeLater(() -> {
            if (instance == null) {
                System.out.println("[devcmd] connman: window not open");
                return;
            }
            switch (what) {
                case "dxfeed" -> instance.switchFamily(Family.DXFEED);
                case "rithmic" -> instance.switchFamily(Family.RITHMIC);
                case "bybit" -> instance.switchFamily(Family.BYBIT);
                case "dxmsg" -> dxFeedState(arg);
                case "acct" -> {
                    if (arg == null) {
                        System.out.println("[devcmd] connman acct needs a name");
                        return;
                    }
                    // Matches the first drawer item of the current tab whose id or text contains
                    // arg; items of other tabs stay in drawerItems but are skipped.
                    for (DrawerItem it : instance.drawerItems) {
                        if (it.family == instance.family && (it.itemId.contains(arg) || it.getText().contains(arg))) {
                            instance.showItem(it.family, it.itemId);
                            System.out.println("[devcmd] connman acct -> " + it.itemId);
                            return;
                        }
                    }
                    System.out.println("[devcmd] connman acct: no item matching '" + arg + "'");
                }
                default -> System.out.println("[devcmd] connman: unknown '" + what + "'");
            }
        });
    }

    /* ---------------- store load / save ---------------- */

    /** Loads the store once, migrates the legacy flat list and seeds one default Bybit and Rithmic account. */
    private static synchronized void loadStore() {
        // Runs once per process: store is static and close() does not clear it.
        if (store != null) return;
        try {
            // A missing file leaves store null; an unreadable or malformed file is logged, also
            // leaves store null, and the rewrite at the end then replaces it with the freshly
            // built store.
            if (Files.isRegularFile(STORE_FILE)) store = new Gson().fromJson(Files.readString(STORE_FILE), Store.class);
        } catch (Exception e) {
            System.out.println("[accounts] store unreadable (" + e + ") \u2014 starting empty");
        }
        if (store == null) store = new Store();
        // Accounts from the flat list are appended to the Bybit list with their region reduced to
        // a base URL.
        if (store.accounts != null && !store.accounts.isEmpty()) {
            for (Account a : store.accounts) {
                a.region = normalizeRegion(a.region);
                store.bybit.add(a);
            }
            // Nulled so the flat list is not migrated again on a later load.
            store.accounts = null;
        }
        // The lists can be null after loading; empty lists let the code below and every form use
        // them directly.
        if (store.bybit == null) store.bybit = new ArrayList<>();
        if (store.rithmic == null) store.rithmic = new ArrayList<>();
        // A store without Bybit accounts gets one read-only default, which shows the asterisk icon
        // and has no key, so its form has no info panel.
        if (store.bybit.isEmpty()) {
            Account acc = new Account();
            acc.apiKey = "";
            acc.uuid = "ACC_BYBIT_" + System.nanoTime();
            acc.dateCreated = System.currentTimeMillis();
            acc.name = "Bybit Main";
            acc.readOnly = true;
            acc.region = "https://api.bybit.com";
            store.bybit.add(acc);
        }
        if (store.rithmic.isEmpty()) {
            Account acc = new Account();
            acc.name = "Rithmic Main";
            // A fixed uuid with every other field left at its default: empty username and
            // password, not read-only, created now.
            acc.uuid = "ACC_RITHMIC_LEGACY";
            acc.region = "wss://rituz00100.rithmic.com:443";
            store.rithmic.add(acc);
        }
        if (store.dxFeedUser == null) store.dxFeedUser = "";
        if (store.dxFeedPass == null) store.dxFeedPass = "";
        try {
            // Writing back stores the migration and seeds and applies owner-only permissions; any
            // failure is ignored because nothing on screen depends on it yet.
            writeStore();
        } catch (Exception ignore) {
        }
    }

    /** Legacy region values: keep the part from the last "https://", else the main network. */
    private static String normalizeRegion(String region) {
        // Null gives the main network, the first REGIONS row.
        if (region == null) return REGIONS[0][1];
        int i = region.lastIndexOf("https://");
        return i >= 0 ? region.substring(i) : REGIONS[0][1];
    }

    private static synchronized void persist() {
        // A write failure is only logged; the in-memory store stays as it is.
        try {
            writeStore();
        } catch (Exception e) {
            System.err.println("[accounts] store write failed: " + e);
        }
        // Called even when the write failed, so other views follow the in-memory store.
        JcefShellMain.accountsChanged();   // the dock's and the sidebar's account lists follow the store
    }

    private static synchronized void writeStore() throws Exception {
        // Creates the data directory on first use; nothing happens when it already exists.
        Files.createDirectories(STORE_FILE.getParent());
        // Permissions are set, or the file is created with them, before the content is written; on
        // file systems without POSIX attributes this step does nothing.
        ownerOnly(STORE_FILE);
        // Rewrites the whole store each time, pretty-printed, replacing the previous file content.
        Files.writeString(STORE_FILE, new GsonBuilder().setPrettyPrinting().create().toJson(store));
    }

    /** The store holds credentials: on POSIX file systems it is readable and writable by its owner only. */
    private static void ownerOnly(Path file) throws java.io.IOException {
        // Returns early where POSIX attributes are not supported; an existing file has its
        // permissions reset to rw------- and a new one is created with them.
        if (!file.getFileSystem().supportedFileAttributeViews().contains("posix")) return;
        java.util.Set<java.nio.file.attribute.PosixFilePermission> owner =
                java.nio.file.attribute.PosixFilePermissions.fromString("rw-------");
        if (Files.exists(file)) Files.setPosixFilePermissions(file, owner);
        else Files.createFile(file, java.nio.file.attribute.PosixFilePermissions.asFileAttribute(owner));
    }

}
