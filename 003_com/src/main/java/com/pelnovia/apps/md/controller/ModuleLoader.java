package com.pelnovia.apps.md.controller;

import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.python.util.PythonInterpreter;

/** Class which handles loading of feature modules. When requested, the
    module's meta data signature is checked against a public key and the
    contents of the module are checked against the digests listed in
    its meta data. */

public final class ModuleLoader {
  /**
   * Used when a module file needs a default extension; the array below lists every extension
   * accepted as a module file, written without the leading dot.
   */
  public static final String DEFAULT_FEATURE_MODULE_EXTENSION = ".mxt";

  /** A list of acceptable extensions for feature module files. */
  public static final String[] FEATURE_MODULE_EXTENSIONS =
    { "mxt", "moneydanceplugin", "moneydanceext" };

  /** Our callback object. */
  private Main main;

  /** Create a new module loader. */
  public ModuleLoader(Main main) { 
    this.main = main;
  }

  /** Load a feature module from a jar file, optionally verifying
      its signature. */
  final FeatureModule loadFeatureModule(String moduleID, File moduleFile,
                                        boolean verifySig)
       throws Exception {
    ClassLoader cl = getClass().getClassLoader();
    if (cl == null)
      cl = "".getClass().getClassLoader();
    // The module file's loader asks this class's loader first. When null ends up being passed,
    // FMClassLoader falls back to Class.forName and to resources on its own class.
    return loadFeatureModule(moduleID, new FMClassLoader(moduleFile, cl),
                             moduleFile, verifySig);
  }

  /** Load an internal module. */
  final FeatureModule loadInternalModule(String moduleID)
       throws Exception {
    StreamTable metaData = new StreamTable();
    Class moduleClass = Class.forName(getFeatureModuleClass(moduleID));
    if (moduleClass == null) {
      throw new Exception("Unable to find internal extension: " + moduleID);
    }
    Object moduleInstance = moduleClass.newInstance();
    if (moduleInstance instanceof FeatureModule) {
      FeatureModule fm = (FeatureModule)moduleInstance;
      fm.setupInternal(main, moduleID, metaData);
      return fm;
    }
    else {
      throw new Exception("Unable to instantiate internal extension " +
                          moduleID +
                          ": main class is not a subclass of FeatureModule");
    }
  }

  /** Load a feature module through this class's own classloader,
      without verifying its signature. */
  final FeatureModule loadFeatureModule(String moduleID)
       throws Exception {
    return loadFeatureModule(moduleID, getClass().getClassLoader(),
                             null, false);
  }

