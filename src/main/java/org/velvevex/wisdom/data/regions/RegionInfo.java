/*
 * Plain record for one region as read from the regions JSON asset; the registry indexes it by name
 * and by regionCode.
 */
package org.velvevex.wisdom.data.regions;

public class RegionInfo
{
    public String regionCode;
    public String name;
    public String displayName;
    public String localeCode;
    public String localeCodeInfra;
    public String currencyCode;
    public String languageCode;
    public String[] languages;
    public String loginForm;
    public boolean isDefault;
}
