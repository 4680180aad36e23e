/*
 * Lays out a check in the top third of a page slot and one or two voucher stubs in the thirds
 * below it, placing each text field by a stored per-check-type position. refreshProperties loads
 * the positions and flags from prefs, resetting the stored Y positions once on first use.
 * printCheckOnPage splits the slot, draws the check fields and calls printVoucher for each voucher
 * band. initConfigComponent builds check boxes and sliders whose changes land in the fields
 * through the listeners and valueUpdated, and saveSettings writes the same fields back under the
 * keys refreshProperties reads.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSlider;

/**
 * Prints checks followed by one or two voucher stubs.
 */
public class VoucherCheckRenderer extends CheckRenderer {
    /**
     * Number of slots the page height is divided into, loaded with a default of 1; it must be at
     * least 1 because printCheckOnPage divides the page height by it.
     */
    private int checksPerPage;
    /**
     * Light gray used only in preview mode to shade the check third of each slot.
     */
    private Color voucherBackGroundColor = new Color(230,230,230);
    private boolean printMemo;
    private boolean printAddress;
    private boolean printSecondVoucher;
    /**
     * X positions are in units of 1/200 of the slot width and Y positions in units of 1/100 of one
     * third of the slot height, so dateLocX 165 places the date at 0.825 of the width.
     */
    private int dateLocX;
    private int dateLocY;
    private int payeeLocX;
    private int payeeLocY;
    private int memoLocX;
    private int memoLocY;
    private int amountNumLocX;
    private int amountNumLocY;
    private int amountTextLocX;
    private int amountTextLocY;
    private int payeeAddressLocX;
    private int payeeAddressLocY;
    /**
     * Voucher positions are relative to the top of whichever voucher band is being drawn, so both
     * vouchers share one set of positions and look alike.
     */
    private int voucherPayeeLocX;
    private int voucherPayeeLocY;
    private int voucherPayeeAddressLocX;
    private int voucherPayeeAddressLocY;
    private int voucherDateLocX;
    private int voucherDateLocY;
    private int voucherCategoryX;
    private int voucherCategoryY;
    private int voucherAmount1NumX;
    private int voucherAmount1NumY;
    private int voucherAccountX;
    private int voucherAccountY;
    private int voucherMemoX;
    private int voucherMemoY;
    private int voucherAmount2NumX;
    private int voucherAmount2NumY;
    /**
     * Slider references are kept so valueUpdated can tell, by identity, which slider produced a
     * change.
     */
    private JSlider dateLocXSlider;
    private JSlider dateLocYSlider;
    private JSlider payeeLocXSlider;
    private JSlider payeeLocYSlider;
    private JSlider memoLocXSlider;
    private JSlider memoLocYSlider;
    private JSlider amountNumLocXSlider;
    private JSlider amountNumLocYSlider;
    private JSlider amountTextLocXSlider;
    private JSlider amountTextLocYSlider;
    private JSlider payeeAddressLocXSlider;
    private JSlider payeeAddressLocYSlider;
    private JSlider voucherPayeeLocXSlider;
    private JSlider voucherPayeeLocYSlider;
    private JSlider voucherPayeeAddressLocXSlider;
    private JSlider voucherPayeeAddressLocYSlider;
    private JSlider voucherDateLocXSlider;
    private JSlider voucherDateLocYSlider;
    private JSlider voucherCategoryXSlider;
    private JSlider voucherCategoryYSlider;
    private JSlider voucherAmount1NumXSlider;
    private JSlider voucherAmount1NumYSlider;
    private JSlider voucherAccountXSlider;
    private JSlider voucherAccountYSlider;
    private JSlider voucherMemoXSlider;
    private JSlider voucherMemoYSlider;
    private JSlider voucherAmount2NumXSlider;
    private JSlider voucherAmount2NumYSlider;

    /**
     * All setup is left to the base class; the position fields stay zero until refreshProperties
     * runs.
     */
    public VoucherCheckRenderer(PelnoviaGUI mdGUI, CurrencyType currType, int checkType) {
        super(mdGUI, currType, checkType);
    }

    @Override
    public int getMaxChecksPerPage() {
        // Returns the value loaded from the settings, so the caller pages checks by the user's
        // setting rather than by any measured fit.
        return checksPerPage;
    }


