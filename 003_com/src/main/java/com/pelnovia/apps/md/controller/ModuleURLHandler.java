/*
 * Turns "moneydanceextloader" URLs, the form that ModuleLoader's FMClassLoader.findResource
 * builds, into streams of resources read from a loaded extension's file. openConnection accepts
 * only that protocol. Each connection splits the URL path at "!/" into a file part and a resource
 * part. It then searches the loaded modules for one whose class loader is an FMClassLoader backed
 * by that file, and reads the resource through that loader; connect itself does nothing.
 */
package com.pelnovia.apps.md.controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;

public class ModuleURLHandler extends URLStreamHandler {
  private Main main;

  public ModuleURLHandler(Main main) {
    this.main = main;
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    if (url.getProtocol().equalsIgnoreCase("moneydanceextloader")) {
      return new ModuleURLConnection(url);
    }
    else {
      throw new MalformedURLException("Unrecognized module URL protocol: "+url.getProtocol());
    }
  }

  private class ModuleURLConnection extends URLConnection {
    private ModuleLoader.FMClassLoader fmLoader;
    private String resourcePath;

    ModuleURLConnection(URL url) throws IOException {
      super(url);

      String pathInfo = url.getPath();
      int delimIdx = pathInfo.indexOf("!/");
      if (delimIdx < 0) {
        throw new MalformedURLException("Invalid Pelnovia Extension Resource URL: "+url.getPath());
      }
      String filePath = pathInfo.substring(0, delimIdx);
      if (filePath.startsWith("file:")) {
        filePath = filePath.substring("file:".length());
      }

      // Percent-escapes from the file URI are decoded so the path can match the backing file's
      // plain path.
      File modFile = new File(URLDecoder.decode(filePath, Charset.defaultCharset()));
      String resourcePath = pathInfo.substring(delimIdx+2);

      // locate the extension with this file path
      for (FeatureModule fm:main.getLoadedModules()) {
        ClassLoader cl = fm.getClass().getClassLoader();
        if (cl instanceof ModuleLoader.FMClassLoader) {
          ModuleLoader.FMClassLoader fmLoader = (ModuleLoader.FMClassLoader) cl;
          // File.equals compares abstract paths, so the decoded path must have the same form as
          // the one the loader was built with.
          if (modFile.equals(fmLoader.getBackingFile())) {
            this.fmLoader = fmLoader;
            this.resourcePath = resourcePath;
            break;
          }
        }
      }
      if (this.fmLoader == null) {
        throw new MalformedURLException("Unable to locate module loader for URI "+url.toString());
      }
    }

    @Override
    public void connect() throws IOException {

    }

    @Override
    public InputStream getInputStream() throws IOException {
      // The loader tries its upstream loader before the extension file, and yields null rather
      // than throwing when the resource is absent.
      return fmLoader.getResourceAsStream(resourcePath);
    }
  }
}
