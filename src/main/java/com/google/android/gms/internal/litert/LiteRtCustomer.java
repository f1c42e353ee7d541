/*
 * Gives each client customer a fixed integer id, read through getId, and the ids 1 and 2 match
 * those of DynamiteCustomer.
 */
package com.google.android.gms.internal.litert;

/**
 * The customers of the LiteRT client. Each one's id is what the dynamite client is asked for.
 */
public enum LiteRtCustomer {
  CUSTOMER_3P_JAVA_API(1),
  CUSTOMER_3P_NATIVE_API(2);

  private final int id;

  LiteRtCustomer(int id) {
    this.id = id;
  }

  public final int getId() {
    return id;
  }
}
