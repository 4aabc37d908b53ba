/*
 * Static file helpers: deleting files under a directory by extension, name pattern or age,
 * gzip-compressing a file through a .gz.tmp file that is renamed when complete, building
 * file-system-safe names, filling a buffer from a stream, and converting UTF-16 text files to
 * UTF-8. The UTF-16 conversion guesses byte order with isLittleEndianUtf16, which reads its two
 * leading bytes through readBuf.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.file.FilesIterable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtil {

 public static void deleteAllFiles(File path, String[] extensions) {
  deleteFiles(path, extensions, true);
 }

 /**
  * Commons IO treats null extensions as all files; failed deletes are ignored.
  */
 public static void deleteFiles(File path, String[] extensions,boolean recursive) {
  Iterator<File> it = FileUtils.iterateFiles(path, extensions, recursive);
  while (it.hasNext()) {
   File file = it.next();
   file.delete();
  }
 }

 /**
  * Top level only; the pattern must match the whole file name.
  */
 public static void deleteFiles(File path, String[] extensions, Pattern filter) {
  Iterator<File> it = FileUtils.iterateFiles(path, extensions, false);
  while (it.hasNext()) {
   File file = it.next();
   if (filter.matcher(file.getName()).matches()) {
    file.delete();
   }
  }
 }

 /**
  * Deletes only files modified strictly before the given epoch-millisecond time.
  */
 public static void deleteFiles(File path, String[] extensions, boolean recursive, long lastModifiedBefore) {
  Iterator<File> it = FileUtils.iterateFiles(path, extensions, recursive);
  while (it.hasNext()) {
   File file = it.next();
   if (file.lastModified() < lastModifiedBefore) {
    file.delete();
   }
  }
 }

 static public boolean safeDelete(File file) {
  try {
   // True only when delete reported success and the file is gone; any Throwable gives false.
   if (file.delete() && !file.exists()) {
    return true;
   }
  } catch (Throwable t) {
   return false;
  }
  return false;
 }

 static public File compressFile(File file) {
  return compressFile(file,true,null,true);
 }
 static public File compressFile(File file,boolean deleteOriginal,File path,boolean overwrite) {
  if(path==null){
   path = file.getParentFile();
   if(path==null){
    path = new File("");
   }
  }
  File fileProcessing = new File(path, file.getName() + ".gz.tmp");
  // Without overwrite, an existing non-empty temp file, or any temp file when the source is empty,
  // is returned as is, still named .gz.tmp.
  if (!overwrite && fileProcessing.exists()&& (fileProcessing.length()>0 || file.length()==0)) {
   return fileProcessing;
  }
  // Resources close innermost first, so the gzip trailer is written before the file stream closes.
  try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(fileProcessing),2048)) {
   try (GZIPOutputStream gzos = new GZIPOutputStream(fos)) {
    try (InputStream fis = new BufferedInputStream(new FileInputStream(file),2048)){
     byte[] buffer = new byte[1024];
     int len = fis.read(buffer);

     while (len > 0) {
      gzos.write(buffer, 0, len);
      len = fis.read(buffer);
     }
    }
   }
  } catch (Exception e) {
   // On failure the temp file is removed and the original is returned untouched.
   AppContext.logger().debug(FileUtil.class, "error writing zip file", e);
   fileProcessing.delete();
   return file;
  }
  // Only once the gzip file is complete and closed
  if(deleteOriginal){
   file.delete();
  }
  File gzip = new File(path, file.getName() + ".gz");
  fileProcessing.renameTo(gzip);
  return gzip;
 }

 /**
  * returns true if the file name's extension equals the given extension, ignoring case.
  */
 static public boolean hasExtension(File file, String extension) {
  if (file != null) {
   return hasExtension(file.getName(), extension);
  }
  return false;
 }

 /**
  * returns true if the file name's extension equals the given extension, ignoring case;
  * false if either argument is null.
  */
 static public boolean hasExtension(String fileName, String extension) {
  if (fileName != null && extension != null) {
   String fileExt = FilenameUtils.getExtension(fileName);
   return fileExt.toLowerCase(Locale.ENGLISH).equals(extension.toLowerCase(Locale.ENGLISH));
  }
  return false;
 }
 
 static public String getExtension(String fileName){
  return StringUtils.lowerCase(FilenameUtils.getExtension(fileName));
 }
 
 /**
  * Example: My File!.TXT gives My File21.txt. The extension is lower-cased and sanitized alone;
  * kept characters are Java identifier parts, hyphens and single inner spaces, and any other
  * character becomes its hex code without padding, so a dot becomes 2e.
  */
 static public String generateFileSafeName(String fileName){
  String extension = getExtension(fileName);
  boolean hasExtension = !extension.isEmpty();
  if(hasExtension){
   //strip the extension; it is made safe on its own
   fileName = fileName.substring(0, fileName.length() - extension.length()-1); 
   extension = generateFileSafeName(extension);
  }
  if(fileName.length()>64){
   // Stems over 64 characters become their last 32 characters, an underscore and Strings.md5 of
   // the whole stem.
   fileName = fileName.substring(fileName.length()-32)+"_"+Strings.md5(fileName);
  }
  StringBuilder sb = new StringBuilder();
  for(int i=0;i<fileName.length();i++){
   char c = fileName.charAt(i);
   if(Character.isJavaIdentifierPart(c) || c=='-' || c==' '){
    //drop leading and repeated spaces
    if(c==' '){
     if(sb.length()==0 || sb.charAt(sb.length()-1)==' '){
      continue;
     }
    }
    sb.append(c);
   }else{
    sb.append(Integer.toHexString(c));
   }
  }
  if (!extension.isEmpty()) {
   sb.append('.');
   sb.append(extension);
  }
  return sb.toString();
 }

	public static FilesIterable iterateFiles(File directory, String[] extensions) throws IOException {
		return FilesIterable.PROVIDER.newIterable(directory, extensions);
	}
	
 /**
  * Reads until buf is full or the stream ends and returns the byte count, or -1 when the first
  * read hits the end. Example: a 2-byte buf fed 1 byte, then 1 byte, returns 2.
  */
 public static int readBuf(InputStream in,byte[] buf) throws IOException {
  int off = 0;
  int n = in.read(buf);
  int total = n;
  while (n >= 0 && total < buf.length) {
    off = total;
    n = in.read(buf,off,buf.length-off);
    if(n>0){
     total += n;
    }
  }
  return total;
 }
 
 static public boolean isLittleEndianUtf16(File file) throws IOException {
  try(InputStream in = new FileInputStream(file)){
   //read bom
   byte[] bom = new byte[2];
   // Fewer than two bytes, including an empty file, count as little endian.
   if(readBuf(in, bom)<2){
    return true;
   }
   if(bom[0]==-2 && bom[1]==-1){//FEFF: big endian byte order mark
    return false; 
   }
   if(bom[0]!=0){//no null at 1st byte => treated as little endian
    return true;
   }
   if(bom[1]==0){//two leading nulls => treated as little endian
    return true;
   }
   //null then non-null => big endian without byte order mark
   return false;
  }
 }

 public static File utf16ToUtf8(File src,File dest,boolean deleteOriginal) throws IOException {
  // Java's UTF-16 charset reads a byte order mark and decodes as big endian without one.
  String charset = isLittleEndianUtf16(src)?"UTF-16LE":"UTF-16"; 
  try (Reader in = new InputStreamReader(new FileInputStream(src),charset)) {
   try (Writer out = new OutputStreamWriter(new FileOutputStream(dest),"UTF-8")) {
    IOUtils.copy(in, out);
   }
  }
  // The source is deleted only after both streams are closed, and a failed delete does not fail
  // the call.
  if(deleteOriginal){
   safeDelete(src);
  }
  return dest;
 }
 
}
