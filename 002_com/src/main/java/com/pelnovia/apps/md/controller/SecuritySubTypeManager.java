/*
 * Keeps an editable list of subtype labels for each of six security types and stores those lists
 * in user preferences. The constructor creates one list per type, and those list objects are never
 * replaced; the loaders and setSubTypeList only clear and refill them, so views handed out by
 * getSubTypeList stay current. load reads each type's vector from its own preference key and, when
 * none is stored, builds defaults from resource strings. save writes each list back under the same
 * six keys as a fresh StreamVector copy. A type outside the six keys has no list, so getting or
 * setting it throws.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Manages the comprehensive set of security descriptions.
 * @see com.zaltaria.pelnovia.model.SecurityType
 */
public class SecuritySubTypeManager {
    /**
     * Holds one list per security type, created in the constructor. The list objects stay the same
     * for the life of the manager; only their contents change.
     */
    private final Map<SecurityType, List<String>> _map = new HashMap<SecurityType, List<String>>();

    public SecuritySubTypeManager() {
        // Every type needs its list here, because the getter, the setter and each loader look
        // lists up with no null check.
        _map.put(SecurityType.MUTUAL, new ArrayList<String>());
        _map.put(SecurityType.STOCK, new ArrayList<String>());
        _map.put(SecurityType.BOND, new ArrayList<String>());
        _map.put(SecurityType.CD, new ArrayList<String>());
        _map.put(SecurityType.OPTION, new ArrayList<String>());
        _map.put(SecurityType.OTHER, new ArrayList<String>());
    }

    public List<String> getSubTypeList(SecurityType securityType) {
        // Returns a read-only view, not a copy, so it reflects later loads and sets. For an
        // unmapped type the list is null, and Collections.unmodifiableList then throws
        // NullPointerException.
        return Collections.unmodifiableList(_map.get(securityType));
    }

    public void setSubTypeList(SecurityType securityType, List<String> subTypes) {
        List<String> current = _map.get(securityType);
        // Refills the existing list rather than storing subTypes. The caller's list is therefore
        // copied, and views returned earlier stay valid. For an unmapped type, current is null and
        // this line throws.
        current.clear();
        current.addAll(subTypes);
    }

    /**
     * Loads security subtype values from user preferences, falling back to defaults if they don't exist.
     *
     * @param resources Resources to use for default values
     * @param prefs     Preferences from which to load subtype information
     */
    public void load(MDResourceProvider resources, UserPreferences prefs) {
        // Each loader touches only its own key and list, so a missing preference for one type
        // brings in defaults for that type alone.
        loadMutualSubTypes(resources, prefs);
        loadStockSubTypes(resources, prefs);
        loadBondSubTypes(resources, prefs);
        loadCDSubTypes(resources, prefs);
        loadOptionSubTypes(resources, prefs);
        loadOtherSubTypes(resources, prefs);
    }

    /**
     * Save subtype values in user preferences.
     */
    public void save(UserPreferences prefs) {
        // These keys must match the ones read by the loaders, or saved values would not be found
        // on the next load.
        prefs.setSetting("gui.secSubType_mutual", getVector(SecurityType.MUTUAL));
        prefs.setSetting("gui.secSubType_stock", getVector(SecurityType.STOCK));
        prefs.setSetting("gui.secSubType_bond", getVector(SecurityType.BOND));
        prefs.setSetting("gui.secSubType_cd", getVector(SecurityType.CD));
        prefs.setSetting("gui.secSubType_option", getVector(SecurityType.OPTION));
        prefs.setSetting("gui.secSubType_other", getVector(SecurityType.OTHER));
    }

    private void loadMutualSubTypes(MDResourceProvider resources, UserPreferences prefs) {
        StreamVector settings = prefs.getVectorSetting("gui.secSubType_mutual", null);
        // Only a null result selects the defaults. A stored but empty vector is kept, which leaves
        // the mutual list empty.
        if (settings == null) {
            settings = getDefaultMutualSubTypes(resources);
        }
        List<String> subTypes = _map.get(SecurityType.MUTUAL);
        // Clearing first means a second load replaces the contents rather than appending to them.
        subTypes.clear();
        subTypes.addAll(settings);
    }

    private StreamVector getDefaultMutualSubTypes(MDResourceProvider resources) {
        // Gathers six localized labels in a fixed order, which becomes the list order, then copies
        // them into the StreamVector type that the loader consumes.
        Vector<String> subTypes = new Vector<String>(6);
        subTypes.add(resources.getStr("mutualSubType_US"));
        subTypes.add(resources.getStr("mutualSubType_intl"));
        subTypes.add(resources.getStr("mutualSubType_bond"));
        subTypes.add(resources.getStr("mutualSubType_balanced"));
        subTypes.add(resources.getStr("mutualSubType_money"));
        subTypes.add(resources.getStr("mutualSubType_etf"));
        StreamVector result = new StreamVector();
        result.addAll(subTypes);
        return result;
    }

