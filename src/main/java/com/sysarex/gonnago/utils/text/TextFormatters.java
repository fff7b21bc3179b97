/*
 * Static text helpers whose only shared state is a typeface map. They build countdown strings from
 * a timestamp and load fonts from raw resources by copying them to a cache-dir file, remembering
 * each by resource name. Others read a raw resource as text, build Facebook picture URLs, wrap a
 * string to a TextView's measured width, style text between tokens, and format distances with
 * separators or k/M suffixes.
 */
package com.sysarex.gonnago.utils.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

public class TextFormatters {
	/**
	 * Keyed by resource entry name; only getTypeface reads or fills it, and nothing removes
	 * entries.
	 */
	private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();  
	
	/**
	 * Takes timeStamp minus now minus the zone's raw offset, truncated to whole minutes, with
	 * negatives shown as zero. Hours are not capped at 24: 125 minutes gives "02H:05M", 1500 gives
	 * "25H:00M".
	 */
	public static String timeElapsedFormatter( long timeStamp ) {
		Calendar calendar = Calendar.getInstance();

		long millis = timeStamp - calendar.getTimeInMillis() - calendar.getTimeZone().getRawOffset();
		long elapsedMinutes = millis / 60000;
		if ( elapsedMinutes < 0 ) elapsedMinutes = 0;
		
		String sHour = ( elapsedMinutes / 60 >= 10 ? "" : "0" ) + String.valueOf( elapsedMinutes / 60 );
		String sMin = ( elapsedMinutes % 60 >= 10 ? "" : "0" ) + String.valueOf( elapsedMinutes % 60 );
		String formated = sHour + "H:" + sMin + "M";
		
		return formated;
	}
	
	/**
	 * Same computation as timeElapsedFormatter without the letters: 125 minutes gives "02:05".
	 */
	public static String timeElapsedFormatterNoHM( long timeStamp ) {
		Calendar calendar = Calendar.getInstance();

		long millis = timeStamp - calendar.getTimeInMillis() - calendar.getTimeZone().getRawOffset();
		long elapsedMinutes = millis / 60000;
		if ( elapsedMinutes < 0 ) elapsedMinutes = 0;
		
		String sHour = ( elapsedMinutes / 60 >= 10 ? "" : "0" ) + String.valueOf( elapsedMinutes / 60 );
		String sMin = ( elapsedMinutes % 60 >= 10 ? "" : "0" ) + String.valueOf( elapsedMinutes % 60 );
		String formated = sHour + ":" + sMin;
		
		return formated;
	}
	
	private static Typeface loadTypeface(int resourceID, Context c) {
		return TextFormatters.FileStreamTypeface(resourceID, c);
	}
	
	/**
	 * A font that failed to load is stored as null, so containsKey stays true and later calls
	 * return null without trying again.
	 */
	public static Typeface getTypeface(int resourceID, Context c) {
		String resourceName = c.getResources().getResourceEntryName(resourceID);
		if(!typefaces.containsKey(resourceName)) {
			Typeface typeface = loadTypeface(resourceID, c);
			typefaces.put(resourceName, typeface);
			typeface = loadTypeface(resourceID, c);
			return typeface;
		} else {
			Typeface typeface = typefaces.get(resourceName);
            return typeface;
		}
	}
	
	public static void setFont(TextView tv, int rawFontResourceID, Context c) throws Exception {
		Typeface mFont = TextFormatters.getTypeface(rawFontResourceID, c);
		tv.setTypeface(mFont);
	}
	
	public static void setFont(Button tv, int rawFontResourceID, Context c) throws Exception {
		Typeface mFont = getTypeface(rawFontResourceID, c);
		tv.setTypeface(mFont);
	}
	
    /**
     * Copies one byte at a time until read returns -1, then decodes with the platform default
     * charset; returns null on IOException.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
                i = inputStream.read();
                while (i != -1)
                {
                        byteArrayOutputStream.write(i);
                        i = inputStream.read();
                }
                inputStream.close();
        } catch (IOException e) {
                return null;
        }
        return byteArrayOutputStream.toString();
    }
    
    // Typeface can only be created from a file, so the raw resource is copied to the cache dir first
    private static Typeface FileStreamTypeface(int resource, Context context) {  
        InputStream is = context.getResources().openRawResource(resource);
        
        String path = context.getCacheDir()+"/fonts_tmp";
        File f = new File(path);
        if(!(f.exists() || f.mkdirs())) return null;
        
        // The file name is the resource id, so different fonts do not overwrite each other's
        // copies.
        String outPath = path+"/"+resource+".raw";
        
        try {  
            byte[] buffer = new byte[is.available()];  
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outPath));  
            int l = 0;  
            while((l = is.read(buffer)) > 0)  
                bos.write(buffer, 0, l);  
            bos.close();  
        } catch (IOException e) { 
        	return null;
        } finally {
        	try {
        		is.close();
        	} catch (IOException e) {
        	}
        }
          
        // The temporary copy is deleted once the Typeface has been created from it.
        Typeface tf = Typeface.createFromFile(outPath);  
        f = new File(outPath);
        f.delete();
        return tf;
    }
    
	/**
	 * The base can be replaced through the system property gonnago.facebook_graph; id 42 yields
	 * the base followed by "/42/picture?width=100&height=100".
	 */
	public static String getFacebookImageUrl(long id) {
		return System.getProperty("gonnago.facebook_graph", "http://graph.facebook.com")+"/"+id+"/picture?width=100&height=100";
	}
    
