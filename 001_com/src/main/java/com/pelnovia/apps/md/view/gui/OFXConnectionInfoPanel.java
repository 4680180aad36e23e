/*
 * Lays out nine caption and value rows for a financial institution's connection details and fills
 * them from an OnlineService passed to setFI. The rows are built once in the constructor, and
 * setFI only replaces the value texts, so the panel can be reused for another service or cleared
 * with null.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the financial institution behind an online banking connection: its name, address, phone
 * numbers, OFX server URL and when its profile was last updated.
 */
public class OFXConnectionInfoPanel extends JPanel {
  private final JLabel nameLabel = new JLabel();
  private final JLabel addrLabel = new JLabel();
  private final JLabel cityStateLabel = new JLabel();
  private final JLabel zipLabel = new JLabel();
  private final JLabel countryLabel = new JLabel();
  private final JLabel custPhoneLabel = new JLabel();
  private final JLabel techPhoneLabel = new JLabel();
  private final JLabel urlLabel = new JLabel();
  private final JLabel dateLabel = new JLabel();

  public OFXConnectionInfoPanel(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    MDStrings s = mdGUI.strings();
    addRow(0, s.olb_fi_name, nameLabel);
    addRow(1, s.olb_fi_addr, addrLabel);
    addRow(2, s.olb_fi_citystate, cityStateLabel);
    addRow(3, s.olb_fi_zip, zipLabel);
    addRow(4, s.olb_fi_ctry, countryLabel);
    addRow(5, s.olb_fi_cust_svc_phone, custPhoneLabel);
    addRow(6, s.olb_fi_tech_svc_phone, techPhoneLabel);
    addRow(7, s.olb_fi_url, urlLabel);
    addRow(8, s.olb_fi_dateup, dateLabel);
  }

  private void addRow(int row, String label, JLabel value) {
    // Captions sit right-aligned in column 0; values take column 1, which gets all the extra width
    // (wx 1.0) and keeps them left-aligned.
    add(new JLabel(label + ":"), GridC.getc(0, row).east().insets(2, 0, 2, 8));
    add(value, GridC.getc(1, row).wx(1.0f).west().insets(2, 0, 2, 0));
  }

  /** Shows the given service; null clears the fields. */
  public void setFI(OnlineService fi) {
    nameLabel.setText(fi == null ? "" : fi.getFIName());
    addrLabel.setText(fi == null ? "" : join(", ", fi.getFIAddress1(), fi.getFIAddress2(), fi.getFIAddress3()));
    cityStateLabel.setText(fi == null ? "" : join(", ", fi.getFICity(), fi.getFIState()));
    zipLabel.setText(fi == null ? "" : fi.getFIZip());
    countryLabel.setText(fi == null ? "" : fi.getFICountry());
    custPhoneLabel.setText(fi == null ? "" : fi.getCustServicePhone());
    techPhoneLabel.setText(fi == null ? "" : fi.getTechServicePhone());
    // the profile's URL, else the one the connection was set up with
    String url = fi == null ? "" : fi.getFIUrl();
    // The fallback applies only when a service is present; with none, url is already the empty
    // string.
    urlLabel.setText(StringUtils.isBlank(url) && fi != null ? fi.getBootstrapURLString() : url);
    long updated = fi == null ? 0 : fi.getDateUpdated();
    // getDateUpdated is passed to Date as milliseconds; zero or a negative value leaves the date
    // empty rather than showing the epoch.
    dateLabel.setText(updated <= 0 ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(updated)));
  }

  /**
   * Joins the non-blank parts, each trimmed, with sep only between them; for example " 12 Elm St",
   * "", "Unit 4" gives "12 Elm St, Unit 4", and all-blank parts give the empty string.
   */
  private static String join(String sep, String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (!StringUtils.isBlank(part)) {
        sb.append(sb.length() > 0 ? sep : "").append(part.trim());
      }
    }
    return sb.toString();
  }
}