    private void loadStockSubTypes(MDResourceProvider resources, UserPreferences prefs) {
        StreamVector settings = prefs.getVectorSetting("gui.secSubType_stock", null);
        // As with mutual funds, only an absent setting brings in the five default stock labels.
        if (settings == null) {
            settings = getDefaultStockSubTypes(resources);
        }
        List<String> subTypes = _map.get(SecurityType.STOCK);
        subTypes.clear();
        subTypes.addAll(settings);
    }

    private StreamVector getDefaultStockSubTypes(MDResourceProvider resources) {
        Vector<String> subTypes = new Vector<String>(5);
        subTypes.add(resources.getStr("stockSubType_largecap"));
        subTypes.add(resources.getStr("stockSubType_midcap"));
        subTypes.add(resources.getStr("stockSubType_smallcap"));
        subTypes.add(resources.getStr("stockSubType_growth"));
        subTypes.add(resources.getStr("stockSubType_value"));
        StreamVector result = new StreamVector();
        result.addAll(subTypes);
        return result;
    }

    private void loadBondSubTypes(MDResourceProvider resources, UserPreferences prefs) {
        StreamVector settings = prefs.getVectorSetting("gui.secSubType_bond", null);
        if (settings == null) {
            settings = getDefaultBondSubTypes(resources);
        }
        List<String> subTypes = _map.get(SecurityType.BOND);
        subTypes.clear();
        subTypes.addAll(settings);
    }

    private StreamVector getDefaultBondSubTypes(MDResourceProvider resources) {
        // Four default bond labels, looked up by resource key in the order they are added.
        Vector<String> subTypes = new Vector<String>(4);
        subTypes.add(resources.getStr("bondSubType_corp"));
        subTypes.add(resources.getStr("bondSubType_muni"));
        subTypes.add(resources.getStr("bondSubType_revenue"));
        subTypes.add(resources.getStr("bondSubType_junk"));
        StreamVector result = new StreamVector();
        result.addAll(subTypes);
        return result;
    }

    private void loadOptionSubTypes(MDResourceProvider resources, UserPreferences prefs) {
        StreamVector settings = prefs.getVectorSetting("gui.secSubType_option", null);
        if (settings == null) {
            settings = getDefaultOptionSubTypes(resources);
        }
        List<String> subTypes = _map.get(SecurityType.OPTION);
        subTypes.clear();
        subTypes.addAll(settings);
    }

    private StreamVector getDefaultOptionSubTypes(MDResourceProvider resources) {
        // Two default option labels; the resources object must supply both keys.
        Vector<String> subTypes = new Vector<String>(2);
        subTypes.add(resources.getStr("optionSubType_nonqual"));
        subTypes.add(resources.getStr("optionSubType_incentive"));
        StreamVector result = new StreamVector();
        result.addAll(subTypes);
        return result;
    }

    private void loadOtherSubTypes(MDResourceProvider resources, UserPreferences prefs) {
        StreamVector settings = prefs.getVectorSetting("gui.secSubType_other", null);
        if (settings == null) {
            settings = getDefaultOtherSubTypes(resources);
        }
        List<String> subTypes = _map.get(SecurityType.OTHER);
        subTypes.clear();
        subTypes.addAll(settings);
    }

    private StreamVector getDefaultOtherSubTypes(MDResourceProvider resources) {
        // Three default labels for the catch-all type.
        Vector<String> subTypes = new Vector<String>(3);
        subTypes.add(resources.getStr("otherSubType_realestate"));
        subTypes.add(resources.getStr("otherSubType_gold"));
        subTypes.add(resources.getStr("otherSubType_oil"));
        StreamVector result = new StreamVector();
        result.addAll(subTypes);
        return result;
    }

    private void loadCDSubTypes(MDResourceProvider resources, UserPreferences prefs) {
        // Loaded fourth by load, but it follows the same rule as the other types: a null setting
        // means defaults, anything else is copied in as stored.
        StreamVector settings = prefs.getVectorSetting("gui.secSubType_cd", null);
        if (settings == null) {
            settings = getDefaultCDSubTypes(resources);
        }
        List<String> subTypes = _map.get(SecurityType.CD);
        subTypes.clear();
        subTypes.addAll(settings);
    }

    private StreamVector getDefaultCDSubTypes(MDResourceProvider resources) {
        // Builds seven default CD labels; the list order follows the order of these adds.
        Vector<String> subTypes = new Vector<String>(6);
        subTypes.add(resources.getStr("cdSubType_fixed"));
        subTypes.add(resources.getStr("cdSubType_variable"));
        subTypes.add(resources.getStr("cdSubType_callable"));
        subTypes.add(resources.getStr("cdSubType_liquid"));
        subTypes.add(resources.getStr("cdSubType_bumpup"));
        subTypes.add(resources.getStr("cdSubType_broker"));
        subTypes.add(resources.getStr("cdSubType_zerocoupon"));
        StreamVector result = new StreamVector();
        result.addAll(subTypes);
        return result;
    }

    private StreamVector getVector(SecurityType key) {
        StreamVector result = new StreamVector();
        // Copies element by element, so the preference store receives a separate vector rather
        // than the live list that later edits would change.
        for (String value : _map.get(key)) {
            result.add(value);
        }
        return result;
    }
}
