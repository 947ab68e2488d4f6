/*
 * Gson maps the reply's "soft_brand" object onto the nested SoftBrand, and each of its strings
 * takes one key of that object. No value is checked: an absent "soft_brand" makes getSoftBrand
 * return null, and any absent key makes its getter return null, so callers must check both levels.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the branding REST call (Api.fetchBrandingInfo).
 */
public class BrandingInfoResponse {

    @SerializedName("soft_brand")
    private SoftBrand softBrand;

    public SoftBrand getSoftBrand() {
        return softBrand;
    }

    /**
     * Static nested, so Gson can build it without an enclosing BrandingInfoResponse instance.
     */
    public static class SoftBrand {

        @SerializedName("company_name")
        private String companyName;
        @SerializedName("company_page")
        private String companyPage;
        @SerializedName("logo")
        private String logo;
        @SerializedName("help_page")
        private String helpPage;
        @SerializedName("product_page")
        private String productPage;
        @SerializedName("change_log_link")
        private String changeLogLink;

        public String getCompanyName() {
            return companyName;
        }

        public String getCompanyPage() {
            return companyPage;
        }

        public String getLogo() {
            return logo;
        }

        public String getHelpPage() {
            return helpPage;
        }

        public String getProductPage() {
            return productPage;
        }

        public String getChangeLogLink() {
            return changeLogLink;
        }
    }
}
