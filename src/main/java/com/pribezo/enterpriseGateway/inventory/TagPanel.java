/*
 * Shows one tag as an image with name, ID and time-to-live labels, plus an optional coloured
 * banner painted over the image. setTag reads the name, image and banner settings from the TagInfo
 * and the ID and timing from the Tag, then asks for a repaint. doLayout picks label fonts from the
 * panel width, and paint draws the banner with the font size and colour those two leave in fields.
 * The details, protocol-highlight and EPC display-mode setters only affect later setTag calls, so
 * set them before calling it.
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.swing.GUILabel;
import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TagPanel extends JPanel
{
  /**
   * Banner modes returned by getBannerMode; they pick which TagInfo keys supply the banner text
   * and colour.
   */
  public static final int NONE           = 0;
  public static final int APPEAR         = 1;
  public static final int DISAPPEAR      = 2;
  public static final int BANNER         = 3;

  /**
   * Windows in milliseconds: APPEAR applies within this long of discovery, DISAPPEAR when the time
   * to live falls below DISAPPEAR_TIME.
   */
  public static final int APPEAR_TIME    = 1200;
  public static final int DISAPPEAR_TIME = 1200;

  /**
   * Values for the constructor's formatType; any other value adds only the image label.
   */
  public static final int NAME_AT_TOP    = 0;
  public static final int NAME_AT_BOTTOM = 1;

  private Tag             tag;

  private JLabel          idLabel;

  private JLabel          nameLabel;

  private JLabel          dateLabel;

  private GUILabel        imageLabel;

  private String          bannerText;

  private int             bannerMode;

  private Color           bannerColor;

  /**
   * Set by doLayout and read by paintBannerText, so a banner painted before the first layout gets
   * font size 0.
   */
  private int             fontSize;

  private Image           defaultImage;

  private boolean         isDetailsEnabled      = true;

  private boolean         isProtocolHiliteEnabled = false;

  private int             epcDisplayMode;

  public TagPanel(int formatType)
  {
    setLayout(new BorderLayout());
    setOpaque(false);

    imageLabel = new GUILabel(null, 0, 0);
    imageLabel.setOpaque(false);

    nameLabel = new JLabel(GatewayUtils.mt, SwingConstants.CENTER);
    nameLabel.setOpaque(false);

    idLabel = new JLabel(GatewayUtils.mt, SwingConstants.CENTER);
    idLabel.setOpaque(false);

    dateLabel = new JLabel(GatewayUtils.mt, SwingConstants.CENTER);
    dateLabel.setOpaque(false);

    add(imageLabel, BorderLayout.CENTER);

    // Only this layout adds dateLabel, so with NAME_AT_BOTTOM the time-to-live text is set but
    // never shown.
    if (formatType == NAME_AT_TOP)
    {
      JPanel p = new JPanel();
      p.setOpaque(false);
      p.setLayout(new BorderLayout());

      p.add(nameLabel, BorderLayout.NORTH);
      p.add(idLabel, BorderLayout.SOUTH);

      add(p, BorderLayout.NORTH);
      
      add(dateLabel, BorderLayout.SOUTH);
    }

    if (formatType == NAME_AT_BOTTOM)
    {
      JPanel p = new JPanel();
      p.setOpaque(false);
      p.setLayout(new BorderLayout());

      p.add(nameLabel, BorderLayout.NORTH);
      p.add(idLabel, BorderLayout.SOUTH);

      add(p, BorderLayout.SOUTH);
    }

    defaultImage = Utilities.getImage(this, "icons", "alien_large.gif");
  }

  public GUILabel getImageLabel()
  {
    return imageLabel;
  }

  public JLabel getNameLabel()
  {
    return nameLabel;
  }

  public JLabel getIDLabel()
  {
    return idLabel;
  }

  public JLabel getDateLabel()
  {
    return dateLabel;
  }
  
  protected void setDetailsEnabled(boolean isEnabled)
  {
    this.isDetailsEnabled = isEnabled;
  }
  
  protected void setProtocolHiliteEnabled(boolean isEnabled)
  {
    isProtocolHiliteEnabled = isEnabled;
  }
  
  protected void setEPCDisplayMode(int epcDisplayMode)
  {
    this.epcDisplayMode = epcDisplayMode;
  }

  public void setTag(Tag tag, TagInfo tagni)
  {
    this.tag = tag;

    String s;

    boolean found_image = false;

    try
    {
      // A null TagInfo or a missing NAME lands in the catch and clears the name.
      s = (String) tagni.get("NAME");

      if (s == null) throw new Exception();

      nameLabel.setText(s);

      found_image = true;
    }
    catch (Exception ex)
    {
      nameLabel.setText(GatewayUtils.mt);
    }

    // With no tag, the labels and image are cleared and the banner is dropped, but the protocol
    // border is left as it is.
    if (tag == null)
    {
      idLabel.setText(GatewayUtils.mt);

      imageLabel.setImage(null);
      
      dateLabel.setText(GatewayUtils.spc);

      bannerText = null;

      revalidate();
      repaint();

      return;
    }

    idLabel.setText(PreferencesEffects.reformatEPC(tag.getTagID(), epcDisplayMode));

    found_image = true;

    try
    {
      s = (String) TagCollectionManager.getTagInfoValue(tagni, "IMAGE", null);

      Image image2 = TagCollectionManager.getImage(this, s, true);

      // The identity check skips setImage when the same image is already showing.
      if (imageLabel.getImage() != image2) imageLabel.setImage(image2);
    }
    catch (Exception ex)
    {
      // found_image is already true here, so a failed image lookup shows the bundled default
      // image.
      if (found_image)
      {
        if (imageLabel.getImage() != defaultImage) imageLabel.setImage(defaultImage);
      }
      else
      {
        imageLabel.setImage(null);
      }
    }

    if (isDetailsEnabled == true)
    {
      try
      {
        long ticks = tag.getTimeToLive();

        // Align to 10 msec intervals to eliminate bouncing digit.
        int milli_secs = 10 * (int) (ticks / 10);

        String secs = GatewayUtils.mt + (milli_secs / 1000.0);

        int dotIndex = secs.indexOf(".");

        if (dotIndex <= 0) secs += ".00";

        if (dotIndex == (secs.length() - 2)) secs += "0";

        secs += " secs";

        dateLabel.setText(secs);
      }
      catch (Exception ex)
      {
        dateLabel.setText(GatewayUtils.spc);
      }
    }
    
    if (isProtocolHiliteEnabled == true)
    {
      try
      {
        // Protocol 0 gets a blue border, 2 gets green, and any other value gets red, all 3 pixels
        // wide.
        if (tag.getProtocol() == 0)
          imageLabel.setBorder(BorderFactory.createLineBorder(Color.blue, 3));
        else if (tag.getProtocol() == 2)
          imageLabel.setBorder(BorderFactory.createLineBorder(Color.green, 3));
        else
          imageLabel.setBorder(BorderFactory.createLineBorder(Color.red, 3));
      }
      
      catch (Exception ex)
      {
        imageLabel.setBorder(null);
      }
    }

    try
    {
      // If getBannerMode throws, the previous banner text, mode and colour stay as they were.
      bannerMode = getBannerMode(tag, tagni);

      bannerText = null;
      String bannerColorStr = null;
      bannerColor = Color.white;

      if (bannerMode == APPEAR)
      {
        bannerText  = (String) TagCollectionManager.getTagInfoValue(tagni, "APPEAR-TEXT",       null);
        bannerColorStr = (String) TagCollectionManager.getTagInfoValue(tagni, "APPEAR-TEXT-COLOR", "#00ff00");
      }

      if (bannerMode == DISAPPEAR)
      {
        bannerText  = (String) TagCollectionManager.getTagInfoValue(tagni, "DISAPPEAR-TEXT",       null);
        bannerColorStr = (String) TagCollectionManager.getTagInfoValue(tagni, "DISAPPEAR-TEXT-COLOR", "#ff0000");
      }

      if (bannerMode == BANNER)
      {
        bannerText  = (String) TagCollectionManager.getTagInfoValue(tagni, "BANNER-TEXT",       null);
        bannerColorStr = (String) TagCollectionManager.getTagInfoValue(tagni, "BANNER-TEXT-COLOR", "#0000ff");
      }

      // An invalid colour string throws here after bannerText is set, so the text stays with the
      // white fallback colour. In NONE mode the colour string is null, the decode throws, and the
      // banner stays off.
      bannerColor = Color.decode(bannerColorStr);

      // A missing text makes this throw, and the empty catch leaves bannerText null, so no banner
      // is drawn.
      if (bannerText.equals(GatewayUtils.mt)) bannerText = null;
    }
    catch (Exception ex)
    {
    }

    revalidate();
    repaint();
  }

  public Tag getTag()
  {
    return tag;
  }

  /**
   * Example: a tag found 500 ms ago whose TagInfo has APPEAR-TEXT gives APPEAR. Otherwise, a time
   * to live of 800 ms with DISAPPEAR-TEXT gives DISAPPEAR. Any other tag gives BANNER, even
   * without BANNER-TEXT, and setTag then leaves the banner off.
   */
  public int getBannerMode(Tag tag, TagInfo tagni)
  {
    if ((tag == null) || (tagni == null)) return NONE;

    long msecs = System.currentTimeMillis() - tag.getHostDiscoverTime();

    if ((msecs < APPEAR_TIME)
        && (TagCollectionManager.getTagInfoValue(tagni, "APPEAR-TEXT", null) != null)) return APPEAR;

    msecs = tag.getTimeToLive();

    if ((msecs < DISAPPEAR_TIME)
        && (TagCollectionManager.getTagInfoValue(tagni, "DISAPPEAR-TEXT", null) != null)) return DISAPPEAR;

    return BANNER;
  }

  public void doLayout()
  {
    super.doLayout();

    int w = getWidth();

    // Widths: under 100 gives 9, 100 to 200 gives 10, 201 to 400 gives 12, over 400 gives 24. The
    // ID font is four fifths of this, rounded down, so 12 gives 9 and 24 gives 19.
    fontSize = 10;

    if (w < 100) fontSize = 9;

    if (w > 200) fontSize = 12;

    if (w > 400) fontSize = 24;

    nameLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD, fontSize));

    idLabel.setFont(new Font(GatewayUtils.sserif, Font.ITALIC, (fontSize * 4) / 5));

    dateLabel.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, fontSize));
  }

  public void paint(Graphics g)
  {
    super.paint(g);

    // Drawn after super.paint so the banner sits on top of the child labels.
    if (bannerText != null) paintBannerText(g, bannerText);
  }

  public void paintBannerText(Graphics g, String s)
  {
    // Half the label font size, doubled above 600 pixels wide: a 700-pixel panel has fontSize 24,
    // so fs becomes 12 and then 24.
    int fs = fontSize / 2;

    if (getWidth() > 600) fs *= 2;

    g.setFont(new Font(GatewayUtils.sserif, Font.BOLD, fs));

    FontMetrics fm = g.getFontMetrics();

    int tw = fm.stringWidth(s);

    // The box is a quarter wider than the text and centred: text 80 wide in a 300-pixel panel
    // gives a 100-wide box at x 100, with the text at x 110.
    int w = (tw * 5) / 4;

    int h = fm.getHeight();

    int x = (getWidth() / 2) - (w / 2);

    // The box's bottom edge sits 5 pixels above the bottom of the image label.
    int y = imageLabel.getY() + imageLabel.getHeight() - h - 5;

    g.setColor(bannerColor);

    g.fillRect(x, y, w, h);

    g.setColor(Color.white);

    g.drawRect(x, y, w, h);

    x = (getWidth() / 2) - (tw / 2);

    // Baseline placed three quarters down the box so the text sits inside it.
    y += (h * 3) / 4;

    g.drawString(s, x, y);
  }
}
