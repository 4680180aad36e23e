/*
 * Loads extension modules and builds a FeatureModule from each, either from a jar through the
 * inner FMClassLoader or from classes already on the application's class path. Each load reads the
 * module's meta_info.dict, optionally verifies a signature over those exact bytes, and rejects a
 * minbuild below 1000. When verifying, it hands the parsed metadata to FMClassLoader so every
 * later resource read from the jar is checked against its listed digest. The ext_type value then
 * decides whether the "Main" class is instantiated as Java or a PythonExtension is set up around a
 * fresh interpreter.
 */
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
import java.security.interfaces.DSAPublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.python.util.PythonInterpreter;

/**
 *
 * <p>This class is responsible for loading/instantiating FeatureModule subclasses
 *
 */
public final class ModuleLoader {

  /** The default extension for feature modules */
  public static final String DEFAULT_FEATURE_MODULE_EXTENSION = ".mxt";

  /** The legal extensions for feature modules */
  public static final String [] FEATURE_MODULE_EXTENSIONS = { "mxt", "moneydanceplugin", "moneydanceext" };
  
  private Main main = null;
  private DSAPublicKey appKey = null;

  public ModuleLoader(Main main) {
    this.main = main;
  }

    
  final FeatureModule loadFeatureModule(String moduleID, File extFile, boolean verifySig) throws Exception {
    // Extension classes will use the loader that loaded ModuleLoader as their upstream loader, so
    // application classes resolve to the same Class objects the application uses.
    ClassLoader cl = getClass().getClassLoader();
    if (cl==null) {
      cl = "".getClass().getClassLoader();
    }
    return loadFeatureModule(moduleID, new FMClassLoader(extFile, cl), extFile, verifySig);
  }

  /**
   * Internal modules are shipped with the application, so they're loaded directly by class name.
   */
  final FeatureModule loadInternalModule(String moduleID) throws Exception {
	// Internal modules get an empty table in place of parsed meta_info data.
	StreamTable tab = new StreamTable();
    Class mainClass = Class.forName(getFeatureModuleClass(moduleID));
    if (mainClass==null) 
      throw new Exception("Unable to find internal extension: "+moduleID);
    Object moduleObj = mainClass.newInstance();
    if (moduleObj instanceof FeatureModule) {
      FeatureModule fm = (FeatureModule)moduleObj;
      fm.setupInternal(main, moduleID, tab);
      return fm;
    }
    throw new Exception("Unable to instantiate internal extension "+moduleID+": main class is not a subclass of FeatureModule");
  }
    
  /**
   * Load the feature module with the specified ID that is built into the system.
   */
  final FeatureModule loadFeatureModule(String moduleID) throws Exception {

    // Built-in modules come from this class's own loader, with no backing file and no signature
    // check, so the shared path below leaves fcl null.
    return loadFeatureModule(moduleID, getClass().getClassLoader(), null, false);

  }
    
  private final FeatureModule loadFeatureModule(String moduleID, ClassLoader cl, File extFile, boolean verifySig) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream metaInfo = null;
    String metaInfoPath = getFeatureModuleMetaResource(moduleID);
    if (cl!=null)
      metaInfo = cl.getResourceAsStream(metaInfoPath);
    else
      metaInfo = ClassLoader.getSystemResourceAsStream(metaInfoPath);

      
    // The whole meta file is buffered so that the same bytes are first signature-checked and then
    // parsed, and nothing can change between the two steps.
    byte [] buf = new byte[512];
    int r = 0;
    while ((r=metaInfo.read(buf, 0, buf.length)) > 0) {
      out.write(buf, 0, r);
    }
    buf = null;
      
    byte [] metaDataBytes = out.toByteArray();
      
