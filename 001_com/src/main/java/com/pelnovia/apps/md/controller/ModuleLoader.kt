/*
 * Turns a module ID, and optionally a module archive file, into a running FeatureModule instance.
 * The private loadFeatureModule reads the module's metadata resource through the chosen class
 * loader, optionally checks a signature over those exact bytes, enforces a build range against
 * Main.mainObj.getBuild(), then either instantiates the module's Main class or wraps it in a
 * PythonExtension. FMClassLoader reads class and resource bytes straight from the archive and,
 * once setMetaData has run, rejects any archive entry whose digest is missing or differs from the
 * metadata's digest table. The companion object builds the resource paths and class names that
 * every loading path relies on.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import com.pelnovia.security.KeyUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.PublicKey
import java.util.HashMap
import java.util.zip.ZipFile

/**
 * Holds the Main instance that is handed to every module as its FeatureModuleContext; the cast
 * fails at runtime if Main does not implement that interface.
 */
class ModuleLoader(private val main: Main) {
    @Throws(Exception::class)
    fun loadFeatureModule(moduleID: String, moduleFile: File, verifySig: Boolean): FeatureModule {
        // This class's loader becomes the upstream loader that FMClassLoader consults before
        // reading from the archive.
        val cl = javaClass.classLoader ?: "".javaClass.classLoader
        // Opening the archive as a ZipFile happens inside FMClassLoader, so a file that is not a
        // valid zip fails here, before any metadata is read.
        return loadFeatureModule(moduleID, FMClassLoader(moduleFile, cl), moduleFile, verifySig)
    }

    @Throws(Exception::class)
    fun loadInternalModule(moduleID: String): FeatureModule {
        // Internal modules get an empty metadata table, so no metadata resource is read and no
        // signature or build check runs.
        val metaData = StreamTable()
        // The class name comes from getFeatureModuleClass, so an ID 'x' resolves to a class ending
        // in 'features.x.Main'.
        val c = Class.forName(getFeatureModuleClass(moduleID))
            ?: throw Exception("Unable to find internal extension: $moduleID")
        val moduleClass = c
        // A public no-argument constructor is required; getConstructor throws
        // NoSuchMethodException otherwise.
        val moduleInstance = moduleClass.getConstructor().newInstance()
        return if (moduleInstance is FeatureModule) {
            // setupInternal is called instead of setup, so no file, extension class loader or
            // verification flag reaches the module.
            moduleInstance.setupInternal(main as FeatureModuleContext, moduleID, metaData)
            moduleInstance
        } else throw Exception("Unable to instantiate internal extension: '$moduleID' - main class is not a subclass of " + "FeatureModule!")
    }

    @Throws(Exception::class)
    fun loadFeatureModule(moduleID: String): FeatureModule {
        // Loads from this class's own loader with no file and no signature check, so the module's
        // metadata and Main class must already be on that loader's path.
        return loadFeatureModule(moduleID, javaClass.classLoader, null, false)
    }

