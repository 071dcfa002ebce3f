/*
 * An empty public class that declares no fields or methods.
 */
package com.framework.winsland.common;

public class Constant {
}
