/*
 * Base class for feature modules that supply a name and an invoke action and may override the
 * lifecycle hooks init, handleEvent, unload and cleanup. An instance gets its context, ID,
 * metadata and class loader through setup, for modules from a file, or setupInternal, for bundled
 * ones. Only the first of these calls takes effect. _cleanup releases the module's own class
 * loader when it is an FMClassLoader.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.awt.Image;
import java.io.File;

public abstract class FeatureModule {

  public enum ActionType {
    MENU("menu"),
    TXN_CONTEXT("txn_menu"),
    ACCOUNT_CONTEXT("account_menu"),
    MONEYBOT("moneybot"),
    OTHER("other");

    final String typeCode;

    private ActionType(String typeCode) {
      this.typeCode = typeCode;
    }

    public String toString() {
      return this.typeCode;
    }

    /**
     * Unknown strings give OTHER; a null argument throws NullPointerException, since a switch on a
     * String dereferences it.
     */
    public static ActionType fromString(String str) {
      switch(str) {
        case "menu": return MENU;
        case "txn_menu": return TXN_CONTEXT;
        case "account_menu": return ACCOUNT_CONTEXT;
        case "moneybot": return MONEYBOT;
        default: return OTHER;
      }
    }
  }

	public static final String MONEYBOT_INVOKE_TARGET = "moneybot";

	/**
	 * Checked by both setup methods so that later setup calls return without changing anything.
	 */
	private boolean hasBeenSetup = false;
	private FeatureModuleContext context = null;

	private File moduleFile = null;
        private ClassLoader classLoader = null;

	private String moduleID = null;

	private ModuleMetaData moduleInfo = null;

	/**
	 * Starts true; setup clears it and setupInternal sets it back.
	 */
	private boolean isBundled = true;

	private boolean isVerified = false;

	protected FeatureModule() { }

	final synchronized void setup(
	  FeatureModuleContext context, String idStr, StreamTable info,
	  File moduleFile, ClassLoader classLoader, boolean isVerified) {

		if (hasBeenSetup) {
			return;
		}

		this.isBundled = false;

		this.moduleFile = moduleFile;
		this.context = context;
		moduleID = idStr;
		this.isVerified = isVerified;
		moduleInfo = new ModuleMetaData(info);
		hasBeenSetup = true;
		this.classLoader = classLoader;
	}

	final synchronized void setupInternal(FeatureModuleContext context, String idStr, StreamTable info) {

		if (hasBeenSetup) {
			return;
		}

		// Reuses setup with no file or class loader and marks the module verified; setup clears
		// isBundled, so it is set back to true afterwards.
		this.setup(context, idStr, info, null, null, true);
		hasBeenSetup = true;
		isBundled = true;
	}

	public final boolean isBundled() {
		return isBundled;
	}

	public final boolean isVerified() {
		return isVerified;
	}

	protected final FeatureModuleContext getContext() {
		return context;
	}

	public final File getSourceFile() {
		return moduleFile;
	}

	/**
	 * Common.FMODULE_URI_PREFIX followed by the module ID, which is null before setup runs.
	 */
	final String getURI() {
		return Common.FMODULE_URI_PREFIX+moduleID;
	}

	public void init() {
	};


	public abstract void invoke(String id);


	public void handleEvent(String event) {
	};

	public abstract String getName();

	/**
	 * Loads an icon from a path built from the module ID; any exception gives null, so a module
	 * without an icon need not override this.
	 */
	public Image getIconImage() {

		try {
			return ModuleUtil.getImage("/feature_module/"+getIDStr()+"/button_icon.gif");
		}catch (Exception ex) { }
		return null;
	}

	public final String getIDStr() {
		return moduleID;
	}

	public String getDisplayName() {
		// moduleInfo is null until setup runs, so calling this or the metadata getters below
		// before then throws NullPointerException.
		StringBuilder ret = new StringBuilder(getName());

		String moduleName = moduleInfo.getModuleName();
		if (StringUtils.isBlank(moduleName)) {
			return ret.toString();
		}

		// For example, the name "Sync" with the module name "Tools" gives "Sync - Tools", and a
		// blank module name gives just "Sync".
		ret.append(" - ");
		ret.append(moduleName);
		return ret.toString();
	}

	public String getVendor() {
		return moduleInfo.getVendor();
	}

	public String getVendorURL() {
		return moduleInfo.getVendorURL();
	}

	public String getDescription() {
		return moduleInfo.getDescription();
	}

	public int getBuild() {
		return moduleInfo.getBuild();
	}

	public void unload() {
	};

	public void cleanup() {
	};

	/**
	 * Only an FMClassLoader is unloaded, so bundled modules, whose class loader stays null, are
	 * left unchanged.
	 */
	final void _cleanup() {
		if (classLoader != null && 
				classLoader instanceof ModuleLoader.FMClassLoader) {
			ModuleLoader.FMClassLoader fmLoader =
			  (ModuleLoader.FMClassLoader) classLoader;
			fmLoader.unload();
		}
	}

	@Override
	public final String toString() {
		return getName()+"("+getIDStr()+")";
	}
}