    // reset a stored Y position setting to its correct default
    private final void recalibrateYVal(String prefTag, int correctVal) {
        // Overwrites the stored value for the current check type only, discarding whatever the
        // user had set for it.
        prefs.setCheckSetting(checkType, prefTag, correctVal);
    }

    /**
     * Keep these numbers equal to the Y defaults in refreshProperties; print.addrloc.y and every X
     * setting are left as they are.
     */
    private final void recalibrateConfig() {
        recalibrateYVal("print.dateloc.y", 21);
        recalibrateYVal("print.payeeloc.y", 36);
        recalibrateYVal("print.memoloc.y",  78);
        recalibrateYVal("print.amountnumloc.y", 36);
        recalibrateYVal("print.amounttextloc.y",45);
        recalibrateYVal("print.voucher_payee_loc.y",12);
        recalibrateYVal("print.voucher_payee_address_loc.y",  75);
        recalibrateYVal("print.voucher_date_loc.y", 12);
        recalibrateYVal("print.voucher_category.y", 18);
        recalibrateYVal("print.voucher_amount1_num.y", 18);
        recalibrateYVal("print.voucher_amount2_num.y", 90);
        recalibrateYVal("print.voucher_account.y",  90);
        recalibrateYVal("print.voucher_memo.y",  90);                
    }


    @Override
    protected void refreshProperties() {
        // Base class settings load first, before any of the check-type settings below are read.
        super.refreshProperties();
        // reset the Y positions once for settings older than version 1
        if (prefs.getIntSetting("voucher_check_version",0)<1) {
            recalibrateConfig();
            // Storing version 1 makes later calls skip the reset, so user adjustments made after
            // it survive; the flag is read and written with the plain setting calls, not the
            // per-check-type ones used for the positions.
            prefs.setSetting("voucher_check_version",1L);
        }
        // Each read falls back to the given default when nothing is stored for this check type, so
        // a fresh check type starts from these positions.
        dateLocX           = prefs.getCheckIntSetting(checkType, "print.dateloc.x",165);
        dateLocY           = prefs.getCheckIntSetting(checkType, "print.dateloc.y",21);
        payeeLocX          = prefs.getCheckIntSetting(checkType, "print.payeeloc.x",25);
        payeeLocY          = prefs.getCheckIntSetting(checkType, "print.payeeloc.y",36);
        memoLocX           = prefs.getCheckIntSetting(checkType, "print.memoloc.x", 16);
        memoLocY           = prefs.getCheckIntSetting(checkType, "print.memoloc.y", 78);
        amountNumLocX      = prefs.getCheckIntSetting(checkType, "print.amountnumloc.x", 162);
        amountNumLocY      = prefs.getCheckIntSetting(checkType, "print.amountnumloc.y", 36);
        amountTextLocX     = prefs.getCheckIntSetting(checkType, "print.amounttextloc.x",10);
        amountTextLocY     = prefs.getCheckIntSetting(checkType, "print.amounttextloc.y",45);
        payeeAddressLocX   = prefs.getCheckIntSetting(checkType, "print.addrloc.x",35);
        payeeAddressLocY   = prefs.getCheckIntSetting(checkType, "print.addrloc.y",72);
        voucherPayeeLocX   = prefs.getCheckIntSetting(checkType, "print.voucher_payee_loc.x", 13);
        voucherPayeeLocY         = prefs.getCheckIntSetting(checkType, "print.voucher_payee_loc.y", 12);
        voucherPayeeAddressLocX     = prefs.getCheckIntSetting(checkType,  "print.voucher_payee_address_loc.x", 90);
        voucherPayeeAddressLocY    = prefs.getCheckIntSetting(checkType,  "print.voucher_payee_address_loc.y", 75);
        voucherDateLocX    = prefs.getCheckIntSetting(checkType, "print.voucher_date_loc.x",116);
        voucherDateLocY    = prefs.getCheckIntSetting(checkType, "print.voucher_date_loc.y",12);
        voucherCategoryX   = prefs.getCheckIntSetting(checkType, "print.voucher_category.x",  8);
        voucherCategoryY   = prefs.getCheckIntSetting(checkType, "print.voucher_category.y", 18);
        voucherAmount1NumX = prefs.getCheckIntSetting(checkType, "print.voucher_amount1_num.x", 160);
        voucherAmount1NumY = prefs.getCheckIntSetting(checkType, "print.voucher_amount1_num.y", 18);
        voucherAccountX    = prefs.getCheckIntSetting(checkType, "print.voucher_account.x",  5);
        voucherAccountY    = prefs.getCheckIntSetting(checkType, "print.voucher_account.y", 90);
        voucherMemoX       = prefs.getCheckIntSetting(checkType, "print.voucher_memo.x", 65);
        voucherMemoY       = prefs.getCheckIntSetting(checkType, "print.voucher_memo.y", 90);
        voucherAmount2NumX = prefs.getCheckIntSetting(checkType, "print.voucher_amount2_num.x", 160);
        voucherAmount2NumY = prefs.getCheckIntSetting(checkType, "print.voucher_amount2_num.y",90);
        printMemo          = prefs.getCheckBoolSetting(checkType, "print.show_memo",true);
        printAddress       = prefs.getCheckBoolSetting(checkType, "print.show_address",false);
        printSecondVoucher = prefs.getCheckBoolSetting(checkType, "print.both_vouchers",true);
        // A default of 1 gives the whole page to a single check with its vouchers.
        checksPerPage      = prefs.getCheckIntSetting(checkType, "print.checks_per_page",1);
    }