    /**
     * Steps run in a fixed order: read the raw metadata bytes, verify the signature, parse, check
     * the build range, hand the metadata to FMClassLoader, then instantiate by extension type. The
     * digest table therefore exists before any module class is defined.
     */
    @Throws(Exception::class)
    private fun loadFeatureModule(moduleID: String, classLoader: ClassLoader?, moduleFile: File?, verifySig: Boolean): FeatureModule {
        // read in the meta-data
        val byteOut = ByteArrayOutputStream()
        var metaStream: InputStream? = null
        var metaInfoPath = getFeatureModuleMetaResource(moduleID)
        if (classLoader != null) {
            metaStream = classLoader.getResourceAsStream(metaInfoPath)
            // Falls back to a root-level meta_info.dict when the per-ID path is absent. For an
            // FMClassLoader both lookups go through its getResourceAsStream, which tries the
            // upstream loader before the archive.
            if (metaStream == null) {
                // try to fallback on the old meta location
                metaInfoPath = "meta_info.dict"
                metaStream = classLoader.getResourceAsStream(metaInfoPath)
            }
        } else {
            // With no loader, the metadata comes from the system class path, and the root-level
            // fallback is not tried.
            metaStream = ClassLoader.getSystemResourceAsStream(metaInfoPath)
        }
        if (metaStream == null) {
            throw Exception("Unable to load extension with ID '$moduleID' due to missing metadata")
        }
        // Copies the whole stream into memory in 512-byte chunks so that the same bytes can be
        // both signature-checked and parsed; read returning -1 at end of stream ends the loop.
        val buf = ByteArray(512)
        run {
            var r: Int

            while (metaStream.read(buf, 0, buf.size).also { r = it } > 0
            ) byteOut.write(buf, 0, r)
        }
        val metaDataBytes = byteOut.toByteArray()
        if (verifySig) {
            AppDebug.DEBUG.log("trying to verify external module: '$moduleID'")
            try {
                val signatureInfo = StreamTable()
                if (classLoader != null) {
                    // With a null loader, signatureInfo stays empty, so the lookups below get the
                    // key_version default of 0 and no 'signature' entry.
                    signatureInfo.readFrom(getSignatureStream(classLoader, moduleID))
                }
                val pubKey = getPublicKey(signatureInfo)
                // The signature is stored hex-encoded under 'signature' and is checked against the
                // raw metadata bytes rather than the parsed table, so any byte change in the
                // metadata file fails verification.
                val signatureBytes = StringUtils.decodeHex(signatureInfo["signature"].toString())
                val sig = KeyUtil.getSignatureForKey(pubKey)
                sig.initVerify(pubKey)
                sig.update(metaDataBytes)
                if (!sig.verify(signatureBytes)) {
                    throw SecurityException("Signature verification failed for module: '$moduleID'")
                }
            } catch (e: Exception) {
                AppDebug.DEBUG.log("Error verifying signature: $e")
                // Any failure in this block, whether a missing signature, a bad key file or a
                // failed verify, is rethrown as MDException.BAD_SIGNATURE with the cause attached.
                throw MDException(MDException.BAD_SIGNATURE, e)
            }
        }
        val metaData = StreamTable()
        metaData.readFrom(ByteArrayInputStream(metaDataBytes))
        // A missing minbuild defaults to 0 and is rejected as too old. For example, minbuild 500
        // fails here, while minbuild 1200 against app build 1100 fails the next check as needing a
        // newer app.
        val minBuild = metaData.getLong("minbuild", 0L)
        if (minBuild < 1000) {
            throw OutdatedExtensionException(moduleID, "Extension version too old!")
        }
        if (minBuild > Main.mainObj.getBuild()) {
            throw OutdatedAppException(moduleID, "Extension version too new!")
        }
        // A missing maxbuild means no upper limit; maxbuild 1050 on app build 1100 rejects the
        // extension as outdated.
        val maxBuild = metaData.getLong("maxbuild", Long.MAX_VALUE)
        if (maxBuild < Main.mainObj.getBuild()) {
            throw OutdatedExtensionException(moduleID, "Extension version too old!")
        }
        // Non-null only for archives opened through the File overload; verification needs it
        // because the digest table lives in that loader.
        val extClassLoader = classLoader as? FMClassLoader
        if (verifySig) {
            if (extClassLoader == null) throw Exception("Error: Cannot verify extensions not loaded from our classloader")
            // Must run before any class is loaded below, or loadResource would define archive
            // classes without checking digests.
            extClassLoader.setMetaData(metaData)
        }
        // A missing extension_type means java, the same default that ModuleMetaData.extensionType
        // uses.
        val extensionType: String = metaData.getStr("extension_type", null) ?: "java"
        if (extensionType.equals("java", ignoreCase = true)) {
            if (classLoader == null) {
                // A java extension requires a classloader.
                throw Exception("ERROR - Trying to load java module: '$moduleID', but classLoader is null?!")
            }
            // For archive modules this goes through FMClassLoader.loadClass, so the upstream
            // loader is tried first and only classes read from the archive are digest-checked.
            val c = classLoader.loadClass(getFeatureModuleClass(moduleID)) ?: throw Exception("Unable to find module: '$moduleID'")
            val moduleClass = c
            val moduleInstance = moduleClass.getConstructor().newInstance()
            return if (moduleInstance is FeatureModule) {
                // Passes extClassLoader (null for class-path modules) and the verification flag on
                // to the module.
                moduleInstance.setup(main as FeatureModuleContext, moduleID, metaData, moduleFile, extClassLoader, verifySig)
                moduleInstance
            } else throw Exception("Unable to instantiate module: '$moduleID' - main class is not a subclass of " + "FeatureModule")
        } else if (extensionType.equals("python", ignoreCase = true)) {
            // Python extensions need the archive's FMClassLoader, so loading one through the
            // class-path overload always fails here.
            if (extClassLoader == null) {
                throw Exception("ERROR - Trying to python load python module: '$moduleID', but " + "extClassLoader is null?!")
            }

            val python = main.pythonInterpreter
            // The interpreter's system-state class loader is set to this archive's loader before
            // the extension is constructed.
            python.systemState.setClassLoader(extClassLoader) // create a module and pass it the metadata

            val pythonExtension = PythonExtension(extClassLoader, metaData, python)
            pythonExtension.setup(main as FeatureModuleContext, moduleID, metaData, moduleFile, extClassLoader, verifySig)
            return pythonExtension
        }
        throw Exception("Unknown extension type: '$extensionType' for module: '$moduleID'")
    }

