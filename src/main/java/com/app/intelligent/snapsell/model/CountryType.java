/*
 * Pairs each supported country's display name with its dialing code, and maps a code or a name
 * back to a constant, falling back to NOT_SET when nothing matches.
 */
package com.app.intelligent.snapsell.model;

public enum  CountryType {
    MALAYSIA("Malaysia", "+60"),
    SINGAPORE("Singapore", "+65"),
    NOT_SET("", "");

    public final String countryName;
    public final String countryCallerCode;

    private CountryType(String name, String code){
        this.countryName = name;
        this.countryCallerCode = code;
    }

    /**
     * The match is a suffix match, so "60" and "+60" both find MALAYSIA. If nothing matches, or the
     * code is empty, NOT_SET is returned.
     */
    public static CountryType newInstanceCode(String callerCode){
        // callerCode must be non-null. NOT_SET's empty code can never end with a non-empty code,
        // so NOT_SET is reached only through the fallback.
        int ei = values().length;
        for(int i=0; i < ei; i++){
            CountryType countryType = CountryType.values()[i];
            if(!callerCode.isEmpty() && countryType.countryCallerCode.endsWith(callerCode)){
                return countryType;
            }
        }
        return CountryType.NOT_SET;
    }

    /**
     * Case-insensitive exact match, so "singapore" gives SINGAPORE; an empty name matches
     * NOT_SET's empty name. name must be non-null.
     */
    public static CountryType newInstanceName(String name){
        int ei = values().length;
        for(int i=0; i < ei; i++){
            CountryType countryType = CountryType.values()[i];
            String tempName = countryType.countryName.toUpperCase();
            if(tempName.equals(name.toUpperCase())){
                return countryType;
            }
        }
        return CountryType.NOT_SET;
    }
}
