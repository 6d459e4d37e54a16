/*
 * Holds one country record bound by Jackson; the JSON key calling-code fills callingCode.
 */
package com.brabeto.vtalkie.model.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CountryLocal {

    public String name;
    public String cca2;
    public String cca3;
    @JsonProperty("calling-code")
    public String callingCode;
}