    /**
     * Its own parent, from the no-argument ClassLoader constructor, is the system class loader;
     * upstreamLoader is a separate delegate that loadClass and getResourceAsStream consult
     * explicitly.
     */
    inner class FMClassLoader(jarFile: File, private val upstreamLoader: ClassLoader) : ClassLoader() {
        private var jarFile: ZipFile
        var backingFile: File
        /**
         * Caches classes this loader defined itself, because defineClass throws LinkageError if
         * one loader defines the same name twice.
         */
        private val cache = HashMap<String, Class<*>?>()
        /**
         * Stays null until setMetaData picks the algorithm.
         */
        private var digest: MessageDigest? = null
        /**
         * While false, archive entries are served without any digest check.
         */
        private var checkDigests = false
        /**
         * Maps archive entry names to hex digests taken from the metadata's 'digests' table.
         */
        private val digestTable: HashMap<String, String> = HashMap()

        init {
            // The archive stays open from construction until unload is called.
            this.jarFile = ZipFile(jarFile)
            backingFile = jarFile
        }

        @Throws(Exception::class)
        fun setMetaData(metaData: StreamTable) {
            // Checking is enabled before the algorithm is known. If digest_alg is unrecognised,
            // the throw leaves the digest table empty, so every later loadResource call fails with
            // ClassNotFoundException.
            checkDigests = true
            // Only 'sha1' (the default) and 'md5' are accepted.
            val digestType = metaData.getStr("digest_alg", "sha1")
            digest = if (digestType == "sha1") {
                MessageDigest.getInstance("SHA-1")
            } else if (digestType == "md5") {
                MessageDigest.getInstance("MD5")
            } else {
                throw Exception("Unknown digest type: $digestType")
            }
            // Keys and values are stringified. A missing 'digests' entry leaves the table empty,
            // so every archive entry is rejected once checking is on.
            val digestData = metaData["digests"] as Map<Any?, Any?>?
            if (digestData != null) {
                for (key in digestData.keys) {
                    val value = digestData[key].toString()
                    digestTable[key.toString()] = value
                }
            }
        }

        override fun findResource(name: String): URL? {
            val url = super.findResource(name)
            if (url != null) return url
            return try {
                val uriString = backingFile.toURI().toString()
                URI("moneydanceextloader:$uriString!/$name").toURL()
            } catch (e: Exception) {
                null
            }
        }

        override fun getResourceAsStream(name: String): InputStream? {
            var name: String = name
            // Check upstream loader first,
            // then this class's loader, then the extension file
            // Prepend slash to name
            if (!name.startsWith("/")) name = "/$name"
            // The leading slash makes javaClass.getResourceAsStream resolve the name from the
            // class-path root rather than relative to this class's package.
            var resourceAsStream = upstreamLoader.getResourceAsStream(name)
            if (resourceAsStream == null) resourceAsStream = javaClass.getResourceAsStream(name)
            if (resourceAsStream != null) return resourceAsStream
            // Any missing-entry, read or digest failure from loadResource yields null rather than
            // an exception.
            return try {
                ByteArrayInputStream(loadResource(name))
            } catch (e: Exception) {
                // ignore and return null
                null
            }
        }

        @Throws(ClassNotFoundException::class)
        private fun loadResource(resource: String): ByteArray? {
            var resource: String = resource
            var classEntry = jarFile.getEntry(resource)
            if (classEntry == null) {
                // no zip entry, try again without leading slashes
                while (resource.startsWith("/")) {
                    resource = resource.substring(1)
                }
                classEntry = jarFile.getEntry(resource)
            }
            if (classEntry == null) throw ClassNotFoundException(resource)
            val byteOut = ByteArrayOutputStream()
            var buf = ByteArray(256)
            var r: Int
            try {
                val inputStream: InputStream = jarFile.getInputStream(classEntry)
                while (inputStream.read(buf, 0, buf.size).also { r = it } > 0) {
                    byteOut.write(buf, 0, r)
                }
            } catch (e: IOException) {
                throw ClassNotFoundException("Error loading resource: $resource: $e")
            }
            buf = byteOut.toByteArray()
            if (checkDigests) {
                // verify data against the digest
                val digestStr = digestTable[resource]
                // With checking on, an entry that is absent from the digest table is refused even
                // if it exists in the archive. The lookup uses the stripped name whenever the
                // first getEntry failed.
                if (digestStr == null || StringUtils.isBlank(digestStr)) {
                    throw ClassNotFoundException("Resource not found: $resource")
                }
                val digestVal = StringUtils.decodeHex(digestStr)
                val actualDigestVal: ByteArray = try {
                    digest?.let {
                        // Locks the single MessageDigest because one instance serves every entry,
                        // and getResourceAsStream, unlike loadClass, is not synchronized.
                        synchronized(it) {
                            digest!!.reset()
                            digest!!.digest(buf)
                        }
                    } ?: throw NullPointerException("Error: digest is null?!")
                } catch (e: Exception) {
                    throw ClassNotFoundException("Error verifying class: $resource: $e")
                }
                // compare the signatures
                if (!MessageDigest.isEqual(digestVal, actualDigestVal)) {
                    throw ClassNotFoundException("Error: Invalid signature for resource: $resource")
                }
            }
            return buf
        }

        @Synchronized
        @Throws(ClassNotFoundException::class)
        override fun loadClass(name: String, resolve: Boolean): Class<*>? {
            val upstreamLoaderClass = try {
                upstreamLoader.loadClass(name) ?: Class.forName(name)
                // attempt to load via upstream loader or Class.forName
            } catch (e: Exception) {
                null
            }

            // see if we have it in our cache
            var c = upstreamLoaderClass ?: cache[name]
            if (c == null) {
                // need to read in the class data, then verify (if required),
                // then instantiate the class
                val data = loadResource(classToResourceName(name))
                // data is non-null here because loadResource throws rather than returning null.
                c = defineClass(name, data, 0, data!!.size)
                cache.put(name, c)
            }
            if (resolve) {
                resolveClass(c)
            }
            return c
        }

        /**
         * Converts a binary class name into an absolute entry path: 'a.b.C' gives '/a/b/C.class'
         * and 'a.B$C' gives '/a/B$C.class'. loadResource then strips the slash to match the zip
         * entry.
         */
        private fun classToResourceName(name: String): String {
            val sb = StringBuffer("/")
            val chars = name.toCharArray()
            var ch: Char = '\u0000'
            var i = 0
            val length = chars.size
            while (i < length) {
                ch = chars[i]
                if (ch == '.') {
                    sb.append('/')
                } else {
                    sb.append(ch)
                }
                ++i
            }
            sb.append(".class")
            return sb.toString()
        }

        /**
         * After closing, lookups that reach the archive fail, because ZipFile refuses reads once
         * it is closed.
         */
        fun unload() {
            try {
                jarFile.close()
            } catch (t: Throwable) {
                AppDebug.DEBUG.log("Error closing module file: '$t'", t)
            }
        }
    }

