/*
 * Lets the user choose how the tag grid is drawn (details, side gauge and its persist-or-RSSI
 * graphic, highlighting) and how EPCs are shown, and offers a static helper that formats an EPC
 * hex string for one of those display modes. displayPreferences copies the stored Preferences
 * values into the widgets while isAdjusting is set, so actionPerformed ignores any events that
 * arrive during that update. Every later widget action writes the state of every widget back to
 * Preferences in one pass and then saves them. The EPC mode numbers are shared by the radio
 * buttons, the stored preference and reformatEPC.
 */
package com.pribezo.enterpriseGateway.preferences;

import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.util.Converters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Provides a GUI for configuring visual effect options on the preferences panel.
 */
public class PreferencesEffects extends GUIPreferencePanel implements ActionListener
{
    // EPC display modes
    public static final int     EPC_DISPLAY_BYTES       = 0; // display as hex bytes
    /**
     * These numbers are what gets stored under EPC_DISPLAY_MODE and what selectEPCDisplayMode and
     * reformatEPC switch on, so renumbering them changes the meaning of values that are already
     * saved.
     */
    public static final int     EPC_DISPLAY_WORDS       = 1; // display as hex words
    public static final int     EPC_DISPLAY_ASCII       = 2; // display as ASCII
    public static final int     EPC_DISPLAY_UPC         = 3; // display unchanged

    // Preference names
    public static final String STARFIELD_MODE                = "StarField";
    /**
     * The key strings are the names saved in Preferences, so renaming one orphans any value
     * already stored under the old name.
     */
    public static final String TAGGRID_DETAILS               = "TagGrid_Details";
    public static final String TAGGRID_SHOW_SIDE_GAUGE       = "TagGrid_SideGauge";
    public static final String TAGGRID_GRAPHIC_PERSIST       = "TagGrid_GraphicPersist";
    public static final String TAGGRID_GRAPHIC_RSSI          = "TagGrid_GraphicRSSI";
    public static final String TAGGRID_HILITE_ALIEN_TAGS     = "TagGrid_HiliteAlien";
    public static final String EPC_DISPLAY_MODE              = "EPC_DisplayMode";

    // Default values for preferences
    public static final   boolean DEFAULT_TAGGRID_DETAILS              = true;
    /**
     * These defaults are used when a key has never been stored and by the restore-defaults button;
     * the side gauge default is only used by that button, because displayPreferences derives a
     * missing side gauge setting instead.
     */
    public static final   boolean DEFAULT_TAGGRID_SHOW_SIDE_GAUGE      = true;
    public static final   boolean DEFAULT_TAGGRID_GRAPHIC_PERSIST      = true;
    public static final   boolean DEFAULT_TAGGRID_GRAPHIC_RSSI         = false;
    public static final   int     DEFAULT_EPC_DISPLAY_MODE             = EPC_DISPLAY_WORDS;
    public static final   boolean DEFAULT_TAGGRID_HILITE_ALIEN_TAGS    = false;

    // Stored references
    private GatewayWindow gatewayWindow;

    // GUI components
    private JCheckBox  taggridDetailsCheckBox;
    private JCheckBox  taggridShowSideGaugeCheckBox;
    /**
     * The persist and RSSI radios share one ButtonGroup, and both are enabled only while the side
     * gauge checkbox is ticked.
     */
    private JRadioButton taggridGraphicPersistRadio;
    private JRadioButton taggridGraphicRSSIRadio;
    private JCheckBox  taggridHiliteAlienCheckBox;
    private JRadioButton epcDisplayBytesRadio;
    private JRadioButton epcDisplayWordsRadio;
    private JRadioButton epcDisplayASCIIRadio;
    private JRadioButton epcDisplayUPCRadio;
    private JButton defaultButton;

    // true while the widgets are being updated from the preferences
    private boolean isAdjusting = false;


    /**
     * Creates a preference panel to configure visual effect options.
     *
     * @param gatewayWindow    the top level window to which our preference panel is "attached".
     */
    public PreferencesEffects(GatewayWindow gatewayWindow)
    {
        setName(Messages.getString("PreferencesEffects.Title"));
        this.gatewayWindow = gatewayWindow;

        // The two instruction strings are joined with no separator, so any spacing between them
        // has to come from the message texts.
        StringBuffer tempBuf = new StringBuffer();
        tempBuf.append(Messages.getString("PreferencesEffects.Instructions1"));
        tempBuf.append(Messages.getString("PreferencesEffects.Instructions2"));
        setDescription(tempBuf.toString());

        getMainPanel().setLayout(new BorderLayout());
        getMainPanel().add(createOptions(), BorderLayout.CENTER);
    } // PreferencesEffects


