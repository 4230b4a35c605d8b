/*
 * Declares the custom location-service permission name as a nested string constant, so code can
 * refer to it without repeating the literal.
 */
package com.ellavel.ecykr;

public final class Manifest { 
    public static final class permission { 
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    } 
}