    companion object {
        /**
         * Carries a leading dot, while the entries in FEATURE_MODULE_EXTENSIONS have none.
         */
        const val DEFAULT_FEATURE_MODULE_EXTENSION = ".mxt"

        @JvmField
        val FEATURE_MODULE_EXTENSIONS = arrayOf(
            "mxt",
            "moneydanceplugin",
            "moneydanceext"
        )

        /**
         * Load the public key selected by the signature's key version.
         */
        @JvmStatic
        @Throws(Exception::class)
        private fun getPublicKey(signatureInfo: StreamTable): PublicKey {
            // A missing key_version gives 0; key_version 3, for example, loads
            // '.../pubkeys/3.dict'.
            val keyVersion = signatureInfo.getInt("key_version", 0)
            return KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/$keyVersion.dict")
        }

        @JvmStatic
        private fun getFeatureModuleClass(moduleID: String): String {
            return "com.pelnovia.modules.features.$moduleID.Main"
        }

        @JvmStatic
        fun getMetadataStream(loader: ClassLoader, moduleID: String): InputStream? {
            // Uses the same two-location lookup as the private loader, but returns null instead of
            // throwing when neither location exists.
            var `is` = loader.getResourceAsStream(getFeatureModuleMetaResource(moduleID))
            if (`is` == null) {
                // try the old location
                `is` = loader.getResourceAsStream("meta_info.dict")
            }
            return `is`
        }

        /**
         * Return a stream to read the signature from.
         */
        @JvmStatic
        fun getSignatureStream(loader: ClassLoader, moduleID: String): InputStream? {
            // Returns null when neither path exists, and the private loader passes that result
            // straight to readFrom.
            var `is` = loader.getResourceAsStream(getSignatureResource(moduleID))
            if (`is` == null) {
                // try old location
                `is` = loader.getResourceAsStream("signature.dict")
            }
            return `is`
        }

        /**
         * Name of the resource storing the module's digital signature.
         */
        @JvmStatic
        fun getSignatureResource(moduleID: String): String {
            return "com/pelnovia/modules/features/$moduleID/signature.dict"
        }

        /**
         * Name of the resource that stores the module's metadata
         */
        @JvmStatic
        fun getFeatureModuleMetaResource(moduleID: String): String {
            return "com/pelnovia/modules/features/$moduleID/meta_info.dict"
        }

        /**
         * Make the best guess we can about what the ID for a module based on the
         * layout of the file.  Note the file name might be something like:
         * 'name-1.0.mxt' or 'name.mxt'.  If the format doesn't match this, we just
         * return the file name as our guess.
         */
        @JvmStatic
        fun guessModuleIDFromFile(moduleFile: File): String {
            // check for index of the first '.' in the filename
            // this may have version information included
            val filename = moduleFile.name
            val dotIdx = filename.indexOf('.')
            // check for index of the first '-' in the filename
            val dashIdx = filename.indexOf('-')
            // if both found...then use whatever is earliest
            val firstDelimIdx = if (dotIdx < 0) dashIdx else if (dashIdx < 0) dotIdx else dotIdx.coerceAtMost(dashIdx)
            // 'a.b-c' gives 'a' because the dot comes first, '.hidden' has its delimiter at index
            // 0 and returns the whole name, and 'plain', with neither delimiter, returns 'plain'.
            if (firstDelimIdx <= 0) {
                // return whole filename
                return filename
            }
            // otherwise return string before either '.' or '-'
            return filename.substring(0, firstDelimIdx)
        }
    }
}
