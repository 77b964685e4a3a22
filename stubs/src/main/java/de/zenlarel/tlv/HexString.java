// Stand-in for zenlarel's HexString: conversion between byte arrays and hexadecimal text.
package de.zenlarel.tlv;

/**
 * Hex text helpers.
 */
public final class HexString {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexString() {
    }

    /** Upper-case hex without separators, e.g. {0x0A, 0x1B} gives "0A1B". */
    public static String hexifyByteArray(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Parses hex text in either case; white space is ignored. Odd digit counts are rejected. */
    public static byte[] parseHexString(String hex) {
        String s = hex.replaceAll("\\s", "");
        if ((s.length() & 1) != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
