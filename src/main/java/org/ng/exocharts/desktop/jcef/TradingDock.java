/*
 * Builds the Swing trading dock and keeps it current: a collapsible account selector on the left,
 * and a positions, orders or balances view beside it. Every piece lives in static fields, so build
 * must run first; showSection and refresh return early until it has. refresh reads
 * TradingService.active() into all three views. The positions and orders views rebuild their
 * tables only when a string signature of their rows changes, then restore the selected row by id
 * so the side card keeps edits the user has typed. The accountEnabled map, set by the
 * connected-account checkboxes, filters rows by account. Card and table actions call the active
 * service: a returned error string becomes a "warn" toast, and null triggers
 * Host.onStructureChanged.
 */
package org.ng.exocharts.desktop.jcef;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatSpinner;
import com.formdev.flatlaf.extras.components.FlatTabbedPane;
import com.formdev.flatlaf.extras.components.FlatToggleButton;
import com.formdev.flatlaf.extras.components.FlatToolBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Bottom trading dock — Positions, Orders and Balances views with a
 * collapsible account selector on the left and an editor card beside the
 * positions and orders tables.
 *
 * <pre>{@code
 *   TradingDock.build(host)                  // create once
 *   TradingDock.showSection("positions")     // or "orders"
 *   TradingDock.refresh()                    // after fills / price moves
 * }</pre>
 */
public final class TradingDock {

    /** Platform callbacks: feedback toasts and post-action refreshes. */
    public interface Host {
        /**
         * Every call in this class passes "warn" as the level, with the error string that a
         * service call or account call returned as the message.
         */
        void toast(String level, String message);
        /**
         * Called only after a trade action succeeds, meaning the service returned null: TP/SL set,
         * position close, order amend or order cancel.
         */
        void onStructureChanged();
    }

    /**
     * Set by build and read through hostToast, but the card and table handlers call it directly,
     * so those handlers need build to have run.
     */
    private static Host                 host;
    /**
     * Root MigLayout: column 0 holds the account selector panes and cell 1 0 stacks the three
     * section views; hidemode 3 lets hidden views take no space.
     */
    private static JPanel               root;
    // Collapsible left account selector (collapsed strip + expanded panel).
    private static FlatTabbedPane       accountsPane, accountsPaneCollapsed;
    private static PositionsView        positionsView;
    private static OrdersView           ordersView;
    private static JPanel               balancesView;
    /**
     * Value labels in the order Balance, Equity, Margin used, Available. balancesView creates them
     * and updateBalances writes them by index, skipping while the array is still null.
     */
    private static JLabel[]             balanceVals;

    /** Per-account "show in the table" toggle, keyed by {@link #accountKey}. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> accountEnabled =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Scroll pane hosting the accounts list. */
    private static javax.swing.JScrollPane accountsScroll;

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private TradingDock() {}

    /**
     * Stores the host and lays out the dock. buildAccountsPane runs before the views are added
     * because it puts its two panes into root cell 0. The three views share cell 1 0. Balances is
     * hidden here, and showSection("positions") then picks the first visible view and runs the
     * first refresh. Calling build again replaces every static view with new instances.
     */
    public static JPanel build(Host host) {
        TradingDock.host = host;
        root = new JPanel(new net.miginfocom.swing.MigLayout(
                "fill, insets 0, gap 0, hidemode 3, novisualpadding",
                "[shrink,fill][grow][fill]", "[fill]"));

        // Also sets accountsScroll, which dockWindow and rebuildAccounts later depend on.
        buildAccountsPane();
        positionsView = new PositionsView();
        ordersView = new OrdersView();
        balancesView = balancesView();
        root.add(positionsView, "cell 1 0, growx");
        root.add(ordersView,    "cell 1 0, growx");
        root.add(balancesView,  "cell 1 0, growx");
        // Hidden before showSection so the initial layout never shows the balances view;
        // showSection sets the same flags again.
        balancesView.setVisible(false);
        showSection("positions");
        return root;
    }

    /** Switches the visible section ("positions" | "orders" | "balances"). */
    public static void showSection(String section) {
        // Before build the view fields are null, so the call is a no-op rather than a
        // NullPointerException.
        if (positionsView == null) return;
        // Only one of the three views can be visible. Any other string, including null, hides all
        // three, because the literal sits on the left of each equals call.
        positionsView.setVisible("positions".equals(section));
        ordersView.setVisible("orders".equals(section));
        balancesView.setVisible("balances".equals(section));
        // Refreshes every view, not only the one made visible, so hidden tables are already
        // current when shown.
        refresh();
    }

    /** Re-reads the active trading service into the visible views. */
    public static void refresh() {
        // Same guard as showSection: nothing to refresh until build has created the views.
        if (positionsView == null) return;
        positionsView.refresh();
        ordersView.refresh();
        // Balances come straight from the active wallet and ignore the per-account toggles that
        // filter the two tables.
        updateBalances();
    }

    // ── collapsible left account-selector pane ────────────────────────────────

