/*
 * Parses the WBXML bytes in an intent's "data" extra into a message with a URL and text content.
 * getFromIntent reads the bytes once, from left to right. It tracks whether it is inside the SI
 * element and, within it, inside the indication element. A one-element index array holds the read
 * position and is shared with getValue, which reads inline strings and moves that position past
 * them. getUrlPrefix turns the URL token that comes before a string into its scheme prefix.
 */
package com.zenmevia.android.sms.messaging;

import android.content.Intent;

public class WapPushSiMessage {

	// WBXML tokens of a WAP push Service Indication
	
	private final static byte TAG_SI                = (byte)0x45;
	private final static byte TAG_END               = (byte)0x01;
	private final static byte TAG_INDICATOR         = (byte)0xC6;
	private final static byte TAG_URL_HTTP          = (byte)0x0C;
	private final static byte TAG_URL_HTTPS         = (byte)0x0E;
	private final static byte TAG_URL_HTTP_WWW      = (byte)0x0D;
	private final static byte TAG_URL_HTTPS_WWW     = (byte)0x0F;
	private final static byte VALUE_STRING_TERMINATED = (byte)0x03;
	
	/**
	 * Set from each inline string found inside SI but outside the indication element, so the last
	 * such string wins.
	 */
	private String content;
	private String url;

	public WapPushSiMessage()
	{
	}
	
	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	public static WapPushSiMessage getFromIntent(Intent intent)
	{
		// Stays null only when the intent has no "data" extra; any byte array, even an empty one,
		// yields a message whose fields may still be null.
		WapPushSiMessage wapPushSi = null;
		
		byte[] data = intent.getByteArrayExtra("data");
	    if (data != null) 
	    {		    	
	    	wapPushSi = new WapPushSiMessage();
	    	
	    	boolean siTagOpen = false;
	    	boolean indicationTagOpen = false;
	    	
	    	// An array rather than an int so getValue can move the position past a string it read.
	    	// The increment at the end of the loop then steps past that string's last byte.
	    	int[] index = { 0 };
	    	while(index[0] < data.length)
	    	{
	    		if (indicationTagOpen)
	    		{
	    			switch (data[index[0]])
	    			{
	    				case TAG_END:
	    					indicationTagOpen = false;
	    					break;
	    					
	    				case TAG_URL_HTTP:
	    				case TAG_URL_HTTP_WWW:
	    				case TAG_URL_HTTPS:
	    				case TAG_URL_HTTPS_WWW:	    					
	    					// A URL token needs at least one byte after it. A token that is the
	    					// last byte is passed over.
	    					if (index[0] + 1 < data.length)
	    					{
	    						index[0]++;
	    						wapPushSi.setUrl(getUrlPrefix(data[index[0]-1]) + getValue(data, index));
	    					}
	    					break;
	    			}
	    			
	    			// Tests the byte at the current position again. If the switch read a string,
	    			// this is the last byte of that string; otherwise it is the same token the
	    			// switch just looked at.
	    			if (data[index[0]] == TAG_URL_HTTP && index[0] + 1 < data.length)
	    			{
	    				index[0]++;
	    				Object value = getValue(data, index);
	    				wapPushSi.setUrl("http://" + value);
	    			}
	    			else if (data[index[0]] == TAG_END)
	    			{	    				
	    				indicationTagOpen = false;
	    			}
	    		}
				else if (siTagOpen)		
	    		{
					// Inside SI, TAG_INDICATOR opens the indication element, TAG_END closes SI,
					// and any other byte is tried as the start of an inline string.
					if (data[index[0]] == TAG_INDICATOR)
	    			{
						indicationTagOpen = true;
	    			}
	    			else if (data[index[0]] == TAG_END)
	    			{
	    				siTagOpen = false;
	    			}
	    			else 
	    			{
	    				Object value = getValue(data, index);
	    				if (value instanceof String)
	    				{
	    					wapPushSi.setContent((String)value);
	    				}	    				
	    			}
	    		}	    		
	    		
	    		// Checked on every pass, whichever element is open, so a TAG_SI byte at the
	    		// current position always marks SI as open.
	    		if (data[index[0]] == TAG_SI)		    			    	
		    	{
	    			siTagOpen = true;
	    		}
	    		
	    		index[0]++;
	    	}
	    }
	    
		return wapPushSi;
	}
	
	/**
	 * Reads only VALUE_STRING_TERMINATED values and returns null for any other byte, leaving the
	 * position unchanged. Example: position 3 holding 0x03, followed by 'h', 'i', 0 gives "hi" and
	 * leaves the position at 6, the zero byte. If there is no zero byte, the string runs to the
	 * end of the array and the position is clamped to the last index. The bytes are decoded with
	 * the platform default charset.
	 */
	private static Object getValue(byte[] data, int[] index)
	{
		Object value = null;
		if (data[index[0]] == VALUE_STRING_TERMINATED)
		{
			int stringIndex = index[0] + 1;
			while (stringIndex < data.length && data[stringIndex] != 0)
			{
				stringIndex++;
			}
			value = new String(data, index[0]+1, stringIndex-index[0]-1);
			index[0] = Math.min(stringIndex, data.length - 1);
		}
		
		return value;
	}
	
	/**
	 * Any byte other than the four URL tokens gives null.
	 */
	private static String getUrlPrefix(byte token)
	{
		String urlPrefix = null;
		
		switch (token)
		{
			case TAG_URL_HTTP:
				urlPrefix = "http://";
				break;
				
			case TAG_URL_HTTP_WWW:
				urlPrefix = "http://www.";
				break;
				
			case TAG_URL_HTTPS:
				urlPrefix = "https://";
				break;				
	
			case TAG_URL_HTTPS_WWW:
				urlPrefix = "https://www.";
				break;		
		}
		
		return urlPrefix;
	}
}
