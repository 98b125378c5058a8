/*
 * Carries listing data for one catalog: code, name, versions, thumbnails, structure URL, expiry,
 * update flags and optional in-app prices. Fields are plain and set through accessors. update()
 * turns the string update flag into a boolean, and hasInAppBilling() reports whether any price is
 * listed. Price is a nested holder of a product code and its price text, both as strings.
 */
package com.meldalia.android.beans;

import java.util.List;

/**
 * Represents Catalog + all public properties.
 */
public class CatalogPlaceholder {
    String catalogCode;
    String catalogName;
    Number catalogType;
    /**
     * Separate from the Integer version field below; each has its own accessors, and neither is
     * derived from the other.
     */
    Number catalogVersion;
    String cateogryId;
    Number expire;
    String structureUrl;

    String thumbBigName;
    String thumbBigUrl;
    String thumbName;
    String thumbUrl;
    /**
     * Independent of the update string; set and read only through setUpdating and getUpdating.
     */
    boolean updating;
    Integer version;
    boolean isProtected;
    boolean isEnableuserslist;
    /**
     * Raw update flag as text; it is read only through update(), which has no plain getter
     * counterpart.
     */
    String update;
    Number lastPreview;
    private boolean restoreDownload;
    /**
     * Starts null and stays null until setPriceList is called.
     */
    private List<Price> priceList;
    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public boolean update() {
        // True only for the exact string "1"; null, "0", "true" or " 1" all give false.
        return update != null && "1".equals(update);
    }

    public void setIsProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public boolean getIsProtected() {
        return this.isProtected;
    }

    public void setIsEnableuserslist(boolean isEnableuserslist) {
        this.isEnableuserslist = isEnableuserslist;
    }

    public boolean getIsEnableuserslist() {
        return this.isEnableuserslist;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean getUpdating() {
        return this.updating;
    }

    public String getCatalogCode() {
        return catalogCode;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVersion() {
        return this.version;
    }

    public void setCatalogCode(String catalogCode) {
        this.catalogCode = catalogCode;
    }

    public String getThumbName() {
        return thumbName;
    }

    public void setThumbName(final String thumbName) {
        this.thumbName = thumbName;
    }

    public String getThumbBigName() {
        return thumbBigName;
    }

    public void setThumbBigName(String thumbBigName) {
        this.thumbBigName = thumbBigName;
    }
    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public void setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }


    public String getThumbBigUrl() {
        return this.thumbBigUrl;
    }

    public void setThumbBigUrl(final String thumbBigUrl) {
        this.thumbBigUrl = thumbBigUrl;
    }

    public String getStructureUrl() {
        return structureUrl;
    }

    public void setStructureUrl(final String structureUrl) {
        this.structureUrl = structureUrl;
    }

    public Number getCatalogVersion() {
        return catalogVersion;
    }

    public void setCatalogVersion(final Number catalogVersion) {
        this.catalogVersion = catalogVersion;
    }

    public Number getCatalogType() {
        return catalogType;
    }

    public void setCatalogType(final Number catalogType) {
        this.catalogType = catalogType;

    }

    /**
     * @return the lastPreview
     */
    public Number getLastPreview() {
        return lastPreview;
    }

    /**
     * @param lastPreview the lastPreview to set
     */
    public void setLastPreview(final Number lastPreview) {
        this.lastPreview = lastPreview;
    }

    public Number getExpire() {
        return expire;
    }

    public void setExpire(final Number expire) {
        this.expire = expire;
    }

    /**
     * @return the restoreDownload
     */
    public boolean isRestoreDownload() {
        return restoreDownload;
    }

    /**
     * @param restoreDownload the restoreDownload to set
     */
    public void setRestoreDownload(final boolean restoreDownload) {
        this.restoreDownload = restoreDownload;
    }

    public String getCateogryId() {
        return cateogryId;
    }

    public void setCateogryId(final String cateogryId) {
        this.cateogryId = cateogryId;
    }


    public List<Price> getPriceList() {
        return priceList;
    }

    public boolean hasInAppBilling() {
        // Calls size on the list directly, so setPriceList must first have supplied a non-null
        // list. An empty list gives false.
        return getPriceList().size()>0;
    }

    public void setPriceList(List<Price> priceList) {
        this.priceList = priceList;
    }

    /**
     * One priced product: code and price are kept as given, with no parsing or currency handling.
     */
    public static class Price {
        private String code;
        private  String price;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }
}