	public static String getFacebookImageUrl(String id) {
		return System.getProperty("gonnago.facebook_graph", "http://graph.facebook.com")+"/"+id+"/picture?width=100&height=100";
	}
    
	/**
	 * Wraps str by growing a substring one character at a time and measuring it with the view's
	 * paint. When the substring reaches the measured width, it breaks at the last space, dropping
	 * that space, or else before the overflowing character. It needs a measured view and a
	 * non-empty str. Example: in "ab cd", if "ab c" is too wide, "ab\n" is emitted and "cd"
	 * continues, giving "ab\ncd".
	 */
	public static String measure2( TextView t, String str ){
		String wrapped = "";
		int start = 0, end = 1;

		boolean ellipsized = false;
		float fwidth = t.getMeasuredWidth();

		do {
			Log.w("TextFormatters", "measure2: "+start+ " "+end);
			String substr = str.substring(start, end);
			float twidth = t.getPaint().measureText(substr);
			Log.w("TextFormatters", "twidth: "+twidth+" fwidth: "+fwidth);

			if ( twidth < fwidth ) {
				if ( end < str.length() ) end ++;
				else break;
			} else {
				ellipsized = true;
				int iSpace = start + substr.lastIndexOf(" ");
				int next = iSpace + 1;
				if ( iSpace < start ) {
					// No space: the overflowing character starts the next line (alone, if it is
					// wider than the view by itself).
					iSpace = next = Math.max(end - 1, start + 1);
				} 
				
				wrapped +=  str.subSequence(start, iSpace) + "\n";
				start = next;
				end = start + 1;
			}
		} while(true);

		String result = "";

		// Unwrapped text is returned unchanged; otherwise the last line, which fits, is appended
		// without a newline.
		if ( ellipsized ) {
			result = wrapped + str.subSequence(start, end);
		} else {
			result =  str; 
		}

		return result;
	}
	
	/**
	 * Modifies a span in a CharSequence using a start token \w the span and an end token (the span).
	 * The supplied CharacterStyle objects will be applied to spans between the start and end tokens.
	 * Assumes only one span will be styled.
	 * @param text containing a string such as "Hel[[[lo]]]"
	 * @param token denoting the start and end of the text to be styled.
	 * @param cs the CharacterStyle to be applied over that span.
	 * @return The CharSequence with the style applied.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
	    // With token "##" on "Hel##lo##", start is 5 and end is 7, so the span covers "lo" and the
	    // result reads "Hello".
	    int start = text.toString().indexOf(token) + token.length();
	    int end = text.toString().indexOf(token, start);

	    if (start > -1 && end > -1) {
	        // Styles are set before the tokens are removed, and SpannableStringBuilder shifts the
	        // spans as text is deleted. The closing token goes first so start still points at the
	        // opening token's end.
	        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
	        for (CharacterStyle c : cs) {
	            ssb.setSpan(c, start, end, 0);
	        }

	        // delete closing token
	        ssb.delete(end, end + token.length());

	        // delete opening token
	        ssb.delete(start - token.length(), start);

	        text = ssb;
	    }

	    return text;
	}

	/**
	 * Below 99999 the number is split into comma-separated groups of three with zero padding, e.g.
	 * 12345 gives "12,345" and 1005 gives "1,005". From 99999 to 99999998 it shows whole
	 * thousands, so 99999 gives "99k". Larger values show whole millions, e.g. 123456789 gives
	 * "123M".
	 */
	public static String kmFormatter(long inputDistance) {
		String formated = "";
		long distance = inputDistance;
		if ( distance < 99999 ) {
			while( distance / 1000 > 0 ) {
				String sThrees = ( distance % 1000 < 100 ? "0" : "" ) + ( distance % 1000 < 10 ? "0" : "" ) + distance % 1000;
				formated = "," + sThrees + formated;
				distance = distance / 1000;
			}
			formated = distance + formated;
		} else if (distance < 99999999){
			formated = (distance / 1000) + "k";
		} else {
			formated = (distance / 1000000) + "M";
		}

		return formated;
	}

}
