package org.ng.exocharts.desktop.jcef;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatLabel;
import com.formdev.flatlaf.extras.components.FlatSpinner;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.TextAttribute;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Docked order-entry sidebar.
 *
 * <p>Composition (top → bottom):
 * <ul>
 *   <li><b>Account bar</b> — account selector button (paper accounts + live services).</li>
 *   <li><b>Leverage strip</b> — Cross / Isolated margin-mode picker + leverage button that opens a
 *       preset popup (1x/2x/3x/5x/10x/25x/50x/75x/100x/125x + custom spinner).</li>
 *   <li><b>Type tabs</b> — Market | Limit | Stop | Stop-Limit | TWAP (underline on the
 *       active tab) — swaps the visible fields.</li>
 *   <li><b>Info rows</b> — AVAILABLE TO TRADE (wallet) and CURRENT POSITION (active market).</li>
 *   <li><b>Long / Short</b> side buttons.</li>
 *   <li><b>Limit / Stop fields</b> — shown per type, each a price input with Bid/Ask shortcuts,
 *       a time-in-force dropdown and the quote unit.</li>
 *   <li><b>Size</b> — size spinner + unit pill (toggling the unit converts at the current price),
 *       % slider, TWAP duration.</li>
 *   <li><b>Options</b> — Post-Only + Reduce-Only, TP/SL card, submit button,
 *       ORDER VALUE / MARGIN REQUIRED / EST. FEE rows and the wallet strip.</li>
 * </ul>
 */
public final class TradingSidebar {

    /**
     * Callbacks from the sidebar into the host shell. Values are read live through the
     * interface — the active instrument changes after the panel is built.
     */
    public interface Host {
        String symbol();
        double tickSize();
        double qtyStep();
        int priceDigits();
        int qtyDigits();
        String base();
        String quote();
        double[] bidAsk();
        double lastPrice();
        boolean gotoMode();
        boolean replayMode();
        /** App toast. */
        void toast(String kind, String text);
        /** Trading structure changed (order placed / TWAP started / account switched) → repaint
         *  overlays. */
        void onStructureChanged();
    }

    private TradingSidebar() {}

    private static Host host;
    private static JPanel root;
    private static AccountBar accountBar;

    /** Panel width in logical pixels. */
    static final int SIDEBAR_W = 260;

    // ── Layout ───────────────────────────────────────────────────────────────

