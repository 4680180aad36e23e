package com.pelnovia.util

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import java.util.Locale

/**
 *  This class holds information about the platform we're running
 *  on, so that we can change the way we do things based on the feature set
 *  of the platform or the behaviors of the platform, for example,
 *  use different menu characteristics for Windows vs Macintosh
 */
object Platform {
    /**
     * Get the version of the JVM in use, as a parsed integer. Useful
     * for comparison to another version (but note that a normal floating-point
     * comparisons will not work).
     *
     *  Versions will be coded this way:
     *
     * Major:
     *
     * Minor:             Increase for MAJOR API change (e.g., 1.3 supported
     * 1.2, but 1.3 isn't backwards compatible)
     *
     * Dot Release:       Change for update release (e.g., 1.4.2).
     *
     *
     * The integer format will be <major><minor><dot>, with 3 digits per
     * entry, e.g., 1.3.9 becomes 1003009.  3.14.92 becomes 3014092.
     */
    @JvmStatic
    var javaVersion = 0
        private set

    /**
     * Read at object initialization; if os.name is not set, the call on a null result throws
     * before init runs.
     */
    private val OS = System.getProperty("os.name").lowercase()

    private val VERSION = System.getProperty("os.version").lowercase()

    /**
     * Get the operating system version, as a parsed integer. Useful
     * for comparison to another version, like the java version
     *
     *
     * Versions will be coded this way:
     *
     * Major:
     *
     * Minor:             Increase for MAJOR API change (e.g., 1.3 supported
     * 1.2, but 1.3 isn't backwards compatible)
     *
     * Dot Release:       Change for update release (e.g., 1.4.2).
     *
     *
     * The integer format will be <major><minor><dot>, with 3 digits per
     * entry, e.g., 1.3.9 becomes 1003009.  3.14.92 becomes 3014092.
     */
    @JvmStatic
    var osVersion = 0
        private set

    /**
     * True if we're running on some flavor of Unix work station
     */
    @JvmStatic
    var isUnix = false
        private set

    /**
     * True if we're running on some flavor of Windows machine
     */
    @JvmStatic
    var isWindows = false
        private set

    /**
     * True if we're running on a Macintosh
     */
    @JvmStatic
    var isMac = false
        private set
    @JvmStatic
    val isOSX: Boolean
        get() = isMac

    /** Kotlin callers that call these as functions (Java calls the getters). */
    @JvmName("isMacNow")
    fun isMac(): Boolean = isMac
    @JvmName("isOSXNow")
    fun isOSX(): Boolean = isOSX
    /**
     * Stays unknown until init assigns it, and remains unknown if init fails first.
     */
    private var architectureValue = Architecture.unknown

    /**
     * @return the architecture reported by the JVM
     */
    @JvmStatic
    @get:JvmName("architecture")
    val architecture: Architecture
        get() = architectureValue
    @JvmName("architectureNow")
    fun architecture(): Architecture = architectureValue
    @JvmStatic
    val isIntel: Boolean
        get() = when (architectureValue) {
            // unknown counts as neither Intel nor ARM, so both isIntel and isArm can be false.
            Architecture.intel32, Architecture.intel64 -> true
            else -> false
        }

    @JvmStatic
    val isArm: Boolean
        get() = when (architectureValue) {
            Architecture.arm32, Architecture.arm64 -> true
            else -> false
        }
    @JvmStatic
    val isBigSurOrLater: Boolean
        /**
         * Identify whether presently running on a system equal to or later than OS X 10.16.
         * @return True if Big Sur or later.
         */
        get() = isMac && (osVersion >= 11000000 || osVersion >= 10016000) //big sur


    /**
     * @return true if using a native file dialog on this platform, otherwise false.
     */
    @JvmStatic
    val useNativeFileDialog: Boolean
        get() = isOSX

    enum class Architecture {
        /**
         *  Intel 32-bit.
         */
        intel32,

        /**
         * Intel 64-bit.
         */
        intel64,

        /**
         * ARM 32-bit.
         */
        arm32,

        /**
         * ARM 64-bit.
         */
        arm64,

        /**
         * Unrecognized architecture, or JVM did not report architecture.
         */
        unknown
    }

