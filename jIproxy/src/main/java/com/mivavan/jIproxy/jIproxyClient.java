/*
 * Discovers storage devices on the local network, reads each device's health reply and shows one
 * table row per distinct device, with icons for volume, disks, temperature, fan, power and UPS.
 * The constructor shows a waiting panel and starts a three-minute timer. main then calls
 * serverDiscovery, which sets the target address and mode, runs an IproxyConnection thread to
 * completion, parses the replies into tableInfo, and rebuilds both panels and every button. The
 * static fields carry the selected device's address and the current packet flag between the
 * table's selection listener and the button handlers. Locate and Test switch to a unicast target
 * before sendReq, and the next discovery restores broadcast.
 */
package com.mivavan.jIproxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
* <p>Title: RAIDar</p>
* <p>Description: RAIDar discovers NAS devices on the network, collects 
* the health status of the servers and provides the interface for initial configuration.</p>
*/

public class jIproxyClient extends JFrame {
    //========================================================================
    // Constants and Variables
    //========================================================================
    // Define the iproxy client side variables.
    Locale currentLocale = Locale.getDefault();		// Get the default locale
    /**
     * Field initializers run in textual order, so the bundle must be loaded before thisFont and
     * the icons below call getStrings or build labels.
     */
    ResourceBundle messages = ResourceBundle.getBundle("com/mivavan/jIproxy/localBundle", currentLocale);
    /**
     * Reads the font family from the bundle. If the key is missing, getStrings returns the literal
     * "font", which then becomes the family name.
     */
    Font thisFont = new Font(this.getStrings("font"), Font.BOLD, 12);

    // jIproxyClient creates GUI Images. 
    ImageIcon icon = this.createImageIcon("images/Radar.gif", "Radar icon");
    /**
     * createImageIcon resolves each path against this class's package and returns null (after
     * printing a message) when the resource is absent. The constructor dereferences image, so that
     * file is required.
     */
    ImageIcon image = this.createImageIcon("images/Raidar.gif","Icon image");
    /**
     * These status icons are placed directly into tableInfo cells and shown by the table wherever
     * getColumnClass reports ImageIcon.
     */
    ImageIcon ok = this.createImageIcon("images/ok.gif","ok");
    ImageIcon warn = this.createImageIcon("images/warn.gif","warning");
    ImageIcon dead = this.createImageIcon("images/dead.gif","dead");    
    ImageIcon resync = this.createImageIcon("images/resync.gif","resync");
    ImageIcon life_support = this.createImageIcon("images/life_support.gif","life support");
    ImageIcon not_present = this.createImageIcon("images/not_present.gif","Not present");
    ImageIcon awaiting_recovery = this.createImageIcon("images/awaiting_recovery.gif","Awaiting Recovery");
    
    // Layout Tabs & Panels
    protected JPanel listPanel;
    /**
     * The panels are created once in the constructor and emptied and refilled by every
     * serverDiscovery call.
     */
    protected JLabel splashLabel;
    protected JPanel buttonPanel;
    protected JEditorPane txtHelpPane;
    
    // create TCP server socket listener
    protected ServerSocket sersock = null;
    
    // flag for timer operation
    protected boolean canceled = false;
    
    private JComboBox serverChoices;
    /**
     * Holds the waiting text shown under the scan label until the first discovery clears
     * listPanel.
     */
    private JLabel messageLabel;
    
    // Buttons
    private JButton doSetup;
    /**
     * Each of these buttons is recreated by every serverDiscovery call, so listeners are attached
     * only to the fresh instances that are added to the emptied buttonPanel.
     */
    private JButton doLocate;
    private JButton doTest;
    private JButton doConnection;
    private JButton doReset;
    private JButton doClose;
    private JButton doAbout;
    private JButton doHelp;

    // timer 
    private Timer timer;
	
    // Define application constants.
    public static final int THREE_MINUTE = 3 * 60 * 1000;

    // Define Client variables.
    public static int iproxy_port = IproxyConfig.PROXY_PORT;
    public static int listen_port = 7777;
    /**
     * Address of the selected device. It is set from the last table row after each discovery and
     * from the row selection listener, and read by getIP, doSetupPerformed and
     * doConnectionPerformed.
     */
    public static String ipaddress = null;
    /**
     * Compared with ipaddress in doSetupPerformed; a match while clientIP is false triggers the
     * different-subnet warning instead of opening the browser.
     */
    public static String defipaddress = "192.168.168.168";
    public static String hostname = null;
    /**
     * Overwritten with the list request id at the start of each discovery.
     */
    public static long iproxy_sid = IproxyConfig.PROXY_SID;
    public static int mcast_ttl = IproxyConfig.TTL_MULTICAST;
    /**
     * Destination for the next IproxyConnection run. It is the configured broadcast address, a
     * per-interface broadcast on Mac, or the selected device's unicast address after getIP.
     */
    public static InetAddress xcast_ip = IproxyConfig.ADDR_BROADCAST;
    /**
     * Switched to unicast by getIP and back to broadcast by every serverDiscovery call.
     */
    public static int  iproxy_mode = IproxyConfig.MODE_BROADCAST; // default proxy mode
    /**
     * Set by Rescan, Locate and Test just before sendReq, and reset to the no-flag value at the
     * start of each discovery.
     */
    public static int packet_flag =IproxyConfig.IPROXY_NO_FLAG; // communication flag
    /**
     * Copied from the connection's staticIP after each discovery and checked in doSetupPerformed.
     */
    private boolean clientIP = false;
    /**
     * Only gates the interruption message printed by sendReq.
     */
    public static boolean iproxy_verbose = false;
    /**
     * Set true when any reply's field 9 is "1". It adds the status and runtime columns and the
     * Test button. serverDiscovery does not clear it, so it holds for later scans too.
     */
    public static boolean iproxy_factory = false;
    /**
     * Set during discovery on Mac and used by the Help button to prefix the file path for the
     * browser.
     */
    public static boolean osMac = false;

    // Server Info field
    public static String[][] iproxyServerInfo = null;
    /**
     * Column layout per device: 0 overall, 1 first reply field, 2 short host name, 3 IP, 4 volume,
     * 5 to 11 disks 1 to 7, 12 temperature, 13 fan, 14 power, 15 UPS, 16 OS version, 17 status, 18
     * runtime. Columns 19 to 30 hold the tooltip text for columns 4 to 15, always at an offset of
     * 15.
     */
    public Object[][] tableInfo = null;