    // verify the signature if they asked for it. otherwise we will instantiate the class without checking
    boolean verified = false;
    // signature.dict supplies key_version and a hex "signature"; any failure here, including a
    // mismatch, is rethrown as MDException with code 1001.
    if (verifySig) {
      if (Main.DEBUG) System.err.println("trying to verify external module: "+moduleID);
      try {
        StreamTable sigInfo = new StreamTable();
        if (cl!=null)
          sigInfo.readFrom(cl.getResourceAsStream(getSignatureResource(moduleID)));
        else
          sigInfo.readFrom(ClassLoader.getSystemResourceAsStream(getSignatureResource(moduleID)));
        // With no key_version in the table the version defaults to 0, giving
        // "/com/pelnovia/apps/md/etc/pubkeys/0.dict".
        PublicKey pk = getPublicKey(sigInfo);
        byte [] signature = StringUtils.decodeHex(String.valueOf((Object)sigInfo.get("signature")));
        // The verification algorithm comes from the loaded public key, so the key file decides how
        // the signature is checked.
        Signature sig = Signature.getInstance(pk.getAlgorithm());
        sig.initVerify(pk);
        sig.update(metaDataBytes);
        if (!sig.verify(signature)) {
          throw new SecurityException("Signature verification failed for module: "+moduleID);
        }
        verified = true;
      } catch (Exception e) {
        if (Main.DEBUG) System.err.println("Error verifying signature: "+e);
        throw new MDException(1001, e);
      }
    }

    StreamTable metaData = new StreamTable();
    metaData.readFrom(new ByteArrayInputStream(metaDataBytes));
      
	// A missing minbuild counts as 0, so such metadata is treated as outdated.
	if (metaData.getInt("minbuild", 0)<1000) {
	    throw new OutdatedExtensionException(moduleID);
	}

	FMClassLoader fcl = null; // not everyone loads us through our class loader
	if (cl instanceof FMClassLoader) {
      fcl = (FMClassLoader)cl;
	}

    // maybe setup signature verification
    if (verifySig) {
      // Digest checking lives in FMClassLoader, so verification needs that loader; it is
      // configured before the main class loads so the main class is checked too.
      if (fcl==null) {
        throw new Exception("Error: Cannot verify extensions not loaded from our classloader");
      }
      fcl.setMetaData(metaData);
      fcl.setCheckDigests(true);
    }
      
