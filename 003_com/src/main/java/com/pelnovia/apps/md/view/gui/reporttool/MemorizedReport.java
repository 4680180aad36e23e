/*
 * Report generator whose configuration panel lists the book's memorized report specs, with buttons
 * to edit, rename and remove them. generate takes the selected spec, gets a GraphReportGenerator
 * for it and runs it. When the result is a Report, it is titled with the spec's name and linked
 * back to that generator. The list model is refilled from the book each time the panel is
 * requested and after each removal or rename, so it reflects the current memorized items.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MemorizedReport
  extends ReportGenerator
{

      /**
       * lmReport is the list's model; loadReports empties and refills it in place.
       */
      private JList reportList = new JList();
      private DefaultListModel lmReport = new DefaultListModel();
      private JButton removeButton;
      private JButton editButton;
      private JButton renameButton;

      public MemorizedReport(PelnoviaGUI mdGUI, AccountBook inBook)
      {
            super();
            this.setGUI(mdGUI);
            this.book=inBook;
      }

      @Override
      public String getName()
      {
            return mdGUI.getStr("memorized_reports");
      }

      private void loadReports()
      {
            lmReport.removeAllElements();
            for (ReportSpec reportInfo : book.getMemorizedItems().getMemorizedReports())
            {
                  lmReport.addElement(reportInfo);
            }
            reportList.setModel(lmReport);
      }

      /**
       * loadReports runs before the cached-panel check, so even a reused panel shows the current
       * specs. The panel is rebuilt only when forReset is true or no panel exists yet, and the
       * buttons are then recreated and added to the newly set-up panel.
       */
      @Override
      synchronized protected JPanel getConfigPanel(boolean forReset)
      {
            loadReports();
            if (!forReset && configPanel!=null)
                  return configPanel;
            setupConfigPanel(forReset);
            // The confirmation is asked before the selection is checked. After deleteItem, the
            // list is reloaded so the removed spec disappears.
            removeButton=new JButton(new MDAction(mdGUI, "remove")
                  {
                        @Override
                        public void actionPerformed(ActionEvent evt)
                        {
                              // REMOVE
                              if (!mdGUI.askQuestion(mdGUI.getStr("delete_mem_report_q")))
                                    return;

                              ReportSpec reportInfo = (ReportSpec)reportList.getSelectedValue();
                              if (reportInfo==null)
                                    return;

                              reportInfo.deleteItem();
                              loadReports();
                        }
                  });

            editButton=new JButton(new MDAction(mdGUI, "edit")
                        {
                              @Override
                              public void actionPerformed(ActionEvent evt)
                              {
                                    editReport();                                    
                              }
                        });
            renameButton=new JButton(new MDAction(mdGUI, "rename...")
                        {
                              @Override
                              public void actionPerformed(ActionEvent evt)
                              {
                                    editReportName();
                              }
                        });
            
            // The list spans rows 0 to 3 and takes all the free space. The strut in row 3 absorbs
            // the leftover height, keeping the three buttons stacked at the top.
            configPanel.add(new JScrollPane (reportList),
                        GridC.getc(0,0).wxy(1,1).fillboth().insets(10,10,10,10).rowspan(4));
            configPanel.add(editButton, GridC.getc(1,0).fillx().insets(10,0,0,10));
            configPanel.add(renameButton, GridC.getc(1,1).fillx().insets(10,0,0,10));
            configPanel.add(removeButton, GridC.getc(1,2).fillx().insets(10,0,0,10));
            configPanel.add(Box.createVerticalStrut(10), GridC.getc(1,3).wy(1));
            return configPanel;
      }

      @Override
      public void setParameters(SyncRecord params)
      {
            // The params are not used; this only makes sure the panel and its list are built.
            getConfigPanel();
      }

      private GraphReportGenerator getSelectedReportGenerator(ReportSpec reportInfo)
      {
            if (reportInfo==null)
                  return null;
            return GraphReportGenerator.getGenerator(reportInfo, mdGUI);
      }

      /**
       * Returns null when no spec is selected or no generator can be obtained for it.
       */
      public Object generate()
      {
            loadSettingsFromPreferences();
            ReportSpec reportInfo = (ReportSpec)reportList.getSelectedValue();
            if (reportInfo==null)
                  return null;
            GraphReportGenerator repGen = getSelectedReportGenerator(reportInfo);
            if (repGen==null)
                  return null;
            Object grObj =  repGen.generate();
            // Only Report results are retitled and linked; any other result is returned unchanged.
            if (grObj!=null && grObj instanceof Report)
            {
              ((Report)grObj).setTitle(reportInfo.getName());
              ((Report)grObj).setGenerator(repGen);
            }
            return grObj;
      }

      public String getSelectedItemName()
      {
            ReportSpec reportInfo = (ReportSpec)reportList.getSelectedValue();
            if (reportInfo==null)
                  return null;
            return reportInfo.getName();
      }
      
      public void editReport()
      {
            ReportSpec reportInfo = (ReportSpec)reportList.getSelectedValue();
            // A null selection gives a null generator, so nothing opens when the list is empty or
            // unselected.
            GraphReportGenerator repGen = getSelectedReportGenerator(reportInfo);
            if (repGen==null)
                  return;
            // edit the report
            BuildOneReportWindow win = new BuildOneReportWindow(this.mdGUI, null, repGen, null);
            win.setVisible(true);
      }
      
      public void editReportName()
      {
            ReportSpec reportInfo = (ReportSpec)reportList.getSelectedValue();
            if (reportInfo==null)
                  return;

            // The stored name is passed through getStrippedMemorizedName before it is shown. That
            // stripped form is both the dialog's default text and what the input is compared with,
            // so unchanged input does nothing.
            String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, reportInfo.getName());
            
            String newName = JOptionPane.showInputDialog(mdGUI.getStr("enter_rpt_name")+":\n\n  "+oldName+"\n", oldName);
            if (StringUtils.isBlank(newName))
                  return;
            if (newName.equals(oldName))
                  return;

            // this is a simple rename
            // NOTE: uniqueness of the new name is not verified
            reportInfo.setName(newName);
            // syncItem stores the renamed spec; the list is then reloaded to show the new name.
            reportInfo.syncItem();

            // reload
            loadReports();
            // find old one:
            for (Object updatedReportInfo : lmReport.toArray())
            {
                  if (updatedReportInfo.equals(reportInfo))
                  {
                        // found it:
                        reportList.setSelectedValue(updatedReportInfo, false);
                        break;
                  }
            }
      }
}