    public static int status = -2;
    public static int column = -1;
    /**
     * Counts distinct devices written into tableInfo. It is also the model's row count, because
     * tableInfo has one slot per raw reply, duplicates included.
     */
    int row=0;				// number of servers found
	
// Constructor
    public jIproxyClient() {
        
        // Create a label to put messages during an action event
        JLabel label = new JLabel(getStrings("scanMesg"), icon, SwingConstants.CENTER);
        label.setFont(thisFont);
        label.setVerticalTextPosition(SwingConstants.TOP);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        // The fixed preferred size keeps the splash area from collapsing before the first table
        // replaces it.
        label.setPreferredSize(new Dimension(250,150));
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        label.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        
        // create waiting message
        String wait = getStrings("waitMesg");
        // Added under the scan label; both are removed when serverDiscovery empties listPanel.
        messageLabel = new JLabel(wait, SwingConstants.CENTER);  
        messageLabel.setFont(thisFont);
        messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
       // Create a panel to put componenets that need to scroll.
        listPanel = new JPanel();
        // A vertical box stacks spacer, label, spacer and message; later the scroll pane or help
        // pane is the only child.
        listPanel.setLayout(new BoxLayout(listPanel,BoxLayout.Y_AXIS));
        listPanel.add(Box.createRigidArea(new Dimension(0,10)));
        listPanel.add(label);
        listPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        listPanel.add(messageLabel);
        listPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        // White is used only for this initial waiting panel; the button strip uses the light grey
        // fBGColor.
        Color backGroundColor = Color.WHITE;	// background color is white initially
        Color fBGColor = new Color(240,240,240);
        listPanel.setBackground(backGroundColor);
       
        // Create a panel to put button components.
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);	// align components center
        buttonPanel.setBackground(fBGColor);

        // Set icon for this Application.
        setIconImage(image.getImage());
        
        // Set the title of this main Dialog.
        setTitle("RAIDar");
        
        // Add content panel to the main panel.
        Container contentPane = this.getContentPane();
        contentPane.add(listPanel,BorderLayout.CENTER);	// add listPanel on the center of the frame
        contentPane.add(buttonPanel,BorderLayout.PAGE_END);	// add buttonPanel on the bottom of the frame
        // The wait cursor stays until serverDiscovery's join returns and it sets the default
        // cursor.
        contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Packs to the splash size and centres the frame; discovery packs again once the table
        // exists.
        pack();
        this.setLocationRelativeTo(null);	// center the frame	

