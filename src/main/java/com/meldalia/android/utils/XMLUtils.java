/*
 * Parses the catalog.xml file stored for one catalog into a Catalog object that holds its
 * metadata, widget category details and pages, and each page holds its placeholders and widgets.
 * The single method first reads the root's catalog-level elements and the indexes section into a
 * title map, an index-page list and category details. It then builds the Catalog and walks every
 * page element, using the map and list to set each Page's title and index flag. An error inside
 * one page drops only that page, while an error before the Catalog is created makes the method
 * return null. No state is kept between calls.
 */
package com.meldalia.android.utils;

import android.graphics.Point;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.WidgetCategoryDetail;
import com.meldalia.android.beans.Widgets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stateless holder for the parser: an instance has no fields, so one object can serve any number
 * of catalogs.
 */
public class XMLUtils {

	/**
	 * Returns null when the file is absent or when a required element read before the Catalog is
	 * built is missing or empty. Otherwise it returns a Catalog whose page list holds only the
	 * pages that parsed without error. The id is used both to locate the file and as the stored
	 * catalog id.
	 */
	public Catalog loadXMLforCatalogPlaseholder(FSUtils fsUtils, String id) {
		Catalog catalog = null;
		try {

			// The file is catalog.xml inside the directory that fsUtils.getCatalogPath(id)
			// returns. Nothing is fetched here, so the file must already be on disk.
			File file = new File(fsUtils.getCatalogPath(id)+
					File.separator+"catalog.xml");

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A missing file skips all parsing and falls through to the final return with catalog
			// still null, without any exception.
			if (file.exists()) {
				catalog = null;

				Document doc = builder.parse(file);
				Element root = doc.getDocumentElement();
				// DOM getAttribute returns an empty string for an absent attribute, so the empty
				// check is what applies the default. For example, a root with no type attribute
				// yields "0" and later catalog type 0.
				String type = root.getAttribute("type");      
				if(type == null || "".equals(type)) {
					type = "0";
				}
				// These four elements are required. getElementsByTagName searches every descendant
				// of the root and takes the first match in document order, and a missing or empty
				// element throws a NullPointerException that the outer catch turns into a null
				// result.
				String name = root.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
				String pagesCount = root.getElementsByTagName("pagesCount").item(0).getFirstChild().getNodeValue();
				String urlSkin = root.getElementsByTagName("urlskinzip").item(0).getFirstChild().getNodeValue();
				String urlDb = root.getElementsByTagName("urlxmldbzip").item(0).getFirstChild().getNodeValue();
				String cover = null;
				String url = null;
				String generalUrl = null;
				String templatesUrlZip = null;
				// Unlike the four above, cover and url are optional: both the element and its text
				// child are checked, so an absent or empty element leaves the value null.
				if(root.getElementsByTagName("cover").item(0) != null && root.getElementsByTagName("cover").item(0).getFirstChild() != null)
					cover = root.getElementsByTagName("cover").item(0).getFirstChild().getNodeValue();
				if(root.getElementsByTagName("url").item(0) != null && root.getElementsByTagName("url").item(0).getFirstChild() != null)
					url = root.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();
				// Here only the element's presence is checked, so an empty urlgeneralresourceszip
				// or urltemplateszip element still throws and ends the method with null.
				if(root.getElementsByTagName("urlgeneralresourceszip") != null && root.getElementsByTagName("urlgeneralresourceszip").getLength()!=0)
					generalUrl = 	root.getElementsByTagName("urlgeneralresourceszip").item(0).getFirstChild().getNodeValue();
				if(root.getElementsByTagName("urltemplateszip") != null && root.getElementsByTagName("urltemplateszip").getLength()!=0)
					templatesUrlZip = root.getElementsByTagName("urltemplateszip").item(0).getFirstChild().getNodeValue();
				// pageTitles maps a page id to its index title, and a duplicate pid keeps the last
				// name seen. pageIndexes keeps every pid in order, duplicates included, and is
				// later used only for membership tests.
				Map<String, String> pageTitles = new HashMap<String, String>();
				List<WidgetCategoryDetail> widgetsCategories = new ArrayList<WidgetCategoryDetail>();
				List<String> pageIndexes = new ArrayList<String>();
				// In practice the indexes element and its pageindex and detailindex children are
				// needed: if one is absent, a call on the null element throws and the result
				// becomes null.
				if(root.getElementsByTagName("indexes") != null){
					Element indexes = (Element)root.getElementsByTagName("indexes").item(0);
					Element pageIndex = (Element)indexes.getElementsByTagName("pageindex").item(0);
					NodeList pageList = pageIndex.getElementsByTagName("page");
					if(pageIndex != null && pageList.getLength()>0){
						for(int i=0;i< pageList.getLength();i++){
							Element pageNode = (Element)pageList.item(i);
							String title = pageNode.getAttribute("name");
							String pageId = pageNode.getAttribute("pid");
							pageTitles.put(pageId, title);
							pageIndexes.add(pageId);
						}
					}
					// Each detail yields one WidgetCategoryDetail that repeats its category's id
					// and name, so a category with three details adds three entries in document
					// order.
					Element detailIndex = (Element)indexes.getElementsByTagName("detailindex").item(0);
					NodeList ctgList = detailIndex.getElementsByTagName("category");
					if(ctgList != null && ctgList.getLength()>0){
						for(int i=0;i< ctgList.getLength();i++){
							Element ctgElement = (Element)ctgList.item(i);
							String categoryId = ctgElement.getAttribute("id");
							String categoryName = ctgElement.getAttribute("name");
							NodeList detailsList =  ctgElement.getElementsByTagName("detail");
							if(detailsList != null && detailsList.getLength()>0){
								for(int j=0; j<detailsList.getLength(); j++){
									Element detailElement = (Element)detailsList.item(j);
									String detailId = detailElement.getAttribute("id");
									String detailTitle = detailElement.getAttribute("title");
									// Each detail must contain a page element whose id attribute
									// links the detail to a page. A detail without one throws and
									// ends the method with null.
									String pageId = ((Element)detailElement.getElementsByTagName("page").item(0)).getAttribute("id");
									WidgetCategoryDetail wcd = new WidgetCategoryDetail(detailId, detailTitle, pageId, categoryId, categoryName);
									widgetsCategories.add(wcd);
								}
							}
						}
					}
				}

				// From here on catalog is non-null, so an exception later in the outer try returns
				// this partly filled object rather than null.
				catalog = new Catalog();
				catalog.setCatalogId(id);
				catalog.setWidgetsCategories(widgetsCategories);
				// A non-numeric type or pagesCount throws NumberFormatException here. Because
				// catalog is already assigned, the outer catch lets the method return it with only
				// the fields set above.
				catalog.setCatalogType(Integer.parseInt(type));
				catalog.setCatalogName(name);
				catalog.setPagesCount(Integer.parseInt(pagesCount));
				catalog.setUrlSkin(urlSkin);
				catalog.setUrlDb(urlDb);
				catalog.setUrlTemplates(templatesUrlZip);
				catalog.setUrlCover(url);
				catalog.setUrlGeneralResourcesZip(generalUrl);
				catalog.setCatalogCover(cover);        	        	

				// The pages element is required. If it is absent, anElement is null, the next call
				// throws, and the outer catch returns the catalog with its metadata but no pages.
				NodeList pages = root.getElementsByTagName("pages");
				Element anElement = (Element)pages.item(0);

				// pageList is captured before the loop, so reassigning anElement to each page's
				// placeholders and widgets elements below does not disturb the iteration.
				NodeList pageList = anElement.getElementsByTagName("page");
				if (pageList != null && pageList.getLength() > 0) {

					for (int i = 0; i < pageList.getLength(); i++) {

						// The per-page try means a malformed page is logged and skipped while
						// later pages are still parsed, so getPages() can hold fewer entries than
						// pagesCount.
						try {

							Element pageNode = (Element)pageList.item(i);
							String pageId = pageNode.getAttribute("id");
							String pageType = pageNode.getAttribute("type");
							if(pageType == null || "".equals(pageType)) {
								pageType = "0";
							}
							String progressive = pageNode.getAttribute("progressive");
							String number = pageNode.getAttribute("number");
							String urlpagezip = pageNode.getElementsByTagName("urlpagezip").item(0).getFirstChild().getNodeValue();

							Page page = new Page();
							page.setPageId(pageId);
							// A page missing from the page index gets a null title and an
							// isIndexPage of false.
							String pageTitle = pageTitles.get(pageId);
							page.setTitle(pageTitle);
							boolean isIndexPage;
							if(pageIndexes.contains(pageId))
								isIndexPage = true;
							else
								isIndexPage = false;
							page.setIndex(isIndexPage);
							// Every page needs numeric number and progressive attributes: an
							// absent one is the empty string, parseInt throws, and the page is
							// skipped. The type, unlike them, defaults to 0.
							page.setPageType(Integer.parseInt(pageType));
							page.setPageNumber(Integer.parseInt(number));
							page.setPageProgressive(Integer.parseInt(progressive));
							page.setUrlpagezip(urlpagezip);

							// Type 0 reads the page as an image and any other value as a pdf. For
							// example, type="2" takes the pdf branch and needs a pdf element with
							// width and height attributes.
							if(pageType != null && page.getPageType() == 0) {

								// The search covers all descendants of the page, so the first
								// image in document order is used. If a placeholder's or widget's
								// image comes before the page's own, that one is taken.
								NodeList imageList = pageNode.getElementsByTagName("image");
								String path = imageList.item(0).getFirstChild().getNodeValue();
								Element image = (Element)pageNode.getElementsByTagName("image").item(0);

								String width = image.getAttribute("width");
								String height = image.getAttribute("height");
								page.setImagePath(path);
								page.setImageHeight(Integer.parseInt(height));
								page.setImageWidth(Integer.parseInt(width));	
							} else {
								String path = pageNode.getElementsByTagName("pdf").item(0).getFirstChild().getNodeValue();
								Element pdf = (Element)pageNode.getElementsByTagName("pdf").item(0);

								String width = pdf.getAttribute("width");
								String height = pdf.getAttribute("height");
								page.setPdfPath(path);
								page.setPdfHeight(Integer.parseInt(height));
								page.setPdfWidth(Integer.parseInt(width));

							}

							// Placeholders and widgets are optional for a page, and their absence
							// just leaves its lists as they were.
							anElement = (Element)pageNode.getElementsByTagName("placeholders").item(0);

							if (anElement != null) {

								NodeList placeholders = anElement.getElementsByTagName("placeholder");
								if(placeholders != null && placeholders.getLength() > 0) {

									for (int j = 0; j < placeholders.getLength(); j++) {

										Element phNode = (Element)placeholders.item(j);
										String did = phNode.getAttribute("did");
										String placeholderType = phNode.getAttribute("type");


										// x, y, width and height are required integers that become
										// the position Point and the size. A missing or empty one
										// skips the whole page.
										String x = phNode.getElementsByTagName("x").item(0).getFirstChild().getNodeValue();
										String y = phNode.getElementsByTagName("y").item(0).getFirstChild().getNodeValue();
										String width = phNode.getElementsByTagName("width").item(0).getFirstChild().getNodeValue();
										String height = phNode.getElementsByTagName("height").item(0).getFirstChild().getNodeValue();
										String link = null;
										if(phNode.getElementsByTagName("link") != null && phNode.getElementsByTagName("link").getLength() > 0)
											link = phNode.getElementsByTagName("link").item(0).getFirstChild().getNodeValue();
										String linkId = null;
										if(phNode.getElementsByTagName("linktopid") != null && phNode.getElementsByTagName("linktopid").getLength() > 0)
											linkId = phNode.getElementsByTagName("linktopid").item(0).getFirstChild().getNodeValue();
										String imgPath = null;	
										if(phNode.getElementsByTagName("image") != null && phNode.getElementsByTagName("image").getLength() > 0)
											imgPath = phNode.getElementsByTagName("image").item(0).getFirstChild().getNodeValue();	
										String linkWidth = null;
										if(phNode.getElementsByTagName("linkwidth") != null && phNode.getElementsByTagName("linkwidth").getLength() > 0)
											linkWidth = phNode.getElementsByTagName("linkwidth").item(0).getFirstChild().getNodeValue();
										String linkHeight = null;
										if(phNode.getElementsByTagName("linkheight") != null && phNode.getElementsByTagName("linkheight").getLength() > 0)
											linkHeight = phNode.getElementsByTagName("linkheight").item(0).getFirstChild().getNodeValue();
										String borderColor = null;
										// Only bordercolor also checks for a text child, so an
										// empty bordercolor element is accepted here. An empty
										// link, linktopid, image, linkwidth, linkheight or title
										// element throws and skips the page.
										if(phNode.getElementsByTagName("bordercolor") != null && phNode.getElementsByTagName("bordercolor").getLength() > 0 && phNode.getElementsByTagName("bordercolor").item(0).getChildNodes().getLength() > 0)
											borderColor = phNode.getElementsByTagName("bordercolor").item(0).getFirstChild().getNodeValue();
										String title = null;
										if(phNode.getElementsByTagName("title") != null && phNode.getElementsByTagName("title").getLength() > 0)
											title = phNode.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();

										Placeholder ph = new Placeholder();
										// An absent or empty did attribute gives the id -1, and
										// any other value must parse as an integer.
										if(did.isEmpty())
											ph.setPlaceholderId(-1);
										else
											ph.setPlaceholderId(Integer.parseInt(did));
										ph.setType(placeholderType);
										ph.setPosition(new Point(Integer.parseInt(x), Integer.parseInt(y)));
										ph.setWidth(Integer.parseInt(width));
										ph.setHeight(Integer.parseInt(height));
										ph.setLink(link);
										// Optional values are set only when present, so the
										// Placeholder keeps its own defaults for absent ones.
										// linktopid, linkwidth and linkheight must be integers
										// when present.
										if(linkId != null)
											ph.setLinkTo(Integer.parseInt(linkId));
										if(imgPath != null)
											ph.setImagePath(imgPath);
										if(linkWidth != null)
											ph.setFrameWidth(Integer.parseInt(linkWidth));
										if(linkHeight != null)
											ph.setFrameHeight(Integer.parseInt(linkHeight));
										if(borderColor != null)
											ph.setBorderColor(borderColor);
										if(title != null)
											ph.setTitle(title);
										page.getPlaceholders().add(ph);

									}

								}

							}

							anElement = (Element)pageNode.getElementsByTagName("widgets").item(0);

							if (anElement != null) {

								NodeList widgets = anElement.getElementsByTagName("widget");
								if(widgets != null && widgets.getLength() > 0) {

									for (int j = 0; j < widgets.getLength(); j++) {

										Element wdNode = (Element)widgets.item(j);
										// The activator is optional, and its image, x and y are
										// read only when it exists.
										Element activator = (Element)wdNode.getElementsByTagName("activator").item(0);
										String actImageUrl = null;
										String actX = null;
										String actY = null;
										if(activator != null) {
											NodeList actImageUrlNode = activator.getElementsByTagName("image");
											NodeList actImageX = activator.getElementsByTagName("x");
											NodeList actImageY = activator.getElementsByTagName("y");
											Element imageElement = (Element)actImageUrlNode.item(0);
											Element xElement = (Element)actImageX.item(0);
											Element yElement = (Element)actImageY.item(0);
											if(activator.getElementsByTagName("image") != null && activator.getElementsByTagName("image").getLength() > 0)
												actImageUrl = imageElement.getFirstChild().getNodeValue();
											if(activator.getElementsByTagName("x") != null && activator.getElementsByTagName("x").getLength() > 0)                          	 
												actX = xElement.getFirstChild().getNodeValue();
											if(activator.getElementsByTagName("y") != null && activator.getElementsByTagName("y").getLength() > 0)
												actY = yElement.getFirstChild().getNodeValue();	
										}
										// Gallery images are collected in document order. An empty
										// image element inside the gallery throws and skips the
										// page.
										Node gallery = wdNode.getElementsByTagName("gallery").item(0);
										Vector<String> galImages = null;
										Element galleryElement = (Element)gallery;
										if(gallery != null){
											galImages = new Vector<String>();
											NodeList galImageList = galleryElement.getElementsByTagName("image");
											for (int k=0; k<galImageList.getLength(); k++)
												galImages.add(galImageList.item(k).getFirstChild().getNodeValue());
										}
										String did = wdNode.getAttribute("did");
										String widgetType = wdNode.getAttribute("type");
										// Because the search covers all descendants, an
										// activator's x or y placed before the widget's own x and
										// y is what these lines read. The same holds for image,
										// which may come from the activator or the gallery.
										String x = wdNode.getElementsByTagName("x").item(0).getFirstChild().getNodeValue();
										String y = wdNode.getElementsByTagName("y").item(0).getFirstChild().getNodeValue();
										String width = wdNode.getElementsByTagName("width").item(0).getFirstChild().getNodeValue();
										String height = wdNode.getElementsByTagName("height").item(0).getFirstChild().getNodeValue();
										NodeList imgPathNode = wdNode.getElementsByTagName("image");
										String imgPath = null;
										if(imgPathNode != null && wdNode.getElementsByTagName("image").getLength() > 0)
											imgPath = wdNode.getElementsByTagName("image").item(0).getFirstChild().getNodeValue();
										String backgroundColor = null;

										NodeList backgroundColorNode = wdNode.getElementsByTagName("backgroundcolor");
										// backgroundcolor, bordercolor, texthtml, startvideowidget
										// and resizerule check for a text child, so empty elements
										// leave them null. title and the video elements do not,
										// and they throw when empty.
										if(backgroundColorNode != null && wdNode.getElementsByTagName("backgroundcolor").getLength() > 0 &&  wdNode.getElementsByTagName("backgroundcolor").item(0).getFirstChild() != null)
											backgroundColor = wdNode.getElementsByTagName("backgroundcolor").item(0).getFirstChild().getNodeValue();

										String border = null;
										NodeList borderColorNode = wdNode.getElementsByTagName("bordercolor");
										if(borderColorNode != null && wdNode.getElementsByTagName("bordercolor").getLength() > 0 && wdNode.getElementsByTagName("bordercolor").item(0).getFirstChild() != null)
											border = wdNode.getElementsByTagName("bordercolor").item(0).getFirstChild().getNodeValue();

										String textHtml = null;
										NodeList textHtmlNode = wdNode.getElementsByTagName("texthtml");
										if(textHtmlNode != null && wdNode.getElementsByTagName("texthtml").getLength() > 0 && wdNode.getElementsByTagName("texthtml").item(0).getFirstChild() != null)
											textHtml = wdNode.getElementsByTagName("texthtml").item(0).getFirstChild().getNodeValue();

										String title = null;
										NodeList titleNode = wdNode.getElementsByTagName("title");
										if(titleNode != null && wdNode.getElementsByTagName("title").getLength() > 0)
											title = wdNode.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();

										String videoWeb = null;
										NodeList videoWebNode = wdNode.getElementsByTagName("videoweb");
										if(videoWebNode != null && wdNode.getElementsByTagName("videoweb").getLength() > 0)
											videoWeb = wdNode.getElementsByTagName("videoweb").item(0).getFirstChild().getNodeValue();

										String videoLocal = null;
										NodeList videoLocalNode = wdNode.getElementsByTagName("videolocal");
										if(videoLocalNode != null && wdNode.getElementsByTagName("videolocal").getLength() > 0)
											videoLocal = wdNode.getElementsByTagName("videolocal").item(0).getFirstChild().getNodeValue();

										String videoCover = null;
										NodeList videoCoverNode = wdNode.getElementsByTagName("videocover");
										if(videoCoverNode != null && wdNode.getElementsByTagName("videocover").getLength() > 0)
											videoCover = wdNode.getElementsByTagName("videocover").item(0).getFirstChild().getNodeValue();

										String videoStream = null;
										NodeList videoStreamNode = wdNode.getElementsByTagName("videostream");
										if(videoStreamNode != null && wdNode.getElementsByTagName("videostream").getLength() > 0)
											videoStream = wdNode.getElementsByTagName("videostream").item(0).getFirstChild().getNodeValue();

										String startVideo = null;
										NodeList startVideoNode = wdNode.getElementsByTagName("startvideowidget");
										if(startVideoNode != null && wdNode.getElementsByTagName("startvideowidget").getLength() > 0 && wdNode.getElementsByTagName("startvideowidget").item(0).getFirstChild() != null)
											startVideo = wdNode.getElementsByTagName("startvideowidget").item(0).getFirstChild().getNodeValue();

										String resizeRule = null;
										NodeList resizeRuleNode = wdNode.getElementsByTagName("resizerule");
										if(resizeRuleNode != null && wdNode.getElementsByTagName("resizerule").getLength() > 0 && wdNode.getElementsByTagName("resizerule").item(0).getFirstChild() != null )
											resizeRule = wdNode.getElementsByTagName("resizerule").item(0).getFirstChild().getNodeValue();

										boolean isPaged = false;

										// Any paged text other than exactly "false" counts as
										// true, so "False" or "0" make the widget paged. No paged
										// element leaves it false.
										if(wdNode.getElementsByTagName("paged") != null && wdNode.getElementsByTagName("paged").getLength() > 0)
											isPaged = !"false".equals(wdNode.getElementsByTagName("paged").item(0).getFirstChild().getNodeValue());

										Widgets wd = new Widgets();
										if(did.isEmpty())
											wd.setWidgetId(-1);
										else
											wd.setWidgetId(Integer.parseInt(did));
										wd.setType(widgetType);
										wd.setPosition(new Point(Integer.parseInt(x), Integer.parseInt(y)));
										wd.setWidth(Integer.parseInt(width));
										wd.setHeight(Integer.parseInt(height));
										if(imgPath != null)
											wd.setImagePath(imgPath);
										if(border != null)
											wd.setBorderColor(border);
										if(backgroundColor != null)
											wd.setBackgroundColor(backgroundColor);
										if(textHtml != null)
											wd.setTextHtml(textHtml);
										if(title != null)
											wd.setTitle(title);
										if(videoWeb != null)
											wd.setVideoWeb(videoWeb);
										if(videoLocal != null)
											wd.setVideoLocal(videoLocal);
										if(videoCover != null)
											wd.setVideoCover(videoCover);
										if(videoStream != null)
											wd.setVideoStream(videoStream);
										if(startVideo != null)
											wd.setStartVideo(startVideo);
										if(resizeRule != null)
											wd.setResizeRule(resizeRule);
										if(actX != null)
											wd.setActX(actX);
										if(actY != null)
											wd.setActY(actY);
										if(actImageUrl != null)
											wd.setActImage(actImageUrl);
										// An empty gallery element creates an empty vector, and
										// this check keeps it from being passed on.
										if(galImages != null && !galImages.isEmpty())
											wd.addWGalleryPath(galImages);
										wd.setPaged(isPaged);
										page.getWidgets().add(wd);

									}

								} 

							}



							// This line is reached only after the image or pdf data, all
							// placeholders and all widgets have parsed, so a page is added whole
							// or not at all.
							catalog.getPages().add(page);


						} catch ( Exception e ) {
							// The failed page is only printed as a stack trace, and the caller
							// sees no sign of it besides the missing page.
							e.printStackTrace();
						}

					}

				}
			}


		} catch ( MalformedURLException e ) {
			// MalformedURLException must come before IOException because it is a subclass. Each
			// handler only prints the trace and falls through to the return.
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		} catch ( ParserConfigurationException e ) {
			e.printStackTrace();
		} catch ( SAXException e ) {
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// The result is null if the file was missing or parsing failed before the Catalog was
		// created. Otherwise it is the Catalog, possibly with some fields or pages unset.
		return catalog;

	}


}
