package com.garlalia.medical.patient.utils;

/**
 *  Base64 alphabet and padding character.
 */
class Shared {

  /**
   * The index is the 6-bit value: 0 maps to 'A', 63 to '/'.
   */
  static String chars =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  static char pad = '=';

}
