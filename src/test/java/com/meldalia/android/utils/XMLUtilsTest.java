package com.meldalia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** XMLUtils reads a downloaded catalog.xml into the Catalog the reader shows. */
@RunWith(RobolectricTestRunner.class)
public class XMLUtilsTest {

    static final String CATALOG_XML = "<catalog><name>Spring</name><pagesCount>2</pagesCount>"
            + "<urlskinzip>skin.zip</urlskinzip><urlxmldbzip>db.zip</urlxmldbzip>"
            + "<indexes><pageindex><page pid=\"p1\" name=\"Cover\"/></pageindex>"
            + "<detailindex><category id=\"7\" name=\"Shoes\"><detail id=\"d1\" title=\"Boot\"><page id=\"p2\"/></detail></category></detailindex></indexes>"
            + "<pages><page id=\"p1\" number=\"1\" progressive=\"1\"><urlpagezip>p1.zip</urlpagezip><image width=\"600\" height=\"800\">p1.jpg</image>"
            + "<placeholders><placeholder did=\"3\" type=\"area\"><x>10</x><y>20</y><width>30</width><height>40</height><linktopid>2</linktopid></placeholder></placeholders></page>"
            + "<page id=\"p2\" number=\"2\" progressive=\"2\"><urlpagezip>p2.zip</urlpagezip><image width=\"600\" height=\"800\">p2.jpg</image>"
            + "<widgets><widget did=\"5\" type=\"wtext\"><x>1</x><y>2</y><width>100</width><height>50</height><texthtml>Hello</texthtml></widget></widgets></page>"
            + "</pages></catalog>";

    @Test
    public void readsPagesPlaceholdersWidgetsAndIndexes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FSUtils fsUtils = new FSUtils(context);
        Files.write(new File(fsUtils.getCatalogPath("c1"), "catalog.xml").toPath(),
                CATALOG_XML.getBytes(StandardCharsets.UTF_8));

        Catalog catalog = new XMLUtils().loadXMLforCatalogPlaseholder(fsUtils, "c1");

        assertEquals("Spring", catalog.getCatalogName());
        assertEquals(2, catalog.getPages().size());
        Page cover = catalog.getPages().get(0);
        assertTrue(cover.isIndex());
        assertEquals("Cover", cover.getTitle());
        assertEquals(Integer.valueOf(2), cover.getPlaceholders().get(0).getLinkTo());
        Page second = catalog.getPages().get(1);
        assertFalse(second.isIndex());
        assertEquals("Hello", second.getWidgets().get(0).getTextHtml());
        assertEquals("p2", catalog.getWidgetsCategories().get(0).getPageId());
    }

    @Test
    public void missingCatalogFileGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(new XMLUtils().loadXMLforCatalogPlaseholder(new FSUtils(context), "absent"));
    }
}
