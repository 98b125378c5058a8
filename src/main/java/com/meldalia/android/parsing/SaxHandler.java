/*
 * Collects SQL text from query elements during a SAX parse. The first query's text becomes the
 * create statement, and the text of each later query is added as one insert statement. Results are
 * read through the getters once parsing ends.
 */
package com.meldalia.android.parsing;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler{
	private String createQuery;
	private String tempInsert=null;
	private boolean inCreateQuery=false;
	/**
	 * cont counts the query elements seen so far; only while it is 0 is text routed to
	 * createQuery.
	 */
	private int cont=0;
	private int tempCont=0;
	private Vector<String> insertQuery=new Vector<String>();
	private boolean inValue=false;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes){
		try{
			if("query".equals(localName)&&cont==0)
				{
				inCreateQuery=true;
				inValue=true;
				cont++;
				}
			else if("query".equals(localName))
				{
				inCreateQuery=false;
				inValue=true;
				cont++;
				}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if("query".equals(localName))
			{
			inValue=false;
			}
		// Runs on every end tag, not only on query; text gathered since the last end tag is stored
		// as one insert, and the chunk count is reset.
		if(tempInsert != null)
			{
			insertQuery.add(tempInsert);
			tempInsert=null;
			tempCont=0;
			}
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String value = new String(ch, start, length);
		if(inValue)
			{
        	if(inCreateQuery)
        		{
        		createQuery = value;
        		}
        	else
        		{
        		// A parser may split one text node over several characters calls; the first chunk
        		// starts tempInsert and later chunks append, so "INSERT INTO" followed by " t
        		// VALUES(1)" makes one statement.
        		if(tempCont==0)
        			{
        			tempInsert=value;
        			}
        		else
        			{
        			tempInsert+=value;
        			}
        		tempCont++;
        		}
			}
	}
	
	
	public String getCreateQuery()
		{
		return createQuery;
		}
	
	public Vector<String> getInsertQuery()
		{
		return insertQuery;
		}

}