    /**
     * Create and lay out the components of the options panel.
     *
     * @return            the options panel.
     */
    private Component createOptions()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 5, 20, 5));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        // A single Insets object with a 30-pixel left margin is shared by every radio button to
        // indent them under their heading.
        Insets radioMargin = new Insets(0, 30, 0, 0);  // slightly indent radio-buttons

        // create "Tag grid details" checkbox
        // ==================================

        taggridDetailsCheckBox = new JCheckBox(Messages.getString("PreferencesEffects.TagDetails"));
        taggridDetailsCheckBox.addActionListener(this);
        taggridDetailsCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        topPanel.add(taggridDetailsCheckBox);

        taggridShowSideGaugeCheckBox = new JCheckBox(
                Messages.getString("PreferencesEffects.ShowSideGauge"));
        taggridShowSideGaugeCheckBox.addActionListener(this);
        taggridShowSideGaugeCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        topPanel.add(taggridShowSideGaugeCheckBox);

        // The group makes persist and RSSI mutually exclusive, so selecting one clears the other.
        ButtonGroup taggridRadioButtons = new ButtonGroup();
        taggridGraphicPersistRadio = new JRadioButton(
                Messages.getString("PreferencesEffects.GraphicPersistTime"));
        taggridGraphicPersistRadio.addActionListener(this);
        taggridGraphicPersistRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        taggridGraphicPersistRadio.setMargin(radioMargin);
        taggridRadioButtons.add(taggridGraphicPersistRadio);
        topPanel.add(taggridGraphicPersistRadio);

        taggridGraphicRSSIRadio = new JRadioButton(Messages.getString("PreferencesEffects.GraphicRSSI"));
        taggridGraphicRSSIRadio.addActionListener(this);
        taggridGraphicRSSIRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        taggridGraphicRSSIRadio.setMargin(radioMargin);
        taggridRadioButtons.add(taggridGraphicRSSIRadio);
        topPanel.add(taggridGraphicRSSIRadio);

        taggridHiliteAlienCheckBox = new JCheckBox(Messages.getString("PreferencesEffects.HighlightAlien"));
        taggridHiliteAlienCheckBox.addActionListener(this);
        taggridHiliteAlienCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The highlight checkbox is always created and wired, but it is only shown when the
        // EnableDynAuth preference is true at construction time; actionPerformed still saves its
        // state when it is hidden.
        if (Preferences.get("EnableDynAuth", false)) {
            topPanel.add(taggridHiliteAlienCheckBox);
        }

        // create "EPCdisplay" radio buttons
        // =================================

        JLabel epcDisplayLabel = new JLabel(Messages.getString("PreferencesEffects.EPCDisplay"));
        topPanel.add(epcDisplayLabel);

        // A separate group keeps exactly one EPC mode selectable, independent of the tag grid
        // radios.
        ButtonGroup epcDisplayRadios = new ButtonGroup();

        epcDisplayBytesRadio = new JRadioButton(Messages.getString("PreferencesEffects.EPCDisplay.Bytes"));
        epcDisplayBytesRadio.addActionListener(this);
        epcDisplayBytesRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        epcDisplayBytesRadio.setMargin(radioMargin);
        epcDisplayRadios.add(epcDisplayBytesRadio);
        topPanel.add(epcDisplayBytesRadio);

        epcDisplayWordsRadio = new JRadioButton(Messages.getString("PreferencesEffects.EPCDisplay.Words"));
        epcDisplayWordsRadio.addActionListener(this);
        epcDisplayWordsRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        epcDisplayWordsRadio.setMargin(radioMargin);
        epcDisplayRadios.add(epcDisplayWordsRadio);
        topPanel.add(epcDisplayWordsRadio);

        epcDisplayASCIIRadio = new JRadioButton(Messages.getString("PreferencesEffects.EPCDisplay.ASCII"));
        epcDisplayASCIIRadio.addActionListener(this);
        epcDisplayASCIIRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        epcDisplayASCIIRadio.setMargin(radioMargin);
        epcDisplayRadios.add(epcDisplayASCIIRadio);
        topPanel.add(epcDisplayASCIIRadio);

        epcDisplayUPCRadio = new JRadioButton(Messages.getString("PreferencesEffects.EPCDisplay.UPC"));
        epcDisplayUPCRadio.addActionListener(this);
        epcDisplayUPCRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        epcDisplayUPCRadio.setMargin(radioMargin);
        epcDisplayRadios.add(epcDisplayUPCRadio);
        topPanel.add(epcDisplayUPCRadio);

        panel.add(topPanel, BorderLayout.NORTH);

        // create default button
        defaultButton = new JButton(Messages.getString("PreferencesEffects.Button.RestoreDefaults"));
        defaultButton.addActionListener(this);
        panel.add(defaultButton, BorderLayout.SOUTH);

        return panel;
    } // createOptions


    /**
     * Update the visual effect configuration widgets with current values.
     *
     * @param  optionaldata
     * 
     * This argument isn't used, and you can pass null.
     */
    public void displayPreferences(Object optionaldata)
    {
        // While this flag is true actionPerformed returns immediately, so setting widgets here can
        // never write half-updated values back to Preferences.
        isAdjusting = true;

        taggridDetailsCheckBox.setSelected(Preferences.get(TAGGRID_DETAILS, DEFAULT_TAGGRID_DETAILS));

        boolean showGauge = false;
        boolean showPersist = Preferences.get(TAGGRID_GRAPHIC_PERSIST,
                                              DEFAULT_TAGGRID_GRAPHIC_PERSIST);
        boolean showRSSI = Preferences.get(TAGGRID_GRAPHIC_RSSI, DEFAULT_TAGGRID_GRAPHIC_RSSI);

        // Set the side gauge from preferences, if possible, ....
        String sideGaugeShowPrefValue = Preferences.get(TAGGRID_SHOW_SIDE_GAUGE, GatewayUtils.mt);
        // With no stored gauge value, a stored persist of true and RSSI of false gives gauge true
        // and persist true. A persist of false with RSSI true gives gauge false, persist false and
        // RSSI true. Both false gives gauge false with persist true.
        if (sideGaugeShowPrefValue.equals(GatewayUtils.mt)) {
            // ... else if no "show side gauge" setting was stored yet, derive it
            // from the persist graphic setting.
            showGauge = showPersist;
            showPersist = !showRSSI;
        } else {
            // ... else use previous "show side gauge" setting
            showGauge = sideGaugeShowPrefValue.equalsIgnoreCase("true");

        }

        taggridShowSideGaugeCheckBox.setSelected(showGauge);
        taggridGraphicPersistRadio.setSelected(showPersist);
        // RSSI is set after persist, so if both are stored as true, the ButtonGroup leaves RSSI as
        // the selected radio.
        taggridGraphicRSSIRadio.setSelected(showRSSI);

        // The graphic radios are only usable when the side gauge is shown, matching the enablement
        // that actionPerformed applies after each change.
        taggridGraphicPersistRadio.setEnabled(showGauge);
        taggridGraphicRSSIRadio.setEnabled(showGauge);

        taggridHiliteAlienCheckBox.setSelected(Preferences.get(TAGGRID_HILITE_ALIEN_TAGS,
                                                               DEFAULT_TAGGRID_HILITE_ALIEN_TAGS));

        // A stored mode outside 0 to 3 falls into the default branch of selectEPCDisplayMode and
        // leaves the EPC radios as they were.
        selectEPCDisplayMode(Preferences.get(EPC_DISPLAY_MODE, DEFAULT_EPC_DISPLAY_MODE));

        isAdjusting = false;
    } // displayPreferences


    /**
     * Set the selected EPC display button within the group
     *
     * <UL>
     *     <LI> 0: EPC_DISPLAY_BYTES (display as bytes)
     *     <LI> 1: EPC_DISPLAY_WORDS (display as words)
     *     <LI> 2: EPC_DISPLAY_ASCII (display as ASCII)
     *     <LI> 3: EPC_DISPLAY_UPC (display as UPC)
     * </UL>
     */
    private void selectEPCDisplayMode(int chosenDisplayMode)
    {
        // Only the matching radio is selected; the ButtonGroup clears the others, and an unknown
        // value changes nothing.
        switch (chosenDisplayMode) {
        case EPC_DISPLAY_BYTES:
            epcDisplayBytesRadio.setSelected(true);
            break;

        case EPC_DISPLAY_WORDS:
            epcDisplayWordsRadio.setSelected(true);
            break;

        case EPC_DISPLAY_ASCII:
            epcDisplayASCIIRadio.setSelected(true);
            break;

        case EPC_DISPLAY_UPC:
            epcDisplayUPCRadio.setSelected(true);
            break;

        default:
            break;
        }
    } // selectEPCDisplayMode


    /**
     * Called when any effect button is pressed.
     */
    public void actionPerformed(ActionEvent e)
    {
        // This ignores events fired while displayPreferences is filling in the widgets.
        if (isAdjusting) {
            return;
        }
        Object forWhom = e.getSource();

        // Persist is set true before RSSI is set false, so the group ends with persist selected;
        // the values are then saved by the code that follows, like any other change.
        if (forWhom == defaultButton) {
            // restore default values
            taggridDetailsCheckBox.setSelected(DEFAULT_TAGGRID_DETAILS);
            taggridShowSideGaugeCheckBox.setSelected(DEFAULT_TAGGRID_SHOW_SIDE_GAUGE);
            taggridGraphicPersistRadio.setSelected(DEFAULT_TAGGRID_GRAPHIC_PERSIST);
            taggridGraphicRSSIRadio.setSelected(DEFAULT_TAGGRID_GRAPHIC_RSSI);
            taggridHiliteAlienCheckBox.setSelected(DEFAULT_TAGGRID_HILITE_ALIEN_TAGS);
            selectEPCDisplayMode(DEFAULT_EPC_DISPLAY_MODE);
        }

        // Every action saves all settings, not just the widget that fired, so the stored values
        // always mirror the whole panel.
        Preferences.set(TAGGRID_DETAILS, taggridDetailsCheckBox.isSelected());
        Preferences.set(TAGGRID_SHOW_SIDE_GAUGE, taggridShowSideGaugeCheckBox.isSelected());
        Preferences.set(TAGGRID_GRAPHIC_PERSIST, taggridGraphicPersistRadio.isSelected());
        Preferences.set(TAGGRID_GRAPHIC_RSSI, taggridGraphicRSSIRadio.isSelected());
        Preferences.set(TAGGRID_HILITE_ALIEN_TAGS, taggridHiliteAlienCheckBox.isSelected());

        // If no EPC radio is selected, the previously stored EPC_DISPLAY_MODE is kept unchanged.
        if (epcDisplayBytesRadio.isSelected()) {
            Preferences.set(EPC_DISPLAY_MODE, EPC_DISPLAY_BYTES);
        } else if (epcDisplayWordsRadio.isSelected()) {
            Preferences.set(EPC_DISPLAY_MODE, EPC_DISPLAY_WORDS);
        } else if (epcDisplayASCIIRadio.isSelected()) {
            Preferences.set(EPC_DISPLAY_MODE, EPC_DISPLAY_ASCII);
        } else if (epcDisplayUPCRadio.isSelected()) {
            Preferences.set(EPC_DISPLAY_MODE, EPC_DISPLAY_UPC);
        }

        // Without this write the values set above stay in memory only and are not saved.
        Preferences.write();

        // Make the appropriate side gauge radios selectable
        taggridGraphicPersistRadio.setEnabled(taggridShowSideGaugeCheckBox.isSelected());
        taggridGraphicRSSIRadio.setEnabled(taggridShowSideGaugeCheckBox.isSelected());
    } // actionPerformed


    /**
     * Reformats an EPC for display as set by EPC preference display in Options-> Effects.
     * 
     * @param epc The text representing the tag information.
     * @param displayType The Gateway display mode identifier.
     * @return The text after formatting is applied.
     */
    public static String reformatEPC(String epc, int displayType)
    {
        // A null EPC becomes an empty string, so callers can show it without a null check.
        if (epc == null) {
            return "";
        }
        switch (displayType) {
        case EPC_DISPLAY_BYTES:
            // Display in hex bytes
            byte[] bytes = Converters.fromHexString(epc);
            String bytesDisplay = Converters.toHexString(bytes, " ", false);
            return bytesDisplay;

        case EPC_DISPLAY_ASCII:
            // Display in ASCII
            bytes = Converters.fromHexString(epc);
            // The decoded bytes become characters using the platform default charset, so bytes
            // that are not text show as unreadable characters.
            String asciiDisplay = new String(bytes);
            return asciiDisplay;

        // UPC mode does no hex parsing and returns the input exactly as given.
        case EPC_DISPLAY_UPC:
            // Display as UPC
            return epc;

        // Any unknown displayType falls through to the words format, which is also
        // DEFAULT_EPC_DISPLAY_MODE.
        default:
        case EPC_DISPLAY_WORDS:
            // Display in hex words
            bytes = Converters.fromHexString(epc);
            String wordsDisplay = Converters.toHexString(bytes, " ", true);
            return wordsDisplay;

        }
    } // reformatEPC
}