    @Override
    public void saveSettings() {
        // Every field read in refreshProperties is written here; a new setting needs a matching
        // key in both methods or it will not round-trip.
        super.saveSettings();
        prefs.setCheckSetting(checkType, "print.dateloc.x", dateLocX);
        prefs.setCheckSetting(checkType, "print.dateloc.y", dateLocY);
        prefs.setCheckSetting(checkType, "print.memoloc.x", memoLocX);
        prefs.setCheckSetting(checkType, "print.memoloc.y", memoLocY);
        prefs.setCheckSetting(checkType, "print.payeeloc.x", payeeLocX);
        prefs.setCheckSetting(checkType, "print.payeeloc.y", payeeLocY);
        prefs.setCheckSetting(checkType, "print.amountnumloc.x", amountNumLocX);
        prefs.setCheckSetting(checkType, "print.amountnumloc.y", amountNumLocY);
        prefs.setCheckSetting(checkType, "print.amounttextloc.x", amountTextLocX);
        prefs.setCheckSetting(checkType, "print.amounttextloc.y", amountTextLocY);
        prefs.setCheckSetting(checkType,  "print.show_memo", printMemo);
        prefs.setCheckSetting(checkType, "print.show_address", printAddress);
        prefs.setCheckSetting(checkType, "print.both_vouchers", printSecondVoucher);
        prefs.setCheckSetting(checkType,  "print.checks_per_page", checksPerPage);
        prefs.setCheckSetting(checkType,  "print.voucher_payee_loc.x", voucherPayeeLocX);
        prefs.setCheckSetting(checkType,  "print.voucher_payee_loc.y", voucherPayeeLocY);
        prefs.setCheckSetting(checkType,  "print.voucher_payee_address_loc.x", voucherPayeeAddressLocX);
        prefs.setCheckSetting(checkType,  "print.voucher_payee_address_loc.y", voucherPayeeAddressLocY);                
        prefs.setCheckSetting(checkType, "print.addrloc.x", payeeAddressLocX);
        prefs.setCheckSetting(checkType, "print.addrloc.y", payeeAddressLocY);
        prefs.setCheckSetting(checkType, "print.voucher_date_loc.x", voucherDateLocX);
        prefs.setCheckSetting(checkType, "print.voucher_date_loc.y", voucherDateLocY);
        prefs.setCheckSetting(checkType,  "print.voucher_category.x", voucherCategoryX);
        prefs.setCheckSetting(checkType, "print.voucher_category.y", voucherCategoryY);
        prefs.setCheckSetting(checkType, "print.voucher_amount1_num.x", voucherAmount1NumX);
        prefs.setCheckSetting(checkType, "print.voucher_amount1_num.y", voucherAmount1NumY);
        prefs.setCheckSetting(checkType, "print.voucher_account.x", voucherAccountX);
        prefs.setCheckSetting(checkType, "print.voucher_account.y", voucherAccountY);
        prefs.setCheckSetting(checkType,  "print.voucher_memo.x", voucherMemoX);
        prefs.setCheckSetting(checkType,  "print.voucher_memo.y", voucherMemoY);                
        prefs.setCheckSetting(checkType,  "print.voucher_amount2_num.x", voucherAmount2NumX);
        prefs.setCheckSetting(checkType,  "print.voucher_amount2_num.y", voucherAmount2NumY);                
    }

