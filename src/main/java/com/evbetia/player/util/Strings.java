/*
 * Gathers static string helpers: URL query building, Base64, a hand-written decode-only
 * WINDOWS-1255 charset registered under three names, password-based AES/CBC text encoding,
 * hashing, truncation with ellipses, UTF-8 BOM skipping, Properties round-tripping, glob-to-regex
 * conversion and byte-size formatting. Most methods stand alone. cencode and cdecode share the key
 * derivation and the "IV_ciphertext" text format. The glob overloads build one regex into a shared
 * StringBuilder. skipBOM relies on readStream and isBOM. The static fields are set up at class
 * initialization.
 */
package com.evbetia.player.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

/**
 * String utilities
 */
public class Strings {


	public static final String UTF8_NAME = "UTF-8";
	public static final Charset UTF8 = Charset.forName(UTF8_NAME);

	public static final Gson GSON = new Gson();

	/**
	 * URLEncoder form-encodes, so a space becomes '+'; UTF-8 is always available, so the checked
	 * exception is only rethrown unchecked to fit the signature.
	 */
	public static String encodeUrl(String value) {
		try {
			return URLEncoder.encode(value, UTF8_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each key and value is encoded separately and pairs are joined with '&', e.g. {q="a b",
	 * n="1"} gives "q=a+b&n=1" in the map's iteration order; the builder itself is returned as the
	 * CharSequence.
	 */
	public static CharSequence buildQueryString(Map<String,String> params){
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> e : params.entrySet()) {
			sb.append(encodeUrl(e.getKey())).append("=").append(encodeUrl(e.getValue())).append("&");
		}
		// Drops the trailing '&' left by the loop; an empty map yields an empty sequence.
		if(sb.length() > 0) {
			sb.setLength(sb.length() -1);
		}
		return sb;
	}

	// --- Base 64 encoding ----------------------------------------------------
	
	public static String base64(byte[] bytes) {
		// Uses the standard alphabet with padding, which never contains '_', so cdecode can split
		// on it.
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] base64Decode(String string) {
		return Base64.getDecoder().decode(string);
	}
	
	// --- Extra character sets ------------------------------------------------

	/**
	 * Windows-1255 mapping of bytes 0x80..0xBF. Bytes with no mapping decode to U+0000.
	 */
	private static final char[] WINDOWS1255_HIGH = {
		'\u20AC', 0, '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021', '\u02C6', '\u2030', 0, '\u2039', 0, 0, 0, 0,
		0, '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014', '\u02DC', '\u2122', 0, '\u203A', 0, 0, 0, 0,
		'\u00A0', '\u00A1', '\u00A2', '\u00A3', '\u20AA', '\u00A5', '\u00A6', '\u00A7', '\u00A8', '\u00A9', '\u00D7', '\u00AB', '\u00AC', '\u00AD', '\u00AE', '\u00AF',
		'\u00B0', '\u00B1', '\u00B2', '\u00B3', '\u00B4', '\u00B5', '\u00B6', '\u00B7', '\u00B8', '\u00B9', '\u00F7', '\u00BB', '\u00BC', '\u00BD', '\u00BE', '\u00BF' };

	/**
	 * Character sets that are not supported by JVM
	 */
	public static final Map<String, Charset> extraCharsets = CollectionsUtil.newHashMap();
	static {
		// An anonymous Charset subclass supplies a decoder so bytes can go through the standard
		// java.nio charset APIs; encoding is refused with NotImplementedException.
		Charset windows1255 = new Charset("WINDOWS-1255", new String[] { "WINDOWS1255", "WINDOWS_1255" }) {
			@Override
			public CharsetEncoder newEncoder() {
				throw new NotImplementedException("no encoder supported for " + name());
			}

			@Override
			public CharsetDecoder newDecoder() {
				// One char per byte on average and at most, since every input byte yields exactly
				// one output char.
				return new CharsetDecoder(this, 1, 1) {

					@Override
					public CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
						// Stops as soon as either buffer runs out; the return below tells the
						// caller which one.
						while (in.remaining() > 0 && out.remaining() > 0) {
							byte b = in.get();
							char c;
							// depicted by code
							int intB = b & 0xff;
							// Letters are computed rather than looked up. For example, 0xE0 - 0x10
							// = 0xD0, and OR 0x500 gives U+05D0. 0xD4 + 0x1C = 0xF0, giving
							// U+05F0. Bytes 0xD9..0xDF and 0xFB..0xFF fall to the else branch and
							// decode to U+0000.
							if (intB < 0x80)
								c = (char) intB;
							else if (intB < 0xc0)
								c = WINDOWS1255_HIGH[intB - 0x80];
							// presentation form
							else if (intB < 0xfb && (intB > 0xdf || intB < 0xd9)) {
								// 0xd4..0xd8 are moved past the other chars
								char letter = (intB >= 0xd4 && intB <= 0xd8) ? (char) (intB + 0x1c) : (char) ((b & 0xff) - 0x10);
								// shift into the Hebrew block
								letter = (char) (letter | 0x500);
								c = letter;
							} else {
								c = 0;
							}
							out.append(c);
						}
						// input left over means the output buffer is full
						return in.remaining() > 0 ? CoderResult.OVERFLOW : CoderResult.UNDERFLOW;
					}
				};
			}

			@Override
			public boolean contains(Charset cs) {
				// Compares by name only; name() is the canonical "WINDOWS-1255".
				return cs.name().equals(name());
			}
		};
		// The same instance is stored under the canonical name and both aliases; lookups are exact
		// HashMap keys, so "windows-1255" in lower case is not found.
		extraCharsets.put("WINDOWS-1255", windows1255);
		extraCharsets.put("WINDOWS1255", windows1255);
		extraCharsets.put("WINDOWS_1255", windows1255);
	}

	/**
	 * @return true if this character set is supported by extra character sets
	 */
	public static boolean isExtraCharsetSupported(String name) {
		return extraCharsets.containsKey(name);
	}
	
	/**
	 * Unknown names throw the unchecked UnsupportedCharsetException instead of returning null.
	 */
	public static Charset getExtraCharset(String name) throws UnsupportedCharsetException {
		Charset charset = extraCharsets.get(name);
		if (charset == null) {
			throw new UnsupportedCharsetException("character set " + name + " is not supported");
		}
		return charset;
	}

	// ---------------------------------------------------------------------------

	public static String intToIpString(int ipAddress) {
		return ((ipAddress >> 24) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 0) & 0xff);
	}