    /** Build the docked panel — fixed-width right rail. */
    public static JPanel create(Host host) {
        TradingSidebar.host = host;
        root = new JPanel(new MigLayout("insets 0 5 0 5, fill, hidemode 3, gap 0"));
        // Width is pinned at 260 through the min, preferred and max sizes; only the height can
        // grow.
        root.setMinimumSize(new Dimension(SIDEBAR_W, 100));
        root.setPreferredSize(new Dimension(SIDEBAR_W, 100));
        root.setMaximumSize(new Dimension(SIDEBAR_W, Integer.MAX_VALUE));
        Color bdr = UIManager.getColor("Component.disabledBorderColor");
        // Fallback when the theme has no such key.
        if (bdr == null) bdr = new Color(0x3A, 0x3A, 0x3C);
        // Left seam against the chart.
        root.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, bdr));
        accountBar = new AccountBar();
        root.add(accountBar, "grow, push");
        // Panel resize → re-fit the browser component + repush native bounds.
        root.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Deferred so the new size is laid out before the browser is re-fitted and the
                // native bounds are pushed.
                EventQueue.invokeLater(() -> {
                    JcefShellMain.fitBrowserComponent();
                    JcefShellMain.pushSidebarNativeBounds();
                });
            }
        });
        return root;
    }

    /** Reveal/hide the panel; refreshes state when shown. */
    public static void show(boolean visible) {
        if (root != null) {
            root.setVisible(visible);
            Container parent = root.getParent();
            if (parent != null) {
                parent.revalidate();
                parent.repaint();
            }
            // accountBar exists whenever root does, since create sets both.
            if (visible) accountBar.refresh();
        }
        // Two passes: one on the next turn, then a later one that also pushes native bounds after
        // the revalidate above has been handled.
        if (root != null) {
            // Re-fit on the next EDT turn, then once more a turn later (with native bounds)
            // once the layout change has settled.
            EventQueue.invokeLater(JcefShellMain::fitBrowserComponent);
            EventQueue.invokeLater(() -> EventQueue.invokeLater(() -> {
                JcefShellMain.fitBrowserComponent();
                JcefShellMain.pushSidebarNativeBounds();
            }));
        }
    }

    static boolean isShowingNow() {
        // isShowing also needs every ancestor visible and displayable, so a visible panel inside a
        // hidden window is not counted as showing.
        return root != null && root.isVisible() && root.isShowing();
    }

    // ── Live updates ─────────────────────────────────────────────────────────

    /** Refresh equity / position / wallet numbers from the engine. */
    public static void refreshFromEngine() {
        // Does nothing before create.
        if (accountBar != null) accountBar.formLiveRefresh();
    }

    /** Active instrument changed — re-seed every price field's step. */
    public static void instrumentChanged() {
        if (accountBar != null) accountBar.formApplyInstrument();
    }

    /** Qty field value as typed in the Size field. 0 = no qty entered. */
    public static double currentQty() {
        // Returns 0 before create and when the field is empty or unreadable.
        return accountBar != null ? accountBar.formQty() : 0;
    }

    // ── Locale-safe formatting (DecimalFormatSymbols.ROOT) ──

    private static DecimalFormat rootFmt(String pattern) {
        // Locale.ROOT keeps '.' as the decimal mark and ',' for grouping, so "#,##0.00" on 1234.5
        // gives "1,234.50" in every default locale.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Account bar — account selector + content host
    // ══════════════════════════════════════════════════════════════════════════

    private static final class AccountBar extends JPanel {
        private final JButton accountBtn = new JButton();
        private final JPanel content = new JPanel(new MigLayout("fill, insets 0, hidemode 3"));
        private final OrderForm form = new OrderForm();
        private final JScrollPane formScroll = mkFormScroll(form);
        private final JPanel gotoPane = placeholderPane("GoTo mode...");
        private final JPanel replayPane = placeholderPane("Replay mode...",
                "(trading is disabled)");

        /** Currently-attached account id — "paper" or a live service id. */
        private String activeId = "paper";

        /** Borderless, transparent vertical-only scroller around the order form. */
        private static JScrollPane mkFormScroll(JPanel form) {
            JScrollPane sp = new JScrollPane(form);
            sp.setBorder(BorderFactory.createEmptyBorder());
            sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            sp.setOpaque(false);
            sp.getViewport().setOpaque(false);
            // One wheel notch scrolls 24 px.
            sp.getVerticalScrollBar().setUnitIncrement(24);
            // An 8 px wide vertical bar; the height comes from the pane.
            sp.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
            return sp;
        }

        AccountBar() {
            super(new MigLayout("fill, insets 0, hidemode 3"));
            accountBtn.setFont(accountBtn.getFont().deriveFont(Map.of(
                    TextAttribute.WEIGHT,
                    TextAttribute.WEIGHT_EXTRA_LIGHT)));
            accountBtn.setHorizontalTextPosition(SwingConstants.LEADING); // text before the icon
            accountBtn.setIcon(UIManager.getIcon("Table.descendingSortIcon")); // theme chevron
            accountBtn.addActionListener(this::accountPopup);
            add(accountBtn, "dock north");

            // 250 px is SIDEBAR_W minus the root's 5 px left and right insets.
            content.setMaximumSize(new Dimension(SIDEBAR_W - 10, 99999));
            content.setMinimumSize(new Dimension(SIDEBAR_W - 10, 50));
            content.setPreferredSize(new Dimension(SIDEBAR_W - 10, 50));
            content.add(formScroll, "dock center");
            add(content, "dock center");

            refresh();
        }

        /** Rebuild content as the form / goto / replay pane based on mode + active account. */
        void refresh() {
            TradingService svc = TradingService.active();
            // activeId follows whatever TradingService.active() returns at each refresh.
            activeId = svc.id();
            accountBtn.setText(svc.displayName());
            accountBtn.setEnabled(true);

            // Goto / replay swap the body for a placeholder; otherwise the order form is shown.
            boolean special = host.gotoMode() || host.replayMode();
            // Goto and replay both show a placeholder, and replay wins when both are on. The form
            // is still re-attached below, so it is current when shown again.
            if (special) {
                content.removeAll();
                content.add(host.replayMode() ? replayPane : gotoPane, "dock center");
            } else {
                content.removeAll();
                content.add(formScroll, "dock center");
            }
            form.attachService(svc);
            revalidate();
            repaint();
        }

        /** Live data refresh for the account label and the form's estimates. */
        void formLiveRefresh() {
            accountBtn.setText(TradingService.active().displayName());
            form.refreshLive();
        }

        void formApplyInstrument() { form.applyInstrument(); }

        double formQty() { return form != null ? form.qty() : 0.0; }

        // ── Account popup (paper accounts + live services) ───────────────────

        private void accountPopup(ActionEvent e) {
            JPopupMenu m = new JPopupMenu();
            // Saved paper accounts; the active one is checked.
            List<JcefShellMain.PaperAccountInfo> papers = JcefShellMain.paperAccountList();
            int pa = JcefShellMain.paperActiveIndex();
            for (int i = 0; i < papers.size(); i++) {
                final int idx = i;
                JCheckBoxMenuItem pi = new JCheckBoxMenuItem(papers.get(i).name);
                // Ticked when its index equals the active paper index.
                pi.setSelected(idx == pa);
                pi.addActionListener(a -> JcefShellMain.switchPaperAccount(idx));
                m.add(pi);
            }
            // Live (non-paper) services.
            List<TradingService> svcs = new ArrayList<>();
            for (TradingService s : TradingService.all()) {
                if (!s.isPaper()) svcs.add(s);
            }
            if (!svcs.isEmpty()) {
                m.add(new JSeparator());
                // "Disconnect..." only while a live service is active — detaches back to paper.
                if (!TradingService.active().isPaper()) {
                    JCheckBoxMenuItem dc = new JCheckBoxMenuItem("Disconnect...");
                    // Disconnect activates a fresh paper service.
                    dc.addActionListener(a -> selectService(new TradingService.Paper()));
                    m.add(dc);
                }
                for (TradingService s : svcs) {
                    JCheckBoxMenuItem cb = new JCheckBoxMenuItem(s.displayName());
                    cb.setSelected(s.id().equals(TradingService.active().id()));
                    cb.addActionListener(a -> selectService(s));
                    m.add(cb);
                }
            }
            // Centres the menu under the button and overlaps it by 2 px. A 250 px button with a
            // 180 px menu gives x = 35.
            m.show(accountBtn, accountBtn.getWidth() / 2 - m.getPreferredSize().width / 2,
                    accountBtn.getHeight() - 2);
        }

        private void selectService(TradingService svc) {
            // Re-selecting the active service id does nothing.
            if (svc.id().equals(TradingService.active().id())) return;
            // The completion may arrive off the EDT, so the overlay repaint and engine refresh are
            // queued onto it. The ok flag is not consulted.
            TradingService.setActive(svc, ok -> SwingUtilities.invokeLater(() -> {
                host.onStructureChanged();
                TradingSidebar.refreshFromEngine();
            }));
            // Live services: seed the wallet / positions cache right away.
            if (!svc.isPaper()) svc.refreshAsync();
            host.toast("info", "Trading account: " + svc.displayName());
            refresh();
        }

    }

    /** Generic padded label list used by the goto / replay bodies. */
    private static JPanel placeholderPane(String... lines) {
        // One dim label per line, each on its own row.
        JPanel p = new JPanel(new MigLayout("insets 8, fillx"));
        for (String l : lines) {
            JLabel lab = new JLabel(l);
            lab.putClientProperty("FlatLaf.style", "foreground:$textInactiveText;");
            p.add(lab, "growx, wrap");
        }
        return p;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Trading form
    // ══════════════════════════════════════════════════════════════════════════

    /** Order types: Market | Limit | Stop | Stop-Limit | TWAP (tab row indices). */
    private static final class OrderForm extends JPanel implements Scrollable {

        // ── Scrollable contract: track the viewport's WIDTH so the rows stretch to the
        // sidebar and wrap (no horizontal scrolling). ──
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * One unit is 24 px and one block 80 px; the unit matches the scroll bar's wheel step.
         */
        @Override public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle v, int o, int d) { return 80; }
        /**
         * Tracking the width stops horizontal overflow. Not tracking the height lets the form grow
         * taller than the viewport and scroll.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }

        // ── Engine binding ───────────────────────────────────────────────────
        private TradingService service = new TradingService.Paper();

        private static final int K_MARKET = 0, K_LIMIT = 1, K_STOP = 2, K_STOP_LIMIT = 3,
                K_TWAP = 4;
        private int kind = K_MARKET;
        private boolean isBuy = true;

        // ── State ────────────────────────────────────────────────────────────
        private boolean qtyQuote;          // true → size typed in the quoted coin
        private boolean postOnly;
        private boolean reduceOnly;
        /** Time-in-force: GTC / IOC / FOK. Post-Only is a separate flag. */
        private String tif = "GTC";
        private boolean tpslOn;
        private double tpPrice, slPrice, slLimitPrice;
        private int tpMode, slMode;        // 0 Market / 1 Limit / 2 Stop-Limit
        private int leverage = 1;
        private int twapMinutes = 30;
        /** "Do not show this confirmation anymore" was ticked. */
        private boolean confirmSuppressed;

        // ── Widgets (mutated by applyKind / updateEstimates) ─────────────────
        private final LeverageStrip levStrip = new LeverageStrip();
        private final JPanel tabsRow = new JPanel(new MigLayout(
                "fill, insets 0, gap 0, novisualpadding"));
        private final ButtonGroup tabGroup = new ButtonGroup();
        private final List<JToggleButton> tabButtons = new ArrayList<>();

        private final JLabel availVal = new JLabel("--");
        private final JLabel posVal = new JLabel("--");

        private final JToggleButton longBtn = mkSideButton("Long Buy", true);
        private final JToggleButton shortBtn = mkSideButton("Short Sell", false);
        private final ButtonGroup sideGroup = new ButtonGroup();

        // Limit / Stop / Stop-Limit entry rows (visibility per kind in applyKind).
        private final JLabel limitLbl = mkLabel("Limit Price (USD)");
        private PriceField limitPriceField;
        private final JLabel stopLbl = mkLabel("Stop Price (USD)");
        private PriceField stopPriceField;
        private final JLabel limitLegLbl = mkLabel("Limit Price (USD)");
        private PriceField limitLegField;

        private FlatSpinner qtySpin;
        private JButton unitPill;          // toggles the size unit
        private JSlider pctSlider;
        private boolean sliderSync;        // suppress the slider↔qty feedback loop
        private final JLabel pctVal = mkLabel("0 %");

        // TWAP-only
        private final JLabel twapLbl = mkLabel("Duration (min):");
        private FlatSpinner twapSpin;
        /** Sub-orders placed per minute of TWAP duration. */
        private static final int TWAP_SUB_ORDERS_PER_MIN = 2;
        private final JLabel twapHint = mkLabel("");

        private JCheckBox postOnlyCb, reduceOnlyCb;

        // Toggle + card: "Take Profit / Stop Loss" header, then grid rows —
        // TP: [spin][type], SL: [spin][type] and SL-Limit (visible only for type=Stop-Limit).
        private JCheckBox tpslCb;
        private final JPanel tpslGrid = new JPanel(new MigLayout(
                "fillx, insets 0, gap 2, hidemode 3, wrap"));
        private FlatSpinner tpSpin, slSpin, slLimSpin;
        private JComboBox<String> tpType, slType;

        private final JButton submitBtn = new JButton();

        private final JLabel orderValueVal = new JLabel("--");
        private final JLabel marginVal = new JLabel("--");
        private final JLabel feeVal = new JLabel("--");
        private final WalletStrip wallet = new WalletStrip();

        OrderForm() {
            super(new MigLayout("insets 0, fillx, hidemode 3, gap 0"));
            build();
        }

        private void build() {
            // Margin mode + leverage strip.
            add(levStrip, "wrap, growx, gapy 0 8");

            // Type tabs row: Market | Limit | Stop | Stop-Limit | TWAP, underline on the active one.
            buildTypeTabs();
            add(tabsRow, "wrap, growx, gapy 2 10");

            // AVAILABLE TO TRADE / CURRENT POSITION info rows.
            add(infoRow("AVAILABLE TO TRADE", availVal), "wrap, growx");
            add(infoRow("CURRENT POSITION", posVal), "wrap, growx, gapy 4 10");

            // Long/Short side buttons (green/red when selected).
            sideGroup.add(longBtn);
            sideGroup.add(shortBtn);
            longBtn.setSelected(true);
            paintSides();
            add(longBtn, "split 2, growx, gapy 0 4");
            add(shortBtn, "growx, wrap, gapy 0 10");

            // Limit (Limit case)
            limitLbl.setVisible(false);
            limitPriceField = new PriceField(true);
            limitPriceField.setVisible(false);
            add(limitLbl, "wrap, growx, gapy 4 1");
            add(limitPriceField, "wrap, growx");
            // Stop (Stop, Stop-Limit case)
            stopLbl.setVisible(false);
            stopPriceField = new PriceField(false);
            stopPriceField.setVisible(false);
            add(stopLbl, "wrap, growx, gapy 4 1");
            add(stopPriceField, "wrap, growx");
            // Limit Price (Stop-Limit case, below stop)
            limitLegLbl.setVisible(false);
            limitLegField = new PriceField(false);
            limitLegField.setVisible(false);
            add(limitLegLbl, "wrap, growx, gapy 4 1");
            add(limitLegField, "wrap, growx");

            // Size label + size spinner + unit pill + % slider
            add(mkLabel("Size"), "wrap, growx, gapy 8 1");
            buildSizeRow();
            add(mkLabel(""), "wrap");
            buildPctRow();

            // TWAP duration (visible only for TWAP)
            buildTwapRow();

            // Post-Only + Reduce-Only checkboxes
            buildPostReduce();

            // TP/SL card
            buildTpsl();

            // Submit
            buildSubmit();

            // Estimation info rows
            buildInfoRows();

            add(new JSeparator(), "wrap");

            // Wallet strip
            add(wallet, "wrap, growx, gapy 10 0");

            // Runs last because it touches widgets from every build step: price fields, the
            // Post-Only box, the TP/SL box and the submit button.
            applyKind();
        }

        // ── Type tabs ────────────────────────────────────────────────────────

        private void buildTypeTabs() {
            // Underline color of the active tab follows the theme's Objects.YellowDark.
            Color accent = UIManager.getColor("Objects.YellowDark");
            if (accent == null) accent = new Color(0xF2, 0x9B, 0x30);
            String[] names = {"Market", "Limit", "Stop", "Stop-Limit", "TWAP"};
            for (final String n : names) {
                JToggleButton b = new JToggleButton(n);
                b.setFocusable(false);
                // 2 points below the default font size so five tabs fit 250 px.
                b.setFont(b.getFont().deriveFont(Font.BOLD, b.getFont().getSize() - 2));
                // Tight padding + small minimum so "Stop-Limit" fits the row.
                b.setMargin(new Insets(2, 3, 2, 3));
                b.setMinimumSize(new Dimension(34, 26));
                b.addActionListener(e -> {
                    // The tab index doubles as the K_ constant, so the names array must stay in
                    // the order Market, Limit, Stop, Stop-Limit, TWAP.
                    kind = tabButtons.indexOf(b);
                    applyKind();
                });
                tabButtons.add(b);
                tabGroup.add(b);
                tabsRow.add(b, "growx");
            }
            paintTabs(accent);
        }

        /** Active tab = bright text + accent bottom border; others dim. */
        private void paintTabs(Color accent) {
            Color bg = UIManager.getColor("Panel.background");
            if (bg == null) bg = new Color(0x1E, 0x1E, 0x1E);
            for (int i = 0; i < tabButtons.size(); i++) {
                JToggleButton b = tabButtons.get(i);
                // The highlight follows kind, not the toggle selection, so setting kind and
                // repainting is enough.
                boolean isOn = i == kind;
                b.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, isOn ? accent : bg));
                b.putClientProperty("FlatLaf.style",
                        isOn ? "foreground:$Component.foreground;" : "foreground:$textInactiveText;");
            }
        }

        // ── Info row (label left, value right) ───────────────────────────────

        private JPanel infoRow(String label, JLabel value) {
            JPanel r = new JPanel(new MigLayout("fillx, insets 0, gap 0"));
            r.setOpaque(false);
            r.add(mkLabel(label), "growx");
            value.putClientProperty("FlatLaf.style", "font: -1;");
            r.add(value, "alignx trailing");
            return r;
        }

        private JToggleButton mkSideButton(String text, boolean buy) {
            JToggleButton b = new JToggleButton(text);
            b.setFocusable(false);
            b.setMinimumSize(new Dimension(60, 34));
            b.addActionListener(e -> {
                // Both side buttons share a ButtonGroup, so the long button's state alone gives
                // the side.
                isBuy = longBtn.isSelected();
                paintSides();
                refreshLive();
            });
            return b;
        }

        // Long Buy = green, Short Sell = red. Unselected sides keep their color at reduced
        // presence (outline + soft fill) so the selected side reads at a glance.
        private static final Color SIDE_GREEN = new Color(0x0E, 0xCB, 0x81);
        private static final Color SIDE_RED = new Color(0xF6, 0x46, 0x5D);

        private static String sideHex(Color c) {
            // Lowercase "#rrggbb" for the style strings; SIDE_GREEN gives "#0ecb81". Locale.ROOT
            // keeps the digits ASCII.
            return String.format(Locale.ROOT, "#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
        }

        /** base lerped toward color by t — tints that follow Dark/Light panels. */
        private static Color sideDim(Color base, Color color, double t) {
            // Per-channel linear blend, rounded. On a 0x1E panel toward SIDE_GREEN at t = 0.55,
            // red is 30 + (14 − 30)·0.55 = 21.2 → 21 and green is 30 + (203 − 30)·0.55 = 125.15 →
            // 125.
            return new Color((int) Math.round(base.getRed() + (color.getRed() - base.getRed()) * t),
                             (int) Math.round(base.getGreen() + (color.getGreen() - base.getGreen()) * t),
                             (int) Math.round(base.getBlue() + (color.getBlue() - base.getBlue()) * t));
        }

        private void paintSides() {
            Color panelBg = UIManager.getColor("Panel.background");
            if (panelBg == null) panelBg = new Color(0x1E, 0x1E, 0x1E);
            // 6% toward white on a 0x1E panel gives 30 + 225·0.06 = 43.5 → 44 per channel.
            Color inactiveBg = sideDim(panelBg, Color.WHITE, 0.06);
            Color greenDim = sideDim(panelBg, SIDE_GREEN, 0.55);
            Color redDim = sideDim(panelBg, SIDE_RED, 0.55);
            longBtn.setText("Long Buy");
            shortBtn.setText("Short Sell");
            longBtn.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, isBuy ? SIDE_GREEN : greenDim));
            longBtn.putClientProperty("FlatLaf.style", isBuy
                    ? "background:" + sideHex(sideDim(panelBg, SIDE_GREEN, 0.25))
                        + ";foreground:" + sideHex(SIDE_GREEN) + ";"
                    : "background:" + sideHex(inactiveBg)
                        + ";foreground:" + sideHex(greenDim) + ";");
            shortBtn.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, !isBuy ? SIDE_RED : redDim));
            shortBtn.putClientProperty("FlatLaf.style", !isBuy
                    ? "background:" + sideHex(sideDim(panelBg, SIDE_RED, 0.25))
                        + ";foreground:" + sideHex(SIDE_RED) + ";"
                    : "background:" + sideHex(inactiveBg)
                        + ";foreground:" + sideHex(redDim) + ";");
        }

        // ── Size row (number + unit pill) ────────────────────────────────────

        private void buildSizeRow() {
            JPanel row = new JPanel(new MigLayout("ins 0, gap 6, fillx"));
            row.setOpaque(false);
            qtySpin = mkSpinner(unitStep(), unitDigits(), "");
            unitPill = new JButton(unitName());
            unitPill.setFocusable(false);
            unitPill.putClientProperty("FlatLaf.style",
                    "arc:999;borderWidth:1;borderColor:$Component.borderColor;"
                    + "background:tint($Panel.background,6%);foreground:$Component.foreground;"
                    + "font: -1;");
            unitPill.setToolTipText("Toggle the size unit (converts at the current price)");
            unitPill.addActionListener(e -> toggleUnit());
            row.add(qtySpin, "growx, pushx");
            row.add(unitPill);
            add(row, "wrap, growx");
            // The listener is added after the spinner is built and placed, so building it notifies
            // nothing. Every later size change re-maps the slider and the estimates.
            qtySpin.addChangeListener(e -> { syncSliderFromQty(); updateEstimates(); });
        }

        // ── % slider ─────────────────────────────────────────────────────────

        private void buildPctRow() {
            JPanel row = new JPanel(new MigLayout("fillx, insets 0, gap 4, novisualpadding"));
            row.setOpaque(false);
            pctSlider = new JSlider(0, 100, 0);
            pctSlider.setOpaque(false);
            pctSlider.setFocusable(false);
            pctSlider.addChangeListener(e -> {
                // While sliderSync is set, the slider was moved by code, so the size is not
                // recomputed. The percent label is updated either way.
                if (!sliderSync) applyPct(pctSlider.getValue());
                pctVal.setText(pctSlider.getValue() + " %");
            });
            JLabel lo = mkLabel("0 %");
            lo.putClientProperty("FlatLaf.style", "foreground:$textInactiveText;font: -3;");
            row.add(lo);
            row.add(pctSlider, "growx, pushx");
            row.add(pctVal);
            add(row, "wrap, growx, gapy 6 0");
        }

        // ── Post-Only + Reduce-Only ──────────────────────────────────────────

        private void buildPostReduce() {
            JPanel row = new JPanel(new MigLayout("ins 0, gap 12, fillx"));
            row.setOpaque(false);
            postOnlyCb = new JCheckBox("Post-Only");
            postOnlyCb.setFocusable(false);
            postOnlyCb.putClientProperty("FlatLaf.style", "font: -1;");
            postOnlyCb.setToolTipText("Post-Only — reject the order if it would cross the spread "
                    + "(Limit orders only)");
            postOnlyCb.addActionListener(e -> {
                postOnly = postOnlyCb.isSelected();
                updateEstimates();
            });
            reduceOnlyCb = new JCheckBox("Reduce-Only");
            reduceOnlyCb.setFocusable(false);
            reduceOnlyCb.putClientProperty("FlatLaf.style", "font: -1;");
            reduceOnlyCb.setToolTipText("Reduce-Only — can only close an existing position");
            reduceOnlyCb.addActionListener(e -> {
                reduceOnly = reduceOnlyCb.isSelected();
                // Selecting Reduce-Only fills the size at 100% of an opposite position.
                // Deselecting leaves the size as it is.
                if (reduceOnly) {
                    TradingService.PositionView pos = activePosition();
                    // Only an open position on the opposite side triggers the fill. With no
                    // position, or one on the same side, the size is untouched.
                    if (pos != null && pos.size > 0 && pos.isBuy != isBuy) {
                        // The size is set directly because setValue(100) fires no change event
                        // when the slider already sits at 100. When it does fire, the listener
                        // computes the same size again.
                        applyPct(100);
                        pctSlider.setValue(100);
                    }
                }
                updateEstimates();
            });
            row.add(postOnlyCb);
            row.add(reduceOnlyCb);
            add(row, "wrap, growx, gapy 10 0");
        }

        // ── TP/SL card (per-order attach) ────────────────────────────────────

        private void buildTpsl() {
            tpslCb = new JCheckBox("Take Profit / Stop Loss");
            tpslCb.setFocusable(false);
            tpslCb.putClientProperty("FlatLaf.style", "font: -1;");
            tpslCb.addActionListener(e -> {
                tpslOn = tpslCb.isSelected();
                tpslGrid.setVisible(tpslOn);
                revalidate();
                repaint();
            });
            // TP row first, SL second; the SL-Limit row appears only for SL type=Stop-Limit.
            tpslGrid.setVisible(false);
            // Both combos share these entries, so tpMode and slMode indexes 0/1/2 mean Market,
            // Limit, Stop-Limit.
            String[] tpTypes = {"Market", "Limit", "Stop-Limit"};
            JLabel tpLbl = mkLabel("TP:");
            JLabel slLbl = mkLabel("SL:");
            tpSpin = mkTpslSpin();
            slSpin = mkTpslSpin();
            tpType = new JComboBox<>(tpTypes);
            slType = new JComboBox<>(tpTypes);
            tpType.putClientProperty("FlatLaf.style", "font: -1;");
            slType.putClientProperty("FlatLaf.style", "font: -1;");
            tpType.addActionListener(e -> tpMode = tpType.getSelectedIndex());
            slType.addActionListener(e -> {
                slMode = slType.getSelectedIndex();
                // Only SL type Stop-Limit (index 2) shows the SL limit spinner.
                slLimSpin.setVisible(slMode == PaperEngine.Position.TPSL_STOP_LIMIT);
                tpslGrid.revalidate();
                tpslGrid.repaint();
            });
            JLabel slLimLbl = mkLabel("SL Limit:");
            slLimSpin = mkTpslSpin();
            slLimSpin.setVisible(false);
            tpslGrid.add(tpLbl, "split 2");
            tpslGrid.add(tpSpin, "growx, pushx");
            tpslGrid.add(tpType, "w 90");
            tpslGrid.add(slLbl, "split 2, gapy 2");
            tpslGrid.add(slSpin, "growx, pushx");
            tpslGrid.add(slType, "w 90");
            tpslGrid.add(slLimLbl, "split 2, gapy 2");
            tpslGrid.add(slLimSpin, "growx, pushx");
            add(tpslCb, "wrap, growx, gapy 10 2");
            add(tpslGrid, "wrap, growx, gapy 2 0");
        }

        private FlatSpinner mkTpslSpin() {
            FlatSpinner sp = new FlatSpinner();
            sp.setMinimumSize(new Dimension(50, 24));
            sp.setModel(new SpinnerNumberModel(0d, 0d, 1e9,
                    Math.max(0.5, host.tickSize())));
            JSpinner.NumberEditor ed = new JSpinner.NumberEditor(sp, "#,##0.########");
            sp.setEditor(ed);
            // The symbols are swapped in after the editor is built, so the current value is
            // written again. It then renders with '.' and ',' whatever the default locale is.
            ed.getFormat().setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
            ed.getTextField().setValue(sp.getValue());
            return sp;
        }

        // ── Submit ───────────────────────────────────────────────────────────

        private void buildSubmit() {
            submitBtn.setFocusPainted(false);
            submitBtn.setMinimumSize(new Dimension(60, 44));
            submitBtn.addActionListener(e -> onSubmit());
            add(submitBtn, "wrap, growx, gapy 12 0");
        }

        // ── Estimate rows ────────────────────────────────────────────────────

        private void buildInfoRows() {
            add(infoRow("ORDER VALUE", orderValueVal), "wrap, growx, gapy 8 0");
            add(infoRow("MARGIN REQUIRED", marginVal), "wrap, growx");
            add(infoRow("EST. FEE", feeVal), "wrap, growx");
        }

        // ── TWAP duration ────────────────────────────────────────────────────

        private void buildTwapRow() {
            twapSpin = mkTpslSpin();
            // The duration model replaces the one from mkTpslSpin: 30 minutes to start, 5 to
            // 10080, in steps of 5.
            twapSpin.setModel(new SpinnerNumberModel(30d, 5d, 10080d, 5d));
            JSpinner.NumberEditor ed = new JSpinner.NumberEditor(twapSpin, "#,##0");
            twapSpin.setEditor(ed);
            ed.getFormat().setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
            ed.getTextField().setValue(twapSpin.getValue());
            twapSpin.addChangeListener(e -> updateTwapHint());
            twapLbl.setVisible(false);
            twapSpin.setVisible(false);
            twapHint.setVisible(false);
            add(twapLbl, "split 2, wrap, gapy 4 1");
            add(twapSpin, "wrap, growx, gapy 1 1");
            add(twapHint, "wrap, growx, gapy 0 4");
        }

        /** Explains how the duration becomes sub-orders: minutes × TWAP_SUB_ORDERS_PER_MIN
         *  sub-orders (2..200), one every (duration / sub-orders) seconds (at least 5), each
         *  qty / sub-orders. Left unchanged while the duration is not positive. */
        private void updateTwapHint() {
            int min = twapMinutes();
            // A non-positive duration leaves the previous hint text in place.
            if (min <= 0) return;
            // The sub-order count is minutes × 2, clamped to 2..200. 30 min gives 60 sub-orders
            // and 5 min gives 10. 10080 min would give 20160 and is capped at 200.
            int subOrders = Math.max(2, Math.min(200, min * TWAP_SUB_ORDERS_PER_MIN));
            // Each sub-order gets an equal share in base coins: 1.2 coins over 60 sub-orders is
            // 0.02.
            double each = sizeCoins() / subOrders;
            // Whole seconds between sub-orders, at least 5. 30 min gives 1800 / 60 = 30 s; 10080
            // min gives 604800 / 200 = 3024 s.
            int intervalSec = Math.max(5, (min * 60) / subOrders);
            twapHint.setText("<html><div style='width:225px'>Will place " + subOrders
                    + " sub-orders of " + rootFmt("#,##0.####").format(each) + " "
                    + baseName() + " every " + intervalSec + " seconds.</div></html>");
        }

        // ── State swap ───────────────────────────────────────────────────────

        private void applyKind() {
            // Re-paint the type-tab underline.
            Color accent = UIManager.getColor("Objects.YellowDark");
            if (accent == null) accent = new Color(0xF2, 0x9B, 0x30);
            paintTabs(accent);

            boolean showLimit = kind == K_LIMIT;
            boolean showStop = kind == K_STOP;
            boolean showStopLimit = kind == K_STOP_LIMIT;
            boolean showTwap = kind == K_TWAP;

            limitLbl.setVisible(showLimit);
            limitPriceField.setVisible(showLimit);
            stopLbl.setVisible(showStop || showStopLimit);
            stopPriceField.setVisible(showStop || showStopLimit);
            limitLegLbl.setVisible(showStopLimit);
            limitLegField.setVisible(showStopLimit);

            postOnlyCb.setEnabled(showLimit);
            // Leaving Limit unticks Post-Only and clears the flag, so it cannot linger on other
            // types.
            if (!showLimit) { postOnlyCb.setSelected(false); postOnly = false; }

            // TWAP-only fields.
            if (showTwap) {
                twapLbl.setVisible(true);
                twapSpin.setVisible(true);
                twapHint.setVisible(true);
                updateTwapHint();
            } else if (twapSpin != null) {
                twapLbl.setVisible(false);
                twapSpin.setVisible(false);
                twapHint.setVisible(false);
            }

            // TP/SL toggle only for non-TWAP (TWAP doesn't bundle one).
            tpslCb.setVisible(!showTwap);
            // TWAP drops TP/SL entirely: the flag goes off, the box is unticked and the card
            // hidden. Switching back leaves it off.
            if (showTwap) {
                tpslOn = false; tpslCb.setSelected(false);
                tpslGrid.setVisible(false);
            }

            updateSubmitText();
            updateEstimates();
            revalidate();
            repaint();
        }

        private void updateSubmitText() {
            if (kind == K_TWAP) {
                submitBtn.setText("Place TWAP");
                // Accent background with dark text for the TWAP button.
                submitBtn.putClientProperty("FlatLaf.style",
                        "background:$Exo.accentColor;foreground:#1E1E1E;"
                                + "borderWidth:0;arc:4;font:bold +1;");
                return;
            }
            submitBtn.setText(isBuy ? "Buy Long" : "Sell Short");
            submitBtn.putClientProperty("FlatLaf.style", isBuy
                    ? "background:" + sideHex(SIDE_GREEN)
                        + ";foreground:#FFFFFF;borderWidth:0;arc:4;font:bold +1;"
                    : "background:" + sideHex(SIDE_RED)
                        + ";foreground:#FFFFFF;borderWidth:0;arc:4;font:bold +1;");
        }

        // ── Unit toggle + size conversions ───────────────────────────────────

        private String baseName() { return host.base().toUpperCase(); }

        private String quoteName() { return host.quote().toUpperCase(); }

        private String unitName() { return qtyQuote ? quoteName() : baseName(); }

        /** Step/digits of the ACTIVE unit: coin-units follow the qty step; quote-units are
         *  money (2dp, step-100). */
        private double unitStep() {
            // Quote sizes step by 100. Coin sizes follow the qty step but not below 0.001, so a
            // 0.0001 step becomes 0.001.
            return qtyQuote ? 100 : Math.max(host.qtyStep(), 0.001);
        }

        /**
         * At least 3 decimals for coins, so an instrument with 1 qty digit still shows "0.500".
         */
        private int unitDigits() { return qtyQuote ? 2 : Math.max(3, host.qtyDigits()); }

        private void toggleUnit() {
            double price = refPrice();
            if (price <= 0) {
                host.toast("warn", "No price yet — cannot convert");
                return;
            }
            double wasQty = qty();
            // Convert in the old unit before flipping qtyQuote. 0.5 coins at 60000 becomes 30000
            // quote, and 30000 quote at 60000 becomes 0.5 coins.
            double converted = qtyQuote ? wasQty / price : wasQty * price;
            qtyQuote = !qtyQuote;
            unitPill.setText(unitName());
            // The spinner must take the new unit's step and digits before setQty, because setQty
            // floors to unitStep() of the unit now active. 30000 quote floors to a multiple of
            // 100; 0.5 coins floors to the qty step.
            rebuildQtySpin();
            setQty(converted); // preserve the notional value across the unit flip
            syncSliderFromQty();
        }

        /** Re-apply the size spinner's step and digits for the active unit. */
        private void rebuildQtySpin() {
            if (qtySpin == null) return;
            ((SpinnerNumberModel) qtySpin.getModel()).setStepSize(unitStep());
            JSpinner.NumberEditor ed = new JSpinner.NumberEditor(qtySpin,
                    "#,##0." + "0".repeat(Math.max(0, unitDigits())));
            qtySpin.setEditor(ed);
            ed.getFormat().setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
            ed.getTextField().setValue(qtySpin.getValue());
            unitPill.setText(unitName());
        }

        /** Price used for conversions/estimates: the entry-price field when filled (limit /
         *  stop-limit), the live last price otherwise. */
        private double refPrice() {
            // A filled limit price (Limit) or limit leg (Stop-Limit) wins over the last price.
            // Plain Stop and Market use the last price, and an empty field (0) falls back to it
            // too.
            if (kind == K_LIMIT && limitPriceField.value() > 0) return limitPriceField.value();
            if (kind == K_STOP_LIMIT && limitLegField.value() > 0) return limitLegField.value();
            return host.lastPrice();
        }

        /** Current size expressed in BASE coins (quoted input / price). */
        private double sizeCoins() {
            // Quote-mode sizes become coins at refPrice: 30000 at 60000 is 0.5.
            double q = qty();
            double p = refPrice();
            return qtyQuote && p > 0 ? q / p : q;
        }

        /** Slider → size. pct maps to a fraction of AVAILABLE BALANCE scaled by the set
         *  leverage (notional buying power): 50% / 10x on a 10k wallet = notional 50k.
         *  Reduce-Only against an opposite position is the exception: % of that position's
         *  size. The result lands in the active unit. */
        private void applyPct(int pct) {
            // A 0% slider leaves the size as it is rather than clearing it.
            if (pct <= 0) return;
            double price = refPrice();
            // Without a positive reference price no conversion is possible. The size stays as it
            // is and only a console line is written.
            if (price <= 0) {
                System.out.println("[size] pct " + pct + " -> no price (limit "
                        + (limitPriceField != null ? limitPriceField.value() : 0)
                        + ", last " + host.lastPrice() + ")");
                return;
            }
            double coins;
            TradingService.PositionView pos = activePosition();
            if (reduceOnly && pos != null && pos.isBuy != isBuy) {
                // A 2-coin opposite position at 50% gives 1 coin. Leverage and wallet balance play
                // no part here.
                coins = pos.size * pct / 100.0; // close pct% of the position
            } else {
                TradingService.WalletView w = service.wallet();
                // Worked example: 10000 available at 10x and 50% is 50000 notional; at price 25000
                // that is 2 coins. With zero or negative available, the size is left untouched.
                double notional = (w.available * leverage) * pct / 100.0;
                if (notional <= 0) {
                    System.out.println("[size] pct " + pct + " -> notional 0"
                            + " (avail " + w.available + ", lev " + leverage + ")");
                    return;
                }
                coins = notional / price;
            }
            // Back into the active unit: 2 coins at 25000 become 50000 when the size is typed in
            // quote.
            double newVal = qtyQuote ? coins * price : coins;
            // sliderSync makes syncSliderFromQty return at once when the size spinner's change
            // listener fires. A size derived from the slider therefore does not push the slider
            // back through rounding. The finally block clears the flag even if setValue throws.
            sliderSync = true;
            try { setQty(newVal); } finally { sliderSync = false; }
            updateEstimates();
        }

        private void syncSliderFromQty() {
            if (sliderSync) return;
            try {
                // Same buying-power base as applyPct so a typed size maps back to the same %.
                double available = service.wallet().available * leverage;
                // With no buying power, or no size, the slider stays where it is.
                if (available <= 0) return;
                double notional = qtyQuote ? qty() : qty() * refPrice();
                if (notional <= 0) return;
                // Inverse of applyPct on the same base. 10000 available at 10x is 100000; 0.5
                // coins at 60000 is 30000 notional, so 30%. The result is rounded to the nearest
                // whole percent.
                int pct = (int) Math.round(notional / available * 100.0);
                sliderSync = true;
                try {
                    // Sizes beyond the buying power clamp to 100, so 150000 notional on 100000
                    // shows 100 %.
                    pctSlider.setValue(Math.max(0, Math.min(100, pct)));
                    pctVal.setText(pctSlider.getValue() + " %");
                } finally { sliderSync = false; }
            } catch (Throwable t) { /* best-effort; during ctor qty() may be unready */ }
        }

        // ── Helpers ──────────────────────────────────────────────────────────

        double qty() {
            if (qtySpin == null) return 0;
            // Any non-numeric value reads as 0, which callers treat as no size.
            try { return ((Number) qtySpin.getValue()).doubleValue(); }
            catch (Exception ex) { return 0; }
        }

        private void setQty(double v) {
            // Floor to the active unit's step so converted values don't get rounded up by
            // the editor's format.
            double st = unitStep();
            // Floor to a whole number of steps. The 1e-9 nudge keeps float error from dropping a
            // full step. With step 0.001, 0.0029999999999 / 0.001 is 2.9999999999; the nudge lifts
            // it past 3, so 0.003 is kept rather than 0.002. 0.12345 floors to 0.123.
            if (st > 0) v = Math.floor(v / st + 1e-9) * st;
            qtySpin.setValue(v);
        }

        private int twapMinutes() {
            if (twapSpin == null) return 30;
            // Truncates the spinner's double to whole minutes; 30 is returned until the spinner
            // exists.
            return ((Number) twapSpin.getValue()).intValue();
        }

        private FlatSpinner mkSpinner(double step, int digits, String placeholder) {
            FlatSpinner sp = new FlatSpinner();
            sp.setMinimumSize(new Dimension(40, 24));
            sp.setModel(new SpinnerNumberModel(0d, 0d, 1e9, step));
            sp.setMinimumWidth(20);
            JSpinner.NumberEditor ed = new JSpinner.NumberEditor(sp,
                    "#,##0." + "0".repeat(Math.max(0, digits)));
            sp.setEditor(ed);
            ed.getFormat().setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
            ed.getTextField().setValue(sp.getValue());
            JTextField txt = ed.getTextField();
            txt.setHorizontalAlignment(SwingConstants.LEFT);
            // Placeholder "0" while the field is empty.
            txt.putClientProperty("JTextField.placeholderText", "0");
            // Transparent chevron buttons without a separator.
            sp.setStyle("buttonBackground:#ffffff00;"
                        + "buttonArrowColor:$Exo.mainForeground;"
                        + "buttonSeparatorWidth:0;"
                        + "arrowType:chevron;buttonStyle:button;");
            return sp;
        }

        // ── Estimation ───────────────────────────────────────────────────────

        private void updateEstimates() {
            // The submit text and TWAP hint are refreshed on every estimate pass, so side and size
            // changes reach them.
            updateSubmitText();
            updateTwapHint();
            // Info rows.
            TradingService.WalletView w = service.wallet();
            availVal.setText(rootFmt("#,##0.00").format(w.available) + " "
                    + host.quote().toUpperCase());
            TradingService.PositionView pos = activePosition();
            // Shows size only, without side; with no position it reads "0" in the base unit.
            posVal.setText(pos == null ? "0 " + baseName()
                    : rootFmt("#,##0.####").format(pos.size) + " " + baseName());

            double coins = sizeCoins();
            double price = refPrice();
            // Both a positive size and a positive price are needed; otherwise all three estimate
            // rows show "--".
            if (coins <= 0 || price <= 0) {
                orderValueVal.setText("--");
                marginVal.setText("--");
                feeVal.setText("--");
                return;
            }
            orderValueVal.setText(rootFmt("#,##0.00").format(coins * price) + " USD");
            // Margin is the order value divided by leverage, so 30000 at 10x needs 3000. Leverage
            // below 1 counts as 1.
            marginVal.setText(rootFmt("#,##0.00").format(coins * price / Math.max(1, leverage)) + " USD");

            // Fee estimate from the paper engine (paper accounts, non-TWAP orders only).
            if (!service.isPaper() || kind == K_TWAP) { feeVal.setText("--"); return; }
            // The limit argument is the limit field for Limit, the limit leg for Stop-Limit, and 0
            // otherwise. The trigger is the stop field for both stop kinds.
            PaperEngine.EstimateResult er = JcefShellMain.paper().estimateFillEx(
                    host.symbol(), isBuy, estType(),
                    kind == K_LIMIT ? limitPriceField.value()
                            : kind == K_STOP_LIMIT ? limitLegField.value() : 0,
                    (kind == K_STOP || kind == K_STOP_LIMIT) ? stopPriceField.value() : 0,
                    coins, leverage);
            feeVal.setText(er != null ? rootFmt("#,##0.00").format(er.fee) + " USD" : "--");
        }

        /**
         * TWAP also maps to MARKET here, though no fee is estimated for TWAP.
         */
        private PaperEngine.OrderType estType() {
            return switch (kind) {
                case K_LIMIT -> PaperEngine.OrderType.LIMIT;
                case K_STOP -> PaperEngine.OrderType.STOP;
                case K_STOP_LIMIT -> PaperEngine.OrderType.STOP_LIMIT;
                default -> PaperEngine.OrderType.MARKET;
            };
        }

        /**
         * Returns the active service's first position whose symbol equals the host symbol, or
         * null when there is none.
         */
        private TradingService.PositionView activePosition() {
            for (TradingService.PositionView p : service.positions()) {
                if (p.symbol.equals(host.symbol())) return p;
            }
            return null;
        }

        private double qtyContracts(double coins, double price) {
            // A USD quote → notional (coins × price), which the service converts back; otherwise
            // coin size (quote-unit input is already coins here).
            boolean quoteIsUsd = host.quote().equals("USD");
            // A "USD" quote yields a notional: 0.5 coins at 60000 is 30000. Any other quote yields
            // the coin count 0.5 as is. The match on "USD" is exact and case-sensitive.
            return quoteIsUsd ? coins * price : coins;
        }

        // ── Submit ───────────────────────────────────────────────────────────

        private void onSubmit() {
            // TWAP has its own path. Only size > 0 is checked; there is no price check, no
            // Reduce-Only gate and no confirmation step.
            if (kind == K_TWAP) { submitTwap(); return; }
            String sym = host.symbol();
            double coins = sizeCoins();
            if (coins <= 0) { host.toast("warn", "Size must be > 0"); return; }

            double price = refPrice();
            if (price <= 0) {
                host.toast("warn", "No price yet — wait for the live data");
                return;
            }

            // Build the OrderRequest with the selected type / TIF.
            TradingService.OrderRequest req = new TradingService.OrderRequest();
            req.symbol = sym;
            req.isBuy = isBuy;
            // Price is the limit field for Limit and the limit leg for Stop-Limit; the trigger is
            // the stop field for both stop kinds. Every other case sends 0.
            req.price = (kind == K_LIMIT) ? limitPriceField.value()
                    : (kind == K_STOP_LIMIT) ? limitLegField.value() : 0;
            req.trigger = (kind == K_STOP || kind == K_STOP_LIMIT) ? stopPriceField.value() : 0;
            // Checks run in this order: limit price, trigger, the stop-limit's limit leg, stop
            // direction, then Reduce-Only. The first failing check is the one reported.
            if (kind == K_LIMIT && req.price <= 0)
                { host.toast("warn", "Price required"); return; }
            if ((kind == K_STOP || kind == K_STOP_LIMIT) && req.trigger <= 0) {
                host.toast("warn", kind == K_LIMIT ? "Price required" : "Trigger price required");
                return;
            }
            if (kind == K_STOP_LIMIT && req.price <= 0)
                { host.toast("warn", "Limit price required"); return; }
            // Stops: a buy stop's trigger must sit above the current price (it waits for the
            // price to rise), a sell stop's below — otherwise it would trigger at once. A
            // stop-limit's limit leg must sit on the far side of the trigger.
            if (kind == K_STOP || kind == K_STOP_LIMIT) {
                double last = host.lastPrice();
                // A trigger equal to the last price counts as already reached. With last 60000, a
                // buy trigger of 60000 is rejected and 60100 passes; a sell needs a trigger below
                // 60000. The check is skipped while no last price (≤ 0) is known.
                if (last > 0 && (isBuy ? req.trigger <= last : req.trigger >= last)) {
                    host.toast("warn", (isBuy ? "Buy" : "Sell") + " trigger must be "
                            + (isBuy ? "above" : "below") + " the current price ("
                            + rootFmt("#,##0.#").format(last) + ") — a "
                            + (isBuy ? "buy" : "sell") + " stop waits for the price to "
                            + (isBuy ? "rise to" : "fall to") + " it");
                    return;
                }
                // Equality is allowed here. A buy stop-limit with trigger 60100 accepts limit
                // 60100 or 60200 but rejects 60000; a sell mirrors it.
                if (kind == K_STOP_LIMIT
                        && (isBuy ? req.price < req.trigger : req.price > req.trigger)) {
                    host.toast("warn", "For a " + (isBuy ? "buy" : "sell")
                            + " stop-limit the limit price belongs "
                            + (isBuy ? "above" : "below") + " the trigger (got limit "
                            + rootFmt("#,##0.#").format(req.price) + ", trigger "
                            + rootFmt("#,##0.#").format(req.trigger) + ")");
                    return;
                }
            }

            // Reduce-Only gate: nothing to close → reject; same side as the position → reject.
            if (reduceOnly) {
                // The position is looked up by host symbol in the active service's positions. A
                // buy against a long, or a sell against a short, is rejected since it would grow
                // the position.
                TradingService.PositionView p = activePosition();
                if (p == null || p.size <= 0) {
                    host.toast("warn", isBuy ? "✗ Rejected: Reduce-Only, no short to reduce."
                            : "✗ Rejected: Reduce-Only, no long to reduce.");
                    return;
                }
                if (p.isBuy == isBuy) {
                    host.toast("warn", isBuy ? "✗ Rejected: Reduce-Only, would increase long."
                            : "✗ Rejected: Reduce-Only, would increase short.");
                    return;
                }
            }

            req.type = (kind == K_LIMIT) ? "Limit" : (kind == K_STOP) ? "Stop"
                    : (kind == K_STOP_LIMIT) ? "Stop-Limit" : "Market";
            // req.qty is therefore a notional for USD quotes, and a coin count otherwise.
            req.qty = qtyContracts(coins, price);
            req.leverage = leverage;
            req.reduceOnly = reduceOnly;
            // Post-Only is sent only with Limit orders, even if it was ticked in a price field's
            // dropdown under another type.
            req.postOnly = postOnly && kind == K_LIMIT;
            // Post-Only stands in for the time-in-force, as in the dropdown and the confirmation,
            // so a Post-Only order rests (GTC) rather than dying as an IOC or FOK.
            req.tif = req.postOnly ? "GTC" : tif;
            // Records the price the size was converted at.
            req.refPrice = price;
            if (tpslOn) {
                req.tp = tpValue(); req.sl = slValue();
                req.tpMode = tpMode; req.slMode = slMode;
                // The SL limit price is sent only for SL type Stop-Limit (index 2); otherwise it
                // is 0.
                slLimitPrice = ((Number) slLimSpin.getValue()).doubleValue();
                req.slLimit = (slMode == PaperEngine.Position.TPSL_STOP_LIMIT) ? slLimitPrice : 0;
                // With TP/SL ticked, at least one of TP or SL must be positive; 0 in a spinner
                // means unset.
                if (req.tp <= 0 && req.sl <= 0) {
                    host.toast("warn", "TP/SL checked — set TP or SL price");
                    return;
                }
            }

            // Confirmation dialog — with the in-dialog "do not show again" checkbox.
            if (!confirmSuppressed && !confirmDialog(req, coins)) return;

            // Submit via the active service; a non-null result is an error message.
            String err = service.placeOrder(req);
            // A null result from placeOrder means the order was accepted; only then are the
            // overlays asked to repaint.
            if (err != null) host.toast("warn", err);
            else host.onStructureChanged();
        }

        /** TP price from the TP spinner (0 = unset). */
        private double tpValue() {
            // A failed read counts as 0, i.e. unset.
            try { return ((Number) tpSpin.getValue()).doubleValue(); } catch (Exception e) { return 0; }
        }

        /** SL price from the SL spinner (0 = unset). */
        private double slValue() {
            try { return ((Number) slSpin.getValue()).doubleValue(); } catch (Exception e) { return 0; }
        }

        private void submitTwap() {
            String sym = host.symbol();

            double coins = sizeCoins();
            if (coins <= 0) { host.toast("warn", "Size must be > 0"); return; }

            int min = twapMinutes();
            // TWAP passes the base-coin size directly, not the notional used for regular orders;
            // the duration is in whole minutes.
            String err = service.placeTwap(sym, isBuy, coins, min, leverage);
            if (err != null) { host.toast("warn", err); return; }
            host.toast("info", "TWAP started: " + (isBuy ? "Buy " : "Sell ")
                    + rootFmt("#,##0.####").format(coins) + " " + baseName() + " over " + min + " min");
            host.onStructureChanged();
        }

        /** Confirm dialog with the "don't show again" checkbox. Returns true on OK; sets
         *  confirmSuppressed=true when the checkbox was ticked, even on cancel. */
        private boolean confirmDialog(TradingService.OrderRequest r, double coins) {
            String typeName = switch (kind) {
                case K_LIMIT -> "Limit";
                case K_STOP -> "Stop (Market on trigger)";
                case K_STOP_LIMIT -> "Stop-Limit";
                default -> "Market";
            };
            String title = typeName + " — " + (isBuy ? "Buy Long" : "Sell Short");
            // Reduce-Only orders are titled as closing the opposite side, e.g. "Sell Short — Close
            // Long (Limit)".
            if (reduceOnly) title = (isBuy ? "Buy Long — Close Short" : "Sell Short — Close Long")
                    + " (" + typeName + ")";
            JLabel hdr = new JLabel(title);
            hdr.putClientProperty("FlatLaf.style", isBuy
                    ? "[dark]foreground:lighten($Actions.Green,10%);font:+4;"
                    : "[dark]foreground:lighten($Actions.Red,10%);font:+4;");
            DecimalFormat p = new DecimalFormat("#,##0.########");
            DecimalFormat q = new DecimalFormat("#,##0.###");
            double price = refPrice();
            JCheckBox doNotShow = new JCheckBox("Do not show this confirmation anymore");
            Object[] items = {
                hdr,
                " ",
                "Symbol:  " + r.symbol,
                "Size:  " + q.format(coins) + " " + baseName() + "  ("
                        + rootFmt("#,##0.00").format(coins * price) + " " + quoteName() + ")",
                r.price > 0 ? "Limit Price:  " + p.format(r.price) : null,
                r.trigger > 0 ? "Stop Price:  " + p.format(r.trigger) : null,
                "Leverage:  " + r.leverage + "x",
                "Order Value:  ~" + rootFmt("#,##0.00").format(coins * price) + " USD",
                "Order Cost:  ~" + rootFmt("#,##0.00").format(coins * price / Math.max(1, r.leverage)) + " USD",
                "Time in Force:  " + (r.postOnly ? "Post-Only" : r.tif),
                tpslOn && r.tp > 0 ? "Take Profit:  " + p.format(r.tp) : null,
                tpslOn && r.sl > 0 ? "Stop Loss:  " + p.format(r.sl) : null,
                " ",
                doNotShow,
            };
            List<Object> kept = new ArrayList<>();
            // Optional lines left as null (no limit, no stop, no TP or SL) are dropped, so only
            // the filled lines appear.
            for (Object o : items) if (o != null) kept.add(o);
            int choice = JOptionPane.showConfirmDialog(
                    SwingUtilities.getWindowAncestor(this), kept.toArray(),
                    "Confirm order", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // The tick is honoured even when the dialog is cancelled or closed, so the next order
            // skips confirmation.
            if (doNotShow.isSelected()) confirmSuppressed = true;
            return choice == JOptionPane.OK_OPTION;
        }

        // ── Service / instrument hooks ───────────────────────────────────────

        void attachService(TradingService svc) {
            // The service is set first so the refresh in applyInstrument reads the new wallet.
            service = svc;
            applyInstrument();
        }

        /** Instrument (or service) changed — re-seed the fields that bake the qty step /
         *  price tick (the NumberEditor pattern doesn't rebind by itself). */
        void applyInstrument() {
            // Every instrument or service change re-creates the price spinners' models with value
            // 0, which clears typed limit and stop prices. The size keeps its value but takes the
            // new step and digits.
            rebuildQtySpin();
            limitPriceField.applyTick();
            stopPriceField.applyTick();
            limitLegField.applyTick();
            unitPill.setText(unitName());
            updateSubmitText();
            refreshLive();
        }

        /** Live data refresh for wallet strip + estimates. */
        void refreshLive() {
            wallet.update(service.wallet());
            updateEstimates();
            revalidate();
            repaint();
        }

        // ══════════════════════════════════════════════════════════════════
        // LeverageStrip — Cross/Isolated picker + Leverage popup
        // ══════════════════════════════════════════════════════════════════

        private final class LeverageStrip extends JPanel {
            private final FlatButton marginBtn;   // Cross / Isolated mode chip (popup picker)
            private final FlatButton levBtn;      // "1x" → opens preset popup
            /** Selected margin mode, persisted in the UI state. */
            private String marginMode = "Cross";

            LeverageStrip() {
                super(new MigLayout("ins 0, gap 8, fillx", "[grow][grow]"));

                marginBtn = mkChip("Isolated");
                levBtn = mkChip(leverage + "x");
                add(marginBtn, "growx");
                add(levBtn, "growx");

                levBtn.addActionListener(this::levPopup);
                // Margin chip = mode picker. The paper engine sizes both modes with cross-margin
                // math; the selection is remembered and reported as such.
                marginBtn.addActionListener(this::marginPopup);
                // Only "Cross" or "Isolated" are restored; any other stored text leaves marginMode
                // at "Cross".
                String saved = JcefShellMain.loadUiStateRaw("tradingMarginMode", "Cross");
                if ("Isolated".equals(saved) || "Cross".equals(saved)) {
                    marginMode = saved;
                    marginBtn.setText(marginMode);
                }
            }

            private FlatButton mkChip(String text) {
                FlatButton b = new FlatButton();
                b.setText(text);
                b.setFocusable(false);
                b.setMinimumSize(new Dimension(60, 30));
                b.putClientProperty("FlatLaf.styleClass", "small");
                b.putClientProperty("FlatLaf.style",
                        "background:tint($Panel.background,8%);arc:4;"
                        + "border:1,1,1,1;borderColor:$Component.borderColor;"
                        + "foreground:$Component.foreground;");
                return b;
            }

            /** Cross/Isolated picker. */
            private void marginPopup(ActionEvent e) {
                JPopupMenu m = new JPopupMenu();
                ButtonGroup bg = new ButtonGroup();
                // The items share a ButtonGroup, so only one mode is ticked.
                for (final String mode : new String[]{"Cross", "Isolated"}) {
                    JCheckBoxMenuItem it = new JCheckBoxMenuItem(mode);
                    it.setSelected(mode.equals(marginMode));
                    it.addActionListener(a -> setMarginMode(mode));
                    bg.add(it);
                    m.add(it);
                }
                m.addSeparator();
                // The line about cross-margin math appears only while Isolated is selected.
                JLabel note = new JLabel("<html><div style='width:220px'>Cross: the whole account"
                        + " balance backs the position. Isolated: only the allocated margin is"
                        + " at risk."
                        + (marginMode.equals("Isolated") ? "<br>Paper engine keeps cross-margin math for now." : "")
                        + "</div></html>");
                note.putClientProperty("FlatLaf.style", "foreground:$Label.disabledForeground;font: -2;");
                m.add(note);
                m.show(marginBtn, 0, marginBtn.getHeight());
            }

            private void setMarginMode(String mode) {
                // Picking the current mode again stores and toasts nothing.
                if (mode.equals(marginMode)) return;
                marginMode = mode;
                marginBtn.setText(mode);
                // Stored under the key the constructor reads back.
                JcefShellMain.storeUiStateRaw("tradingMarginMode", mode);
                host.toast("info", "Margin mode: " + mode
                        + (mode.equals("Isolated") ? " (paper engine keeps cross-margin math for now)" : ""));
                revalidate();
                repaint();
            }

            /** Leverage popup: presets grid + custom numeric field. */
            private void levPopup(ActionEvent e) {
                JPopupMenu m = new JPopupMenu();
                JPanel body = new JPanel(new MigLayout("gap 4, insets 10, fillx, wrap",
                        "[grow]"));
                JLabel title = new JLabel("Leverage: " + leverage + "x");
                title.putClientProperty("FlatLaf.style",
                        "[dark]foreground:$Exo.mainForeground;"
                        + "[light]foreground:darken($Exo.mainForeground,5%);");
                body.add(title, "wrap, gapy 0 8");

                // Preset grid — 3 columns.
                JPanel preset = new JPanel(new MigLayout("ins 0, gap 4, wrap 3",
                        "[grow,fill][grow,fill][grow,fill]"));
                preset.setOpaque(false);
                int[] presets = {1, 2, 3, 5, 10, 25, 50, 75, 100, 125};
                for (final int v : presets) {
                    FlatButton b = new FlatButton();
                    b.setText(v + "x");
                    b.setFocusable(false);
                    b.setStyleClass("small");
                    boolean active = (v == leverage);
                    b.putClientProperty("FlatLaf.style",
                            active
                                    ? "background:$Exo.accentColor;foreground:#1E1E1E;"
                                        + "arc:4;borderWidth:0;"
                                    : "background:tint($Panel.background,8%);arc:4;"
                                        + "border:1,1,1,1;borderColor:$Component.borderColor;");
                    // A plain button inside a popup does not close it, so the menu is hidden by
                    // hand after applying.
                    b.addActionListener(x -> { applyLeverage(v); m.setVisible(false); });
                    preset.add(b);
                }
                body.add(preset, "wrap, growx");

                // Custom row: numeric spinner + Apply button.
                JPanel custom = new JPanel(new MigLayout("ins 0, gap 6, fillx"));
                custom.setOpaque(false);
                custom.add(mkLabel("Custom:"));
                // The custom spinner starts at the current leverage and allows 1..125 in whole
                // steps.
                JSpinner sp = new JSpinner(new SpinnerNumberModel(
                        Math.max(1, leverage), 1, 125, 1));
                sp.setMinimumSize(new Dimension(60, 26));
                JSpinner.NumberEditor ed = new JSpinner.NumberEditor(sp, "#,##0");
                sp.setEditor(ed);
                ed.getFormat().setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
                ed.getTextField().setValue(sp.getValue());
                ed.getTextField().setHorizontalAlignment(SwingConstants.LEFT);
                custom.add(sp, "growx, pushx");
                FlatButton applyBtn = new FlatButton();
                applyBtn.setText("Apply");
                applyBtn.setStyleClass("small");
                applyBtn.addActionListener(x -> {
                    // The spinner value is truncated to int; applyLeverage clamps it again.
                    int v = ((Number) sp.getValue()).intValue();
                    applyLeverage(v);
                    m.setVisible(false);
                });
                custom.add(applyBtn);
                body.add(custom, "growx, gapy 8 0");

                m.add(body);
                m.show(levBtn, 0, levBtn.getHeight());
            }

            private void applyLeverage(int v) {
                // Any input is clamped to 1..125 and applied locally even when the service reports
                // an error, which is only toasted.
                v = Math.max(1, Math.min(125, v));
                leverage = v;
                levBtn.setText(v + "x");
                String err = service.setLeverage(host.symbol(), v);
                if (err != null) host.toast("warn", err);
                // Re-map the slider, because the same size is a different share of buying power at
                // a new leverage. 30000 notional on 10000 available is 60% at 5x and 30% at 10x.
                syncSliderFromQty();
                revalidate();
                repaint();
            }
        }

        private static JLabel mkLabel(String text) {
            JLabel l = new JLabel(text);
            l.putClientProperty("FlatLaf.style", "foreground:$textInactiveText;font: -1;");
            return l;
        }

        // ══════════════════════════════════════════════════════════════════
        // WalletStrip — Balance + To reduce (open orders / open positions)
        // ══════════════════════════════════════════════════════════════════

        private final class WalletStrip extends JPanel {
            private final JPanel rows = new JPanel(new MigLayout(
                    "fillx, gap 0, insets 0, wrap, hidemode 3", "[fill]", ""));
            private final FlatLabel balLbl = new FlatLabel();
            private final FlatLabel balVal = new FlatLabel();
            private final FlatLabel reduceLbl = new FlatLabel();
            private final FlatLabel reduceVal = new FlatLabel();
            private final String dim = "foreground:$Label.disabledForeground;";

            WalletStrip() {
                super(new MigLayout("gap 0, insets 0, fillx, hidemode 3"));
                balLbl.setText("Balance:");
                balLbl.setStyle(dim);
                balVal.setText("0");
                rows.add(balLbl, "split 2");
                rows.add(balVal, "gapx push n, wrap");
                reduceLbl.setText("To reduce:");
                reduceLbl.setStyle(dim);
                reduceVal.setText("0 / 0");
                reduceVal.setStyle(dim);
                rows.add(reduceLbl, "split 2");
                rows.add(reduceVal, "gapx push n, al trailing, wrap");
                add(rows, "growx");
            }

            void update(TradingService.WalletView w) {
                balVal.setText(fmt(w.balance) + " " + w.coin);
                // Counts are truncated to whole numbers and shown as "orders / positions".
                reduceVal.setText((int) w.openOrdersCount + " / " + (int) w.openPositionsCount);
            }

            private String fmt(double v) { return rootFmt("#,##0.##").format(v); }
        }

        // ══════════════════════════════════════════════════════════════════
        // PriceField — price input with Bid/Ask + time-in-force dropdown trailing
        // ══════════════════════════════════════════════════════════════════

        private final class PriceField extends FlatSpinner {
            private final boolean withBidAsk;
            PriceField(boolean withBidAsk) {
                this.withBidAsk = withBidAsk;
                setMinimumWidth(20);
                setMinimumSize(new Dimension(40, 22));
                applyTick();
                JSpinner.NumberEditor ed = new JSpinner.NumberEditor(this, "#,##0.########");
                setEditor(ed);
                ed.getFormat().setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
                ed.getTextField().setValue(getValue());
                JTextField txt = ed.getTextField();
                txt.setHorizontalAlignment(SwingConstants.LEFT);
                txt.putClientProperty("JTextField.placeholderText", "--");
                // Transparent chevron buttons without a separator, no right padding.
                setStyle("buttonBackground:#ffffff00;"
                        + "buttonArrowColor:$Exo.mainForeground;"
                        + "buttonSeparatorWidth:0;"
                        + "arrowType:chevron;buttonStyle:button;"
                        + "padding:2,2,2,0;");

                // Trailing: [B] [A] [▼]  USD
                JPanel trail = new JPanel(new MigLayout("ins 0 2 0 0, gap 0", "[]0[]0[]2[]"));
                trail.setOpaque(false);
                if (withBidAsk) {
                    // Index 0 is used as bid and index 1 as ask. A null array falls through to 0,
                    // which setValueFromTick ignores.
                    trail.add(mkMini("B", () -> setValueFromTick(host.bidAsk() != null ? host.bidAsk()[0] : 0)));
                    trail.add(mkMini("A", () -> setValueFromTick(host.bidAsk() != null ? host.bidAsk()[1] : 0)));
                }
                // Time-in-force / options dropdown
                FlatButton dd = new FlatButton();
                dd.setStyle("arc:2;margin:0,0,0,0;border:0,0,0,0;font:-2;foreground:$Label.disabledForeground;");
                dd.setText("▾");
                dd.addActionListener(this::popup);
                trail.add(dd);
                // Quote unit label
                FlatLabel usd = new FlatLabel();
                usd.setText(host.quote().toUpperCase());
                usd.setStyle("border:0,0,0,0;foreground:$Label.disabledForeground;font: -2;");
                trail.add(usd);
                txt.putClientProperty("JTextField.trailingComponent", trail);
            }

            void applyTick() {
                double tick = host.tickSize();
                // A fresh model each time: value 0, range 0..1e9, and a step equal to the tick, or
                // 0.5 when the tick is not positive.
                setModel(new SpinnerNumberModel(0d, 0d, 1e9, tick > 0 ? tick : 0.5));
            }
            double value() { try { return ((Number) getValue()).doubleValue(); } catch (Exception e) { return 0; } }

            private void setValueFromTick(double v) {
                // A zero or negative quote, including the 0 used when there is no bid/ask array,
                // leaves the field unchanged.
                if (v <= 0) return;
                setValue(v);
            }

            private JButton mkMini(String text, Runnable action) {
                FlatButton b = new FlatButton();
                b.setText(text);
                b.setStyle("arc:2;margin:0,0,0,0;border:0,0,0,0;font:-2;foreground:$Label.disabledForeground;");
                b.addActionListener(ev -> action.run());
                return b;
            }

            // Dropdown: time-in-force radio group (GTC / IOC / FOK) plus a separate Post-Only
            // item, then Price Step and Offset B-A sections.
            private void popup(ActionEvent e) {
                javax.swing.JButton src = (javax.swing.JButton) e.getSource();
                JPopupMenu m = new JPopupMenu();
                ButtonGroup bg = new ButtonGroup();
                for (final String v : new String[]{"GTC", "IOC", "FOK"}) {
                    JCheckBoxMenuItem it = new JCheckBoxMenuItem(v);
                    it.setSelected(tif.equals(v));
                    // Picking a time-in-force also clears Post-Only, so this menu makes the two
                    // exclusive; the Post-Only box follows.
                    it.addActionListener(ev -> { tif = v; postOnly = false; postOnlyCb.setSelected(false); });
                    bg.add(it);
                    m.add(it);
                }
                JCheckBoxMenuItem po = new JCheckBoxMenuItem("Post-Only");
                po.setSelected(postOnly);
                po.addActionListener(ev -> postOnlyCb.setSelected(postOnly = po.isSelected()));
                m.add(po);
                m.addSeparator();

                // Price Step section.
                addHeader(m, "Price Step");
                double tick = host.tickSize();
                for (int mul : new int[]{1, 10, 100, 1000, 10000}) {
                    String label = mul == 1
                            ? "Original Price Step (" + fmt(tick) + ")"
                            : "Price Step by " + fmt(tick * mul);
                    m.add(new JCheckBoxMenuItem(label));
                }
                m.addSeparator();
                // Offset B-A section.
                addHeader(m, "Offset B-A");
                for (int n : new int[]{0, 3, 10, 50, 100, 1000}) {
                    String label = n == 0 ? "No Offset"
                            : ("Offset B-A by " + n + (n == 1 ? " tick" : " ticks")
                                + " (" + fmt(tick * n) + " " + host.quote().toLowerCase() + ")");
                    JCheckBoxMenuItem b = new JCheckBoxMenuItem(label);
                    if (n == 3) b.setSelected(true);
                    m.add(b);
                }
                m.show(src, 0, src.getHeight());
            }

            /**
             * Trailing zeros are dropped and up to 8 decimals kept: 0.10 shows "0.1", 1000 shows
             * "1,000" and 0.00001 shows "0.00001".
             */
            private String fmt(double v) {
                return rootFmt("###,###.########")
                        .format(BigDecimal.valueOf(v).stripTrailingZeros().doubleValue());
            }

            private void addHeader(JPopupMenu m, String title) {
                JLabel l = new JLabel(title);
                l.putClientProperty("FlatLaf.style", "foreground:$textInactiveText;font:-1;");
                m.add(l);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Shared small widgets
    // ══════════════════════════════════════════════════════════════════════════

    /** Small flat text button with a hand cursor. */
    private static final class SButton extends JButton {
        /**
         * Text-only button with no border, fill or focus, and a hand cursor.
         */
        SButton(String text) {
            setText(text);
            putClientProperty("FlatLaf.style", "foreground:$textInactiveText;font: -3;margin: 1,4,1,4;");
            setFocusable(false);
            setBorderPainted(false);
            setOpaque(false);
            setContentAreaFilled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    /** Toolbar-style toggle button: each click flips the on state, shown as a green or red
     *  foreground when on and a disabled foreground when off. */
    private static final class ToggleA extends FlatButton {
        private boolean on;
        ToggleA(String text, boolean green) {
            setText(text);
            putClientProperty("FlatLaf.style", "foreground:$Label.disabledForeground;"
                    + "font: -2;margin: 1,0,1,0;");
            setButtonType(ButtonType.toolBarButton);
            setFocusable(false);
            setMinimumSize(new Dimension(24, 16));
            // Each click flips the on state; the colour choice is fixed at construction.
            addActionListener(e -> set(!on, green));
        }
        /**
         * Replaces the whole style string, so font and margin are repeated in every branch.
         */
        void set(boolean on, boolean green) {
            this.on = on;
            putClientProperty("FlatLaf.style", on
                    ? (green ? "[light]foreground:desaturate($Actions.Green,15%);"
                              + "[dark]foreground:desaturate($Actions.Green,15%);"
                              + "font: -2;margin: 1,0,1,0;"
                              : "[light]foreground:desaturate($Actions.Red,15%);"
                              + "[dark]foreground:desaturate($Actions.Red,15%);"
                              + "font: -2;margin: 1,0,1,0;")
                    : "foreground:$Label.disabledForeground;font: -2;margin: 1,0,1,0;");
            repaint();
        }
        boolean isOn() { return on; }
    }
}