  /** Load module contained in the specified classLoader. If verifySig
      is false then the contents of the module won't be verified
      against the developer attestation. */
  private final FeatureModule
    loadFeatureModule(String moduleID, ClassLoader classLoader,
                      File moduleFile, boolean verifySig)
      throws Exception {
    //read meta_info
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    InputStream metaStream = null;
    String metaInfoPath = getFeatureModuleMetaResource(moduleID);
    if (classLoader != null) {
      metaStream = classLoader.getResourceAsStream(metaInfoPath);
      if (metaStream == null) {
        // legacy support for older extensions that didn't have full meta_info.dict file
        metaInfoPath = "meta_info.dict";
        metaStream = classLoader.getResourceAsStream(metaInfoPath);
      }
    } else {
      // no class loader: read the meta data from the system class path
      metaStream = ClassLoader.getSystemResourceAsStream(metaInfoPath);
    }
    int r;
    byte[] buf = new byte[512];
    while ((r = metaStream.read(buf, 0, buf.length)) > 0) {
      byteOut.write(buf, 0, r);
    }
    buf = null;
    byte[] metaDataBytes = byteOut.toByteArray();

    boolean signatureVerified = false;

    if (verifySig) {
      // read signature info
      if (Main.DEBUG) {
        System.err.println("trying to verify external module: " + moduleID);
      }
      try {
        StreamTable signatureInfo = new StreamTable();
        
        if (classLoader != null) {
          signatureInfo.readFrom(getSignatureStream(classLoader, moduleID));
        }
        PublicKey pubKey = getPublicKey(signatureInfo);
        byte[] signatureBytes = StringUtils.decodeHex(String.valueOf(
            (Object) signatureInfo.get("signature")));
    
        Signature sig = Signature.getInstance(pubKey.getAlgorithm());
        sig.initVerify(pubKey);
        // Only the raw meta data bytes are signed. The module's contents are covered indirectly,
        // through the digests listed in that meta data, which FMClassLoader checks per resource
        // once digest checking is on. The same bytes are parsed below, so the table in use is the
        // one that was signed.
        sig.update(metaDataBytes);
        if (!sig.verify(signatureBytes)) {
          throw new SecurityException("Signature verification failed for module: " + moduleID);
        }
        signatureVerified = true;
      } catch (Exception e) {
        if (Main.DEBUG) System.err.println("Error verifying signature: " + e);
        // Every failure here, including the SecurityException from a mismatch, an unknown key
        // version or bad hex, reaches the caller as MDException 1001.
        throw new MDException(1001, e);
      }
    }

    StreamTable metaData = new StreamTable();
    metaData.readFrom(new ByteArrayInputStream(metaDataBytes));

    // A meta data file with no minbuild reads as 0 and is rejected as outdated, like any value
    // below 1000.
    if (metaData.getInt("minbuild", 0) < 1000) {
      throw new OutdatedExtensionException(moduleID);
    }

    FMClassLoader extClassLoader = classLoader instanceof FMClassLoader ? (FMClassLoader)classLoader : null;
    if (verifySig) {
      if (extClassLoader == null) {
        throw new Exception("Error: Cannot verify extensions not loaded from our classloader");
      }
      // The meta data must be set before checking is switched on, because with checkDigests true
      // every read from the file needs the digest algorithm and the digest table.
      extClassLoader.setMetaData(metaData);
      extClassLoader.setCheckDigests(true);
    }
    
    // is this a Java or Python extension?
    String extensionType = metaData.getStr("extension_type", "java");
  
    if (extensionType.equals("java")) {
      //Get the base moduleclass to load and initialize
      Class moduleClass = classLoader.loadClass(getFeatureModuleClass(moduleID));
      if (moduleClass == null) {
        throw new Exception("Unable to find module: " + moduleID);
      }
      Object moduleInstance = moduleClass.newInstance();
      if (moduleInstance instanceof FeatureModule) {
        FeatureModule fm = (FeatureModule)moduleInstance;
        fm.setup(main, moduleID, metaData, moduleFile, extClassLoader, 
                 verifySig);
        return fm;
      }
      else {
        throw new Exception("Unable to instantiate module " + moduleID +
                            ": main class is not a subclass of FeatureModule");
      }
    } else if (extensionType.equals("python")) {
      PythonInterpreter python = main.getPythonInterpreter();
      // Imports made by scripts on this interpreter go through the extension's loader, so they
      // pass the same digest checks as Java classes.
      python.getSystemState().setClassLoader(extClassLoader);
      PythonExtension pythonExtension = new PythonExtension(extClassLoader, python);
      // now initialize the extension
      pythonExtension.setup(main, moduleID, metaData, moduleFile, extClassLoader, 
          verifySig);
      
      // the scripts themselves aren't run until init() is called on it

      return pythonExtension;
      
    } else {
      throw new Exception("Unknown extension type: '"+extensionType+"'");
    }
  }

  private static final PublicKey getPublicKey(StreamTable signatureInfo)
      throws Exception
  {
    // A missing key_version means 0. For example, version 2 loads the key from
    // /com/pelnovia/apps/md/etc/pubkeys/2.dict on the application's own resource path.
    int keyVersion = signatureInfo.getInt("key_version", 0);
    return KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/"+keyVersion+".dict");
  }

  /** Get the base name of the main contained in the FeatureModule
      itself. */
  private static final String getFeatureModuleClass(String moduleID) {
    return "com.pelnovia.modules.features." + moduleID + ".Main";
  }

/**
 * lookup the meta_info.dict resource in the package matching this module ID,
 * falling back to a top level meta_info.dict
 * @param loader - the loader to use
 * @param moduleID - the ID of the module
 * @return - an inputstream for this opened resource (or null, if not found)
 */
  public static InputStream getMetadataStream(ClassLoader loader, String moduleID) {
    InputStream in = loader.getResourceAsStream(getFeatureModuleMetaResource(moduleID));
    if (in == null) {
      // legacy support for older extensions that didn't have full meta_info.dict file
      in = loader.getResourceAsStream("meta_info.dict");
      
    }
    return in;
  }  
  
/**
 * lookup the signature.dict resource in the package matching this module ID,
 * falling back to a top level signature.dict
 * @param loader - the loader to use
 * @param moduleID - the ID of the module
 * @return - an inputstream for this opened resource (or null, if not found)
 */
  public static InputStream getSignatureStream(ClassLoader loader, String moduleID) {
    InputStream in = loader.getResourceAsStream(getSignatureResource(moduleID));
    if (in == null) {
      // legacy support for older extensions that didn't have full signature.dict file
      in = loader.getResourceAsStream("signature.dict");
      
    }
    return in;
  }  
  