	public static final Random RANDOM = new Random();

	/**
	 * IVs come from SecureRandom, separate from the general-purpose RANDOM above.
	 */
	private static final SecureRandom IV_RANDOM = new SecureRandom();
	
	/**
	 * Encrypts with AES/CBC/PKCS5Padding under a key taken as the 16-byte MD5 digest of the
	 * password (AES-128). A fresh random 16-byte IV is drawn per call, so the same text encrypts
	 * differently each time. Any failure is rethrown as RuntimeException.
	 */
	public static CharSequence cencode(String password, String input) {
		try {
			byte[] randIv = new byte[16];
			IV_RANDOM.nextBytes(randIv);
			IvParameterSpec iv = new IvParameterSpec(randIv);

			byte[] md5pwd = DigestUtils.md5(password);
			SecretKeySpec skeySpec = new SecretKeySpec(md5pwd, AES);
			Cipher cipher = Cipher.getInstance(AES_CHIFER);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encrypted = cipher.doFinal(input.getBytes("UTF-8"));
			// The IV travels with the ciphertext because cdecode needs it; '_' separates them
			// since standard Base64 never produces it.
			return base64(randIv) + "_" + base64(encrypted);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reverses cencode: splits at '_', decodes the IV and ciphertext, derives the same MD5 key and
	 * decrypts to UTF-8 text. Any failure, including a missing separator or a doFinal error, is
	 * rethrown as RuntimeException.
	 */
	public static CharSequence cdecode(String password, String input) {
		try {
			String[] splitData = input.split("_");
			// Fewer than two parts means no separator was found; parts beyond the second are
			// ignored.
			if (splitData.length < 2) {
				throw new Exception("invalid data");
			}
			byte[] randIv = base64Decode(splitData[0]);
			IvParameterSpec iv = new IvParameterSpec(randIv);
			String codedData = splitData[1];
			byte[] md5pwd = DigestUtils.md5(password);
			SecretKeySpec skeySpec = new SecretKeySpec(md5pwd, AES);
			Cipher cipher = Cipher.getInstance(AES_CHIFER);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			byte[] origin = cipher.doFinal(base64Decode(codedData));
			return new String(origin, UTF8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static final String MD5 = "MD5";
	public static final String AES = "AES";
	public static final String AES_CHIFER = "AES/CBC/PKCS5Padding";
	public static final String DES = "DES";
	
	public static String md5(String s){
		// Returns the 32-character lowercase hex MD5 digest.
		return DigestUtils.md5Hex(s.getBytes());
	}
	
	public static String sha256(String s){
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] sha256sum = md.digest(s.getBytes(UTF8));
			// Lowercase hex, 64 characters for the 32-byte digest.
			return new String(Hex.encodeHex(sha256sum));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * For length of 3 or more, the result never exceeds length: ("abcdefgh", 6) keeps 3 chars and
	 * appends "...", giving "abc...". For length below 3, a too-long string becomes just "...".
	 * Null or empty input gives "".
	 */
	public static String ellipsis(String string, int length){
		if(StringUtils.isEmpty(string)) return "";
		if(string.length() > length){
			if(length > 3)
				return string.substring(0, length-3)+"...";
			else
				return "...";
		}
		return string;
	}
	
	public static String ellipsisMiddle(String string, int length){
		if(StringUtils.isEmpty(string)) return "";
		// Trims only when at least 7 chars are allowed, keeping length/2 chars from each end
		// around one '…': ("abcdefghij", 7) gives "abc…hij".
		if(string.length() > length && length >= 7){
			int lhalf = length/2;
			string = string.substring(0, lhalf)+"\u2026"+string.substring(string.length()-lhalf, string.length());
		}
		return string;
	}
	
	public static String ellipsisLeft(String string, int length){
		// Keeps the last length chars after a leading '…', so the result is length + 1 chars:
		// ("abcdef", 3) gives "…def".
		if(string.length() <= length) return string;
		return "\u2026"+string.substring(string.length()-length, string.length());
	}
	

	// --- BOM -----------------------------------------------------------------
	
	public static boolean isBOM(byte[] BOM) {
		// Matches the three-byte UTF-8 byte order mark EF BB BF; arrays shorter than three bytes
		// never match.
		return (BOM.length > 2) && (BOM[0] == (byte) 0xEF) && (BOM[1] == (byte) 0xBB) && (BOM[2] == (byte) 0xBF);
	}

	/**
	 * Skips BOM if it's present
	 */
	public static boolean skipBOM(InputStream in) throws IOException {
		// mark/reset is needed to put the bytes back when they are not a BOM.
		if (!in.markSupported()) {
			throw new RuntimeException("mark is required to skip BOM");
		}
		// A readlimit of 3 covers the at most three bytes read before reset.
		in.mark(3);
		byte BOM[] = new byte[] { 0x00, 0x00, 0x00 };
		readStream(in, BOM);
		if (isBOM(BOM)) {
			// The BOM stays consumed, so the stream is left at the first content byte.
			return true;
		}
		in.reset();
		return false;
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops until the buffer is full or
	 * read returns -1 or 0. The returned count can be below buffer.length at end of stream.
	 */
	public static int readStream(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int len = in.read(buffer, total, buffer.length - total);
			if (len <= 0) {
				break;
			}
			total += len;
		}
		return total;
	}
	
	public static String propertyToString(Properties p) {
		StringWriter sw = new StringWriter();
		try {
			// A null comment drops the header line, but store still writes a date comment line
			// first.
			p.store(sw, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sw.toString();
	}
	
	public static Properties propertyFromString(String string) {
		StringReader sr = new StringReader(string);
		Properties p = new Properties();
		try {
			p.load(sr);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return p;
	}

	
	public static String globToRegex( String glob) {
		return globToRegex( glob, new StringBuilder()).toString();
	}
	
	/**
	 * Quotes each literal run with Pattern.quote so characters such as '.' match literally; '*'
	 * becomes ".*" and '?' becomes ".{1}". "a*.txt" gives \Qa\E.*\Q.txt\E. i0 marks where the
	 * pending literal run starts and i1 is the scan position.
	 */
	public static StringBuilder globToRegex( String glob, StringBuilder sb) {
		int i0 = 0, i1 = 0;
		while (i1 < glob.length()) {
			char c = glob.charAt(i1);
			if (c != '*' && c != '?') {// all other characters
				i1++;
			} else {
				if (i1 > i0)
					sb.append(Pattern.quote(glob.substring(i0, i1)));
				sb.append(c == '*' ? ".*" : ".{1}");
				i1++;
				i0 = i1;
			}
		}
		// Flushes the literal run after the last wildcard, or the whole glob if it had none.
		if (i0 < glob.length())
			sb.append(Pattern.quote(glob.substring(i0, i1)));
		return sb;
	}
	
	/** 
	 * either glob pattern string separated with ";",ended with ";" or no split
	 */
	public static Pattern globToRegex( String globs, String alternativeSeparator) {
		// Null is treated as empty, and input with no non-empty parts compiles to an empty
		// pattern.
		if(globs == null) globs = "";
		globs = globs.endsWith(";") ? globs.substring(0, globs.length() - 1) : globs;
		String[] gg = globs.split(";");
		StringBuilder sb = new StringBuilder();
		// Each non-empty glob becomes a parenthesized alternative: "*.mp4;*.avi;" gives
		// (.*\Q.mp4\E)|(.*\Q.avi\E). Empty parts, such as from ";;", are skipped.
		for (String g : gg) {
			if (!StringUtils.isEmpty(g)) {
				sb.append("(");
				globToRegex( g, sb);
				sb.append(")|");
			}
		}
		// Removes the '|' after the last alternative.
		if(sb.length() > 0 && sb.charAt(sb.length()-1) == '|')
			sb.setLength(sb.length()-1);
		return Pattern.compile(sb.toString());
	}
	
	public static String formatByteSize(long len){
		return formatByteSize(len, true);
	}
	
	/**
	 * Uses binary units and strict comparisons, so exactly 1024 stays "1024 bytes", while 1536
	 * gives "1.5Kb (1536 bytes)" with showBytes and "1.5Kb" without. String.format uses the
	 * default locale, so the decimal separator can differ.
	 */
	public static String formatByteSize(long len, boolean showBytes){
		float fLen = len;
		String retValue;
		if(len > 1024){
			String postfix;
			if(len > 1024*1024*1024){
				fLen = fLen / (1024*1024*1024);
				postfix = "Gb";
			} else if(len > 1024*1024){
				fLen = fLen / (1024*1024);
				postfix = "Mb";
			} else {
				fLen = fLen / 1024;
				postfix = "Kb";
			}
			retValue = String.format("%.1f", fLen) + postfix;
			if(showBytes) 
				retValue += " ("+len+" bytes)";
		} else {
			retValue = len + " bytes";
		}
		return retValue;
	}
	
	public static String formatFullDate(Date date) {
		// Full US date-time text followed by epoch milliseconds in parentheses; a new formatter is
		// created on each call.
		return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US).format(date) + " (" + date.getTime() + ")";
		
	}

	/**
	 * Each char that is neither a Java identifier part nor in the allowed punctuation becomes 'x':
	 * "my file.mp4" gives "myxfilexmp4" when includePoint is false. Identifier parts include
	 * letters of any script, digits, '_' and '$'.
	 */
	public static String getFileNameFromLabel(String label, int maxLength, boolean includePoint) {
		String otherChars = includePoint ? ".()-^_=" : "()-^_=";
		StringBuilder sb = new StringBuilder(label);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (!Character.isJavaIdentifierPart(c)) {
				if (otherChars.indexOf(c) < 0) {
					sb.setCharAt(i, 'x');
				}
			}
		}
		// Over-long results are cut to maxLength - 1 chars plus '~', so the result is exactly
		// maxLength long.
		if (sb.length() > maxLength) {
			sb.setLength(maxLength - 1);
			sb.append("~");
		}
		return sb.toString();
	}

	public static String systemToString(Object object) {
		// Builds name@hex identity hash from System.identityHashCode, so an overridden hashCode or
		// toString has no effect; null gives "null".
		return object != null ? ObjectUtil.getSimpleClassName(object.getClass()) + "@" + Integer.toHexString(System.identityHashCode(object)) : "null";
	}

	public static String quote(String s) {
		return "\"" + s + "\"";
	}
	
	public static String unquote(String s) {
		// Strips one pair of surrounding double quotes; null and unquoted strings come back
		// unchanged.
		return s != null && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/**
	 * Both separators are regular expressions passed to String.split, so "|" or "." need escaping.
	 * Entries without a key-value separator are dropped, pieces after the second are ignored, and
	 * later duplicate keys overwrite earlier ones. "a=1;b=2;c" with ";" and "=" gives {a=1, b=2},
	 * and null or empty input gives an empty map.
	 */
	public static Map<String,String> splitWithKeyValue(String string, String entrySeparator, String keyValSeparator){
		if(!StringUtils.isEmpty(string)){
			Map<String,String> output = new HashMap<>();
			for(String entry: string.split(entrySeparator)){
				String[] splitedEntry = entry.split(keyValSeparator);
				if(splitedEntry.length >= 2)
					output.put(splitedEntry[0], splitedEntry[1]);
			}
			return output;
		} else return new HashMap<>();
		
	}

	// ---------------------------------------------------------------------------
}
