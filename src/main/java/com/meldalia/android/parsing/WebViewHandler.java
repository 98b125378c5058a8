/*
 * Scans start tags only. An iframe or video tag stores its first attribute's value in url and sets
 * type to 0 or 1, and any td tag sets sent. Later tags overwrite earlier ones, and url stays empty
 * if neither tag appears.
 */
package com.meldalia.android.parsing;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Used to parse the html to retrieve the url of iframe and video elements.
 */
public class WebViewHandler extends DefaultHandler{
	private String url="";
	private boolean sent=false;
	private int type=0;//0-iframe. 1-video

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		try{
			if("iframe".equals(localName))
				{
				type=0;
				// getValue(0) takes the first attribute in document order whatever its name, and
				// gives null for a tag without attributes.
				url=attributes.getValue(0);
				}
			if("video".equals(localName))
				{
				type=1;
				url=attributes.getValue(0);
				}
			if("td".equals(localName)){
				sent=true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
	}

	@Override
	public void startDocument() throws SAXException {
	}
	
	public String getUrl()
		{
		return url;
		}
	public int getType()
		{
		return type;
		}
	public boolean getSent()
		{
		return sent;
		}
	
}
