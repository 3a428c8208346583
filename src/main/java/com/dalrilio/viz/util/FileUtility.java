package com.dalrilio.viz.util;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtility {
    protected final static String TAG= "FileUtility";
	/**
	 * Returns the text after the last '/', so "maps/a/b.xml" gives "b.xml". A spec with no slash
	 * is returned whole, and a trailing slash gives "".
	 */
	public static String getFileName(String filespec) {
		String result= null;
		int lastSlashInt= filespec.lastIndexOf("/");
		if(lastSlashInt >= 0) {
			String fileString= filespec.substring(lastSlashInt+1);
			result= fileString;
		}
		else {
			result= filespec;
		}
		return result;
	}
	// get the full directory path of the file, ending with a slash
	public static String getFilePath(String filespec, Activity myActivity) {
		Boolean isDocs = false;
		Boolean isCache = false;
		if (filespec.startsWith("docs://")) {
			filespec = filespec.substring("docs://".length());
			isDocs = true;
		} else if (filespec.startsWith("cache://")) {
			filespec = filespec.substring("cache://".length());
			isCache = true;
		}

		int lastSlashInt= filespec.lastIndexOf("/");
		String pathString= "";
		if(lastSlashInt >= 0) {
			pathString= filespec.substring(0, lastSlashInt);
		}
		else {
			if(filespec.contains(".")) {
				pathString= "";
			} else {
				pathString= filespec;
			}
		}
		if (isCache) {
			pathString = "cache/" + pathString;
		}
		if (isDocs) {
			pathString = "docs/" + pathString;
		}
		pathString= myActivity.getFilesDir().toString() + "/" + pathString;
		if (!pathString.endsWith("/")) {
			pathString += "/";
		}
		return pathString;
	}
	
	/**
	 * Any exception is logged and returns false, including an entry rejected by entryFile. Entries
	 * written before the failure stay on disk.
	 */
	public static boolean unzip(String filePath, String destDir) {
		boolean result= true;
		
		try {
		     FileInputStream fin = new FileInputStream(filePath);
		     ZipInputStream zin = new ZipInputStream(fin);
		     ZipEntry ze = null;
		     
		     File path = new File(destDir);
		     path.mkdirs();
		     
		     
		     while ((ze = zin.getNextEntry()) != null) {
		          
		          // make sure the entry's parent directory exists
		          File fs= entryFile(destDir, ze.getName());
		          // Parent directories are made for every entry, because an archive need not list
		          // a directory before the files inside it.
		          File dir= new File(fs.getParent());
		          dir.mkdirs();
		          
		          if(ze.isDirectory()) {
		               File f= fs;
		               if(!f.isDirectory()) f.mkdirs();
		               continue;
		          }
		          FileOutputStream fout = new FileOutputStream(fs);
		          byte[] buffer = new byte[1024];
		          int length;
		          
		          while ((length = zin.read(buffer)) > 0)
		               fout.write(buffer, 0, length);
		          
		          zin.closeEntry();

		          fout.flush();
		          fout.close();
		           
		     }
		     zin.close();
		}
		catch(Exception e) {
			Log.d("FileUtility", "UNZIP Exception", e);
			result= false;
		}
		return result;
	}
	
	// resolve a zip entry against the destination directory, keeping it inside that directory
	private static File entryFile(String destDir, String entryName) throws IOException {
		// destDir and entryName are joined with no separator, so destDir should end with one:
		// "/x/out/" plus "img/a.png" gives /x/out/img/a.png. The canonical paths collapse ".."
		// segments, so an entry such as "../a" falls outside the prefix and throws.
		String basePath= new File(destDir).getCanonicalPath();
		String prefix= basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File f= new File(destDir + entryName);
		String targetPath= f.getCanonicalPath();
		if(!targetPath.startsWith(prefix) && !targetPath.equals(basePath)) {
			throw new IOException("Zip entry outside destination directory: " + entryName);
		}
		return f;
	}
	
	/**
	 * bufferIncrement must be positive. Each time a pass fills bufferIncrement bytes, the buffer
	 * grows by that amount. With an increment of 4 and a 10-byte stream, the buffer goes 4, 8, 12,
	 * and the result is then trimmed to 10 bytes.
	 */
	public static byte[] readToByteArray(InputStream is, int bufferIncrement) throws IOException {
		  byte[] buffer= new byte[bufferIncrement];
		  int offset=0;
		  int nbytesReadPass=0;
		  int nbytesRead;
	
		  while(true) {
		     nbytesRead= is.read(buffer, offset, bufferIncrement-nbytesReadPass);
		     if(nbytesRead <= 0) {
		        break;
		     }
		     offset += nbytesRead;
		     nbytesReadPass += nbytesRead;
		     if(nbytesReadPass == bufferIncrement) {
		          // allocate a bit bigger array
		         byte[] newBuffer= new byte[offset+bufferIncrement];
		         System.arraycopy(buffer, 0, newBuffer, 0, offset);
		         buffer= newBuffer;
		         // set up to keep reading
		         nbytesReadPass=0;
		     }
		  }
		  byte[] result= new byte[offset];
		  System.arraycopy(buffer, 0, result, 0, offset);
		  return result;
	}
	
	// read contents of stream into a buffer of fixed size
	public static byte[] readToFixedByteArray(InputStream is, int bufferSize) throws IOException {
		byte[] buffer= new byte[bufferSize];
		int offset=0;
		int nbytesReadPass=0;
		int nbytesRead;
	
		while(true) {
		     nbytesRead= is.read(buffer, offset, bufferSize-nbytesReadPass);
		     if(nbytesRead <= 0) {
		        break;
		     }
		     offset += nbytesRead;
		     nbytesReadPass += nbytesRead;
		}
		return buffer;
	}
	
	/**
	 * Decodes with the platform default charset and appends "\n" after every line, so \r\n endings
	 * become \n and a final newline is added even if the stream had none.
	 */
	public static String readToString(InputStream is) throws IOException {
		StringBuffer sb= new StringBuffer();
		BufferedReader buf= new BufferedReader(new InputStreamReader(is));
		String line= null;
		do {
			line= buf.readLine();
			if(line == null) break;
			sb.append(line);
			sb.append("\n");
		}
		while(true);
		return sb.toString();
	}
	/**
	 * Read an input stream and convert to a String
	 * @param inputStream the input stream to read
	 * @return the string produced from the input stream
	 */   
    public static String readString(InputStream inputStream) throws IOException {
        // available() only sets the initial capacity of the builder; the loop still reads to the
        // end of the stream.
        StringBuilder sb = new StringBuilder(inputStream.available());
        String line = null;

        // Set up buffered reader to hold the response
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        try {
            // String buffer to be filled from the response
            while ((line = r.readLine()) != null) {            
                sb.append(line).append('\n');      
            }
        } catch (IOException e) {
        	Log.e(TAG, "ERROR - IOException reading file to string in NetworkServiceResponse.readString().", e);
        	throw e;
        }
        finally {
            // Closing the reader also closes inputStream. A failure while closing is only logged,
            // so it does not replace the result or an earlier exception.
            try {
                if (r != null) r.close();
            }
            catch (IOException e) {
            	Log.e(TAG, "ERROR - IOException closing response input stream in NetworkServiceResponse.readString().", e);
            }
        }
        return sb.toString();
    }
	
	
	// read stream into fixed size string
	public static String readToFixedSizeString(InputStream is, int length) throws IOException {
		// length only sets the initial capacity and does not limit how much is read. The result is
		// trimmed, which also drops the last newline.
		StringBuffer sb= new StringBuffer(length);
		BufferedReader buf= new BufferedReader(new InputStreamReader(is));
		String line= null;
		do {
			line= buf.readLine();
			if(line == null) break;
			sb.append(line);
			sb.append('\n');
		}
		while(true);
		return sb.toString().trim();
	}

	/**
	 * An empty string counts as relative and not absolute, so for any non-null uri isRelative and
	 * isAbsolute give opposite answers.
	 */
	public static boolean isRelative(String uri) {
		if(uri.length() == 0) return true;
		if(uri.charAt(0) != '/') return true;
		return false;
	}

	public static boolean isAbsolute(String uri) {
		if(uri.length() == 0) return false;
		if(uri.charAt(0) == '/') return true;
		return false;
	}

	/**
	 * Creates or truncates the file and encodes s with the platform default charset. The close in
	 * finally flushes the buffered bytes.
	 */
	public static void writeStringToFile(String path, String s) throws FileNotFoundException, IOException {
		BufferedOutputStream buf= null;
		
		buf= new BufferedOutputStream(new FileOutputStream(path));
		try {
			byte[] bytes= s.getBytes();
			buf.write(bytes);
		}
		finally {
			if(buf != null) buf.close();
		}
	}

}
