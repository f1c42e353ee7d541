package com.google.android.gms.internal.tflite;

/**
 * The customers that the dynamite client serves, by the id that the LiteRT client passes.
 */
public enum zaz {
  CUSTOMER_3P_JAVA_API(1),
  CUSTOMER_3P_NATIVE_API(2);

  private final int id;

  zaz(int id) {
    this.id = id;
  }

  /**
   * Returns the customer with the given id, or null for an id that no customer has.
   */
  public static zaz b(int id) {
    for (zaz customer : values()) {
      if (customer.id == id) {
        return customer;
      }
    }
    return null;
  }
}
