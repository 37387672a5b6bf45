/*
 * Starts the client through jIproxyClient.main while NasDevices answers for fixed device records
 * on loopback addresses, then checks the window it built: table cells, button states, dialogs
 * found by title, and the requests NasDevices logged. Static fields of jIproxyClient carry over
 * between tests, so setUp and the finally block put them back, and tearDown closes the NasDevices
 * sockets and disposes every window. requestsSeen parses the NasDevices log into address, flag and
 * cid, so tests can check which device got which request and in what order.
 */
package com.mivavan.jIproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.NasDevices;

/**
 * The client's jobs, through the window that main builds, with NAS devices answering from the
 * stand-in on 127.0.0.2 and 127.0.0.3. Run inside a private network namespace (see README).
 */
public class ClientTest {

    /**
     * Fields are tab-separated as NasDevices reads them: MAC, host name, IP, health lines joined
     * by a literal \n, OS version, then optional fields; NAS_A adds two of them and NAS_B none.
     */
    static final String NAS_A = "02:00:00:00:00:02\tnas-a.example.lan\t127.0.0.2\t"
        + "volume!!C!!warn!!descr=RAID 5\\ndisk!!1!!ok!!descr=Disk 1\\ndisk!!2!!dead!!descr=Disk 2\t2.1.0\tnone\t1";
    static final String NAS_B = "02:00:00:00:00:03\tnas-b.example.lan\t127.0.0.3\t"
        + "volume!!C!!ok!!descr=RAID 1\\ndisk!!1!!ok!!descr=Disk 1\t1.0.0";
    /**
     * Adds the five optional fields to NAS_B; with it the table grows to 19 columns and a Test
     * button appears.
     */
    static final String NAS_B_FACTORY = NAS_B + "\t7200\trunning\t0\tnone\t1";

