package com.almworks.jira.structure.webwork;

/**
 * The logo of a product integrated with a structure (shown next to the structure on the management page).
 */
public class ProductLogo {
  private final String myProductName;
  private final String myLogoUrl;

  /**
   * Both values are stored as given; nothing here checks for null or an empty URL.
   */
  public ProductLogo(String productName, String logoUrl) {
    myProductName = productName;
    myLogoUrl = logoUrl;
  }

  public String getProductName() {
    return myProductName;
  }

  public String getLogoUrl() {
    return myLogoUrl;
  }
}
