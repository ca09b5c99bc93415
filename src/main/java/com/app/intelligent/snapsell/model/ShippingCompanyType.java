/*
 * Lists the shipping carriers. Each has a numeric code, a string resource id for its display name,
 * and a link prefix. newInstance turns a stored code back into a constant and falls back to OTHERS
 * for any code it does not know.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum ShippingCompanyType {
    /**
     * Codes run 0 to 13 and then jump to 99 for OTHERS, so a code is not the constant's ordinal.
     * Always look codes up through newInstance, not values()[code].
     */
    NOT_SET(0, R.string.shipping_company_not_set, ""),
    POSLAJU(1, R.string.shipping_company_poslaju, "http://www.poslaju.com.my/emstrack/viewquery.asp?ParcelNo="),
    DHL(2, R.string.shipping_company_dhl, "http://www.dhl.com.my/en/express/tracking.html?AWB="),
    FEDEX(3, R.string.shipping_company_fedex, "https://www.fedex.com/fedextrack/WTRK/index.html?action=track&trackingnumber="),
    TAQBIN(4, R.string.shipping_company_taqbin, "http://etrace.9625taqbin.com/gli_trace/GDXTX010S10Action_doInit.action?jvCd=70201&dkbn=1&number="),
    CITYLINK(5, R.string.shipping_company_citylink, "http://www.citylinkexpress.com/consignment.html"),
    TNT(6, R.string.shipping_company_tnt, "http://www.tnt.com/webtracker/tracker.do?navigation=1&respLang=en&respCountry=my&cons="),
    SKYNET(7, R.string.shipping_company_skynet, "http://www.courierworld.com/scripts/webcourier1.dll/TrackingResulwoheader?type=4&nid=1&hawbNoList="),
    NATION_WIDE(8, R.string.shipping_company_nation_wide, "http://www.nationwide2u.com/v2/faq2.cfm"),
    GD(9, R.string.shipping_company_gd_express, "http://intranet.gdexpress.com/official/etracking.php?capture="),
    AIRPAK(10, R.string.shipping_company_airpak_express, "http://www.airpakexpress.com/trackenq_general.asp?lstConnote="),
    UPS(11, R.string.shipping_company_ups, "http://wwwapps.ups.com/ietracking/tracking.cgi?tracknum="),
    KANGAROO(12, R.string.shipping_company_kangaroo, "http://track.kangaroo.com.my/"),
    ARAMEX(13, R.string.shipping_company_aramex, "http://www.aramex.com/track-resultsmultiple.aspx?ShipmentNumber="),
    OTHERS(99, R.string.shipping_company_others, "http://");

    public final int id;
    public final int nameId;
    /**
     * Stored exactly as given. Some prefixes end with a query parameter awaiting a value, while
     * others are plain page addresses.
     */
    public final String linkPrefix;

    ShippingCompanyType(int id, int nameId, String linkPrefix) {
        this.id = id;
        this.nameId = nameId;
        this.linkPrefix = linkPrefix;
    }

    /**
     * Scans every constant in declaration order and returns the first whose id matches. An unknown
     * code, such as 42, maps to OTHERS, not NOT_SET.
     */
    public static ShippingCompanyType newInstance(int ID) {
        for(int i = 0, ei = values().length; i < ei; ++i) {
            ShippingCompanyType shippingCompanyType = values()[i];
            if(shippingCompanyType.id == ID) {
                return shippingCompanyType;
            }
        }

        return OTHERS;
    }

}
