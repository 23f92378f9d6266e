/*
 * Assorted string helpers: hashing, hex and GUID encodings of bytes, resource-name and
 * localized-string lookups, URL-encoding of Bundle contents, version packing, padding and
 * file-name editing. Localization runs from loc(String, Locale), which normalizes a name and finds
 * its string resource id, to loc(int, Locale), which reads that id through a copy of the
 * configuration set to the wanted language. Those lookups need MainViewModel.i and return an empty
 * string when it is null, except that numeric names come back unchanged.
 */
package com.garmevel.traxxaslink.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	public static String stringToHash(String input)
	{
		// The bytes use the platform default charset; the mask keeps the 16-bit CRC, and %04X
		// prints it as four uppercase hex digits.
		int crc = CRC.crc_calculate(input.getBytes());
		crc &= 0xFFFF;
		return String.format(Locale.US, "%04X", crc);
	}

	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Bytes are signed, so values 0x80 and above are negative and print as dots, along
			// with control characters.
			if(b >= 0x20 && b <= 0x7E)		// 32 - 126
				sb.append((char)b);
			else
				sb.append('.');
		}
		return sb.toString();
	}

	final protected static char[] hexArray = "0123456789abcdef".toCharArray();
	public static String bytesToHexString(byte[] bytes) {
		// Leaves room for '<', two digits per byte, a space after every fourth byte, and '>'. For
		// 5 bytes that is 10 + 1 + 2 = 13 characters, in the form <xxxxxxxx xx>.
		int count = (bytes.length * 2) + (bytes.length / 4) + 2;
		char[] hexChars = new char[count];

		int i = 0;
		hexChars[i++] = '<';
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[i++] = hexArray[v >>> 4];
			hexChars[i++] = hexArray[v & 0x0F];

			if(((j+1) % 4) == 0) {
				hexChars[i++] = ' ';
			}
		}
		hexChars[i++] = '>';

		return new String(hexChars);
	}

	public static String guidFromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder(2 * bytes.length);
		// For a byte argument, %02x prints a negative value in unsigned form, so each byte gives
		// two lowercase digits.
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	public static byte[] guidToBytes(String guid)
	{
		// Strips everything but hex digits, such as dashes and braces. Integer division drops an
		// odd trailing digit, so 0A-1b-c yields the bytes 0x0a and 0x1b. Fewer than two digits
		// returns null.
		guid = guid.toLowerCase().replaceAll("[^a-f0-9]", "");

		int length = guid.length() / 2;
		if(length == 0)
			return null;

		byte[] bytes = new byte[length];
		for (int j = 0; j < length; j++) bytes[j] = (byte) ((Character.digit(guid.charAt(j * 2), 16) << 4) + Character.digit(guid.charAt(j * 2 + 1), 16));

		return bytes;
	}

	public static String resConvert(String res) {
		if(res == null) {
			MainViewModel.i.log(Log.ERROR, "StringUtil", "resConvert called with null string");
			return "";
		}

		// Order matters: images/ is removed before the remaining slashes become underscores.
		// Images/Car-Body.PNG becomes car-body.png, then car-body, then car_body.
		return res.toLowerCase().replace("images/", "").replace("/", "_").replace(".png", "").replace(".jpeg", "").replace(".jpg", "").replace("-", "_").replace(" ", "");
	}

	public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

	public static String bundleToURLEncodedString(Bundle bundle) {
		if (bundle == null)
			return null;

		// Stays null until the first non-null value, which starts the string without a leading &.
		// Null values are skipped, and pairs follow the bundle's key order.
		String ret = null;
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value != null) {
				String svalue = value.toString();

				try {
					if (ret == null) {
						ret = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(svalue, "UTF-8");
						continue;
					}

					ret += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(svalue, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}

		return ret;
	}

	public static long versionConvert(String version) {
		long ret = 0;

		if(version == null || version.isEmpty())
			return ret;

		String[] nums = version.split("\\.");	// . is a regex character that requires escaping to recognize it properly

		int i = 0;
		long[] shift_mask = { 24, 16, 8, 0 };
		for(String s : nums) {
			// Each of up to four parts is shifted into its own byte, most significant first: 1.2.3
			// gives (1<<24)+(2<<16)+(3<<8) = 16909056. Parts are added without masking, so a part
			// above 255 spills into the field to its left; a non-numeric part throws
			// NumberFormatException.
			ret += Long.parseLong(s) << shift_mask[i];

			i++;
			if(i >= 4)
				break;
		}

		return ret;
	}

	public static String toBinary(short b) {
		char[] bits = new char[32+1];
		int count = 0;

		// Start at bit 7 and work down to bit 0
		int mask = 1 << 7;
		// Only the low 8 bits are written, most significant first, so 5 gives 00000101; the copy
		// trims the unused part of the array.
		while( mask > 0 ) {
			bits[count++] = ((b & mask) != 0) ? '1' : '0';
			mask >>= 1;
		}

		return String.valueOf(Arrays.copyOf(bits, count));
	}

	// get a localized string by locale (context.getString() always uses the app language).

	private static Resources getLocalizedResources(Context context, Locale desiredLocale) {
		Configuration conf = context.getResources().getConfiguration();

		// Copying leaves the context's own configuration unchanged. Only the language of the
		// locale is kept, so a country variant is dropped.
		conf = new Configuration(conf);
		conf.setLocale(new Locale(desiredLocale.getLanguage()));
		context = context.createConfigurationContext(conf);

		return context.getResources();
	}

	private static boolean isNumeric(String str) {
		if(str == null || str.isEmpty())
			return false;

		try {
			// Accepts anything Double.parseDouble does after trimming, such as -1.5 or 1e3.
			Double.parseDouble(str.trim());
			return true;
		}
		catch(NumberFormatException e) {
			return false;
		}
	}

	public static String loc(String resourceName, Locale locale) {
		if(resourceName == null || resourceName.isEmpty())
			return "";

		if(isNumeric(resourceName))
			return resourceName;

		if(MainViewModel.i == null)
			return "";

		Application application = MainViewModel.i.getApplication();
		Resources resources = application.getResources();
		if (resources == null)
			return "";

		// Spaces are removed, and dots and dashes become underscores, to form a resource name:
		// Main.Menu-Title becomes Main_Menu_Title.
		String key = resourceName.replaceAll(" ", "");
		key = key.replaceAll("\\.", "_");
		key = key.replaceAll("-", "_");

		int resourceId = resources.getIdentifier(key, "string", application.getPackageName());
		// getIdentifier returns 0 when no string resource has that name, so the text is returned
		// as given.
		if (resourceId == 0)
			return resourceName;

		String ret = loc(resourceId, locale);
		// An empty result in the requested language falls back to US English before giving up.
		if(ret.isEmpty())  {
			ret = loc(resourceId, Locale.US);
			if(ret.isEmpty()) {
				MainViewModel.i.log(Log.ERROR, "StringUtil", String.format("Unable to look up localized key: %s / locale: %s", resourceName, locale.getDisplayLanguage()));
				return resourceName;
			}
		}

		return ret;
	}

	public static String loc(String key) {
		return loc(key, Locale.getDefault());
	}

	public static String loc(int resource, Locale locale) {
		if(resource == 0 || MainViewModel.i == null)
			return "";

		Context context = MainViewModel.i.getApplication().getBaseContext();
		if(context == null)
			return "";

		Resources res = getLocalizedResources(context, locale);

		try {
			// Missing ids are caught and empty values fall through; both end in an empty string,
			// which the name-based overload reads as not found.
			CharSequence val = res.getString(resource);
			if(val.length() > 0)
				return val.toString();
		}
		catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String loc(int resource) {
		return loc(resource, Locale.getDefault());
	}

	public static String padRight(String s, int n) {
		// Pads with spaces to n characters, and longer strings are left as they are. An n of 0
		// makes an invalid format, and String.format throws.
		return String.format("%1$-" + n + "s", s);
	}

	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	public static int countLines(String str) {
		// split drops trailing empty pieces, so a\nb\n counts as 2 lines; \r\n is listed first so
		// it counts as one break.
		String[] lines = str.split("\r\n|\r|\n");
		return lines.length;
	}

	public static String uniqueId() {
		// Gives 32 lowercase hex characters.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			// The bytes use the platform default charset. Each digest byte is left-padded to two
			// hex digits, since toHexString drops the leading zero.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
				while (h.length() < 2)
					h.insert(0, "0");
				hexString.append(h);
			}
			return hexString.toString();

		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String injectBeforeExtension(String input, String inject) {
		// Matches a double extension at the end, so file.tar.gz with _x becomes file_x.tar.gz. A
		// name with one dot, such as photo.png, has no match and gets the text appended:
		// photo.png_x.
		Pattern pattern = Pattern.compile("\\.(\\w+\\.\\w+)$");
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			int start = matcher.start();
			return input.substring(0, start) + inject + input.substring(start);
		}
		else {
			return input + inject;
		}
	}
}
