package com.meldalia.android.parsing;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parser used to parse the xml for the search (it contais two queries, to create the virtual table ans insert the data inside it).
 */
public class Parsing 
	{
	/**
	 * Shared by all callers; each parse replaces it with the new list.
	 */
	private static Vector<String> insertQuery = new Vector<String>();
	public static void parsingVirtualTable(String path) throws Exception
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handlers read localName, which a parser fills only when namespace aware.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		SaxHandler sh = new SaxHandler();
		xr.setContentHandler(sh);
		// External entities resolve to empty input, so the document cannot pull in other files or
		// URLs.
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// External entities are never loaded
				return new InputSource(new StringReader(""));
			}
		});
		// Parse errors are only logged; whatever INSERT statements were read before the error are
		// still kept.
		try (FileInputStream in = new FileInputStream(path)) {
			xr.parse(new InputSource(in));
		} catch (Exception e) {
			System.out.println("parsing error");
			e.printStackTrace();
		}
		sh.getCreateQuery();
		insertQuery = sh.getInsertQuery();
	}
	public static String getCreateQuery(String catalogCode)
		{
		// The code goes into the table name as it is, e.g. "abc" gives search_abc.
		catalogCode = "search_" + catalogCode;
		return "CREATE VIRTUAL TABLE " + catalogCode + " USING FTS3(pid INTEGER, did INTEGER, text TEXT)";
		}

	public static String getDeleteQuery(String catalogCode) {
		catalogCode = "search_" + catalogCode;
		return "DROP TABLE " + catalogCode;
	}

	public static Vector<String> getInsertQuery()
		{return insertQuery;}
	}