    /**
     * Depending on JVM, System.getProperty("os.arch") may report the following strings:
     * x86=32-bit, Intel;
     * x86_64 = 64-bit, Intel;
     * aarch = 64-bit, ARM (newer Macs);
     * arm = 32-bit, ARM (Beaglebone, by default)
     * These would be nice to have but I don't have a machine to test against?
     * arm v7l = ???;
     * arm v8 = ???;
     * aarch64 = 64-bit, ARM (Raspberry Pi 4B);
     * arm64 = ???;
     * ppc = POWERPC 32-bit (some RISC, SPARC and other); some older Macs;
     * ppc64 = POWERPC 64-bit
     * This method accepts an architecture string (presumably read from "os.arch" using System.getProperty)
     * and returns an enumeration indicated simplified information about the architecture as reported
     * to us by the JVM.
     * @param archString A string, usually returned from a JVM call to System.getProperty("os.arch").
     * @return An enumerated corresponding to the architecture platform, or unknown.
     */
    private fun architectureFromProperty(archString: String): Architecture {
        // Input is trimmed and lowercased first so "AMD64" or padded values still match the
        // lowercase cases below.
        val arch = archString.trim().lowercase()
        if (arch.isBlank()) {
            return Architecture.unknown
        }
        return when (arch) {
            "x86" -> Architecture.intel32
            "amd64", "x86_64" -> Architecture.intel64
            "aarch", "aarch64", "arm64" -> Architecture.arm64
            "arm32" -> Architecture.arm32
            else -> {
                // Unmatched values such as ppc or arm are logged and mapped to unknown rather than
                // failing.
                AppDebug.ALL.log("Unrecognized architecture value: $arch")
                Architecture.unknown
            }
        }
    }

    /**
     * Identify whether presently running on a system equal to or later
     * than the specified OS version.
     *
     * @param version  The version of OS you wish to check for, in the same coded form as [osVersion]
     * @return True if on or after that version.
     */
    @JvmStatic
    fun isOSXVersionAtLeast(version: Int): Boolean {
        // version must use the same coding as osVersion, e.g. 10015000 for 10.15; if parsing
        // failed osVersion is 0 and this is false for any positive version.
        return osVersion >= version
    }

    /**
     * Complement string version of coded Java version number into an integer value,
     * for numerical comparison.
     */
    init {
        // Any failure here leaves every value not yet assigned at its default of zero, false or
        // unknown, so callers must tolerate javaVersion or osVersion being 0.
        try {
            //
            // The version information will look like the following:
            //
            // 1.4.0 (first digit = Major, second Minor, third sub)
            // 1.3.1_02 (underscore productionversion)
            // 1.4.2-b28 (alternative prodn version)
            val thisVersion = System.getProperty("java.version", "1.1.1")!!
            var majorVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 0), '$')
            var minorVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 1), '$')
            val microVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 2), '$')
            // padStart pads each field on the left to three digits and substring drops anything past
            // three, so "1.8.0" becomes "001"+"008"+"000"; keep fields at three digits so the
            // concatenation stays aligned.
            majorVer = majorVer.padStart(3, '0').substring(0, 3)
            minorVer = minorVer.padStart(3, '0').substring(0, 3)
            val subVer = microVer.padStart(3, '0').substring(0, 3)

            //
            // string the segments together
            val intVal = StringBuffer()
            intVal.append(majorVer)
            intVal.append(minorVer)
            intVal.append(subVer)
            //
            // parse as an int
            javaVersion = intVal.toString().toInt()
            val osType = System.getProperty("os.name", "").lowercase(Locale.getDefault())
            // Checks run independently, so more than one flag could be true for an unusual
            // os.name; "darwin" sets none of them.
            isWindows = osType.contains("xp") || osType.contains("win")
            isMac = osType.contains("mac")
            isUnix = osType.contains("linux")
            val osVer = System.getProperty("os.version", "").lowercase(Locale.getDefault())
            val verList = ArrayList<Int>()
            for (thisBuff in StringUtils.splitIntoList(osVer, '.')) {
                // Segments with no digits left after stripping fail isInteger and are skipped,
                // which shifts later fields up one scale position.
                val thisSeg = StringUtils.stripNonNumbers(thisBuff, '.')
                if (StringUtils.isInteger(thisSeg)) {
                    verList.add(thisSeg.toInt())
                }
            }
            // Each dot-separated field is weighted 1000000, 1000, 1 in turn, so "10.15.7" becomes
            // 10015007 and "11" becomes 11000000; a fourth field gets scale 0 and adds nothing.
            var scale = 1000000
            var vers = 0
            for (thisSeg in verList) {
                vers += thisSeg * scale
                scale /= 1000
            }
            osVersion = vers
            val archString = System.getProperty("os.arch", null)
            // When os.arch is absent the !! throws, which is caught below and leaves
            // architectureValue as unknown, after the version and OS flags were already set.
            architectureValue = architectureFromProperty(archString!!)
            AppDebug.ALL.log("architecture: $architectureValue (from string: $archString)")
        } catch (e: Exception) {
            AppDebug.ALL.log("Unable to parse java version string: $e")
        }
    }
}