        // initiate the timer
        timer = new Timer(THREE_MINUTE, new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
		// Swing Timer callbacks run on the event dispatch thread, so the whole blocking discovery,
		// including the join, runs there every three minutes.
		serverDiscovery();  //call this routine every 3 min
            }
        });        
	// The first timer firing comes only after the full delay. The initial scan is the direct call
	// in main.
	timer.start();
    }
    	
    /**
     * Runs one full discovery cycle and rebuilds the window. It picks the target address, runs an
     * IproxyConnection thread and waits for it, turns each distinct reply into a tableInfo row,
     * then builds either the sortable table or the help page. It then recreates all buttons with
     * their listeners and repacks. It blocks the calling thread until the connection thread ends.
     */
    public void serverDiscovery() {
        // Switches the shared font to plain for the table border and the content pane. The
        // constructor used the bold version.
        thisFont = new Font(messages.getString("font"), Font.PLAIN, 12);

	// Capture OS platform.
	String os = System.getProperty( "os.name" );
        // Checked near the end to disable the Browse button on non-Windows platforms.
        boolean onWindows = IproxyUtil.isWindowsPlatform();

        // Create new local buttons.
        doSetup = new JButton();
        // Button labels come from the bundle; a missing key shows the key text itself.
        doSetup.setText(getStrings("buttonSetup"));

        // Create new local buttons.
        doConnection = new JButton();
        doConnection.setText(getStrings("buttonBrowse"));
	
        // Rescan button
        doReset = new JButton();
        doReset.setText(getStrings("buttonRescan"));
	
	// locate the selected NAS box
        doLocate = new JButton();
        doLocate.setText(getStrings("buttonLocate"));
	
	// test button, shown in factory mode only
        doTest = new JButton();
        // The Test button is always created but is added to the panel only in factory mode.
        doTest.setText(getStrings("buttonTest"));
	     
        // initiate broadcast ip according to the OS
        if (os.startsWith("Mac")) {
	    // operating on Mac
	    osMac = true;
            // On Mac the broadcast target is derived from the local interfaces instead of the
            // configured broadcast address.
            try {
                IproxyInterface[] ifs = IproxyInterface.getInterfaces();
                if ((ifs != null) && (ifs.length > 0)) {
                    for (int i = 0; i < ifs.length; i++) {
                        String name = ifs[i].getName();
                        InetAddress ip4 = ifs[i].getInetAddress();
                        // Only interfaces whose names start with "en" and have an address count,
                        // and the last such interface in the list wins. Its fourth byte is
                        // replaced with 0xFF, so a.b.c.d becomes a.b.c.255 regardless of the
                        // actual netmask.
                        if (name.startsWith("en") && (ip4 != null)) {
                            byte[] addr = ip4.getAddress();
                            xcast_ip = InetAddress.getByAddress(new byte[]{addr[0], addr[1], addr[2], (byte) 0xFF});
                        }
                    }
                }
            } catch (IproxyException e) {
                // On failure xcast_ip keeps whatever it held before, which may be a unicast
                // address left by Locate or Test.
                System.out.print("system error:"+e); 
            } catch (java.net.UnknownHostException e2) {
            }
        } else {
            // Other platforms always use the configured broadcast address.
            xcast_ip = IproxyConfig.ADDR_BROADCAST;
        };
        // Resetting mode and flag here undoes any unicast target or Locate, Test or Reset flag set
        // by a button before this scan.
        iproxy_mode = IproxyConfig.MODE_BROADCAST;
        packet_flag = IproxyConfig.IPROXY_NO_FLAG;
        
        // Discovery always uses the list request id, whatever an earlier request used.
        iproxy_sid = IproxyConfig.IPROXY_LIST_SID;
	
        // Set font and wait cursor on the content pane.
        Container contentPane = this.getContentPane();
        contentPane.setFont(thisFont);
        contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // row restarts at zero so the new tableInfo is filled from its first slot and the model
        // sees only this scan's devices.
        row=0;
        try {
            // The connection is built with a null argument and appears to take its target from the
            // static fields set above. start runs it on its own thread.
            IproxyConnection ic = new IproxyConnection(null);
            ic.start();
            
            try { 
                // join blocks the calling thread until the connection thread has finished and its
                // servers list is complete.
                ic.join();  // send the request to discover device
                // Records the connection's staticIP for the later subnet check in
                // doSetupPerformed.
                this.clientIP = ic.staticIP;
                contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                // Both panels are emptied before the table or help pane and the new buttons are
                // added. Otherwise components from the previous scan would pile up.
                listPanel.removeAll();
		buttonPanel.removeAll();
                if((ic.servers).size()!=0){				// if NASes found
                    // Both arrays are sized by the raw reply count, so when duplicates are skipped
                    // the trailing slots stay null and only the first row entries are used.
                    iproxyServerInfo = new String[(ic.servers).size()][45];
                    tableInfo = new Object[(ic.servers).size()][45];
                    // Set to 0 when reply i is a duplicate so that the parse block below is
                    // skipped for it.
                    int tocontinue=1;
                    for(int i=0;i< (ic.servers).size();i++){
                        // Starts at 1 for each device and drops to 0 on any non-healthy volume,
                        // disk, temperature, fan or power line. This picks the overall icon in
                        // column 0.
                        int diskOK=1;
                        tocontinue=1;
                            // Compares the whole reply text, ignoring case, against every earlier
                            // reply. Only the first occurrence of each distinct reply becomes a
                            // row.
                            for(int j=0;j<i;j++){				// arrange server list
                                if( (ic.servers.get(i)).toString().equalsIgnoreCase((ic.servers.get(j)).toString()) ) 
                                    tocontinue=0;
                            }
                        if(tocontinue==1){
                            try {
                                String delimiter = "\t";
                                // Thirteen "none" fields are appended so the split below always
                                // yields enough fields to index. For example, a three-field reply
                                // becomes sixteen fields, with fields 3 to 15 equal to "none".
                                StringBuffer tmp = new StringBuffer((ic.servers.get(i)).toString());
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                tmp.append("\t").append("none");
                                // split drops trailing empty strings, but the "none" padding
                                // follows the reply text, so empty fields inside the reply are
                                // kept as "".
                                iproxyServerInfo[row] = tmp.toString().split(delimiter);
                        
                                // An empty first field shows "--" in column 1.
                                if("".equals(iproxyServerInfo[row][0])) tableInfo[row][1] = "--";
                                else tableInfo[row][1] = iproxyServerInfo[row][0];
				
                                // Keeps only the text before the first dot, so a host field
                                // "box.lan" displays as "box".
                                if("".equals(iproxyServerInfo[row][1])) tableInfo[row][2] = "--";
				 else {
				   String devHostname = iproxyServerInfo[row][1].toString();
				    delimiter = "\\.";
				    String host = devHostname.split(delimiter)[0];  // get hostname excluding domain name
				    tableInfo[row][2] = host;
				}
					
                                // Field 2 is shown unchanged in column 3 and is later read back as
                                // the device address.
                                tableInfo[row][3] = iproxyServerInfo[row][2];
				
                                // A status field shorter than ten characters (including the
                                // padding value "none") is treated as having no component data.
                                // Columns 4 to 12 get the not-present icon and columns 19 to 27
                                // get "--". Columns 13 to 15 and 28 to 30 are left unset.
                                if(iproxyServerInfo[row][3].length()<10) {
                                    for(int fi=4; fi<13; fi++){
                                        tableInfo[row][fi] = not_present;
                                        tableInfo[row][(fi+15)] = "--";
                                    };
                                } else {
                                    delimiter = "\n";
                                    // Each newline-separated line of field 3 describes one
                                    // component, such as a disk, the volume, a sensor or the UPS.
                                    String[] vols = iproxyServerInfo[row][3].toString().split(delimiter);
                                    // Each flag starts at 1 and, once set to 0, stays 0 for the
                                    // rest of this device. A later healthy line then cannot turn
                                    // its icon back to ok.
                                    int volOK = 1;
                                    int tempOK = 1;
                                    int fanOK = 1;
                                    int powerOK = 1;
                                    int upsOK = 1;
                                    // Description buffers collect text across multiple lines of
                                    // the same kind for the tooltip columns.
                                    StringBuffer voldescr = new StringBuffer();
                                    StringBuffer fandescr = new StringBuffer();
                                    StringBuffer tempdescr = new StringBuffer();
                                    StringBuffer powerdescr = new StringBuffer();
                                    
                                    for(int fi=0; fi<vols.length; fi++){
                                        // The regex splits on either "!!" or "::", so a line such
                                        // as "disk::1::ok::descr=X" would give the parts disk, 1,
                                        // ok and descr=X.
                                        delimiter = "!!|::";
                                        String[] disks = vols[fi].split(delimiter);
                                        // Disk n goes to icon column 4+n and description column
                                        // 19+n. The status is matched by the suffix of the trimmed
                                        // third part in the order shown, and an unknown suffix
                                        // shows not present. The ok and not_present states leave
                                        // diskOK alone; every other known state sets it to 0.
                                        if(disks[0].equalsIgnoreCase("disk") && disks[1].equalsIgnoreCase("1")) {
                                            if ( disks[2].trim().endsWith("ok") ) tableInfo[row][5] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) {
                                                tableInfo[row][5] = resync;
                                                diskOK=0;
                                            } else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][5] = warn;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support") ) {
                                                tableInfo[row][5] = life_support;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("awaiting_recovery") ) {
                                                tableInfo[row][5] = awaiting_recovery;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("not_present") ) {
                                                tableInfo[row][5] = not_present;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][5] = dead;
                                                diskOK = 0;
                                            } else tableInfo[row][5] = not_present;
                                            
                                            // capture and display model name of the disk 
                                            if (disks.length > 3) tableInfo[row][20] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][20] = "Not available";
                                        } else if (disks[0].equalsIgnoreCase("disk") && disks[1].equalsIgnoreCase("2")) {
                                            if ( disks[2].trim().endsWith("ok") ) tableInfo[row][6] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) {
                                                tableInfo[row][6] = resync;
                                                diskOK=0;
                                            } else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][6] = warn;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support") ) {
                                                tableInfo[row][6] = life_support;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("awaiting_recovery") ) {
                                                tableInfo[row][6] = awaiting_recovery;
                                                diskOK = 0;
                                           } else if ( disks[2].trim().endsWith("not_present") ) {
                                                tableInfo[row][6] = not_present;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][6] = dead;
                                                diskOK = 0;
                                            } else tableInfo[row][6] = not_present;
                                            
                                            // replaceFirst replaces the first "descr=" or " descr
                                            // =" with a single space, so "descr=X" becomes " X".
                                            // Without a fourth part the tooltip says "Not
                                            // available".
                                            if (disks.length > 3) tableInfo[row][21] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][21] = "Not available";
                                       } else if(disks[0].equalsIgnoreCase("disk") && disks[1].equalsIgnoreCase("3") ){
                                            if ( disks[2].trim().endsWith("ok") ) tableInfo[row][7] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) {
                                                tableInfo[row][7] = resync;
                                                diskOK=0;
                                            } else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][7] = warn;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support") ) {
                                                tableInfo[row][7] = life_support;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("awaiting_recovery") ) {
                                                tableInfo[row][7] = awaiting_recovery;
                                                diskOK = 0;
                                           } else if ( disks[2].trim().endsWith("not_present") ) {
                                                tableInfo[row][7] = not_present;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][7] = dead;
                                                diskOK = 0;
                                            } else tableInfo[row][7] = not_present;
                                            
                                            if (disks.length > 3) tableInfo[row][22] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][22] = "Not available";
                                        } else if(disks[0].equalsIgnoreCase("disk") && disks[1].equalsIgnoreCase("4") ){
                                            if ( disks[2].trim().endsWith("ok") ) tableInfo[row][8] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) {
                                                tableInfo[row][8] = resync;
                                                diskOK=0;
                                            } else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][8] = warn;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support") ) {
                                                tableInfo[row][8] = life_support;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("awaiting_recovery") ) {
                                                tableInfo[row][8] = awaiting_recovery;
                                                diskOK = 0;
                                           } else if ( disks[2].trim().endsWith("not_present") ) {
                                                tableInfo[row][8] = not_present;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][8] = dead;
                                                diskOK = 0;
                                            } else tableInfo[row][8] = not_present;
                                            
                                            if (disks.length > 3) tableInfo[row][23] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][23] = "Not available";
                                        } else if(disks[0].equalsIgnoreCase("disk") && disks[1].equalsIgnoreCase("5") ){
                                            if ( disks[2].trim().endsWith("ok") ) tableInfo[row][9] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) {
                                                tableInfo[row][9] = resync;
                                                diskOK=0;
                                            } else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][9] = warn;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support") ) {
                                                tableInfo[row][9] = life_support;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("awaiting_recovery") ) {
                                                tableInfo[row][9] = awaiting_recovery;
                                                diskOK = 0;
                                           } else if ( disks[2].trim().endsWith("not_present") ) {
                                                tableInfo[row][9] = not_present;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][9] = dead;
                                                diskOK = 0;
                                            } else tableInfo[row][9] = not_present;
                                            
                                            if (disks.length > 3) tableInfo[row][24] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][24] = "Not available";
                                        } else if(disks[0].equalsIgnoreCase("disk") && disks[1].equalsIgnoreCase("6") ){
                                            if ( disks[2].trim().endsWith("ok") ) tableInfo[row][10] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) {
                                                tableInfo[row][10] = resync;
                                                diskOK=0;
                                            } else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][10] = warn;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support") ) {
                                                tableInfo[row][10] = life_support;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("awaiting_recovery") ) {
                                                tableInfo[row][10] = awaiting_recovery;
                                                diskOK = 0;
                                           } else if ( disks[2].trim().endsWith("not_present") ) {
                                                tableInfo[row][10] = not_present;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][10] = dead;
                                                diskOK = 0;
                                            } else tableInfo[row][10] = not_present;
                                            
                                            if (disks.length > 3) tableInfo[row][25] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][25] = "Not available";
                                       } else if ( disks[0].equalsIgnoreCase("disk") && disks[1].equalsIgnoreCase("7")){
                                            // Disk 7 is the last mapped slot. Lines for any other
                                            // disk number match no branch and are ignored.
                                            if ( disks[2].trim().endsWith("ok") ) tableInfo[row][11] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) {
                                                tableInfo[row][11] = resync;
                                                diskOK=0;
                                            } else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][11] = warn;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support") ) {
                                                tableInfo[row][11] = life_support;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("awaiting_recovery") ) {
                                                tableInfo[row][11] = awaiting_recovery;
                                                diskOK = 0;
                                           } else if ( disks[2].trim().endsWith("not_present") ) {
                                                tableInfo[row][11] = not_present;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][11] = dead;
                                                diskOK = 0;
                                            } else tableInfo[row][11] = not_present;
                                            
                                            if (disks.length > 3) tableInfo[row][26] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][26] = "Not available";
                                       } else if (disks[0].equalsIgnoreCase("volume") ) {
                                            // For volume lines an ok suffix counts only while
                                            // volOK is 1. For example, a warn line followed by an
                                            // ok line: the ok line falls through the chain to not
                                            // present, and the check after it restores warn.
                                            if ( disks[2].trim().endsWith("ok") && (volOK != 0) ) tableInfo[row][4] = ok;
                                            else if ( disks[2].trim().endsWith("resync") ) tableInfo[row][4] = resync;
                                            else if ( disks[2].trim().endsWith("warn")) { 
                                                tableInfo[row][4] = warn;
                                                volOK = 0;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("life_support")) {
                                                tableInfo[row][4] = life_support;
                                                volOK = 0;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("not_present") ) tableInfo[row][4] = not_present;
                                            else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][4] = dead;
                                                volOK = 0;
                                                diskOK = 0;
                                            } else tableInfo[row][4] = not_present;
                                            
                                            if (disks.length > 3) {
                                                // Each description gets two trailing spaces and is
                                                // appended only when it differs from the entire text
                                                // gathered so far. Lines A, A, B give "A  B  ", but
                                                // A, B, A give "A  B  A  ".
                                                String voldetail = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                                String volstring = new StringBuffer(voldetail).append("  ").toString();
                                                if ( !volstring.equalsIgnoreCase(voldescr.toString()) ) voldescr.append(volstring);
                                                tableInfo[row][19] = voldescr.toString();
                                            } else tableInfo[row][19] = "Not available";
                                            
                                            // Any warn, life_support or dead volume line forces
                                            // the warn icon here, so a dead volume is finally
                                            // shown with the warn icon.
                                            if (volOK == 0) tableInfo[row][4] = warn;
                                        } else if (disks[0].equalsIgnoreCase("temp") ) {
                                            // Temperature uses column 12 and tooltip column 27.
                                            // Only warn clears tempOK, and any suffix other than
                                            // ok or warn shows not present.
                                            if ( disks[2].trim().endsWith("ok") && (tempOK != 0) ) tableInfo[row][12] = ok;
                                            else if ( disks[2].trim().endsWith("warn")){ 
                                                tableInfo[row][12] = warn;
                                                tempOK = 0;
                                                diskOK = 0;
                                            } else tableInfo[row][12] = not_present;
                                            
                                            if (disks.length > 3) {
                                                // The tooltip text is prefixed with the line's kind
                                                // and number, so parts temp, 1 and descr=X give
                                                // "temp1= X".
                                                String tempdetail = disks[0].toString() + disks[1].toString() + "=" + disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                                String tempstring = new StringBuffer(tempdetail).append("  ").toString();
                                                if ( !tempstring.equalsIgnoreCase(tempdescr.toString()) ) tempdescr.append(tempstring);
                                               tableInfo[row][27] = tempdescr.toString();
                                             } else tableInfo[row][27] = "Not available";
                                            if(tempOK==0) tableInfo[row][12] = warn; 
                                        } else if (disks[0].equalsIgnoreCase("fan") ) {
                                            // Fan status uses column 13 and tooltip column 28. A
                                            // fail suffix shows the warn icon and clears both
                                            // fanOK and diskOK.
                                            if ( disks[2].trim().endsWith("ok") && (fanOK != 0 ) ) tableInfo[row][13] = ok;
                                            else if (disks[2].trim().endsWith("fail") ) {
                                                tableInfo[row][13] = warn;
                                                fanOK = 0;
                                                diskOK = 0;
                                            } else tableInfo[row][13] = not_present;
                                            
                                            if (disks.length > 3) {
                                                String fandetail = disks[0].toString() + disks[1].toString() + "=" + disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                                String fanstring = new StringBuffer(fandetail).append("  ").toString();
                                                if ( !fanstring.equalsIgnoreCase(fandescr.toString()) ) fandescr.append(fanstring);
                                               tableInfo[row][28] = fandescr.toString();
                                             } else tableInfo[row][28] = "Not available";
                                            if(fanOK==0) tableInfo[row][13] = warn;
                                        } else if (disks[0].equalsIgnoreCase("power") ) {
                                            // Power uses column 14 and tooltip column 29. Both
                                            // warn and dead clear powerOK, and the check after the
                                            // description then replaces the icon with dead.
                                            if ( disks[2].trim().endsWith("ok") && (powerOK != 0) ) tableInfo[row][14] = ok;
                                            else if ( disks[2].trim().endsWith("warn") ) {
                                                tableInfo[row][14] = warn;
                                                powerOK = 0;
                                                diskOK = 0;
                                            } else if ( disks[2].trim().endsWith("dead") ) {
                                                tableInfo[row][14] = warn;
                                                powerOK = 0;
                                                diskOK = 0;
                                            } else tableInfo[row][14] = not_present;
                                            
                                            if (disks.length > 3) {
                                                String powerdetail = disks[0].toString() + disks[1].toString() + "=" + disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                                String powerstring = new StringBuffer(powerdetail).append("  ").toString();
                                                if ( !powerstring.equalsIgnoreCase(powerdescr.toString()) ) powerdescr.append(powerstring);
                                               tableInfo[row][29] = powerdescr.toString();
                                             } else tableInfo[row][29] = "Not available";
                                            // Once any power line was warn or dead, the power icon
                                            // ends as dead, even though the branches above set
                                            // warn.
                                            if(powerOK==0) tableInfo[row][14] = dead;
                                         } else if (disks[0].equalsIgnoreCase("ups")) {
                                            // The UPS check looks for "not present" with a space.
                                            // That case clears upsOK so later ok lines fall
                                            // through to not present. The UPS never affects
                                            // diskOK, so it does not change the overall icon.
                                            if ( disks[2].trim().endsWith("ok") && (upsOK != 0) ) tableInfo[row][15] = ok;
                                            else if ( disks[2].trim().endsWith("not present") ) {
                                                tableInfo[row][15] = not_present;
                                                upsOK = 0;
                                            } else if ( disks[2].trim().endsWith("warn") ) tableInfo[row][15] = warn;
                                            else if ( disks[2].trim().endsWith("fail") ) tableInfo[row][15] = dead;
                                            else  tableInfo[row][15] = not_present;
                                            
                                            // The UPS tooltip keeps only the latest line's
                                            // description instead of accumulating.
                                            if (disks.length > 3) tableInfo[row][30] = disks[3].replaceFirst("descr=|\\sdescr\\s="," ");
                                            else tableInfo[row][30] = "Not available";
                                        }
                                    }
                                }
				
				// overall status of the server
                                if (diskOK != 0) tableInfo[row][0] = ok;
                                else tableInfo[row][0] = warn;
                                
					// pick the host's OS version.
                                    if(iproxyServerInfo[row][4]!=null) {
                                        // When field 6 is "1", field 4 is used as a bundle key, so
                                        // a missing key shows the raw trimmed text. Otherwise a
                                        // field 4 with the checked prefix is split on "=" or ",",
                                        // and the second piece is shown; for example "P=4.2.1,x"
                                        // gives "4.2.1".
                                        if(iproxyServerInfo[row][6].equalsIgnoreCase("1")) {
                                            String ver = iproxyServerInfo[row][4].toString().trim();
                                            tableInfo[row][16] = getStrings(ver);
                                        } else if (iproxyServerInfo[row][4].toString().startsWith("RAIDiator")) {
                                            String[] delim = iproxyServerInfo[row][4].toString().split("=|,");
                                            tableInfo[row][16] = delim[1];
                                        } else  tableInfo[row][16] = "    --";
                                    } else tableInfo[row][16] = "    --";
                                    
                                    // This string is overwritten by an icon below when the device
                                    // is also in factory mode.
                                    if(iproxyServerInfo[row][6].equalsIgnoreCase("1")) tableInfo[row][17] = "1";
                                    
                                    // A field 9 of "1" switches the whole window to factory mode
                                    // and fills the status and runtime columns for this row.
                                    if(iproxyServerInfo[row][9].equalsIgnoreCase("1")) {	
                                        iproxy_factory = true;
                                        
                                        // Field 6 maps "running" to the ok icon, "fail" to the
                                        // dead icon, and anything else to not present.
                                        if(iproxyServerInfo[row][6].equalsIgnoreCase("running")) tableInfo[row][17] = ok;
                                        else if(iproxyServerInfo[row][6].equalsIgnoreCase("fail")) tableInfo[row][17] = dead;
                                        else tableInfo[row][17] = not_present;
                                        // "none" here means the reply ended before that field and
                                        // only the padding supplied it, so no runtime can be
                                        // computed.
                                        if((iproxyServerInfo[row][7].toString().equalsIgnoreCase("none")) || (iproxyServerInfo[row][5].toString().equalsIgnoreCase("none"))){		// calculate system runtime 
                                            tableInfo[row][18] = " --";
                                        } else {
                                            try {			
                                                // Fields 7 and 5 are read as boot and current times
                                                // in seconds. A difference of 7384 s shows as "2:03",
                                                // and a negative difference gives negative parts.
                                                int boot =  Integer.parseInt(iproxyServerInfo[row][7]);
                                                int cur = Integer.parseInt(iproxyServerInfo[row][5]);
                                                int hrs = (cur-boot)/3600;
                                                int mins = ((cur-boot)%3600)/60;
                                                StringBuffer uptime = new StringBuffer().append(hrs).append(mins < 10 && mins >= 0 ? ":0" : ":").append(mins);
                                                tableInfo[row][18] = uptime.toString();
                                            } catch (NumberFormatException e) {
                                                // A non-numeric time leaves column 18 empty for this
                                                // row.
                                                System.err.println(e);
                                            }
                                        }
                                    }
                            } catch (NullPointerException e) {
                                // A null encountered while parsing is only reported. The row is
                                // still counted, so it appears with whatever cells were filled
                                // before the exception.
                                System.err.println(e);
                            }  
                            // Incremented only for distinct replies, which keeps the rows
                            // contiguous from slot 0.
                            row++;
                        }
                    }
                }
            }catch (InterruptedException e) {
                // An interrupted wait ends the whole application instead of showing a partial
                // list.
                System.err.println("InterruptedException:"+e);
                System.exit(-1);
            }
            // endRun is called after the join has returned, once this thread has finished reading
            // the servers list.
            if(ic!=null)
                ic.endRun();
        } catch (IproxyException e) {
            // A failure to create or start the connection leaves row at 0, so the help page is
            // shown below.
            System.err.println(e);
        };

        if (row!=0) {
            // The model shares this window's tableInfo and reads row for its row count.
            myTableModel myModel = new myTableModel(this);
            if (iproxy_factory) {
                // Factory mode uses nineteen column names, adding status and runtime to the
                // default seventeen. The data is the same array.
                myModel.columnNames = new String[] { " ", getStrings("macAddr"), getStrings("hostname"),
                                                    getStrings("ipAddr"), "Vol "+" Disk:", "1", "2", "3", "4 ", "5", "6", "7", "     Tmp", "  Fan", "  Pwr", "  UPS", getStrings("OSVersion"), "Sts", "Runtime"};
                myModel.data = tableInfo;
            };
            // The sorter wraps the model and gets the table header below, so header clicks can
            // reorder rows.
            TableSorter sorter = new TableSorter(myModel);
            // The tooltip override returns the description for icon columns 4 to 15 by reading
            // model column plus 15 (for example disk 1 at column 5 reads column 20). Other columns
            // and empty descriptions give no tooltip.
            JTable table = new JTable(sorter) {		// Implement table cell tool tips.        
                DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
                public String getToolTipText(MouseEvent e) {
		    String tip = null;
		    java.awt.Point p = e.getPoint();
		    int rowIndex = rowAtPoint(p);
		    int colIndex = columnAtPoint(p);
		    int realColumnIndex = convertColumnIndexToModel(colIndex);
		    
		    TableModel model = getModel();
		    if ( (realColumnIndex>3) && (realColumnIndex<16) && !(model.getValueAt(rowIndex,realColumnIndex+15)==null) )  
                        tip = model.getValueAt(rowIndex,realColumnIndex+15).toString();
		    return tip;
                }
            };
            // Columns 1 and 2 get width 240; disk columns 5 to 11 get width 40.
            for (int i =1 ;i <3;i++)
                    table.getColumnModel().getColumn(i).setPreferredWidth(240);
            for (int i =5 ;i <12;i++)
                    table.getColumnModel().getColumn(i).setPreferredWidth(40);
            table.setShowVerticalLines(false); 
	    table.getTableHeader().setReorderingAllowed(false);
	    table.getColumnModel().getColumn(1).setPreferredWidth(240);
	    table.getColumnModel().getColumn(3).setPreferredWidth(180);
	    table.getColumnModel().getColumn(4).setPreferredWidth(130);
	    table.getColumnModel().getColumn(12).setPreferredWidth(120);
	    table.getColumnModel().getColumn(15).setPreferredWidth(120);
	    table.getColumnModel().getColumn(16).setPreferredWidth(250);
	    if (iproxy_factory) {
		// Column 18 exists only with the nineteen factory column names, so it is sized only in
		// that mode.
		table.getColumnModel().getColumn(18).setPreferredWidth(100);
	    };
            sorter.setTableHeader(table.getTableHeader());
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setPreferredScrollableViewportSize(new Dimension(950,300));
            table.setColumnSelectionAllowed(false);
            ListSelectionModel rowSM = table.getSelectionModel();
            Color fBGColor = new Color(240,240,240); 
            table.setSelectionForeground(Color.BLACK);
            table.setSelectionBackground(fBGColor);
            // The listener is attached only after this initial selection, so it does not fire for
            // it. That is why hostname and ipaddress are copied from the last row by hand here,
            // and why the version-based button enabling is not applied until the user picks a row.
            table.setRowSelectionInterval((row-1), (row-1));
            hostname = table.getValueAt((row-1),2).toString();  // grab hostname
            ipaddress = table.getValueAt((row-1),3).toString();  // grab ip address
            // Tracks the single selected row. It copies that row's host name and IP into the
            // statics used by the buttons, and enables Setup and Browse only for versions starting
            // with "1" or "2".
            rowSM.addListSelectionListener(new ListSelectionListener() {	// Implement row selection listenser
                public void valueChanged(ListSelectionEvent e) {
		    ListSelectionModel rowSM =  (ListSelectionModel)e.getSource();
                    if (!rowSM.isSelectionEmpty()){
                        int rowNo = rowSM.getMinSelectionIndex();
                        if (table.getValueAt(rowNo, 1) != null) hostname = table.getValueAt(rowNo, 2).toString();  //grab hostname of selected server
                        if (table.getValueAt(rowNo, 3) != null) ipaddress = table.getValueAt(rowNo, 3).toString();  //grab ip address of selected server
                        if ((table.getValueAt(rowNo, 16)) != null) {		// grab os version of the server
                            String version = table.getValueAt(rowNo, 16).toString();
                            // Versions are compared by their first character only, so "2.0" and
                            // "10" both enable the buttons, while "--" or any other text disables
                            // them.
                            if ( version.startsWith("2") || version.startsWith("1") ) {
                                doSetup.setEnabled(true);				// enable Setup button
 				doConnection.setEnabled(true); 
                            } else {
                                doSetup.setEnabled(false);				// disable Setup button
                                doConnection.setEnabled(false);
                            }
                        } 
                    }
                }
            });
            JScrollPane listScrollPane = new JScrollPane(table);
            listScrollPane.setFont(thisFont);
            // Sets the scroll pane as the icon's image observer, so image updates of the resync
            // icon repaint it.
            resync.setImageObserver(listScrollPane);	// set image oberserver
            listPanel.add(listScrollPane);
        } else {	// if no NASes found
            // This local pane is the one shown when nothing was found. The bundle's failMesg value
            // is used as a resource path, and the page is left blank if it does not resolve.
            JEditorPane txtHelpPane = new JEditorPane();
            txtHelpPane.setEditable(false);
            txtHelpPane.setPreferredSize(new java.awt.Dimension(700,300));
            java.net.URL helpURL = jIproxyClient.class.getResource(getStrings("failMesg"));
            if (helpURL != null) {
                try {
                    txtHelpPane.setPage(helpURL);
                } catch (IOException e) {
                    System.err.println("Attempted to read a bad URL: ");
                }
            };
            listPanel.add(txtHelpPane);
        } 

        // Setup, Browse and Locate need a selected device, so they are disabled when no row
        // exists.
        if(row==0){					// if no NASes being found, only "rescan" stays enabled
            doSetup.setEnabled(false);
            doConnection.setEnabled(false);
 	    doLocate.setEnabled(false);
        };
	
	// Browse opens a backslash network path, so it is turned off on platforms other than Windows.
	if (!onWindows) {
	    doConnection.setEnabled(false);
        };

        TitledBorder titleBorder = BorderFactory.createTitledBorder(""); 
        // The titled border uses the plain font set at the start of this method.
        listPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(titleBorder, getStrings("titleMesg") ,0, 0, thisFont),BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // Instantiate the new buttons.
        doAbout = new JButton();
        doAbout.setText(getStrings("buttonAbout"));
        
        doHelp = new JButton();
        doHelp.setText(getStrings("buttonHelp"));

        // Instantiate the new buttons.
        doClose = new JButton();
        doClose.setText(getStrings("buttonExit"));
        
        // add action listenser to buttons.
        doSetup.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
		// Closes the TCP server socket, when one is open, before the browser is opened.
		if (sersock != null) {
		    try {
			sersock.close();
	    	    } catch (IOException ce) {
			System.err.println("failed to close tcp server socket: "+ce);
		    }
		};
                doSetupPerformed();
            }
        });
        doConnection.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doConnectionPerformed();
            }
        });
        doReset.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Rescan first sends a reset request using whatever target and mode are current,
                // which may be unicast after Locate or Test. It then runs a full discovery, which
                // restores broadcast.
                canceled = true;    // set the canceled flag
                packet_flag = IproxyConfig.RESET_FLAG;
                sendReq();
                serverDiscovery();
            }
        });
        doLocate.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
		// Locate and Test redirect xcast_ip to the selected server and switch to mode 4. The next
		// serverDiscovery restores the broadcast address and mode 1.
		getIP();
        	// getIP has already switched to unicast toward the selected address, so the locate
        	// request goes only to that device.
        	packet_flag = IproxyConfig.LOCATE_FLAG;	// make the selected NAS blink
          	sendReq();

                JLabel messageLabel;			// create a label that shows textStr, positioned on the panel center

                String textStr = getStrings("blinkingMesg");
                messageLabel = new JLabel(textStr,SwingConstants.CENTER);
                // The dialog is modal and appears only after sendReq has joined its connection
                // thread.
                JOptionPane.showMessageDialog(buttonPanel, messageLabel, "Blinking", JOptionPane.INFORMATION_MESSAGE, image);
            }
        });
        doTest.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
		getIP();
        	// Same unicast path as Locate, with the test flag and no confirmation dialog.
        	packet_flag = IproxyConfig.IPROXY_TESTFLAG;
          	sendReq();
           }
        });
        doHelp.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // On Mac the path is prefixed with "file:/" before being handed to the browser.
                // Launch errors are ignored.
                String url = IproxyUtil.getPath("failMesg");
                try {
                    if (osMac) {
                        BrowserLauncher.openURL("file:/"+url); 
	            } else {
                        BrowserLauncher.openURL(url);
                    };
                } catch (IOException ef) {};
            }
        });
        doAbout.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JLabel messageLabel = new JLabel(getStrings("aboutMesg"),SwingConstants.CENTER);
                // The About text uses its own 14-point font, independent of thisFont.
                messageLabel.setFont(new Font("Arial", Font.PLAIN, 14));
                
                JOptionPane.showMessageDialog(buttonPanel, messageLabel, "RAIDar Information", JOptionPane.INFORMATION_MESSAGE, image);
            }
        });
        doClose.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Exit ends the process directly, as the window close operation does.
                System.exit(0);
            }
        });
        // Leading glue with no trailing glue pushes the whole button row to the right edge.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(doSetup);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(doConnection);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
	buttonPanel.add(doReset);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
	buttonPanel.add(doLocate);
 	// The Test button and its spacer are added only in factory mode.
 	if (iproxy_factory) {
            buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPanel.add(doTest);
        }
        buttonPanel.add(Box.createRigidArea(new Dimension(30, 0)));
        buttonPanel.add(doAbout);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(doHelp);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(doClose);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        // Set the title of this main Dialog.
        setTitle("RAIDar");

