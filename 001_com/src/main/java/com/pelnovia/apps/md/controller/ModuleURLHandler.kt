/*
 * Serves resources from loaded extension modules through URLs of one custom protocol.
 * openConnection accepts only that protocol, compared without regard to case, and builds a
 * connection. The connection's constructor splits the URL path at "!/", finds the loaded module
 * whose class loader is backed by the named file, and keeps that loader with the resource path.
 * getInputStream then reads the resource through that loader, and any failure to parse or match is
 * thrown during construction.
 */
package com.pelnovia.apps.md.controller

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.nio.charset.Charset

class ModuleURLHandler : URLStreamHandler() {
    @Throws(IOException::class)
    override fun openConnection(url: URL): URLConnection {
        if ("moneydanceextloader".equals(url.protocol, ignoreCase = true))
            return ModuleURLConnection(url)
        throw MalformedURLException("Unrecognized module URL protocol: '${url.protocol}'")
    }

    private inner class ModuleURLConnection(url: URL) : URLConnection(url){

        private var fmLoader: ModuleLoader.FMClassLoader? = null
        private var resourcePath: String? = null

        init {
            Main.mainObj?.also { main ->
                url.path.apply {
                    // the path is "<module file>!/<resource path>"
                    val delimIdx = indexOf("!/")
                    if(delimIdx < 0) throw MalformedURLException("Invalid Pelnovia Extension Resource URL: '${url.path}'")
                    // For a path like "file:/ext/my%20mod.mxt!/img/icon.png", the module file
                    // becomes "/ext/my mod.mxt" once the prefix is dropped and the path is
                    // decoded, and the resource path becomes "img/icon.png".
                    var filePath = substring(0, delimIdx)
                    if(filePath.startsWith("file:")){
                        filePath = filePath.substring(5)
                    }
                    val modFile = File(URLDecoder.decode(filePath, Charset.defaultCharset()))
                    val resourcePath = substring(delimIdx + 2)
                    for (fm in main.loadedModules) {
                        // Modules whose class was not loaded by an FMClassLoader are skipped. File
                        // equality compares abstract pathnames rather than resolved files, so the
                        // URL must name the module file in the same form.
                        val loader = fm::class.java.classLoader as? ModuleLoader.FMClassLoader ?: continue
                        if(modFile == loader.backingFile){
                            fmLoader = loader
                            this@ModuleURLConnection.resourcePath = resourcePath
                            break
                        }
                    }
                    fmLoader ?: throw MalformedURLException("Unable to locate module loader for URI: '$url'")
                }
            } ?: throw IOException("Attempting to load module URL '$url' but Pelnovia isn't loaded")
        }

        /**
         * No connection work is done here, because the stream is fetched directly from the
         * module's class loader.
         */
        override fun connect(){}
        @Throws(IOException::class)
        override fun getInputStream(): InputStream? {
            resourcePath?.also{ resPath -> fmLoader?.also{ loader -> return loader.getResourceAsStream(resPath) } }
            return null
        }
    }
}
