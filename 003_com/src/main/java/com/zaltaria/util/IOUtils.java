package com.zaltaria.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Useful basic IO utility methods - see the individual functions for details.
 *
 */
public class IOUtils {
	/**
	 * Find a file name that doesn't exist.  If name.ext exists, then name 2.ext,
	 * then name 3.ext, etc. will be tried.
	 */
	public static File getUnusedFileNameWithBaseAndExtension(File containerFolder, String baseName, String extension) {
		// An empty or null extension adds nothing; "txt" becomes ".txt".
		if (!StringUtils.isEmpty(extension) && !extension.startsWith(".")) {
			extension = "."+extension;
		}
		File f = new File(containerFolder, baseName+extension);
		// Starts at 2 so the second candidate is "name 2.ext"; loops until a free name is found.
		for(int counter=2; f.exists(); counter++) {
			f = new File(containerFolder, baseName+" "+counter+extension);
		}
		return f;
	}
	
    /**
     * Copy a source file or folder to destination file or path
     * this will crash if you call it with null or try to copy
     * an unreadable file.
     *
     * @param src The directory or file to copy
     * @param dest The destination to copy to 
     * @throws java.io.IOException
     */
    public static void copy(File src, File dest) throws IOException {
		// Throws NullPointerException when dest has no parent, as with a bare relative name.
		dest.getParentFile().mkdirs();
        if(src.isFile()) {
            copyFile(src, dest);
        } else {
            copyFolder(src, dest);
        }
    }
    
    public static void delete(File file) {
        if(!file.exists()) {
            return;
        }
        
        if(file.isFile()) {
            deleteFile(file);
        } else {
            deleteFolder(file);
        }
    }
	
	/**
	 * Copies the bytes from one stream to another.
	 * @return Returns the number of bytes read
	 * @throws IOException If an I/O error occurs
	 */
	public static long copyStream( InputStream in, OutputStream out )
		throws IOException
	{
		byte[] buf = new byte[1024];
		
		long n = 0;
		int r;
		
		// read returns -1 at end; zero-length reads just add 0. A null out only counts bytes.
		while( (r=in.read(buf)) >= 0 )
		{
		    if(out != null) {
		        out.write( buf, 0, r );
		    }
			n += r;
		}
		
		return n;
	}
	
	/**
	 * Returns the given input stream as a list of strings.
	 * Closes the input stream.  Strips the ending line characters.
	 * Assumes the input is UTF8.
	 */
	public static List<String> readlines( InputStream in )
		throws IOException
	{
		try
		{
			Reader reader = new InputStreamReader( in, "UTF8" );
			BufferedReader bin = new BufferedReader( reader );
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			
			while( (line=bin.readLine()) != null )
			{
				lines.add( line );
			}
			
			return lines;
		}
		finally
		{
			// Stream is closed even when decoding fails; close errors are ignored.
			try { in.close(); } catch( Exception ex ) {}
		}
	}
	
	/** The lines of an okio source, read as {@link #readlines(InputStream)} reads them. */
	public static List<String> readlines( okio.BufferedSource in )
		throws IOException
	{
		return readlines( in.inputStream() );
	}

	/**
	 * Reads in and returns the full passed in input stream.
	 * @param in
	 * @throws IOException
	 */
	public static byte[] readFully( InputStream in )
		throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		
		int r;
		
		while( (r=in.read(buf)) >= 0 )
		{
			bout.write( buf, 0, r );
		}
		
		// Closed only on success; on an exception the caller still owns the stream.
		in.close();
		