// Add the content and button panels to the main panel.
        life_support.setImageObserver(listPanel);

        // The same two panel objects are added again. BorderLayout replaces whatever occupied each
        // region, so the frame holds one copy.
        contentPane.add(listPanel,BorderLayout.CENTER);			// Add listPanel and buttonPanel to the main messbox
        contentPane.add(buttonPanel,BorderLayout.SOUTH);

        // Repacking sizes the frame to the new table's preferred viewport or to the help pane.
        pack();	//pack the dialog	
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected static ImageIcon createImageIcon(String path, String description) {
        // The relative path is resolved against this class's package directory on the class path.
        java.net.URL imgURL = jIproxyClient.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }
    
    /**
     * Converts the dotted ipaddress into four bytes and makes it the unicast target. Each part is
     * cast to a byte, so 200 is stored as -56 and read back by getByAddress as 200, while 256
     * wraps to 0. A null address, a count other than four parts, or a non-numeric part ends the
     * application with status -1.
     */
    public void getIP() {  // use the selected NAS address as the target
        try {
            String addr = ipaddress;
            String delimiter = "\\.";

            String[] numbers = addr.split(delimiter);
            if (numbers == null || numbers.length != 4) {
                throw new Exception(addr);
            }
            byte[] ip4 = new byte[4];
            ip4[0] = (byte) Integer.parseInt(numbers[0]);
            ip4[1] = (byte) Integer.parseInt(numbers[1]);
            ip4[2] = (byte) Integer.parseInt(numbers[2]);
            ip4[3] = (byte) Integer.parseInt(numbers[3]);
            xcast_ip = InetAddress.getByAddress(ip4);
            iproxy_mode = IproxyConfig.MODE_UNICAST;
        } catch (Exception e) {
            System.err.println("bad formed ip address: " + e);
            System.exit(-1);
        }
    }
    
    /**
     * Opens the selected address as a backslash network path. Nothing happens when no address is
     * selected, and launch errors are ignored.
     */
    private void doConnectionPerformed() {
	 if (ipaddress != null) {
            try {
                BrowserLauncher.openURL("\\\\"+ipaddress);
	         } catch (IOException e) {
            }
        }
    }
    
    // Define the method to get strings from the bundle of language definition files in this GUI.
    public String getStrings(String key) {
        // The initial value is always overwritten. A missing key returns the key itself, so
        // getStrings("x") with no entry yields "x".
        String result = "None";
        try {
            result = messages.getString(key);
        }catch (MissingResourceException e) {
            result = key;
        }
        return result;
    }

    /**
     * Sends one request using the current static target, mode, id and flag. It blocks until the
     * connection thread ends; an interruption is only reported in verbose mode.
     */
    private void sendReq() {	// send out new request
        try {
            IproxyConnection ic=new IproxyConnection(null);

            ic.start(); 
            try { 
                ic.join();  // send request
            } catch (InterruptedException e) {
                if (iproxy_verbose) System.err.println("InterruptedException:"+e);
            }
        } catch (IproxyException e) {
            System.err.println(e);
        }
    }

    /**
     * When the selected address equals defipaddress and the client does not have a static IP, a
     * subnet warning is shown. Otherwise the device's admin page is opened over HTTPS in the
     * browser.
     */
    private void doSetupPerformed() {
        if(ipaddress.equalsIgnoreCase(defipaddress) && !(this.clientIP)) {
            String textStr = "<html><br>The NAS device you selected is on a different subnet.  To access this device,</br><br>change your IP address to 192.168.168.x, click \"Rescan\", and try again.</br></html>";
            JLabel messageLabel = new JLabel(textStr,SwingConstants.CENTER);
            messageLabel.setFont(new Font("Arial", Font.PLAIN, 14));
            JOptionPane.showMessageDialog(buttonPanel, messageLabel, "Warning", JOptionPane.INFORMATION_MESSAGE, image);
        } else {
            try {
                BrowserLauncher.openURL("https://"+ipaddress+"/admin/");
	    } catch(IOException e) {
		    System.out.print("Launch browser failed:"+e);
	    }
        }
    }

    private void exitForm(WindowEvent evt) {
        System.exit(0);
    }
    
    /**
     * The look and feel is set after the frame is built, so only components created later, by
     * serverDiscovery, pick it up.
     */
    public static void main(String args[]) { 
        // The constructor builds the waiting panel and starts the timer before the look and feel
        // is set.
        jIproxyClient ipc = new jIproxyClient();

        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {};
	
        // Closing the window exits the whole process, which also stops the timer.
        ipc.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        ipc.setVisible(true);
        // The first discovery runs on the main thread while the frame is already visible, so the
        // waiting panel shows until it returns.
        ipc.serverDiscovery();
        // Packs and centres again, then disables resizing, once the table or help pane is in
        // place. The beep marks the end of the first scan.
        ipc.pack();              //pack the frame
        ipc.setLocationRelativeTo(null);
        ipc.setResizable(false);	// prevent from re-size
	Toolkit.getDefaultToolkit().beep();
    }

    /**
     * A read-only table model over the window's tableInfo. Its column set is seventeen names by
     * default, and serverDiscovery replaces it with nineteen in factory mode.
     */
    static class myTableModel extends AbstractTableModel {
        private Object[][] data;
        private String[] columnNames;
	private final jIproxyClient client;

	myTableModel(jIproxyClient client) {
	    this.client = client;
	    // Captures the array that tableInfo refers to at construction. A new model is built for
	    // each scan, so it always matches the current rows.
	    this.data = this.client.tableInfo;
	    this.columnNames = new String[] { " ", this.client.getStrings("macAddr"), this.client.getStrings("hostname"),  // define the names of columns of the table 
		this.client.getStrings("ipAddr"), " Vol  Disk:", "1", "2", "3", "4", "5", "6", "7", "     Tmp", "  Fan", "  Pwr", "   UPS", this.client.getStrings("OSVersion") };
	}
        
        public int getColumnCount() {
            return this.columnNames.length;
        }
        
        public int getRowCount() {
            // Uses the distinct-device count instead of the array length, so null trailing slots
            // left by duplicates are never shown.
            return this.client.row;
        }
        
        public String getColumnName(int col) {
            return this.columnNames[col];
        }
       
        public Object getValueAt(int row, int col) {
            return this.data[row][col];
        }
        
        public Class getColumnClass(int c) {
	    // Columns 0, 4 to 15 and 17 render as icons and all others as text. Column 17 is present
	    // only in factory mode.
	    if (c ==0 || c==17 ) {
                return ImageIcon.class;
	    } else if ( (c>3) && (c<16) ) {
		return ImageIcon.class;
	    } else return String.class;
        }
        
        /**
         * Every cell is read-only; the table only displays status and supports row selection.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }
}
