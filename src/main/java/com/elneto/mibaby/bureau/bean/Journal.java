/*
 * Declares an empty class with no fields or methods.
 */
package com.elneto.mibaby.bureau.bean;

public class Journal {
}
