/*
 * Makes the base applet available under a second package name without adding anything.
 */
package com.cg.applet;

public class CGCAPILet extends com.miterio.applet.CGCAPILet {
}