  /**
   * Paths have no leading slash. For "abc" this gives
   * com/pelnovia/modules/features/abc/signature.dict. FMClassLoader adds and strips slashes as
   * needed.
   */
  public static final String getSignatureResource(String moduleID) {
    return "com/pelnovia/modules/features/" + moduleID + "/signature.dict";
  }  
  
  public static final String getFeatureModuleMetaResource(String moduleID) {
    return "com/pelnovia/modules/features/" + moduleID + "/meta_info.dict";
  }  
  
  /** Try to guess at the module ID from an extension file name. */
  public static final String guessModuleIDFromFile(File moduleFile) {
    // Cuts the name at the first '.' or '-'. "budget-2.mxt" and "budget.mxt" both give "budget". A
    // name with no delimiter, or one that starts with a delimiter such as ".x", is returned whole.
    String filename = moduleFile.getName();
    int dotIdx = filename.indexOf('.');
    int dashIdx = filename.indexOf('-');    
    int firstDelimIdx = -1;
    if (dotIdx < 0)
      firstDelimIdx = dashIdx;
    else if (dashIdx < 0)
      firstDelimIdx = dotIdx;
    else
      firstDelimIdx = Math.min(dotIdx,dashIdx);
    if (firstDelimIdx <= 0)
      return filename;
    else
      return filename.substring(0, firstDelimIdx);
  }

  /** ClassLoader which loads classes and resources from a module's zip file,
      after first trying an upstream classloader. */
  class FMClassLoader extends ClassLoader {
    private ZipFile jarFile = null;
    private File backingFile = null;
    private StreamTable metaData = new StreamTable();
    private Hashtable cache = new Hashtable();
    private MessageDigest digest = null;
    private boolean checkDigests = false;
    private Hashtable digestTable = new Hashtable();
    private ClassLoader upstreamLoader = null;

    /** Setup the class loader with the contents of the specified file */
    FMClassLoader(File jarFile, ClassLoader upstreamLoader)
      throws Exception {
      this.upstreamLoader = upstreamLoader;
      this.jarFile = new ZipFile(jarFile);
      this.backingFile = jarFile;    
    }

    /** Return the file backing this classloader. */
    public final File getBackingFile() { return backingFile; }

    /** Setup with meta data for the contained JarFile. */
    private void setMetaData(StreamTable metaData)
      throws Exception {

      // When digest_alg is missing, SHA-1 is used. Names other than sha1 and md5 are rejected.
      String digestType = metaData.getStr("digest_alg", "sha1");
      if (digestType.equals("sha1")) {
        digest = MessageDigest.getInstance("SHA-1");
      }
      else if (digestType.equals("md5")) {
        digest = MessageDigest.getInstance("MD5");
      }
      else {
        throw new Exception("Unknown digest type: " + digestType);
      }

      // Maps zip entry names to hex digest strings. Keys and values are turned into strings, so
      // the keys must match entry names exactly as loadResource finds them.
      Hashtable digestData = (Hashtable)metaData.get("digests");
      for (Enumeration keys = digestData.keys(); keys.hasMoreElements(); ) {
        Object key = keys.nextElement();
        String val = String.valueOf(digestData.get(key));
        digestTable.put(String.valueOf(key), val);
      }
    }

    private void setCheckDigests(boolean checkDigests) {
      this.checkDigests = checkDigests;
    }

    // if the default lookup fails, return a moneydanceextloader URL
    // pointing into the backing file
    @Override
    protected URL findResource(String name) {
      // The default findResource finds nothing, so this builds a URL such as
      // moneydanceextloader:file:/dir/x.mxt!/icon.png, which ModuleURLHandler resolves back to
      // this loader.
      URL url = super.findResource(name);
      if (url != null) {
        return url;
      }
      try {
        String uriString = backingFile.toURI().toString();
        return new URL ("moneydanceextloader:" + uriString + "!/" + name);
      } catch (Exception e) {
        return null;
      }
    }
    