    // Metadata without ext_type is treated as a Java extension.
    String type = metaData.getStr("ext_type", "java");
    if (type.equals("java")) {
      // now instantiate the main class
      Class mainClass = cl.loadClass(getFeatureModuleClass(moduleID));
      if (mainClass==null) 
        throw new Exception("Unable to find module: "+moduleID);
      Object moduleObj = mainClass.newInstance();
      if (moduleObj instanceof FeatureModule) {
        FeatureModule fm = (FeatureModule)moduleObj;
        fm.setup(main, moduleID, metaData, extFile, fcl);
        return fm;
      }
      throw new Exception("Unable to instantiate module "+moduleID+": main class is not a subclass of FeatureModule");
    } else if (type.equals("python")) {
      // set up the python interpreter
      PythonInterpreter interpreter = new PythonInterpreter();
      // The application prepares the interpreter before PythonExtension wraps it.
      main.initializePythonInterpreter(interpreter);
      PythonExtension ext = new PythonExtension(interpreter);
      ext.setup(main, moduleID, metaData, extFile, fcl);
      return ext;
    } else {
      throw new Exception("Unknown extension type: '"+type+"'");
    }
  }
    
  /**
   * Picks the public key file by the integer key_version stored beside the signature.
   */
  private static final PublicKey getPublicKey(StreamTable sigInfo) throws Exception {
    int version = sigInfo.getInt("key_version", 0);
    return KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/"+version+".dict");
  }


  /**
   * The main class of an extension is always "Main" in that extension's package.
   */
  private static final String getFeatureModuleClass(String moduleID) {
    // For moduleID "foo" this gives "com.pelnovia.modules.features.foo.Main".
    return "com.pelnovia.modules.features."+moduleID+".Main";
  }

  /**
   * The location of the digital signature for an extension is always "signature.dict"
   * in that extension's folder.
   */
  public static final String getSignatureResource(String moduleID) {
    return "com/pelnovia/modules/features/"+moduleID+"/signature.dict";
  }

  /**
   * The location of the meta data for an extension is always "meta_info.dict" in
   * that extension's folder.
   */
  public static final String getFeatureModuleMetaResource(String moduleID) {
    return "com/pelnovia/modules/features/"+moduleID+"/meta_info.dict";
  }

  /**
   * The module ID is the part of the file name before the first . or -,
   * so com.whatever.mxt -> com
   */
  public static final String guessModuleIDFromFile(File extFile) {
    // Example: "stockglance-1.2.mxt" has its dash at 11 and first dot at 13, so the ID is
    // "stockglance".
    String filename = extFile.getName();
    int dotIdx = filename.indexOf('.');
    int dashIdx = filename.indexOf('-');
    int firstDelimIdx = -1;
    if (dotIdx<0)
      firstDelimIdx = dashIdx;
    else if (dashIdx<0)
      firstDelimIdx = dotIdx;
    else
      firstDelimIdx = Math.min(dotIdx, dashIdx);
    // A result of -1 means no delimiter and 0 means a leading one, as in ".hidden"; either way the
    // whole file name is used.
    if (firstDelimIdx<=0)
      return filename;
    return filename.substring(0,firstDelimIdx);
  }




  
  /**
   * Since we need to be able to check digital signatures, we need to be able to have
   * complete control over resources, etc. loaded from the extension.
   */
  class FMClassLoader extends ClassLoader {

    // the extension's jar file
    private ZipFile jarFile = null;
    /**
     * Kept so findResource can build URLs that point inside this file.
     */
    private File backingFile = null;
      
    // some variables to help with signature verification
    private StreamTable metaData = new StreamTable();
    /**
     * Maps class names to classes already defined here, so each name is defined only once by this
     * loader.
     */
    private Hashtable cache = new Hashtable();
    /**
     * Stays null until setMetaData chooses an algorithm; it is shared by all loadResource calls.
     */
    private MessageDigest digest = null;
    private boolean checkDigests = false;
    /**
     * Maps a jar entry path to its expected hex digest, filled from the metadata's "digests"
     * table.
     */
    private Hashtable digestTable = new Hashtable();

    private ClassLoader upstreamLoader = null;
      
    /**
     * The jar stays open for reading entries until unload closes it.
     */
    FMClassLoader(File jarFileLoc, ClassLoader upstreamLoader) throws Exception {
      this.upstreamLoader = upstreamLoader;
      jarFile = new ZipFile(jarFileLoc); // we may need to extract our class from this jar...
      backingFile = jarFileLoc;
    }
     
    private void setMetaData(StreamTable meta) throws Exception {
      // Only "sha1", the default, and "md5" are accepted; any other name fails the load.
      String digestType = meta.getStr("digest_alg", "sha1");
      if (digestType.equals("sha1")) {
        digest = MessageDigest.getInstance("SHA-1");
      } else if (digestType.equals("md5")) {
        digest = MessageDigest.getInstance("MD5");
      } else {
        throw new Exception("Unknown digest type: "+digestType);
      }
      // Keys and values are copied as strings so lookups by resource path match no matter what
      // object types the table holds.
      Hashtable digestData = (Hashtable)meta.get("digests");
      Enumeration en = digestData.keys();
      while (en.hasMoreElements()) {
        Object key = en.nextElement();
        String val = String.valueOf(digestData.get(key));
        digestTable.put(String.valueOf(key), val);
      }
    }
      
    private void setCheckDigests(boolean checkDigests) {
      this.checkDigests = checkDigests;
    }

    /**
     * The base ClassLoader finds nothing by default, so this normally builds a custom-scheme URL
     * to the entry inside the backing file; if the URL cannot be built, null is returned.
     */
    protected URL findResource(String name) {
      URL url = super.findResource(name);
      if (url!=null) 
        return url;
      try {
        String uriStr = backingFile.toURI().toString();
        return new URL("moneydanceextloader:"+uriStr+"!/"+name);
      } catch (Exception e) {}
      return null;
    }
      
    public InputStream getResourceAsStream(String name) {
      if (name==null) return null;
      // Names get a leading slash; loadResource strips it again when the jar entry is stored
      // without one.
      if (!name.startsWith("/"))
        name = "/"+name;
      InputStream in = null;
      if (upstreamLoader!=null) 
        in = upstreamLoader.getResourceAsStream(name);
      else 
        in = getClass().getResourceAsStream(name);
      if (in!=null) 
        return in;
      // Any failure reading from the jar, including a digest mismatch, is reported as a missing
      // resource (null).
      try {
        return new ByteArrayInputStream(loadResource(name));
      } catch (Exception e) {}
      return null;
    }

    /** reads a resource from the extension's jar, checking its digest if required */
    private final byte [] loadResource(String resource) throws ClassNotFoundException {
      // The first lookup uses the name as given; only if that misses are leading slashes removed,
      // and the stripped name is also the key used for the digest lookup.
      ZipEntry classEntry = jarFile.getEntry(resource);
      if (classEntry==null) {
        while (resource.startsWith("/")) 
          resource = resource.substring(1);
        classEntry = jarFile.getEntry(resource);
      }
      if (classEntry==null) 
        throw new ClassNotFoundException(resource);
	
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte [] buf = new byte[256];
      int r = 0;
      try {
        InputStream in = jarFile.getInputStream(classEntry);
        while ((r=in.read(buf, 0, buf.length)) > 0) {
          out.write(buf, 0, r);
        }
      } catch (IOException e) {
        throw new ClassNotFoundException("Error loading resource "+resource+": "+e);
      }
      
      buf = out.toByteArray();

      // now check class digest
      if (checkDigests) {
        String digestStr = String.valueOf(digestTable.get(resource));
        byte [] digestVal = StringUtils.decodeHex(digestStr);
        byte [] actualDigestVal = null;
        try {
          // The MessageDigest is shared and holds state, so reset and digest run under one lock to
          // keep concurrent loads from mixing data.
          synchronized (digest) {
            digest.reset();
            actualDigestVal = digest.digest(buf);
          }
        } catch (Exception e) {
          throw new ClassNotFoundException("Error verifying class: "+resource+": "+e);
        }
        // The resource is rejected if either the expected or the computed digest is missing or the
        // two differ.
        if (digestVal==null || 
            actualDigestVal==null || 
            !MessageDigest.isEqual(digestVal, actualDigestVal)) {
          throw new ClassNotFoundException("Error: Invalid signature for resource: "+resource);
        }
      }

      return buf;
    }
      

    public synchronized Class loadClass(final String inName, final boolean resolve)
      throws ClassNotFoundException {

      // The upstream loader (or Class.forName) is asked first, then the cache, and only then is
      // the class read from the jar, digest-checked if enabled, and defined.
      Class c = null;
      try {
        // ask the upstream loader if this is an app class
        if (upstreamLoader!=null)
          c = upstreamLoader.loadClass(inName);
        else
          c = Class.forName(inName);
      } catch (Exception e) {}

      if (c==null) 
        c = (Class)cache.get(inName);

      if (c==null) {
        byte [] data = loadResource(classToResourceName(inName));
        // The defined class is cached right after defineClass, since defining the same name twice
        // in one loader is an error.
        c = defineClass(inName, data, 0, data.length);
        cache.put(inName, c);
      }
      if (resolve) {
        resolveClass(c);
      }

      return c;
    }

    /**
     * Example: "com.a.B$C" becomes "/com/a/B$C.class".
     */
    private final String classToResourceName(String className) {
      StringBuffer buf = new StringBuffer("/");
      char [] chars = className.toCharArray();
      for (int i=0; i<chars.length; i++) {
        char c = chars[i];
        if (c=='.')
          buf.append('/');
        else
          buf.append(c);
      }
      buf.append(".class");
      return buf.toString();
    }

    /**
     * Closes the jar; jarFile is cleared only if close succeeds, and close errors are printed only
     * in debug mode.
     */
    final void unload() {
      try {
        jarFile.close();
        jarFile = null;
      } catch (Throwable t) {
        if (Main.DEBUG) {
          System.err.println("Error closing module file: "+t);
          t.printStackTrace(System.err);
        }
      }
    }
       
  }
}
