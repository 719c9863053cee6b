/*
 * Names three parameter locations: query, body and path.
 */
package com.zalsavan.enums.role;

public enum ParamType { QUERY, BODY, PATH }