    /**
     * Find resources either through the upstream loader or in the backing jar
     */
    @Override
    public InputStream getResourceAsStream(String name) {
      if (name == null)
        return null;
      // The leading slash makes Class.getResourceAsStream look the name up absolutely, not
      // relative to this class's package.
      if (!name.startsWith("/"))
        name = "/" + name;
      InputStream in = null;
      if (upstreamLoader != null)
        in = upstreamLoader.getResourceAsStream(name);
      else
        in = getClass().getResourceAsStream(name);
      // Only bytes read from the module file pass through the digest check in loadResource.
      if (in != null)
        return in;
      try {
        return new ByteArrayInputStream(loadResource(name));
      }
      catch (Exception e) {
        return null;
      }
    }

    private final byte[] loadResource(String resource)
      throws ClassNotFoundException {
      // The name is tried as given first, then with all leading slashes removed, since zip entry
      // names normally have none. "/a/b.class" is found as "a/b.class".
      ZipEntry classEntry = jarFile.getEntry(resource);
      if (classEntry == null) {
        while (resource.startsWith("/"))
          resource = resource.substring(1);
        classEntry = jarFile.getEntry(resource);
      }
      if (classEntry == null) {
        throw new ClassNotFoundException(resource);
      }

      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      byte[] buf = new byte[256];
      int r = 0;
      try {
        InputStream in = jarFile.getInputStream(classEntry);
        while ((r = in.read(buf, 0, buf.length)) > 0) {
          byteOut.write(buf, 0, r);
        }
      }
      catch (IOException e) {
        throw new ClassNotFoundException("Error loading resource " + resource +
                                         ": " + e);
      }
      buf = byteOut.toByteArray();


      if (checkDigests) {
        // The expected digest is looked up under the name the entry was actually found by, after
        // any slash stripping.
        String digestStr = String.valueOf(digestTable.get(resource));
        byte[] digestVal = StringUtils.decodeHex(digestStr);
        
        byte[] actualDigestVal = null;
        try {
          // One MessageDigest serves every read on this loader, and it is not thread-safe, so
          // reset and digest run under its lock.
          synchronized (digest) {
            digest.reset();
            actualDigestVal = digest.digest(buf);
          }
        }
        catch (Exception e) {
           throw new ClassNotFoundException("Error verifying class: " +
                                            resource + ": " + e);
        }

        // Whole arrays are compared, so a length mismatch also fails. Callers see
        // ClassNotFoundException, which getResourceAsStream turns into null.
        if ((digestVal == null || actualDigestVal == null) ||
            !MessageDigest.isEqual(digestVal, actualDigestVal)) {
           throw new ClassNotFoundException("Error: Invalid signature for resource: " +
                                            resource);
        }
      }

      return buf;
    }

    @Override
    public synchronized Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException {
      Class c = null;
      try {
        if (upstreamLoader != null) {
          // A failed upstream lookup is swallowed, so the search falls through to the cache and
          // then to the module file.
          c = upstreamLoader.loadClass(name);
        }
        else {
          c = Class.forName(name);
        }
      }
      catch (Exception e) {
      }

      if (c == null) {
        c = (Class)cache.get(name);
      }

      if (c == null) {
        byte[] data = loadResource(classToResourceName(name));
        // A loader may define a given class name only once. The cache and the synchronized method
        // together ensure defineClass runs once per name.
        c = defineClass(name, data, 0, data.length);
        cache.put(name, c);
      }

      if (resolve) {
        resolveClass(c);
      }

      return c;
    }

    private final String classToResourceName(String name) {
      // "a.b.Main" becomes "/a/b/Main.class". The slash is stripped again if the zip entry is
      // stored without it.
      StringBuffer sb = new StringBuffer("/");
      char[] chars = name.toCharArray();
      for (int i=0; i<chars.length; i++) {
        char ch = chars[i];
        if (ch == '.') {
          sb.append('/');
        }
        else {
          sb.append(ch);
        }
      }
      sb.append(".class");
      return sb.toString();
    }

    final void unload() {
      try {
        // Errors on close are reported only in debug mode and are otherwise ignored.
        jarFile.close();
        jarFile = null;
      }
      catch (Throwable t) {
        if(Main.DEBUG){
          System.err.println("Error closing module file: " + t);
          t.printStackTrace(System.err);
        }
      }
    }
  }

}