    @Override
    public void printCheckOnPage(Graphics g, FontMetrics fm, AbstractTxn txnToPrint, Rectangle page, int checkSlot,
    		boolean drawGrid, boolean previewMode) {
        // The account's currency drives both the spelled-out amount and the figure formatting
        // below.
        Account acct = txnToPrint.getAccount();
        CurrencyType currency = acct.getCurrencyType();
        // each check slot is split into three equal parts: the check itself
        // followed by two voucher areas
        int checkHeight = ((int)(((double)page.height))/checksPerPage);
        int checkWidth = page.width;
        int xOffset     = page.x;
        // Slot n starts n slot heights below the page top: with 360-pixel slots, slot 1 starts at
        // page.y + 360.
        int yOffset     = page.y + ((int)(((double)checkHeight* ((double)checkSlot))));
        // The clip keeps any field placed past the slot edges from drawing into the neighbouring
        // slot; it remains set on g when the method returns.
        g.setClip(page.x,yOffset,checkWidth,checkHeight);

        // The full slot height is kept for the vertical grid lines before checkHeight is reduced
        // to one band.
        int totalCheckHeight = checkHeight;
        // From here on checkHeight is the height of one band; a 360-pixel slot gives three
        // 120-pixel bands at offsets 0, 120 and 240.
        checkHeight /= 3;

        // in preview mode shade the check area and separate the voucher areas
        if (previewMode) {
        	// Gray covers the check band, white covers both voucher bands, and black lines mark
        	// the two band boundaries.
        	g.setColor(voucherBackGroundColor);
        	g.fillRect(xOffset,yOffset,checkWidth,checkHeight);
        	g.setColor(Color.white);
        	g.fillRect(xOffset,yOffset+checkHeight,checkWidth, 2*checkHeight);
        	g.setColor(Color.black);
        	g.drawLine(xOffset,yOffset+checkHeight,xOffset+checkWidth, yOffset+checkHeight);
        	g.drawLine(xOffset,yOffset+2*checkHeight,xOffset+checkWidth, yOffset+2*checkHeight);
        }

        if (drawGrid) {
        	// draw a grid if desired
        	int xCoord = 0;
        	g.setColor(Color.lightGray);
        	// Vertical lines fall every twentieth of the width, i.e. every 10 X units; with width
        	// 600 the step is 30 and lines sit at 30 through 570, skipping x = 0. Math.max keeps
        	// the step at least 1 so narrow widths still end the loop.
        	while (xCoord<checkWidth) {
        		if (xCoord>0)
        			g.drawLine(xOffset+xCoord,yOffset,xOffset+xCoord,yOffset+totalCheckHeight);
        		xCoord+=Math.max(1, 10*checkWidth/200);
        	}
        	int tmpYOffset = yOffset;
        	// Each of the three bands gets horizontal lines every tenth of its height, i.e. every
        	// 10 Y units; a 120-pixel band gives a step of 12 and lines at 12 through 108.
        	for (int tmpSlot=0; tmpSlot<3; tmpSlot++) {
        		int yCoord = 0;
        		g.setColor(Color.lightGray);
        		while (yCoord<checkHeight) {
        			if (yCoord>0)
        				g.drawLine(xOffset,yOffset+yCoord+tmpSlot*checkHeight,xOffset+checkWidth,yOffset+yCoord+tmpSlot*checkHeight);
        			yCoord+=Math.max(1, checkHeight/10);
        		}
        		tmpYOffset+=checkHeight;
        		g.setColor(Color.black);
        		g.drawRect(xOffset,yOffset,checkWidth,checkHeight);
        	}
        }

        // print main check text
        g.setColor(Color.black);
        // Positions become fractions before printField gets them, e.g. payeeLocX 25 gives 0.125 of
        // the width; String.valueOf turns a null description into the text null rather than
        // throwing.
        printField(String.valueOf(txnToPrint.getDescription()), g, xOffset, yOffset, checkWidth,checkHeight, payeeLocX/200.0, payeeLocY / 100.0);
        printField(prefs.getShortDateFormatter().format(txnToPrint.getDateInt()), g, xOffset, yOffset, checkWidth, checkHeight, dateLocX / 200.0, dateLocY / 100.0);

        // print in the amount text and graphic and memo if any
        if (txnToPrint.getValue() != 0) {
            printField(mdGUI.getResources().convertNumberToText(Math.abs(txnToPrint.getValue()), currency), g, xOffset, yOffset, checkWidth,
                       checkHeight, amountTextLocX / 200.0, amountTextLocY / 100.0);
            String tmp;
            // Euro amounts get a "euro " prefix and a comma as the decimal separator; every other
            // currency gets a "**" prefix and the inherited dec separator.
            if ("EUR".equals(currency.getIDString())) {
                tmp = "euro "+currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), ',');
            }
            else {
                tmp = "**"+currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), dec);
            }
            printField(tmp, g,xOffset,yOffset,checkWidth,checkHeight, amountNumLocX/200.0, amountNumLocY/100.0);
        }
        if (printMemo) {
            // Only ParentTxn instances have their memo printed; any other AbstractTxn gets no memo
            // even when printMemo is set.
            if (txnToPrint instanceof ParentTxn) {
                printField(txnToPrint.getParentTxn().getMemo(),g, xOffset,yOffset,checkWidth,checkHeight, memoLocX/200.0, memoLocY/100.0);
            }
        }
        // The address uses the same ParentTxn restriction as the memo and is off by default.
        if (printAddress) {
            if (txnToPrint instanceof ParentTxn) {
                printAddress(txnToPrint.getParentTxn().getAddress(),g, xOffset,yOffset,checkWidth,checkHeight,payeeAddressLocX/200.0, payeeAddressLocY/100.0);
            }
        }

        // print first voucher
        printVoucher(txnToPrint, g, xOffset,yOffset+checkHeight, checkWidth, checkHeight);

        // print second voucher if wanted
        if (printSecondVoucher) {
        	// The third band, two band heights below the slot top, gets a copy of the first
        	// voucher; when this is off the band stays blank, or white in preview.
        	printVoucher(txnToPrint, g, xOffset,yOffset+checkHeight*2, checkWidth, checkHeight);
        }
    }

    /**
     * Draws one voucher into the band whose top is yOffset, using the voucher position fields
     * relative to that band; it is called once per voucher with only the offset differing.
     */
    private final void printVoucher(AbstractTxn txnToPrint, Graphics g, int xOffset, int yOffset, int checkWidth, int checkHeight) {
    	Account acct = txnToPrint.getAccount();
    	CurrencyType currency = acct.getCurrencyType();    	
    	int otherTxnCnt = txnToPrint.getOtherTxnCount();
    	String categoryStr = "";
    	// The category is filled only when there is exactly one other side: its full account name,
    	// or "Misc" when that side has no account.
    	switch (otherTxnCnt) {
    	case 0:
    		// no other side, so no category is printed
    		break;
    	case 1:
    		Account otherAcct = txnToPrint.getOtherTxn(0).getAccount();
    		categoryStr = otherAcct==null ? "Misc" : otherAcct.getFullAccountName();    		
    		break;
    	// Two or more other sides give a blank category, the same as having none.
    	default:            		
    		categoryStr = "";
    	}    	
    	String accountStr = "Account Name";
    	if (acct!=null) {
    		accountStr = acct.getFullAccountName(); 
    	}

    	// Payee, date, category, account and amounts print at the voucher positions, each scaled
    	// the same way as on the check: X by 200 and Y by 100.
    	printField(String.valueOf(txnToPrint.getDescription()), g, xOffset, yOffset, checkWidth,checkHeight, voucherPayeeLocX/200.0, voucherPayeeLocY / 100.0);
    	// The voucher address follows the same printAddress flag and ParentTxn check as the check
    	// address.
    	if (printAddress) {
    		if (txnToPrint instanceof ParentTxn) {
    			printAddress(txnToPrint.getParentTxn().getAddress(),g, xOffset,yOffset,checkWidth,checkHeight,voucherPayeeAddressLocX/200.0, voucherPayeeAddressLocY/100.0);
    		}
    	}

    	printField(prefs.getShortDateFormatter().format(txnToPrint.getDateInt()), g, xOffset, yOffset, checkWidth, checkHeight, voucherDateLocX / 200.0, voucherDateLocY / 100.0);
    	printField(categoryStr, g, xOffset, yOffset, checkWidth, checkHeight, voucherCategoryX / 200.0, voucherCategoryY / 100.0);
    	// The amount figure is formatted without the prefixes used on the check and always with
    	// the dec separator, even for euro.
    	if (txnToPrint.getValue() != 0) {
    		printField(currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), dec), g,xOffset,yOffset,checkWidth,checkHeight, voucherAmount1NumX/200.0, voucherAmount1NumY/100.0);
    	}
    	printField(accountStr, g, xOffset, yOffset, checkWidth, checkHeight, voucherAccountX / 200.0, voucherAccountY / 100.0);
    	// The same amount is printed a second time at the amount2 position, again only when the
    	// value is nonzero.
    	if (txnToPrint.getValue() != 0) {
    		printField(currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), dec), g,xOffset,yOffset,checkWidth,checkHeight, voucherAmount2NumX/200.0, voucherAmount2NumY/100.0);    		
    	}
    	// The voucher memo follows the same printMemo flag and ParentTxn check as the check memo.
    	if (printMemo) {
    		if (txnToPrint instanceof ParentTxn) {
    			printField(txnToPrint.getParentTxn().getMemo(),g,xOffset,yOffset,checkWidth,checkHeight, voucherMemoX/200.0, voucherMemoY/100.0);
    		}
    	}    
    }
    
  

    /* the config panel for the voucher renderer */
    @Override
    public void initConfigComponent() {
        // show memo check box
        final JCheckBox showMemoCheckBox = new JCheckBox(mdGUI.getStr("printadj_showmemo"), printMemo);
        // show address
        final JCheckBox showAddressCheckBox = new JCheckBox(mdGUI.getStr("printadj_showaddress"), printAddress);
        // print both vouchers or only the first one
        final JCheckBox showBothVouchersBox = new JCheckBox(mdGUI.getStr("printadj_showbothvouchers"),printSecondVoucher);

        // The check boxes go in grid column 2, each on the next row taken from the shared currentY
        // counter, before the base class adds its own components.
        configComponent.add(showMemoCheckBox, AwtUtil.getConstraints(2, currentY++, 1.0f, 0.0f, 2, 1, true, true));
        configComponent.add(showAddressCheckBox, AwtUtil.getConstraints(2, currentY++, 1.0f, 0.0f, 2, 1, true, true));
        configComponent.add(showBothVouchersBox, AwtUtil.getConstraints(2, currentY++, 1.0f, 0.0f, 2, 1, true, true));

        super.initConfigComponent();
        // Every slider runs from 0 to 200; since Y values are divided by 100, a Y above 100 places
        // the field below its band, inside the next band or beyond the slot clip.
        dateLocXSlider      = addSlider(0,200,10,"printadj_datelocX",dateLocX);
        dateLocYSlider      = addSlider(0,200,10,"printadj_datelocY",dateLocY);
        payeeLocXSlider   = addSlider(0,200,10,"printadj_payeelocX",payeeLocX);
        payeeLocYSlider   = addSlider(0,200,10,"printadj_payeelocY",payeeLocY);
        memoLocXSlider      = addSlider(0,200,10,"printadj_memolocX",memoLocX);
        memoLocYSlider      = addSlider(0,200,10,"printadj_memolocY",memoLocY);
        amountNumLocXSlider = addSlider(0,200,10,"printadj_amtnumlocX",amountNumLocX);
        amountNumLocYSlider = addSlider(0,200,10,"printadj_amtnumlocY",amountNumLocY);
        amountTextLocXSlider = addSlider(0,200,10,"printadj_amttextlocX",amountTextLocX);
        amountTextLocYSlider = addSlider(0,200,10,"printadj_amttextlocY",amountTextLocY);
        payeeAddressLocXSlider = addSlider(0,200,10,"printadj_address_X",payeeAddressLocX);
        payeeAddressLocYSlider = addSlider(0,200,10,"printadj_address_Y",payeeAddressLocY);
        voucherPayeeLocXSlider  = addSlider(0,200,10,"printadj_v_payeelocX",voucherPayeeLocX);
        voucherPayeeLocYSlider  = addSlider(0,200,10,"printadj_v_payeelocY",voucherPayeeLocY);
        voucherPayeeAddressLocXSlider = addSlider(0,200,10,"printadj_v_p_a_X",voucherPayeeAddressLocX);
        voucherPayeeAddressLocYSlider = addSlider(0,200,10,"printadj_v_p_a_Y",voucherPayeeAddressLocY);
        voucherDateLocXSlider  = addSlider(0,200,10,"printadj_v_datelocX",voucherDateLocX);
        voucherDateLocYSlider  = addSlider(0,200,10,"printadj_v_datelocY",voucherDateLocY); 
        voucherCategoryXSlider = addSlider(0,200,10,"printadj_categoryX",voucherCategoryX);
        voucherCategoryYSlider = addSlider(0,200,10,"printadj_categoryY",voucherCategoryY); 
        voucherAmount1NumXSlider = addSlider(0,200,10,"printadj_amount1numX",voucherAmount1NumX);
        voucherAmount1NumYSlider = addSlider(0,200,10,"printadj_amount1numY",voucherAmount1NumY); 
        voucherAccountXSlider = addSlider(0,200,10,"printadj_accountX",voucherAccountX);
        voucherAccountYSlider = addSlider(0,200,10,"printadj_accountY",voucherAccountY);
        voucherMemoXSlider = addSlider(0,200,10,"printadj_memoX",voucherMemoX);
        voucherMemoYSlider = addSlider(0,200,10,"printadj_memoY",voucherMemoY);
        voucherAmount2NumXSlider = addSlider(0,200,10,"printadj_amount2numX",voucherAmount2NumX);
        voucherAmount2NumYSlider = addSlider(0,200,10,"printadj_amount2numY",voucherAmount2NumY); 
        // Each check box listener copies its selection into the matching flag and calls
        // valueUpdated() to report the change; nothing is stored until saveSettings runs.
        showAddressCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    printAddress = ((JCheckBox) evt.getSource()).isSelected();
                    valueUpdated();
                }
            });
        showMemoCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    printMemo = ((JCheckBox) evt.getSource()).isSelected();
                    valueUpdated();
                }
            });
        showBothVouchersBox.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		printSecondVoucher = ((JCheckBox) evt.getSource()).isSelected();
        		valueUpdated();
        	}
        });
    }

    @Override
    protected void valueUpdated(JComponent comp,int value) {
        // Sliders are matched by reference, each to exactly one position field; any other
        // component goes to the base class so its own controls keep working. A new slider needs a
        // field, a branch here and a key in refreshProperties and saveSettings.
        if (comp==dateLocXSlider)
            dateLocX = value;
        else if (comp==dateLocYSlider)
            dateLocY = value;
        else if (comp==payeeLocXSlider)
            payeeLocX = value;
        else if (comp==payeeLocYSlider)
            payeeLocY = value;
        else if (comp==memoLocXSlider)
            memoLocX = value;
        else if (comp==memoLocYSlider)
            memoLocY = value;
        else if (comp==payeeAddressLocXSlider)
            payeeAddressLocX = value;
        else if (comp==payeeAddressLocYSlider)
            payeeAddressLocY = value;
        else if (comp==amountNumLocXSlider)
            amountNumLocX = value;
        else if (comp==amountNumLocYSlider)
            amountNumLocY = value;
        else if (comp==amountTextLocXSlider)
            amountTextLocX = value;
        else if (comp==amountTextLocYSlider)
            amountTextLocY = value;
        else if (comp==voucherPayeeLocXSlider)
            voucherPayeeLocX = value;
        else if (comp==voucherPayeeLocYSlider)
            voucherPayeeLocY = value;
        else if (comp==voucherPayeeAddressLocXSlider)
            voucherPayeeAddressLocX = value;
        else if (comp==voucherPayeeAddressLocYSlider)
            voucherPayeeAddressLocY = value;                                              
        else if (comp==voucherDateLocXSlider)
            voucherDateLocX = value;
        else if (comp==voucherDateLocYSlider)
            voucherDateLocY = value;        
        else if (comp==voucherCategoryXSlider)
            voucherCategoryX = value;
        else if (comp==voucherCategoryYSlider)
            voucherCategoryY = value;     
        else if (comp==voucherAmount1NumXSlider)
            voucherAmount1NumX = value;
        else if (comp==voucherAmount1NumYSlider)
            voucherAmount1NumY = value; 
        else if (comp==voucherAccountXSlider)
            voucherAccountX = value;
        else if (comp==voucherAccountYSlider)
            voucherAccountY = value;
        else if (comp==voucherMemoXSlider)
            voucherMemoX = value;
        else if (comp==voucherMemoYSlider)
            voucherMemoY = value;   
        else if (comp==voucherAmount2NumXSlider)
            voucherAmount2NumX = value;
        else if (comp==voucherAmount2NumYSlider)
            voucherAmount2NumY = value;                         
        else
            super.valueUpdated(comp,value);
    }

}