		return bout.toByteArray();
	}
	
    /**
     * <p>Creates a new temporary filename with the correct extension,
     * creates a temporary folder with that name, and returns it.
     * <p>This folder will automatically be deleted when the VM terminates.
     */
    public static File createTempFolder() {
        File temp = null;
        try {
            temp = File.createTempFile("temp"+System.currentTimeMillis(), ".pelnovia");
        } catch (IOException ex) {
            System.err.println("Error creating temp file/folder: "+ex);
            temp = new File(System.getProperty("user.home", "."), "temp"+System.currentTimeMillis()+".pelnovia");
        }
        // createTempFile made a plain file; it is deleted so a folder of the same name can be
        // made. If deletion fails, an "x" suffix is used instead.
        if(!temp.delete()) {
            temp.deleteOnExit();
            temp = new File(temp.getParentFile(), temp.getName()+"x");
        }
        if(!temp.mkdirs()) {
        	System.err.println("Error creating temp folder: "+temp.getAbsolutePath());
        }
        // Registered after mkdirs; deleteOnExit removes only an empty folder, so contents left
        // inside survive exit.
        temp.deleteOnExit();
        return temp;
    }

    public static void copyFile(File fromFile, File toFile) throws IOException {
    	byte[] buf = new byte[1024];
    	int r = 0;
    	FileInputStream in = null;
    	FileOutputStream out = null;
    	try {
	    	in = new FileInputStream(fromFile);
	    	out = new FileOutputStream(toFile);
	    	while((r = in.read(buf, 0, buf.length)) >= 0) {
	    		out.write(buf, 0, r);
	    	}
    	} catch(IOException ex) {
    		System.err.println("I/O error when copyng file "+fromFile+" to: "+toFile);
    		ex.printStackTrace(System.err);
    		throw ex;
    	} finally {
    		try { 
    			if(in != null) {
    				in.close();
    			}
    		} catch(IOException ex2) {} 
    		try {
    			if(out != null) {
    				// Flush and sync before close so the copy is on disk when this returns; each
    				// step swallows its own error so the later ones still run.
    				out.flush();
    			}
    		} catch(IOException ex2) {} 
    		try {
    			if(out != null) {
    				out.getFD().sync();
    			}
    		} catch(IOException ex2) {}
    		try {
    			if(out != null) {
    				out.close();
    			}
    		} catch(IOException ex2) {} 
        }
    }
        
    public static void copyFolder(File src, File dest) throws IOException{
        
        if(src == null || dest == null) {
            return;
        }
        if(src.isDirectory()){
            //if directory not exists, create it
            if(!dest.exists()){
               boolean res = dest.mkdir();
               if(!res) {
               	  IOException ex = new IOException("Couldn't create directory "+dest.getAbsolutePath());
                  Logger.getLogger(IOUtils.class.getName()).log(Level.SEVERE, null, ex);
                  throw ex;
               }
            }
        	
            //list all the directory contents
            String[] files = src.list();
        	
            // list() returns null if src can't be read, which throws here.
            for (String file : files) {
               //construct the src and dest file structure
               File srcFile = new File(src, file);
               File destFile = new File(dest, file);
               //recursive copy
               copyFolder(srcFile,destFile);
            }
        
        }else{
            try{
                copyFile(src, dest);
            }catch(Exception ex){
                Logger.getLogger(IOUtils.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
        }
    }

    public static boolean deleteFolder(File folder) {
    	if(!folder.exists()) {
    		return true;
    	}
    	if(!folder.isDirectory()) {
    		throw new IllegalArgumentException("Expected a folder");
    	}
        File[] files = folder.listFiles();
        if(files == null) {
        	files = new File[0];
        }
        // A failed subfolder delete is not checked directly, but it leaves this folder non-empty
        // so its own delete fails and returns false.
        for(File file : files){
            if(file.isDirectory()) {
               deleteFolder(file);
            } else {
               // Stops at the first file that can't be deleted, leaving the rest in place.
               if(!file.delete()) {
            	   return false;
               }
            }
        }
        if(!folder.delete()) {
            Logger.getLogger(IOUtils.class.getName()).log(Level.WARNING, "Could not delete folder: {0}", folder);
        	return false;
        }
    	return true;
    }
    
    public static void deleteFile(File file) {
        if(file.isDirectory()) {
           deleteFolder(file);
        } else {
           file.delete();
        }
    }
    
    public static void renameFilesMatching(String oldName, String newName, File dir) {
    	for(File file : dir.listFiles()) {
    		if(file.getName().contains(oldName)) {
    			String destName = file.getName().replace(oldName, newName);
    			File destination = new File(file.getParentFile(), destName);
    			file.renameTo(destination);
    		}
    	}
    }
    
    /**
    * Recursive function to copy the contents of one directory to another location.
    * 
    * <p><b>Warning!</b> this will copy/overwrite without asking.</p>
    * @throws IOException
    */
   public static void copyDirectoryContents(File src, File dst) throws IOException {
   	
   	if(src == null || dst == null) {
   		throw new IllegalArgumentException("Parameters can't be null");
   	}
   	
	   for (File file : src.listFiles()) {
		   File newPath = new File(dst, file.getName());
		   copy(file, newPath);
	   }
   }    

    public static String openZip(File fileToOpen, String path) {
        try {
            byte[] data = new byte[2048];
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(fileToOpen)));
            ZipEntry entry;
            File mdfile = null;
            // Trailing separator makes the prefix check match only paths inside the folder, so a
            // sibling like "out2" does not pass for "out". Canonical paths resolve "..", so an
            // entry such as "../x" lands outside and aborts the whole extraction.
            String destPath = new File(path).getCanonicalPath() + File.separator;
            while((entry = zin.getNextEntry()) != null) {
                String filename = entry.getName();
                File newfile = new File(path + File.separator + filename);
                // refuse entries that would land outside the target folder
                if(!newfile.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }
                // The first entry decides the returned folder: its parent is what the method hands
                // back, so archive order matters.
                if(mdfile == null) {
                    mdfile = newfile;
                }
                if(entry.isDirectory()) {
                    new File(newfile.getParent()).mkdirs();
                } else {
                    FileOutputStream fos = null;
                    new File(newfile.getParent()).mkdirs();
                    fos = new FileOutputStream(newfile);
                    int len;
                    // Reads stop at the end of the current entry, so each file gets only its own
                    // bytes.
                    while((len = zin.read(data)) > 0){
                        fos.write(data, 0, len);
                    }
                    fos.close();
                }
            }
            zin.closeEntry();
            zin.close();
            // An archive with no entries leaves mdfile null; the resulting exception is caught
            // below and the caller gets null.
            return mdfile.getParent();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static boolean unzip(InputStream in, File destinationFolder){
        try {
            byte[] data = new byte[2048];
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry entry;
            File mdfile = null;
            // Trailing separator keeps "dest2" from matching "dest"; canonical form resolves ".."
            // before the prefix check.
            String destPath = destinationFolder.getCanonicalPath() + File.separator;
            while((entry = zin.getNextEntry()) != null) {
            	String filename = entry.getName();
            	File newfile = new File(destinationFolder, filename);
            	// refuse entries that would land outside the target folder
            	if(!newfile.getCanonicalPath().startsWith(destPath)) {
            		throw new IOException("Zip entry outside target folder: " + filename);
            	}
            	if(mdfile == null) {
            		mdfile = newfile;
            	}
            	if(entry.isDirectory()) {
            		new File(newfile.getParent()).mkdirs();
            	} else {
            		FileOutputStream fos = null;
            		new File(newfile.getParent()).mkdirs();
            		fos = new FileOutputStream(newfile);
            		int len;
            		while((len = zin.read(data)) > 0){
            			fos.write(data, 0, len);
            		}
            		fos.close();
            	}
            }
            zin.closeEntry();
            zin.close();
            // Any failure, including an entry outside the folder, returns false after earlier
            // entries may already have been written.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static void zipRecursively(ZipOutputStream zipOut, File fileToZip, FilenameFilter filter) throws IOException, ZipException{
        addToZip(zipOut, "", fileToZip,filter);
    }

    private static void addToZip(ZipOutputStream zipOut,String basePath, File fileToZip, FilenameFilter filter) throws IOException, ZipException {
        // The filter sees the parent folder and name; rejecting a folder skips its whole subtree.
        if (filter != null && !filter.accept(fileToZip.getParentFile(), fileToZip.getName())) {
            return;
        }
	if (fileToZip.isDirectory()) {
            for (File f : fileToZip.listFiles()) {
                // Entry names use "/" regardless of platform and include the top folder's name,
                // e.g. "docs/a/b.txt".
                String path = basePath + fileToZip.getName() + "/";
                addToZip(zipOut,path,f,filter);
            }
	} else {
            FileInputStream fin = new FileInputStream(fileToZip);
            zipOut.putNextEntry(new ZipEntry(basePath+fileToZip.getName()));
            copyStream(fin,zipOut);
            zipOut.closeEntry();
            fin.close();
	}
    }
   
    public static boolean isDirectoryEmpty(File dir) {
    	// listFiles() returns null for a regular file, causing a NullPointerException.
    	return dir!=null && dir.exists() && dir.listFiles().length==0;
    }

	/**
	 * Dump the given string to the given file, atomically (using a temp file
	 * and File.renameTo). This is best for files under 1MB.
	 */
	public static void writeAtomically( String stringToWrite, File outputFile )
		throws IOException
	{
		byte[] dataToWrite = stringToWrite.getBytes("UTF8");
		writeAtomically( dataToWrite, outputFile );
	}
	
	/**
	 * Rename the old file to the destination using File.renameTo(), falling
	 * back to copying the contents over if the rename fails.
	 */
	public static void renameMostlyAtomicallyWithoutNIO(File oldFilePath, File destFilePath )
		throws IOException
	{
		// If the rename fails the copy leaves the old file in place, and copyFile rethrows I/O
		// errors after reporting them to stderr.
		if (!oldFilePath.renameTo(destFilePath)) {
			// copy over file and hope for the best
			copyFile(oldFilePath, destFilePath);			
		}
	}
		
	public static Class ATOMIC_RENAME_CLASS = null;
	public static String ATOMIC_RENAME_METHOD_NAME = null;
	/**
	 * Dump the given data to the given file, atomically (using a temp file
	 * and the configured atomic rename method, if any, otherwise
	 * File.renameTo).
	 */
	public static void writeAtomically(byte[] dataToWrite, File outputFile)
	throws IOException
	{
		// The temp file sits in the same folder as the target, so the rename stays on one file
		// system; for "data.txt" it is "_data.txt".
		File tmpFile = new File(outputFile.getParent(), "_" + outputFile.getName());
		FileOutputStream out =  new FileOutputStream(tmpFile);
		out.write(dataToWrite);
		out.flush();
		// Sync before renaming so the renamed file never exposes unwritten content after a crash.
		out.getFD().sync();
		out.close();	
		
		Method renameMethod = null;
		if (ATOMIC_RENAME_CLASS!=null && ATOMIC_RENAME_METHOD_NAME!=null) {
			try {
				renameMethod = ATOMIC_RENAME_CLASS.getDeclaredMethod(ATOMIC_RENAME_METHOD_NAME, File.class, File.class);
			} catch (NoSuchMethodException e) {
				System.err.println("unable to lookup atomic rename method: "+e);
			}
		}
		
		if (renameMethod!=null) {
			try {
				// Static method taking (from, to); an IOException it throws propagates, while
				// other failures fall back to renameTo below.
				renameMethod.invoke(null, tmpFile, outputFile);
				return;
			} catch (Exception e) {
				if (e instanceof IOException) {
					throw (IOException)e;
				}
				if (e instanceof InvocationTargetException && e.getCause() instanceof IOException) {
					throw (IOException)e.getCause();
				}
				System.err.println("unable to invoke atomic rename method: "+e);
			}			
		}
		
		renameMostlyAtomicallyWithoutNIO(tmpFile, outputFile);
	}


	
 /**
     * Retrieve a line of text from the given input stream, converting to a string
     * using the UTF-8 encoding.  Potentially slow, read byte-at-a-time.
     */
    public static String readline(InputStream in)
		throws IOException
    {
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	boolean foundEOF = false;
    	
    	while(true)
    	{
    		int ch = in.read();
    		
    		if (ch < 0)
    		{
    			foundEOF = true;
    			break;
    		}
    		
    		if (ch == '\n')
    			break;
    		
    		bout.write(ch);
    	}
    	
    	byte[] buf = bout.toByteArray();
		
    	int numBytes = buf.length;
    	// Drops one trailing CR so CRLF and LF lines read the same.
    	if (buf.length > 0 && buf[buf.length-1] == '\r')
    		numBytes--;
    	// An empty line at EOF returns null, while a blank line before more data returns "".
    	if (numBytes <= 0 && foundEOF)
    		return null;
    	return new String(
    		bout.toByteArray(), 0, numBytes, StandardCharsets.UTF_8);    		
    }


}
