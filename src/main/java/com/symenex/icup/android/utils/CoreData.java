/*
 * An empty public class with no fields or methods.
 */
package com.symenex.icup.android.utils;

public class CoreData {
}
