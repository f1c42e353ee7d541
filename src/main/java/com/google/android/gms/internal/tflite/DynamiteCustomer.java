/*
 * Maps the integer id that the client side sends back to a customer constant by scanning the
 * constants in declaration order.
 */
package com.google.android.gms.internal.tflite;

/**
 * The customers that the dynamite client serves, by the id that the LiteRT client passes.
 */
public enum DynamiteCustomer {
  CUSTOMER_3P_JAVA_API(1),
  CUSTOMER_3P_NATIVE_API(2);

  private final int id;

  DynamiteCustomer(int id) {
    this.id = id;
  }

  /**
   * Returns the customer with the given id, or null for an id that no customer has.
   */
  public static DynamiteCustomer forId(int id) {
    // values() returns a new array on each call, so every lookup allocates, and with two constants
    // the scan makes at most two comparisons.
    for (DynamiteCustomer customer : values()) {
      if (customer.id == id) {
        return customer;
      }
    }
    return null;
  }
}