    /**
     * Receives the NasDevices log through an autoflushing stream, so requestsSeen sees each line
     * as soon as it is printed.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private NasDevices nas;
    private jIproxyClient client;

    @Before
    public void setUp() {
        // The flag is static and outlives each test, so it is put back to false before every
        // start.
        jIproxyClient.iproxy_factory = false;
    }

    @After
    public void tearDown() {
        // nas stays null when a test starts with no device records.
        if (nas != null) {
            nas.close();
        }
        // Disposing every window, dialogs included, keeps start and dialogShowing from finding
        // windows of an earlier test.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /**
     * Tests read the table right after this returns, so they rely on main finishing its discovery
     * before returning.
     */
    private void start(String... devices) throws Exception {
        if (devices.length > 0) {
            nas = new NasDevices(Arrays.asList(devices), new PrintStream(requests, true));
        }
        jIproxyClient.main(new String[0]);
        // Frames of earlier tests still appear in getFrames after disposal but are no longer
        // displayable, so only this test's frame is taken.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof jIproxyClient && f.isDisplayable()) {
                client = (jIproxyClient) f;
            }
        }
    }

    private JButton button(String key) {
        for (Component c : client.buttonPanel.getComponents()) {
            // Labels are matched through getStrings, so lookup follows the client's own text; null
            // means no such button, as with buttonTest outside factory mode.
            if (c instanceof JButton && ((JButton) c).getText().equals(client.getStrings(key))) {
                return (JButton) c;
            }
        }
        return null;
    }

    private JTable table() {
        // With devices found, the list panel's first child is a scroll pane around the table; with
        // none it is an editor pane instead.
        return (JTable) ((JScrollPane) client.listPanel.getComponent(0)).getViewport().getView();
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    /** The stand-in's lines "address flag N cid 0x..." in the order the requests came. */
    private List<String[]> requestsSeen() {
        List<String[]> seen = new ArrayList<String[]>();
        Matcher m = Pattern.compile("(\\S+) flag (\\d+) cid (\\S+)").matcher(requests.toString());
        while (m.find()) {
            seen.add(new String[] {m.group(1), m.group(2), m.group(3)});
        }
        return seen;
    }

    private boolean requestSeen(String address, String flag) {
        for (String[] r : requestsSeen()) {
            if (r[0].equals(address) && r[1].equals(flag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean dialogShowing(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void discoveryListsEachAnsweringDeviceOnce() throws Exception {
        start(NAS_A, NAS_A, NAS_B);

        JTable table = table();
        assertEquals(2, table.getRowCount());
        // 17 columns outside factory mode, against 19 in
        // factoryModeShowsStsRuntimeAndTestSendsFlag5.
        assertEquals(17, table.getColumnCount());
        // The host name appears without its domain part.
        assertEquals("nas-a", table.getValueAt(0, 2));
        assertEquals("127.0.0.2", table.getValueAt(0, 3));
        assertEquals("2.1.0", table.getValueAt(0, 16));
        assertEquals("warning", table.getValueAt(0, 0).toString());
        assertEquals("dead", table.getValueAt(0, 6).toString());
        assertEquals("nas-b", table.getValueAt(1, 2));
        assertEquals("ok", table.getValueAt(1, 0).toString());
        assertTrue(button("buttonLocate").isEnabled());
        assertNull(button("buttonTest"));
    }

    @Test
    public void noDeviceShowsTheHelpPageAndDisablesSetupAndLocate() throws Exception {
        start();

        JEditorPane page = (JEditorPane) client.listPanel.getComponent(0);
        assertTrue(page.getPage().toString().endsWith("/help.html"));
        assertFalse(button("buttonSetup").isEnabled());
        assertFalse(button("buttonLocate").isEnabled());
        assertTrue(button("buttonRescan").isEnabled());
    }

    @Test
    public void rowSelectionEnablesSetupByOsVersion() throws Exception {
        start(NAS_A, NAS_B);
        final JTable table = table();

        // Selection runs on the event thread, where the listeners that set ipaddress and the Setup
        // button run.
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        assertEquals("127.0.0.2", jIproxyClient.ipaddress);
        // Setup follows the OS version: enabled for NAS_A at 2.1.0, disabled for NAS_B at 1.0.0.
        assertTrue(button("buttonSetup").isEnabled());
        onEdt(() -> table.setRowSelectionInterval(1, 1));
        assertEquals("127.0.0.3", jIproxyClient.ipaddress);
        assertFalse(button("buttonSetup").isEnabled());
    }

    @Test
    public void headerClickSortsAndTooltipFollowsTheSortedRow() throws Exception {
        start(NAS_A, NAS_B);
        final JTable table = table();
        final JTableHeader header = table.getTableHeader();
        // Dispatches a click at the centre of header cell 0, the status column, which
        // TableSorter's header listener turns into a sort toggle.
        final Runnable clickStatusHeader = () -> {
            Rectangle r = header.getHeaderRect(0);
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                r.x + r.width / 2, r.y + r.height / 2, 1, false));
        };

        onEdt(clickStatusHeader);
        // Sorting by text puts "ok" (nas-b) before "warning" (nas-a).
        assertEquals("nas-b", table.getValueAt(0, 2));
        Rectangle vol = table.getCellRect(0, 4, true);
        // The tooltip under view row 0 is NAS_B's volume description, so tooltips read through the
        // sorted row mapping.
        assertEquals(" RAID 1  ", table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0,
            vol.x + 1, vol.y + 1, 0, false)));
        // A second click on the same header reverses the order.
        onEdt(clickStatusHeader);
        assertEquals("nas-a", table.getValueAt(0, 2));
    }

    @Test
    public void locateSendsFlag4ToTheSelectedDeviceThenShowsBlinking() throws Exception {
        start(NAS_A, NAS_B);
        final JTable table = table();
        onEdt(() -> table.setRowSelectionInterval(0, 0));

        // invokeLater leaves the test thread free to poll while the click and the dialog it leads
        // to run on the event thread.
        SwingUtilities.invokeLater(() -> button("buttonLocate").doClick());
        waitFor(() -> requestSeen("127.0.0.2", "4"));
        // Locate reaches only the selected device.
        assertFalse(requestSeen("127.0.0.3", "4"));
        waitFor(() -> dialogShowing("Blinking"));
    }

    @Test
    public void setupOnTheFactoryAddressWarnsOfTheOtherSubnet() throws Exception {
        jIproxyClient.defipaddress = "127.0.0.2";   // stands for the factory address, which is none here
        try {
            // Setup on a device whose address equals defipaddress must raise the Warning dialog;
            // the finally block restores the field for later tests.
            start(NAS_A);
            SwingUtilities.invokeLater(() -> button("buttonSetup").doClick());
            waitFor(() -> dialogShowing("Warning"));
        } finally {
            jIproxyClient.defipaddress = "192.168.168.168";
        }
    }

    @Test
    public void rescanSendsResetThenDiscoversAgain() throws Exception {
        start(NAS_A);
        // Counts earlier requests so only the ones Rescan sends are inspected.
        int before = requestsSeen().size();

        onEdt(() -> button("buttonRescan").doClick());
        List<String[]> after = requestsSeen().subList(before, requestsSeen().size());
        // onEdt waits for the click handler, so both requests are logged by now; with one device
        // each logs one line: flag 6 first, then discovery with flag 0 under a new cid.
        assertEquals(2, after.size());
        assertEquals("6", after.get(0)[1]);
        assertEquals("0", after.get(1)[1]);
        assertFalse(after.get(0)[2].equals(after.get(1)[2]));
        assertEquals(1, table().getRowCount());
    }

    @Test
    public void factoryModeShowsStsRuntimeAndTestSendsFlag5() throws Exception {
        // Only NAS_B_FACTORY carries the extra fields; the Test click must reach that device.
        start(NAS_A, NAS_B_FACTORY);

        JTable table = table();
        assertEquals(19, table.getColumnCount());
        assertEquals("ok", table.getValueAt(1, 17).toString());
        assertEquals("2:00", table.getValueAt(1, 18));
        JButton test = button("buttonTest");
        assertNotNull(test);
        onEdt(test::doClick);
        waitFor(() -> requestSeen("127.0.0.3", "5"));
    }
}
