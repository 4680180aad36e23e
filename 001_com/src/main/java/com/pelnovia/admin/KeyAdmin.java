/*
 * Command-line tool that dispatches on its first argument to key generation, file and jar signing,
 * module signing, or re-encryption of a private key. Private keys are read from StreamTable files
 * and decoded through AdminSecretKeyCallback. Module signing writes a zip (.mxt) through a
 * DigestOutputStream layered on the zip stream, so each entry's SHA-1 is taken from the bytes
 * written to it. These digests go into a digests table in the metadata, and the serialized
 * metadata bytes are then signed and stored in a separate signature entry. All digests must be
 * collected before the metadata is serialized, and the signature covers exactly the metadata bytes
 * stored in the archive.
 */
package com.pelnovia.admin;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.security.SecretKeyCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.DigestOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class KeyAdmin {
  private static final void printUsage() {
    System.err.println("usage: java com.pelnovia.admin.KeyAdmin genkey privkeyfile pubkeyfile [alg]");
    System.err.println("                                          signmodule privkeyfile version moduleID files...");
    System.err.println("                                          signextjar privkeyfile version moduleID jarFile");
    System.err.println("                                          signfile privkeyfile version filetosign sigfile");
    System.err.println("                                          signjar privkeyfile version jarfile");
    System.err.println("                                          encryptkey privkeyfile [newprivkeyfile]");
  }

  public static void main(String[] argv) throws Exception {
    // Each action reads fixed argv positions; only genkey's algorithm and encryptkey's output file
    // are optional.
    if (argv.length < 1) {
      printUsage();
      return;
    }

    String action = argv[0].trim();

    // KeyAdmin genkey [privkeyfile] [pubkeyfile] [algorithm]
    if (action.equals("genkey")) {
      String privFileStr = argv[1];
      String pubFileStr = argv[2];
      // The name goes straight to KeyPairGenerator.getInstance, for example "genkey a.key a.pub
      // DSA".
      String alg = "RSA";
      if (argv.length > 3) {
        alg = argv[3];
      }
      generateKey(new File(privFileStr), new File(pubFileStr), alg);
    } // KeyAdmin signmodule privkeyfile version moduleID files...
    else if (action.equals("signmodule")) {
      String privFileStr = argv[1];
      String keyVersion = argv[2];
      String moduleID = argv[3];
      // Everything after the module ID is a file to add; "signmodule k.key 2 mod a.class b.txt"
      // gives files of length 2.
      String[] files = new String[argv.length - 4];
      System.arraycopy(argv, 4, files, 0, files.length);
      signModule(new File(privFileStr), keyVersion, moduleID, files, new StreamTable(), new AdminSecretKeyCallback());
    } // KeyAdmin signextjar privkeyfile keyVersion moduleID jarFile
    else if (action.equals("signextjar")) {
      String privFileStr = argv[1];
      String keyVersion = argv[2];
      String moduleID = argv[3];
      String jarFile = argv[4];
      signModule(new File(privFileStr), keyVersion, moduleID, new File(jarFile));
    } // KeyAdmin signjar privkeyfile keyVersion jarFile
    else if (action.equals("signjar")) {
      String privFileStr = argv[1];
      String keyVersion = argv[2];
      String jarFile = argv[3];

      signJar(new File(privFileStr), keyVersion, new File(jarFile));
    } // KeyAdmin signfile privkeyfile version fileToSign sigFile
    else if (action.equals("signfile")) {
      String privFileStr = argv[1];
      String keyVersion = argv[2];
      String fileToSign = argv[3];
      String sigFile = argv[4];
      System.err.println("action: "+action+"; privFileStr="+privFileStr+"; keyVersion="+keyVersion+"; fileToSign="+fileToSign+"; sigFile=" + sigFile);
      signFile(new File(privFileStr), keyVersion, new File(fileToSign), new File(sigFile));
    } // KeyAdmin encryptkey privkeyfile newprivkeyfile
    else if (action.equals("encryptkey")) {
      String privFileStr = argv[1];
      // With no second file the re-encoded key overwrites the file it came from.
      String newPrivFileStr = (argv.length > 2) ? argv[2] : privFileStr;
      encryptKey(new File(privFileStr), new File(newPrivFileStr));
    } else {
      printUsage();
    }

  }

  /**
   * Signs the whole jar and only prints the hex signature; keyVersion is not used and
   * nothing is written to disk.
   */
  private static void signJar(File privateKeyFile, String keyVersion, File jarFile) throws Exception {
    StreamTable privKeyInfo = new StreamTable();
    privKeyInfo.readFromFile(privateKeyFile);
    PrivateKey privKey = KeyUtil.decodePrivateKey(privKeyInfo, new AdminSecretKeyCallback());

    // The signature algorithm follows the key, as in signFile.
    Signature signature = KeyUtil.getSignatureForKey(privKey);
    signature.initSign(privKey);
    FileInputStream fin = new FileInputStream(jarFile);
    // The jar is streamed in 10 KB chunks rather than loaded whole.
    byte[] buf = new byte[10240];
    int r = 0;
    while ((r = fin.read(buf)) >= 0) {
      signature.update(buf, 0, r);
    }
    try { fin.close(); } catch (Throwable e) { }

    byte[] signatureBytes = signature.sign();
    System.err.println("Signature:");
    System.err.println(StringUtils.encodeHex(signatureBytes, false));
  }

  public static void signFile(File privateKeyFile, String keyVersion, File fileToSign, File sigFile) throws Exception {
    StreamTable privKeyInfo = new StreamTable();
    privKeyInfo.readFromFile(privateKeyFile);
    PrivateKey privKey = KeyUtil.decodePrivateKey(privKeyInfo, new AdminSecretKeyCallback());
    // Unlike signJar, the whole file is read into memory first.
    signFile(privKey,
             keyVersion,
             IOUtils.readFully(new FileInputStream(fileToSign)),
             sigFile);
  }

  public static void signFile(PrivateKey privKey, String keyVersion, byte[] bytesToSign, File sigFile) throws Exception {
    Signature sig = KeyUtil.getSignatureForKey(privKey);
    sig.initSign(privKey);
    byte[] signatureBytes;
    StreamTable sigTable = new StreamTable();
    // For DSA the signature covers the SHA-1 digest of the data rather than the data itself, and
    // the hex digest is recorded beside it.
    if (sig.getAlgorithm().equalsIgnoreCase("DSA")) {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(bytesToSign);
      byte[] digestBytes = digest.digest();
      sigTable.put("digest_alg", "sha1");
      sigTable.put("digest_bytes", StringUtils.encodeHex(digestBytes, false));
      sig.update(digestBytes);
    } else {
      // Takes the hash name from the algorithm name: for an algorithm named SHA256withRSA this
      // gives sha256withrsa, then sha256, then SHA256; a name without "with" is kept whole and
      // upper-cased.
      String sigAlg = sig.getAlgorithm().toLowerCase();
      int withIdx = sigAlg.indexOf("with");
      if (withIdx >= 0)
        sigAlg = sigAlg.substring(0, withIdx);
      sigTable.put("hash_alg", sigAlg.toUpperCase());
      sig.update(bytesToSign);
    }
    signatureBytes = sig.sign();
    // The signature file always holds key_version and signature, plus either digest_alg and
    // digest_bytes or hash_alg.
    sigTable.put("key_version", keyVersion);
    sigTable.put("signature", StringUtils.encodeHex(signatureBytes, false));
    sigTable.writeToFile(sigFile);
  }

  /**
   * You can call this method from scripting environments.  For example in Jython:<BR>
   * <BR>
   * KeyAdmin.signModule(privateKeyFile, keyVersion, moduleID, files, metaData, passwordCallback);<BR>
   * <BR>
   * NOTE: This will overwrite any existing files named moduleId.mxt
   *
   * @param privateKeyFile private key file
   * @param keyVersion     the key version
   * @param moduleID       the module ID
   * @param files          the list of files to add to the .mxt
   * @param metaData       additional meta information to store in the .mxt
   * @param passwordCallback callback for decoding the private file
   * @throws Exception
   */
  @SuppressWarnings("unused")
  public static void signModule(File privateKeyFile, String keyVersion, String moduleID, String[] files, StreamTable metaData, SecretKeyCallback passwordCallback) throws Exception {
    StreamTable privKeyInfo = new StreamTable();
    privKeyInfo.readFromFile(privateKeyFile);

    PrivateKey privKey = KeyUtil.decodePrivateKey(privKeyInfo, passwordCallback);
    // Created relative to the working directory, so moduleID mod gives ./mod.mxt.
    FileOutputStream fOut = new FileOutputStream(moduleID + ".mxt");
    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fOut));
    MessageDigest digest = MessageDigest.getInstance("SHA");
    // Every write through hashOut reaches the zip entry and also updates the digest, so each
    // digest is taken over the uncompressed bytes of that file.
    DigestOutputStream hashOut = new DigestOutputStream(zipOut, digest);
    hashOut.setMessageDigest(digest);
    hashOut.on(true);
    String metaDataResource = "meta_info.dict";
    String signatureRsrc = "signature.dict";
    File metaDataFile = new File(metaDataResource);
    // A meta_info.dict in the working directory keeps the plain entry names. Otherwise both names
    // come from ModuleLoader for this module, with leading slashes removed from the signature path
    // (so "//x/sig.dict" becomes "x/sig.dict").
    if (!metaDataFile.exists()) {
      metaDataResource = ModuleLoader.getFeatureModuleMetaResource(moduleID);
      metaDataFile = new File(metaDataResource);
      signatureRsrc = ModuleLoader.getSignatureResource(moduleID);
      while (signatureRsrc.startsWith("/")) {
        signatureRsrc = signatureRsrc.substring(1);
      }
    }
    System.err.println("using metadata file at " + metaDataFile.getAbsolutePath());
    // digests and digest_alg are set after the metadata file is read, on top of whatever the
    // caller passed in.
    if (metaData == null) {
      metaData = new StreamTable();
    }
    if (metaDataFile.exists()) {  // the metadata file might not exist if the user just isn't using it
      metaData.readFromFile(metaDataFile);
    }
    StreamTable digestTable = new StreamTable();
    metaData.put("digests", digestTable);
    metaData.put("digest_alg", "sha1");

    System.err.println("Adding files: ");
    byte[] buf = new byte[512];
    for (int i = 0; i < files.length; i++) {
      String resourceName = files[i];
      // strip up to two leading periods, followed by a single slash
      if (resourceName.startsWith(".")) {
        resourceName = resourceName.substring(1);
        if (resourceName.startsWith("."))
          resourceName = resourceName.substring(1);
      }
      // Traced: "../lib/a.jar" becomes "lib/a.jar", "./b.txt" becomes "b.txt", and "../../c"
      // becomes "../c".
      if (resourceName.startsWith("/"))
        resourceName = resourceName.substring(1);
      // now add it to the archive
      if (!resourceName.equals(metaDataResource)) {
        System.err.println("  " + files[i] + " -> " + resourceName);
        // Reset so that the digest covers only this file's bytes.
        digest.reset();
        FileInputStream fin = new FileInputStream(files[i]);
        zipOut.putNextEntry(new ZipEntry(resourceName));
        int r;
        while ((r = fin.read(buf, 0, buf.length)) >= 0) {
          hashOut.write(buf, 0, r);
        }
        zipOut.closeEntry();
        // The key is the stripped entry name, not the path as given on the command line.
        digestTable.put(resourceName, StringUtils.encodeHex(digest.digest(), false));
      }
    }

    // write the metadata, then its signature
    hashOut.on(false);
    // Serialized into memory once so that the same bytes are stored in the archive and fed to the
    // signature.
    ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
    metaData.writeTo(metaOut);
    byte[] metaDataBytes = metaOut.toByteArray();
    System.err.println("writing " + metaDataBytes.length + " bytes of meta data for " + metaDataResource);
    zipOut.putNextEntry(new ZipEntry(metaDataResource));
    zipOut.write(metaDataBytes);
    zipOut.closeEntry();

    Signature mdSignature = KeyUtil.getSignatureForKey(privKey);
    mdSignature.initSign(privKey);
    mdSignature.update(metaDataBytes);
    byte[] signatureBytes = mdSignature.sign();

    StreamTable signatureTable = new StreamTable();
    signatureTable.put("key_version", keyVersion);
    signatureTable.put("signature", StringUtils.encodeHex(signatureBytes, false));

    // The signature entry is written directly to zipOut because hashing is switched off by now and
    // no digest is needed for it.
    zipOut.putNextEntry(new ZipEntry(signatureRsrc));
    signatureTable.writeTo(zipOut);
    zipOut.closeEntry();

    zipOut.finish();
    zipOut.close();
  }

  @SuppressWarnings("unchecked")
  private static void signModule(File privateKeyFile, String keyVersion, String moduleID, File jarFile) throws Exception {
    StreamTable privKeyInfo = new StreamTable();
    privKeyInfo.readFromFile(privateKeyFile);

    PrivateKey privKey = KeyUtil.decodePrivateKey(privKeyInfo, new AdminSecretKeyCallback());
    // The output goes beside the input jar with an s- prefix: /tmp/ext.jar with module mod gives
    // /tmp/s-mod.mxt. A jar given without a directory has a null parent, which File treats as the
    // working directory.
    File signedFile = new File(jarFile.getParentFile(), "s-" + moduleID + ".mxt");
    FileOutputStream fOut = new FileOutputStream(signedFile);
    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fOut));
    MessageDigest digest = MessageDigest.getInstance("SHA1");
    DigestOutputStream hashOut = new DigestOutputStream(zipOut, digest);
    hashOut.setMessageDigest(digest);
    hashOut.on(true);
    String metaDataResource = ModuleLoader.getFeatureModuleMetaResource(moduleID);
    StreamTable digestTable = new StreamTable();
    StreamTable metadata = new StreamTable();
    String metadataPath = null;
    // The default signature path comes from ModuleLoader, with leading slashes stripped; it is
    // replaced if a root meta_info.dict is found.
    String signatureRsrc = ModuleLoader.getSignatureResource(moduleID);
    while (signatureRsrc.startsWith("/")) {
      signatureRsrc = signatureRsrc.substring(1);
    }

    System.err.println("Adding files: ");
    byte[] buf = new byte[1024];

    ZipFile extZip = new ZipFile(jarFile);
    HashMap<String,String> entryNames = new HashMap<>();
    for (Enumeration entries = extZip.entries(); entries.hasMoreElements();) {
      ZipEntry inEntry = (ZipEntry) entries.nextElement();
      String resourceName = inEntry.getName();      
      // Finding meta_info.dict switches the signature entry to signature.dict for the rest of the
      // run. If both metadata entries exist, the one enumerated last supplies the metadata and its
      // path. Neither metadata entry is copied here; it is rewritten after the loop.
      if ("meta_info.dict".equals(resourceName)) {
          signatureRsrc = "signature.dict";
          metadata = new StreamTable();
          metadata.readFrom(extZip.getInputStream(inEntry));
          metadataPath = resourceName;
      }
      else if (resourceName.equals(metaDataResource)) {
          metadata = new StreamTable();
          metadata.readFrom(extZip.getInputStream(inEntry));
          metadataPath = resourceName;
      }
      else {
        System.err.println("  " + resourceName);
        digest.reset();
        
        // ZipOutputStream rejects a repeated entry name, so only the first entry with a given name
        // is copied and digested.
        if (entryNames.containsKey(resourceName)) {
            System.err.println("Skipping duplicate resource: " + resourceName);
            continue;
        }
        entryNames.put(resourceName, "");
        
        InputStream entryIn = extZip.getInputStream(inEntry);

        zipOut.putNextEntry(new ZipEntry(resourceName));
        int r;
        while ((r = entryIn.read(buf, 0, buf.length)) >= 0) {
          hashOut.write(buf, 0, r);
        }
        hashOut.flush();
        zipOut.closeEntry();
        byte[] digestBytes = digest.digest();
        digestTable.put(resourceName, StringUtils.encodeHex(digestBytes, false));
      }
    }
    // Checked only after all entries are copied, so the s- file has already been created when this
    // is thrown.
    if (metadataPath == null) {
        throw new Exception("Error: no metadata was included in the extension file, either at "
                + metaDataResource + " or meta_info.dict");
    }

    // add the digests to the metadata, write it, then its signature
    hashOut.on(false);
    // The metadata read from the jar gains the digests table and the algorithm name before it is
    // serialized and signed.
    metadata.put("digests", digestTable);
    metadata.put("digest_alg", "sha1");

    ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
    metadata.writeTo(metaOut);
    byte[] metaDataBytes = metaOut.toByteArray();
    System.err.println("writing " + metaDataBytes.length + " bytes of meta data for " + metadataPath);
    zipOut.putNextEntry(new ZipEntry(metadataPath));
    zipOut.write(metaDataBytes);
    zipOut.closeEntry();

    // As in the files variant, the signature algorithm follows the key, so a non-DSA key works
    // here.
    Signature mdSignature = KeyUtil.getSignatureForKey(privKey);
    mdSignature.initSign(privKey);
    mdSignature.update(metaDataBytes);
    byte[] signatureBytes = mdSignature.sign();

    StreamTable signatureTable = new StreamTable();
    signatureTable.put("key_version", keyVersion);
    signatureTable.put("signature", StringUtils.encodeHex(signatureBytes, false));

    zipOut.putNextEntry(new ZipEntry(signatureRsrc));
    signatureTable.writeTo(zipOut);
    zipOut.closeEntry();

    zipOut.finish();
    zipOut.close();
    fOut.close();
  }

  private static void generateKey(File privKeyFile, File pubKeyFile, String alg) throws Exception {
    // The size is fixed at 4096 for every algorithm, and initialize throws where a provider does
    // not accept it.
    int strength = 4096;

    KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
    System.err.println("Generating keys...");
    kpg.initialize(strength);
    KeyPair keys = kpg.generateKeyPair();

    StreamTable publicKey = KeyUtil.encodeKey(keys.getPublic());
    // Only the private key is encoded through the passphrase callback; the public key is written
    // first, in plain form.
    StreamTable privateKey = KeyUtil.encodeKey(keys.getPrivate(), new AdminSecretKeyCallback());

    publicKey.writeToFile(pubKeyFile);
    privateKey.writeToFile(privKeyFile);
  }

  private static void encryptKey(File privKeyFile, File newPrivKeyFile) throws Exception {
    StreamTable privKeyInfo = new StreamTable();
    privKeyInfo.readFromFile(privKeyFile);
    // The key is decoded, encoded again through a new callback, and written to the target, which
    // may be the file it was read from.
    PrivateKey privKey = KeyUtil.decodePrivateKey(privKeyInfo, new AdminSecretKeyCallback());
    privKeyInfo = KeyUtil.encodeKey(privKey, new AdminSecretKeyCallback());
    privKeyInfo.writeToFile(newPrivKeyFile);
  }

}