    /** Collapsed strip + expanded panel on the far left. Click the strip to
     *  open; click the close button to hide. */
    private static void buildAccountsPane() {
        // Expanded panel.
        accountsPane = new FlatTabbedPane();
        accountsPane.setHasFullBorder(true);
        accountsPane.setTabsClosable(false);
        accountsPane.setTabAlignment(FlatTabbedPane.TabAlignment.center);
        accountsPane.setTabAreaAlignment(FlatTabbedPane.TabAreaAlignment.leading);
        accountsPane.setTabPlacement(FlatTabbedPane.BOTTOM);
        // FlatLaf style string: the selected and hovered tab use the focus colour keys. tabHeight
        // 24 matches the collapsed strip, so swapping the two panes keeps the tab row the same
        // height.
        accountsPane.setStyle(
                "selectedBackground:$TabbedPane.focusColor;hoverColor:$TabbedPane.focusColor;"
                + "hoverForeground:$TabbedPane.focusForeground;selectedForeground:$TabbedPane.focusForeground;"
                + "tabAreaInsets:0,0,0,0;tabInsets:0,0,0,6;textIconGap:0;tabHeight:24;tabSelectionHeight:2;");

        // Two rows: the header with title and close button, then the scrolling account list, which
        // takes the remaining height.
        JPanel acctPane = new JPanel(new net.miginfocom.swing.MigLayout(
                "insets 0, fill, gap 0, hidemode 3", "[grow]", "[][grow]"));
        JPanel hdr = new JPanel(new net.miginfocom.swing.MigLayout("insets 4 8 4 4, gap 0", "[grow][]"));
        hdr.setOpaque(false);
        JLabel title = new JLabel("Trading accounts:");
        title.putClientProperty(FlatClientProperties.STYLE, "font: bold -1; foreground:$textInactiveText;");
        hdr.add(title,"growx");
        FlatButton close = new FlatButton();
        close.setText("✕");
        close.setButtonType(FlatButton.ButtonType.toolBarButton);
        close.setFocusable(false);
        close.setToolTipText("Close panel");
        close.putClientProperty(FlatClientProperties.STYLE, "foreground:$textInactiveText;");
        // Closing swaps which of the two panes is visible. Both sit in root cell 0 with hidemode
        // 3, so the column shrinks from the 290 px panel to the 22 px strip. revalidate makes
        // MigLayout recompute the column.
        close.addActionListener(ev -> {
            accountsPane.setVisible(false);
            accountsPaneCollapsed.setVisible(true);
            root.revalidate();  root.repaint();
        });
        hdr.add(close);
        acctPane.add(hdr, "growx, wrap");

        // Stored statically so rebuildAccounts can swap the viewport contents and dockWindow can
        // walk up from it to the window.
        accountsScroll = new javax.swing.JScrollPane(buildAccountsList());
        accountsScroll.setBorder(null);
        accountsScroll.getViewport().setOpaque(true);
        acctPane.add(accountsScroll, "grow");
        // A single untitled tab whose content is the whole panel; index 0 in the tooltip call
        // below is this only tab.
        accountsPane.addTab("", null, acctPane);
        accountsPane.setToolTipTextAt(0, "<html>Enable/Disable Trading accounts for bottom panel<br/>Only data from connected accounts will be shown in the table<br/>Click again to close this panel. </html>");

        // Collapsed strip that re-opens the panel.
        accountsPaneCollapsed = new FlatTabbedPane();
        accountsPaneCollapsed.setHasFullBorder(true);
        accountsPaneCollapsed.setTabsClosable(false);
        accountsPaneCollapsed.setTabPlacement(FlatTabbedPane.BOTTOM);
        accountsPaneCollapsed.setStyle(
                "contentAreaColor:null;tabAreaInsets:0,0,0,0;tabInsets:0,0,0,0;"
                + "textIconGap:0;tabHeight:24;tabSelectionHeight:0;contentSeparatorHeight:0;");
        // One untitled tab with no component, so the strip shows just the tab row and no content
        // area.
        accountsPaneCollapsed.addTab("", null, null);
        accountsPaneCollapsed.setToolTipTextAt(0, "<html>Select Accounts to show<br/>Only data from connected accounts will be shown in the table<br/>Click again to close this panel. </html>");
        // Starts hidden, so the dock opens with the expanded selector showing.
        accountsPaneCollapsed.setVisible(false);
        // A click anywhere on the strip reopens the full panel, the reverse of the close button's
        // swap.
        accountsPaneCollapsed.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                accountsPaneCollapsed.setVisible(false);
                accountsPane.setVisible(true);
                root.revalidate();  root.repaint();
            }
        });

        // Both panes share cell 0 0. Width 290 with an 8 px right gap for the panel, or 22 with no
        // gap for the strip, sets the column width for whichever is visible.
        root.add(accountsPane,         "cell 0 0, w 290, gapx 0 8");
        root.add(accountsPaneCollapsed,"cell 0 0, w 22, gapx 0 0");
    }

    /** Paper accounts + connected accounts. */
    private static java.awt.Component buildAccountsList() {
        // Builds a fresh panel from current data on every call. The single fill column with wrap
        // puts each added component on its own row.
        JPanel acctList = new JPanel(new MigLayout("insets 4 8 4 8, gap 0, fillx, wrap",
                "[fill]"));
        acctList.setBackground(UIManager.getColor("Panel.background"));

        JLabel paperHdr = new JLabel("PAPER ACCOUNTS");
        paperHdr.putClientProperty(FlatClientProperties.STYLE,
                "foreground:$textInactiveText;font: -2;");
        acctList.add(paperHdr, "growx, gapy 0 4");

        // The account list and active index are read once here. Later switches, renames or
        // deletions appear only when rebuildAccounts builds a new list.
        java.util.List<JcefShellMain.PaperAccountInfo> paper = JcefShellMain.paperAccountList();
        int activeIdx = JcefShellMain.paperActiveIndex();
        // Each row gets its list index, which its click and popup handlers pass back to
        // JcefShellMain. If activeIdx matches no index, no row is marked active.
        for (int i = 0; i < paper.size(); i++) {
            acctList.add(paperAccountRow(i, paper.get(i), i == activeIdx), "growx, gapy 1");
        }
        FlatButton newBtn = new FlatButton();
        newBtn.setText("+ Create Account");
        newBtn.setStyleClass("small");
        newBtn.putClientProperty(FlatClientProperties.STYLE,
                "foreground:$Exo.mainForeground;border:0,0,0,0;background:null;");
        newBtn.setHorizontalAlignment(SwingConstants.LEADING);
        newBtn.setFocusable(false);
        // Only opens the dialog; this list is not rebuilt here.
        newBtn.addActionListener(e -> showCreateAccountDialog());
        acctList.add(newBtn, "growx, gapy 6 8");

        // Connected (non-paper) exchange accounts — checkbox filter.
        java.util.List<TradingService> connected = new java.util.ArrayList<>();
        // Paper services are skipped; only non-paper services get a filter checkbox.
        for (TradingService svc : TradingService.all()) {
            if (!svc.isPaper()) connected.add(svc);
        }
        if (!connected.isEmpty()) {
            JLabel cHdr = new JLabel("CONNECTED ACCOUNTS");
            cHdr.putClientProperty(FlatClientProperties.STYLE,
                    "foreground:$textInactiveText;font: -2;");
            acctList.add(cHdr, "growx, gapy 4 4");
            for (TradingService svc : connected) {
                final String key = accountKey(svc);
                // putIfAbsent makes a new account visible by default and keeps any choice already
                // made, so rebuilding the list does not reset the toggles.
                accountEnabled.putIfAbsent(key, Boolean.TRUE);
                JCheckBox chk = new JCheckBox(svc.displayName() + "  (Bybit)");
                // The get cannot return null here because of the putIfAbsent just above, so
                // unboxing it does not throw.
                chk.setSelected(accountEnabled.get(key));
                chk.putClientProperty(FlatClientProperties.STYLE, "font: -1;");
                // Stores the new state and refreshes all views, so that account's rows appear or
                // vanish at once.
                chk.addActionListener(e -> {
                    accountEnabled.put(key, chk.isSelected());
                    refresh();
                });
                acctList.add(chk, "growx");
            }
        }

        JLabel hint = new JLabel("Click a paper account to switch; right-click for actions");
        hint.putClientProperty(FlatClientProperties.STYLE,
                "foreground:$textInactiveText;font: -2;");
        acctList.add(hint, "growx, gapy 8 0");
        return acctList;
    }

    /** One paper-account row: click switches, right-click → actions menu. */
    private static JComponent paperAccountRow(int idx,
                                              JcefShellMain.PaperAccountInfo acct,
                                              boolean active) {
        // Three columns: the status dot, the name taking spare width, and the balance at the right
        // edge.
        JPanel row = new JPanel(new MigLayout("insets 4 6, gap 6, fillx",
                "[pref][grow][pref]"));
        row.setOpaque(false);
        // Only the active row is made opaque with a tinted, rounded background; other rows stay
        // transparent over the list.
        if (active) {
            row.putClientProperty(FlatClientProperties.STYLE,
                    "background:tint($Panel.background,8%);arc:4;");
            row.setOpaque(true);
        }
        JLabel dot = new JLabel(active ? "●" : "○");
        dot.setForeground(active ? UIManager.getColor("Actions.Green") : null);
        dot.putClientProperty(FlatClientProperties.STYLE,
                active ? "foreground:$Actions.Green;font: -2;"
                       : "foreground:$textInactiveText;font: -2;");
        row.add(dot);
        // The "(active)" suffix and the bold style below both mark the row whose index equals
        // paperActiveIndex.
        JLabel name = new JLabel(acct.name + (active ? "  (active)" : ""));
        name.putClientProperty(FlatClientProperties.STYLE, active ? "font: bold -1;" : "font: -1;");
        row.add(name, "growx");
        // Stays "--" unless the engine for this index exists and both it and the active wallet can
        // be read. Any Throwable is swallowed so one bad account cannot break the list. Equity
        // 12345.6 reads "12,345.60" plus a coin; the coin always comes from the active service's
        // wallet, whichever row it is.
        String bal = "--";
        try {
            PaperEngine eng = JcefShellMain.paperEngineForIdx(idx);
            if (eng != null) bal = usd(eng.equity()) + " " + TradingService.active().wallet().coin;
        } catch (Throwable ignore) {}
        JLabel balLbl = new JLabel(bal);
        balLbl.putClientProperty(FlatClientProperties.STYLE, "foreground:$textInactiveText;font: -1;");
        row.add(balLbl);

        row.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // A left click switches to this account and a right click opens the actions popup at the
        // click point; other buttons do nothing.
        row.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    showAccountRowPopup(row, idx, e.getX(), e.getY());
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    JcefShellMain.switchPaperAccount(idx);
                }
            }
        });
        return row;
    }

    /**
     * Re-reads the account by index and shows no menu if it is gone. "Set as Active" is offered
     * only for rows that are not active; Rename and Delete are always offered. Each action's error
     * string is shown as a warn toast.
     */
    private static void showAccountRowPopup(JComponent anchor, int idx, int x, int y) {
        JcefShellMain.PaperAccountInfo acct = JcefShellMain.paperAccountAt(idx);
        if (acct == null) return;
        JPopupMenu pop = new JPopupMenu();
        boolean isActive = JcefShellMain.paperActiveIndex() == idx;
        if (!isActive) {
            JMenuItem switchItem = new JMenuItem("Set as Active");
            switchItem.addActionListener(e -> JcefShellMain.switchPaperAccount(idx));
            pop.add(switchItem);
        }
        JMenuItem rename = new JMenuItem("Rename...");
        rename.addActionListener(e -> {
            // The dialog starts with the current name. Cancel returns null and changes nothing;
            // any other text, even empty or unchanged, is passed to renamePaperAccount as is.
            String nv = (String) JOptionPane.showInputDialog(anchor, "Account name:", "Rename account",
                    JOptionPane.PLAIN_MESSAGE, null, null, acct.name);
            if (nv != null) {
                String err = JcefShellMain.renamePaperAccount(idx, nv);
                if (err != null) hostToast("warn", err);
            }
        });
        pop.add(rename);
        JMenuItem del = new JMenuItem("Delete...");
        del.addActionListener(e -> confirmDeleteAccount(anchor, idx, acct.name));
        pop.add(del);
        pop.show(anchor, x, y);
    }

    /**
     * Shows a two-line message in a one-column grid. Deletion runs only on OK; closing the dialog
     * counts as cancel.
     */
    private static void confirmDeleteAccount(Component parent, int idx, String name) {
        JPanel body = new JPanel(new GridLayout(0, 1, 4, 4));
        JLabel l1 = new JLabel("Delete " + name + "?");
        l1.putClientProperty(FlatClientProperties.STYLE, "font: bold +1;");
        body.add(l1);
        JLabel l2 = new JLabel("All positions and history will be lost.");
        l2.putClientProperty(FlatClientProperties.STYLE, "foreground:$textInactiveText;");
        body.add(l2);
        int rc = JOptionPane.showConfirmDialog(parent, body, "Delete account",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any result other than OK, such as CANCEL or CLOSED, returns without calling
        // deletePaperAccount.
        if (rc != JOptionPane.OK_OPTION) return;
        String err = JcefShellMain.deletePaperAccount(idx);
        if (err != null) hostToast("warn", err);
    }

    private static void showCreateAccountDialog() {
        JPanel body = new JPanel(new MigLayout("fillx, gap 6", "[pref][grow]"));
        // The default name numbers one past the current count, so with two paper accounts it
        // offers "Paper Account 3".
        JTextField nameF = new JTextField("Paper Account " + (JcefShellMain.paperAccountList().size() + 1));
        JSpinner bal = new FlatSpinner();
        // Starting balance defaults to 10000, ranges from 0 to 100,000,000 and steps by 100; the
        // values are doubles, so the model holds Double.
        bal.setModel(new javax.swing.SpinnerNumberModel(10000d, 0d, 100_000_000d, 100d));
        // Shows whole numbers with grouping, so 10000 reads "10,000"; the spinner value itself
        // keeps any fraction.
        JSpinner.NumberEditor ed = new JSpinner.NumberEditor(bal, "#,##0");
        bal.setEditor(ed);
        // Locale-independent grouping separator.
        ed.getFormat().setDecimalFormatSymbols(
                java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
        // Re-sets the value so the text field is reformatted with the symbols just installed;
        // without it the first display could use the default locale's separator.
        ed.getTextField().setValue(bal.getValue());
        JLabel nameLbl = mkCaption("Name:");
        JLabel balLbl = mkCaption("Starting Balance:");
        body.add(nameLbl); body.add(nameF, "growx, wrap");
        body.add(balLbl);  body.add(bal, "growx, wrap");
        // The parent is the window found from accountsScroll. When it is null, JOptionPane falls
        // back to its default frame.
        int rc = JOptionPane.showConfirmDialog(dockWindow(), body,
                "Create paper account", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (rc != JOptionPane.OK_OPTION) return;
        // Reads the spinner's committed value; text still being typed and not yet committed is not
        // included.
        double startBal = ((Number) bal.getValue()).doubleValue();
        // The name text is passed untrimmed; a non-null return is an error message shown as a warn
        // toast.
        String err = JcefShellMain.createPaperAccount(nameF.getText(), startBal);
        if (err != null) hostToast("warn", err);
    }

    /** Package-visible wrapper for the create-account dialog. */
    static void showCreateAccountDialogPublic() {
        // Lets other classes in the package open the same dialog as the "+ Create Account" button.
        showCreateAccountDialog();
    }

    /**
     * Walks up the parents of accountsScroll to the first Window. Returns null before build, or
     * when the pane is not inside a window.
     */
    private static java.awt.Component dockWindow() {
        java.awt.Component c = accountsScroll;
        while (c != null && !(c instanceof java.awt.Window)) c = c.getParent();
        return c;
    }

    /** Rebuild the accounts list so the panel reflects the current set. */
    static void rebuildAccounts() {
        // Copied to a local so the queued lambda uses the pane seen at call time.
        JScrollPane scroll = accountsScroll;
        if (scroll == null) return;
        // Runs later on the event thread, so callers on any thread can ask for a rebuild. The new
        // list re-reads paper accounts and connected services.
        SwingUtilities.invokeLater(() -> {
            scroll.setViewportView(buildAccountsList());
            scroll.revalidate();
            scroll.repaint();
        });
    }

    /**
     * Reads host into a local once, and drops the message if build has not set a host yet.
     */
    private static void hostToast(String level, String msg) {
        Host h = host; if (h != null) h.toast(level, msg);
    }

    /** Stable key for an account in {@link #accountEnabled}. */
    private static String accountKey(TradingService svc) {
        // All paper accounts share the single key "paper". Connected accounts are keyed by the
        // account name their rows carry, so two accounts with the same name share one toggle.
        return svc.isPaper() ? "paper" : svc instanceof TradingService.Bybit b ? b.name : svc.displayName();
    }

    /** Whether a row of account {@code accountKey} should be listed. */
    private static boolean accountShown(String accountKey) {
        // Rows with no account label are always shown.
        if (accountKey == null || accountKey.isEmpty()) return true;
        Boolean e = accountEnabled.get(accountKey);
        // An unknown key counts as shown; only an explicit false from a cleared checkbox hides a
        // row.
        return e == null || e;
    }

    // ── balances ─────────────────────────────────────────────────────────────

    private static JPanel balancesView() {
        // Lays four caption/value pairs in one row of the panel and creates balanceVals, which
        // updateBalances fills.
        JPanel p = new JPanel(new MigLayout("insets 10 14, gap 10, fillx"));
        String[] names = { "Balance", "Equity", "Margin used", "Available" };
        balanceVals = new JLabel[names.length];
        for (int i = 0; i < names.length; i++) {
            JPanel cell = new JPanel(new MigLayout("gap 7, novisualpadding"));
            cell.setOpaque(false);
            JLabel k = mkCaption(names[i]);
            JLabel v = new JLabel("--");
            v.putClientProperty(FlatClientProperties.STYLE, "font: +1;");
            balanceVals[i] = v;
            cell.add(k);
            cell.add(v);
            // The "split 4" constraint keeps all four cells in the same row instead of wrapping
            // them.
            p.add(cell, "split " + names.length + ", growx, alignx leading");
        }
        return p;
    }

    private static void updateBalances() {
        if (balanceVals == null) return;
        // Reads the active service's wallet. A null coin falls back to "USD", so a balance of 1500
        // shows "1,500.00 USD".
        TradingService.WalletView w = TradingService.active().wallet();
        String coin = (w.coin == null) ? "USD" : w.coin;
        balanceVals[0].setText(usd(w.balance) + " " + coin);
        balanceVals[1].setText(usd(w.equity) + " " + coin);
        balanceVals[2].setText(usd(w.marginUsed) + " " + coin);
        balanceVals[3].setText(usd(w.available) + " " + coin);
    }

    // ── positions ────────────────────────────────────────────────────────────

    private static final class PositionsView extends JPanel {
        /**
         * Its text becomes "Positions (n)" each time the table is rebuilt.
         */
        private final JLabel         header = new JLabel("Positions");
        private final JToolBar       tools  = new FlatToolBar();
        private final PosModel       model  = new PosModel();
        private final JTable         table  = new JTable(model);
        private final PosCard        card   = new PosCard();
        /**
         * Signature of the rows last put in the table. It starts empty, so the first refresh with
         * any positions rebuilds; with none, the empty model is left as is.
         */
        private String               lastSig = "";
        /**
         * True while refresh replaces the rows and restores the selection, so the selection
         * listener does not rebind the card during that window.
         */
        private boolean              rebuilding;

        PositionsView() {
            // Column 1 holds the header and table, and column 2 holds the 316 px card; hidemode 3
            // frees the card's width while it is hidden.
            super(new MigLayout("fill, insets 0, gap 0, novisualpadding, hidemode 3",
                    "[shrink,fill][grow][fill]", "[fill]"));
            JPanel left = new JPanel(new MigLayout("fill, insets 0, gap 0, novisualpadding"));
            JPanel hdr = new JPanel(new MigLayout("gap 0, insets 0 "));
            header.putClientProperty(FlatClientProperties.STYLE, "font: bold -1;");
            hdr.add(header, "alignx leading");
            // empty center push
            hdr.add(new JLabel(""), "pushx, growx, alignx leading");
            hdr.add(tools, "alignx trailing");
            left.add(hdr, "growx, wrap");

            table.putClientProperty(FlatClientProperties.STYLE, "selectionArc:4;");
            // Starts sorted by Time, newest first. Header clicks can change the order, and the
            // sort keys stay set when the model fires a data change.
            TableRowSorter<PosModel> sorter = new TableRowSorter<>(model);
            java.util.List<RowSorter.SortKey> sortKeys = new java.util.ArrayList<>();
            sortKeys.add(new RowSorter.SortKey(TIME_COL, SortOrder.DESCENDING));
            sorter.setSortKeys(sortKeys); 
            table.setRowSorter(sorter);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setShowGrid(false);
            table.setIntercellSpacing(new Dimension(0, 0));
            table.setRowHeight(22);
            // Each column gets its own renderer instance, so per-column state set inside one
            // renderer, such as the PnL colour, cannot leak into another column.
            for (int c = 0; c < model.getColumnCount(); c++)
                table.getColumnModel().getColumn(c).setCellRenderer(new PosRenderer());
            table.getSelectionModel().addListSelectionListener(e -> {
                // Adjusting events are skipped, so the card rebinds once per selection change. The
                // rebuild in refresh() clears and restores the selection without rebinding, so typed
                // TP/SL values survive PnL ticks.
                if (!e.getValueIsAdjusting() && !rebuilding) card.bind(selectedPosition());
            });
            // The table scrolls inside the left block, under the header.
            JScrollPane sp = new JScrollPane(table);
            sp.setBorder(null);
            sp.getViewport().setOpaque(true);
            left.add(sp, "grow, gapy 3 0");
            add(left, "cell 1 0, growx");
            // The card sits to the right of the table and hides itself when no position is
            // selected.
            add(card, "cell 2 0, w 316, gapx 8 0");
        }

        /**
         * Reads the filtered positions and rebuilds the table only when their signature changes.
         * The card is rebound every time, and its own signature check keeps typed TP/SL values.
         */
        void refresh() {
            java.util.List<TradingService.PositionView> rows = filteredPositions();
            StringBuilder sb = new StringBuilder();
            for (TradingService.PositionView v : rows)
                sb.append(v.id).append(':').append(Math.round(v.upnl * 100))
                  .append(':').append(v.leverage).append(':').append(v.size)
                  .append(':').append(v.tp).append(':').append(v.sl).append(';');
            // The table is rebuilt only when this signature changes. It covers id, unrealised PnL
            // rounded to cents, leverage, size, TP and SL, so 12.344 and 12.341 both give 1234 and
            // cause no rebuild.
            if (!sb.toString().equals(lastSig)) {
                lastSig = sb.toString();
                // The selected id is read before setRows, because fireTableDataChanged clears the
                // selection.
                String keep = selectedPosition() != null ? selectedPosition().id : null;
                rebuilding = true;
                model.setRows(rows);
                header.setText("Positions (" + model.getRowCount() + ")");
                // Finds the kept id in model order and maps it to a view row through the sorter.
                // If that position is gone, nothing is selected and the bind below hides the card.
                if (keep != null) for (int i = 0; i < model.rows.size(); i++)
                    if (model.rows.get(i).id.equals(keep)) {
                        int vr = table.convertRowIndexToView(i);
                        if (vr >= 0) table.setRowSelectionInterval(vr, vr);
                        break;
                    }
                // Cleared before the final bind, which then runs with the restored selection.
                rebuilding = false;
            }
            // Runs even when the table was not rebuilt, so the card's bound object always points
            // at the current row.
            card.bind(selectedPosition());
        }

        /**
         * Returns null when nothing is selected or the view row falls outside the current rows,
         * which makes bind hide the card.
         */
        private TradingService.PositionView selectedPosition() {
            int vr = table.getSelectedRow();
            if (vr < 0 || vr >= model.getRowCount()) return null;
            int mr = table.convertRowIndexToModel(vr);
            return mr >= 0 && mr < model.rows.size() ? model.rows.get(mr) : null;
        }

        /**
         * Keeps the active service's positions whose account toggle is on; the sorter, not this
         * list, decides the display order.
         */
        private java.util.List<TradingService.PositionView> filteredPositions() {
            java.util.List<TradingService.PositionView> out = new java.util.ArrayList<>();
            for (TradingService.PositionView v : TradingService.active().positions())
                if (accountShown(v.account)) out.add(v);
            return out;
        }

        /**
         * Model index of "Time", the last of the eleven columns, and the column the table first
         * sorts on.
         */
        private static final int TIME_COL = 10;

        private final class PosModel extends AbstractTableModel {
            private final List<TradingService.PositionView> rows = new ArrayList<>();
            private final String[] cols = {
                "Exchange", "Account", "Symbol", "Entry", "Size", "Size USD",
                "PnL", "Liq. Price", "TP,SL", "Leverage", "Time"
            };
            /**
             * Copies into the model's own list, then fireTableDataChanged makes the table and
             * sorter reload every row.
             */
            void setRows(List<TradingService.PositionView> r) { rows.clear(); rows.addAll(r); fireTableDataChanged(); }
            @Override public int getRowCount() { return rows.size(); }
            @Override public int getColumnCount() { return cols.length; }
            @Override public String getColumnName(int c) { return cols[c]; }
            // The time column holds the timestamp, so newest first holds across days; the
            // renderer shows it as time().
            @Override public Class<?> getColumnClass(int c) { return c == TIME_COL ? Long.class : Object.class; }
            /**
             * Columns 0–9 return display strings, while Time returns the raw long so the sorter
             * can compare it. Size is signed by side, so a 0.25 short shows "-0.25". A zero or
             * negative Liq, TP or SL shows "--". TP,SL joins both values, so TP 65000 with no SL
             * shows "65,000,--".
             */
            @Override public Object getValueAt(int r, int c) {
                TradingService.PositionView p = rows.get(r);
                return switch (c) {
                    case 0 -> p.exchange;
                    case 1 -> p.account;
                    case 2 -> p.symbol;
                    case 3 -> price(p.entry);
                    case 4 -> (p.isBuy ? "" : "-") + qty(p.size);
                    case 5 -> qty(p.sizeUsd);
                    case 6 -> pnl(p.upnl);
                    case 7 -> p.liqPrice > 0 ? price(p.liqPrice) : "--";
                    case 8 -> (p.tp > 0 ? price(p.tp) : "--") + "," + (p.sl > 0 ? price(p.sl) : "--");
                    case 9 -> p.leverage + "x";
                    // Reached only for column 10, Time.
                    default -> p.timeMs;
                };
            }
        }

        /**
         * Model index of the PnL column, which also equals its view index while columns stay in
         * model order.
         */
        private static final int PNL_HUE_COL = 6;

        /**
         * Converts Long values from the time column to HH:mm:ss before the default renderer runs.
         * For PnL it reads upnl from the model row and picks green at zero or above and red below,
         * using fixed colours when the theme keys are missing. A null foreground on selected rows
         * leaves the selection colours in effect. Columns from Entry on align right.
         */
        private final class PosRenderer extends DefaultTableCellRenderer {
            @Override public Component getTableCellRendererComponent(JTable t, Object v,
                    boolean sel, boolean foc, int row, int col) {
                Component c = super.getTableCellRendererComponent(t, v instanceof Long ms ? time(ms) : v, sel, foc, row, col);
                if (col == PNL_HUE_COL) {
                    // row is a view index and the sorter may reorder it, so it is converted to a
                    // model index before rows is read.
                    double upnl = model.rows.get(t.convertRowIndexToModel(row)).upnl;
                    Color g = UIManager.getColor("Actions.Green"), r = UIManager.getColor("Actions.Red");
                    setForeground(sel ? null : (upnl >= 0
                            ? (g != null ? g : new Color(0x71bf47))
                            : (r != null ? r : new Color(0xfc545b))));
                    setHorizontalAlignment(SwingConstants.TRAILING);
                } else {
                    if (col >= 3) setHorizontalAlignment(SwingConstants.TRAILING);
                    else setHorizontalAlignment(SwingConstants.LEADING);
                }
                return c;
            }
        }

        /**
         * Editor for the selected position: shows symbol, side and leverage, takes typed TP and
         * SL, and applies them or closes the position through the active service. bound is the
         * last position passed to bind, and boundSig decides whether the fields are reloaded.
         */
        private final class PosCard extends JPanel {
            private final JLabel     title   = new JLabel("Position");
            private final JLabel     symLbl  = new JLabel("--");
            private final JTextField tpField = new JTextField();
            private final JTextField slField = new JTextField();
            private final JButton    applyBtn = new JButton("Apply");
            private final JButton    closeBtn = new JButton("Close Position");
            private TradingService.PositionView bound;
            /**
             * Null at first, so the first bind, even with no position (signature ""), runs the
             * full path and hides the card.
             */
            private String boundSig = null;

            PosCard() {
                super(new MigLayout("fillx, insets 8, gap 4, hidemode 3"));
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("Component.disabledBorderColor")),
                        BorderFactory.createEmptyBorder(8, 10, 8, 10)));
                title.putClientProperty(FlatClientProperties.STYLE, "font: bold -1; foreground:$textInactiveText;");
                add(title, "growx, wrap, gapy 0 8");
                symLbl.putClientProperty(FlatClientProperties.STYLE, "font:+1;");
                add(symLbl, "growx, wrap, gapy 0 8");
                add(mkCaption("Take Profit"), "growx, wrap");
                add(tpField, "growx, wrap");
                add(mkCaption("Stop Loss"), "growx, wrap");
                add(slField, "growx, wrap, gapy 0 10");
                applyBtn.putClientProperty(FlatClientProperties.STYLE_CLASS, "small");
                applyBtn.addActionListener(this::apply);
                add(applyBtn, "growx, wrap");
                closeBtn.putClientProperty(FlatClientProperties.STYLE,
                        "background:$Actions.Red;foreground:$Button.default.foreground;");
                closeBtn.addActionListener(this::close);
                add(closeBtn, "growx, wrap, gapy 8 0");
            }

            void bind(TradingService.PositionView p) {
                // The signature leaves out PnL and size, so ticks that move only those keep what
                // the user typed. A TP or SL change arriving from the service changes it and
                // reloads the fields; no position gives "".
                String sig = p == null ? "" : p.id + "|" + p.symbol + "|" + p.isBuy + "|"
                        + p.leverage + "|" + p.tp + "|" + p.sl;
                // Same position: only the reference is updated, so apply and close act on the
                // latest object without touching the fields.
                if (sig.equals(boundSig)) { bound = p; return; }  // keep typed values
                boundSig = sig;
                bound = p;
                boolean has = p != null;
                // Hidden when nothing is selected; the parent's hidemode 3 gives its width back to
                // the table.
                setVisible(has);
                if (has) {
                    title.setText("Position");
                    symLbl.setText(p.symbol + " " + (p.isBuy ? "Long" : "Short") + " " + p.leverage + "x");
                    // A zero or negative TP or SL loads as an empty field, not "0".
                    tpField.setText(p.tp > 0 ? price(p.tp) : "");
                    slField.setText(p.sl > 0 ? price(p.sl) : "");
                }
                tpField.setEnabled(has); slField.setEnabled(has);
                applyBtn.setEnabled(has); closeBtn.setEnabled(has);
                revalidate(); repaint();
            }

            /**
             * Both fields go through parse, so blank or unreadable text sends 0. Typing "70,000"
             * and leaving SL empty sends tp 70000 and sl 0. The request is keyed by symbol, not
             * position id.
             */
            private void apply(ActionEvent e) {
                TradingService.PositionView p = bound;
                if (p == null) return;
                double tp = parse(tpField.getText()), sl = parse(slField.getText());
                String err = TradingService.active().setTpSl(p.symbol, tp, sl);
                if (err != null) host.toast("warn", err); else host.onStructureChanged();
            }

            /**
             * Closes by symbol through the active service. On success the host is told, so it can
             * refresh the dock.
             */
            private void close(ActionEvent e) {
                TradingService.PositionView p = bound;
                if (p == null) return;
                String err = TradingService.active().closePosition(p.symbol);
                if (err != null) host.toast("warn", err); else host.onStructureChanged();
            }
        }
    }

    // ── orders ───────────────────────────────────────────────────────────────

    private static final class OrdersView extends JPanel {
        private final JLabel         header = new JLabel("Orders");
        /**
         * Shown centred in the header only when the current filter yields no rows.
         */
        private final JLabel         emptyLbl = new JLabel();
        private final JToolBar       tools  = new FlatToolBar();
        /**
         * All three toggles are built by filterBtn during field setup; the constructor attaches
         * their listeners.
         */
        private final FlatToggleButton openBtn = filterBtn("Open"), filledBtn = filterBtn("Filled"),
                cancelledBtn = filterBtn("Cancelled");
        /**
         * One of "Open", "Filled" or "Cancelled". It starts as "Open" to match openBtn being
         * selected in the constructor.
         */
        private String               filter = "Open";
        /**
         * Signature of the rows last loaded, built from id, status, price and qty; the table is
         * rebuilt only when it changes.
         */
        private String               lastSig = "";
        private final OrdModel       model  = new OrdModel();
        private final JTable         table  = new JTable(model);
        private final OrdCard        card   = new OrdCard();

        OrdersView() {
            super(new MigLayout("fill, insets 0, gap 0, novisualpadding, hidemode 3",
                    "[shrink,fill][grow][fill]", "[fill]"));
            JPanel left = new JPanel(new MigLayout("fill, insets 0, gap 0, novisualpadding"));
            
            JPanel hdr = new JPanel(new MigLayout("gap 0, insets 0 "));
            hdr.add(header, "alignx leading");
            emptyLbl.putClientProperty(FlatClientProperties.STYLE, "foreground:$textInactiveText;");
            emptyLbl.setVisible(false);
            hdr.add(emptyLbl, "alignx center, pushx, hidemode 3");
            
            hdr.add(tools, "alignx trailing");
            // Matches the initial filter value, so the first refresh and the toggle state agree.
            openBtn.setSelected(true);
            // The three toggles behave as one radio group through pickFilter, which sets each
            // selected flag explicitly. Clicking the current toggle clears it, then pickFilter
            // selects it again.
            openBtn.addActionListener(e -> pickFilter("Open"));
            filledBtn.addActionListener(e -> pickFilter("Filled"));
            cancelledBtn.addActionListener(e -> pickFilter("Cancelled"));
            tools.add(openBtn); tools.add(filledBtn); tools.add(cancelledBtn);
            left.add(hdr, "growx, wrap");

            table.putClientProperty(FlatClientProperties.STYLE, "selectionArc:4;");
            // Starts sorted by Time, newest first, like the positions table.
            TableRowSorter<OrdModel> sorter = new TableRowSorter<>(model);
            java.util.List<RowSorter.SortKey> sortKeys = new java.util.ArrayList<>();
            sortKeys.add(new RowSorter.SortKey(TIME_COL, SortOrder.DESCENDING));
            sorter.setSortKeys(sortKeys); 

            table.setRowSorter(sorter);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setShowGrid(false);
            table.setIntercellSpacing(new Dimension(0, 0));
            table.setRowHeight(22);
            for (int c = 0; c < model.getColumnCount(); c++)
                table.getColumnModel().getColumn(c).setCellRenderer(new OrdRenderer());
            // A click in the last column, the "✕" cell, cancels that row's order at once, with no
            // confirmation. The column is mapped to its model index so reordering columns does not
            // move the action, and the row is converted from view to model.
            table.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    int vc = table.columnAtPoint(e.getPoint());
                    if (vc < 0 || table.convertColumnIndexToModel(vc) != model.getColumnCount() - 1) return;
                    int vr = table.rowAtPoint(e.getPoint());
                    if (vr < 0) return;
                    // The view row from rowAtPoint is converted through the sorter before indexing
                    // rows.
                    TradingService.OrderView o = model.rows.get(table.convertRowIndexToModel(vr));
                    // Fill rows carry no order id, so there is nothing to cancel.
                    if (o == null || o.id.isEmpty()) return;
                    // On success the host refreshes; the table itself is not changed here.
                    String err = TradingService.active().cancelOrder(o.id);
                    if (err != null) host.toast("warn", err); else host.onStructureChanged();
                }
            });
            // Rebinds the card when the selection settles. The card's signature check keeps a
            // typed price when the same unchanged order is bound again.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) card.bind(selectedOrder());
            });
            JScrollPane sp = new JScrollPane(table);
            sp.setBorder(null);
            sp.getViewport().setOpaque(true);
            left.add(sp, "grow, gapy 3 0");
            add(left, "cell 1 0, growx");
            // The card is 300 px wide, 16 narrower than the positions card.
            add(card, "cell  2 0, w 300, gapx 8 0");
        }

        /**
         * Stores the filter, syncs the three toggles and reloads at once, so the table switches
         * without waiting for the next refresh.
         */
        private void pickFilter(String f) {
            filter = f;
            openBtn.setSelected("Open".equals(f));
            filledBtn.setSelected("Filled".equals(f));
            cancelledBtn.setSelected("Cancelled".equals(f));
            refresh();
        }

        /**
         * Builds rows for the chosen filter. "Open" keeps the service's open orders whose account
         * is shown, and "Filled" turns trade history into order rows. The signature check and the
         * selection restore then work as in the positions view.
         */
        void refresh() {
            java.util.List<TradingService.OrderView> rows = new java.util.ArrayList<>();
            TradingService svc = TradingService.active();
            if ("Open".equals(filter)) {
                for (TradingService.OrderView o : svc.openOrders())
                    if (accountShown(o.account)) rows.add(o);
            }
            else if ("Filled".equals(filter) && accountShown(accountKey(svc))) {
                // Fills shown as completed orders, unless the account's toggle is off.
                for (TradingService.TradeView t : svc.history()) {
                    // Each fill becomes a synthetic order row. Its type is always "Market", its
                    // price is the exit price, and its account is the service display name. For
                    // example, qty 0.5 at exit 60000 gives a Size USD of 30000.
                    TradingService.OrderView o = new TradingService.OrderView();
                    o.symbol = t.symbol; o.account = svc.displayName(); o.isBuy = t.isBuy;
                    // Fill rows always read status "Filled", so the status column and the card's
                    // info line show them as completed market orders.
                    o.status = "Filled"; o.type = "Market"; o.qty = t.qty; o.price = t.exit;
                    o.sizeUsd = t.qty * t.exit; o.timeMs = t.timeMs;
                    rows.add(o);
                }
            }
            // The signature covers id, status, price and qty only, so a change limited to TP, SL
            // or time does not rebuild the table.
            StringBuilder sb = new StringBuilder();
            for (TradingService.OrderView o : rows)
                sb.append(o.id).append(':').append(o.status).append(':').append(o.price)
                  .append(':').append(o.qty).append(';');
            if (!sb.toString().equals(lastSig)) {
                lastSig = sb.toString();
                // Read before setRows clears the selection, so the same order can be reselected
                // afterwards.
                String keep = selectedOrder() != null ? selectedOrder().id : null;
                model.setRows(rows);
                // rows was just copied into the model, so its size equals the model's row count.
                header.setText("Orders (" + rows.size() + ")");
                // Maps the kept id in model order to its view row through the sorter; no match
                // leaves nothing selected.
                if (keep != null) for (int i = 0; i < model.rows.size(); i++)
                    if (model.rows.get(i).id.equals(keep)) {
                        int vr = table.convertRowIndexToView(i);
                        if (vr >= 0) table.setRowSelectionInterval(vr, vr);
                        break;
                    }
            }
            // Checked on every refresh, even without a rebuild, so the label follows filter
            // changes. Filled with no history shows "No filled orders".
            boolean empty = model.getRowCount() == 0;
            emptyLbl.setVisible(empty);
            if (empty) emptyLbl.setText("No " + filter.toLowerCase() + " orders");
            card.bind(selectedOrder());
        }

        /**
         * Returns null when nothing is selected or the view row is out of range, which hides the
         * card.
         */
        private TradingService.OrderView selectedOrder() {
            int vr = table.getSelectedRow();
            if (vr < 0 || vr >= model.getRowCount()) return null;
            int mr = table.convertRowIndexToModel(vr);
            return mr >= 0 && mr < model.rows.size() ? model.rows.get(mr) : null;
        }

        /**
         * Makes an unfocusable small toggle; the caller adds it to the toolbar and sets its
         * action.
         */
        private FlatToggleButton filterBtn(String text) {
            FlatToggleButton b = new FlatToggleButton();
            b.setText(text);
            b.setStyleClass("small");
            b.setFocusable(false);
            return b;
        }

        /**
         * Model index of "Time"; the unnamed column after it at index 13 holds the cancel mark.
         */
        private static final int TIME_COL = 12;
        
        private final class OrdModel extends AbstractTableModel {
            private final List<TradingService.OrderView> rows = new ArrayList<>();
            private final String[] cols = {
                "Exchange", "Account", "Symbol", "Status", "Type",
                "Price", "Size", "Size USD", "TP Trigger", "TP",
                "SL Trigger", "SL", "Time", ""
            };
            /**
             * Copies the list and fires a full data change, so the sorter re-sorts and the
             * selection is cleared.
             */
            void setRows(List<TradingService.OrderView> r) { rows.clear(); rows.addAll(r); fireTableDataChanged(); }
            @Override public int getRowCount() { return rows.size(); }
            @Override public int getColumnCount() { return cols.length; }
            @Override public String getColumnName(int c) { return cols[c]; }
            @Override public Class<?> getColumnClass(int c) { return c == TIME_COL ? Long.class : Object.class; }
            /**
             * A zero or negative price, TP or SL shows "--". Size is signed by side, Time returns
             * the raw long for sorting, and the last column always shows the cancel mark.
             */
            @Override public Object getValueAt(int r, int c) {
                TradingService.OrderView o = rows.get(r);
                return switch (c) {
                    case 0  -> o.exchange;
                    case 1  -> o.account;
                    case 2  -> o.symbol;
                    case 3  -> o.status;
                    case 4  -> o.type;
                    case 5  -> o.price > 0 ? price(o.price) : "--";
                    case 6  -> (o.isBuy ? "" : "-") + qty(o.qty);
                    case 7  -> qty(o.sizeUsd);
                    case 8  -> o.tp > 0 ? price(o.tp) : "--";
                    case 9  -> o.tp > 0 ? price(o.tp) : "--";
                    case 10 -> o.sl > 0 ? price(o.sl) : "--";
                    case 11 -> o.sl > 0 ? price(o.sl) : "--";
                    case 12 -> o.timeMs;
                    default -> "✕";
                };
            }
        }

        /**
         * Uses the same Long-to-time conversion as PosRenderer. The last column is centred and
         * dimmed unless selected, and columns from Price on align right. Each column has its own
         * instance, so the dimmed colour stays in the cancel column.
         */
        private final class OrdRenderer extends DefaultTableCellRenderer {
            @Override public Component getTableCellRendererComponent(JTable t, Object v,
                    boolean sel, boolean foc, int row, int col) {
                Component c = super.getTableCellRendererComponent(t, v instanceof Long ms ? time(ms) : v, sel, foc, row, col);
                if (col == model.getColumnCount() - 1) {
                    setHorizontalAlignment(SwingConstants.CENTER);
                    setForeground(sel ? null : UIManager.getColor("Label.disabledForeground"));
                } else {
                    if (col >= 5) setHorizontalAlignment(SwingConstants.TRAILING);
                    else setHorizontalAlignment(SwingConstants.LEADING);
                }
                return c;
            }
        }

        /**
         * Editor for the selected order: shows symbol, type, side and quantity, and lets the user
         * amend the limit price or cancel the order. It uses the same bound/boundSig pattern as
         * PosCard.
         */
        private final class OrdCard extends JPanel {
            private final JLabel     title   = new JLabel("Order");
            private final JLabel     info    = new JLabel("--");
            private final JTextField priceField = new JTextField();
            private final JButton    amendBtn   = new JButton("Amend");
            private final JButton    cancelBtn  = new JButton("Cancel Order");
            private TradingService.OrderView bound;
            /**
             * Null at first, so the first bind always runs the full path, even with no order.
             */
            private String boundSig = null;

            OrdCard() {
                super(new MigLayout("fillx, insets 8, gap 4, hidemode 3"));
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("Component.disabledBorderColor")),
                        BorderFactory.createEmptyBorder(8, 10, 8, 10)));
                title.putClientProperty(FlatClientProperties.STYLE, "font: bold -1; foreground:$textInactiveText;");
                add(title, "growx, wrap, gapy 0 8");
                info.putClientProperty(FlatClientProperties.STYLE, "font:+1;");
                add(info, "growx, wrap, gapy 0 8");
                add(mkCaption("Limit Price"), "growx, wrap");
                add(priceField, "growx, wrap, gapy 0 10");
                amendBtn.putClientProperty(FlatClientProperties.STYLE_CLASS, "small");
                amendBtn.addActionListener(this::amend);
                add(amendBtn, "growx, wrap");
                cancelBtn.addActionListener(this::cancel);
                add(cancelBtn, "growx, wrap, gapy 8 0");
            }

            void bind(TradingService.OrderView o) {
                // The signature includes status and price, so a price change reported by the
                // service reloads the field. Refreshes that change none of these fields keep the
                // typed price.
                String sig = o == null ? "" : o.id + "|" + o.symbol + "|" + o.type + "|"
                        + o.isBuy + "|" + o.qty + "|" + o.price + "|" + o.status;
                if (sig.equals(boundSig)) { bound = o; return; }  // keep typed value
                boundSig = sig;
                bound = o;
                boolean has = o != null;
                setVisible(has);
                if (has) {
                    title.setText("Order");
                    info.setText(o.symbol + " " + o.type + " " + (o.isBuy ? "Buy" : "Sell") + " " + qty(o.qty));
                    priceField.setText(o.price > 0 ? price(o.price) : "");
                }
                // Fill rows (no order id) can be neither amended nor cancelled.
                boolean open = has && !o.id.isEmpty();
                // Only the controls are disabled for fill rows; the card still shows their
                // details.
                priceField.setEnabled(open); amendBtn.setEnabled(open); cancelBtn.setEnabled(open);
                revalidate(); repaint();
            }

            /**
             * Sends the parsed price with 0 for the two trailing arguments; blank or unreadable
             * text sends a price of 0.
             */
            private void amend(ActionEvent e) {
                TradingService.OrderView o = bound;
                if (o == null) return;
                double p = parse(priceField.getText());
                String err = TradingService.active().amendOrder(o.id, p, 0, 0);
                if (err != null) host.toast("warn", err); else host.onStructureChanged();
            }

            /**
             * Cancels by order id through the active service; fill rows never reach here because
             * bind disables the button.
             */
            private void cancel(ActionEvent e) {
                TradingService.OrderView o = bound;
                if (o == null) return;
                String err = TradingService.active().cancelOrder(o.id);
                if (err != null) host.toast("warn", err); else host.onStructureChanged();
            }
        }
    }

    // ── shared formatting helpers ────────────────────────────────────────────

    private static JLabel mkCaption(String text) {
        // Small dimmed caption used by the cards, the balances view and the create-account dialog.
        JLabel l = new JLabel(text);
        l.putClientProperty(FlatClientProperties.STYLE, "foreground:$textInactiveText;font: -1;");
        return l;
    }

    // Locale.ROOT pinned so a comma-decimal locale can't produce "90000,0".
    private static java.text.DecimalFormat fmt(String pattern) {
        // Builds a new DecimalFormat on each call; the shared instances below are created once,
        // when the class loads.
        return new java.text.DecimalFormat(pattern, java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
    }
    /**
     * Prices keep up to two decimals and drop trailing zeros: 65000.5 gives "65,000.5" and 0.123
     * gives "0.12".
     */
    private static final java.text.DecimalFormat PRICE_F = fmt("#,##0.##");
    /**
     * Quantities keep up to four decimals: 0.00012 gives "0.0001" and 2 gives "2".
     */
    private static final java.text.DecimalFormat QTY_F   = fmt("#,##0.####");
    /**
     * The positive subpattern forces a sign, so 12.5 gives "+12.50", -3 gives "-3.00" and 0 gives
     * "+0.00".
     */
    private static final java.text.DecimalFormat PNL_F   = fmt("+#,##0.00;-#,##0.00");
    /**
     * Always two decimals with grouping: 1500 gives "1,500.00".
     */
    private static final java.text.DecimalFormat USD_F   = fmt("#,##0.00");
    /**
     * Time of day only, in the JVM's default time zone; the date is not shown, so ordering across
     * days relies on the raw long in the model.
     */
    private static final java.text.SimpleDateFormat TIME_F = new java.text.SimpleDateFormat("HH:mm:ss");

    static String price(double p) { return PRICE_F.format(p); }
    static String qty(double q)   { return QTY_F.format(q); }
    static String pnl(double u)   { return PNL_F.format(u); }
    static String usd(double v)   { return USD_F.format(v); }
    /**
     * A zero or negative timestamp shows "--" instead of the epoch time.
     */
    static String time(long ms)   { return ms > 0 ? TIME_F.format(new java.util.Date(ms)) : "--"; }

    /**
     * Null, blank or unparseable text yields 0, never an exception. Surrounding whitespace is
     * trimmed first and grouping commas ("70,000") are dropped.
     */
    static double parse(String s) {
        try {
            // Checks null before isBlank, so a null argument never reaches trim; " 1,234.5 " gives
            // 1234.5 and "abc" falls through to the catch.
            return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim().replace(",", ""));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
