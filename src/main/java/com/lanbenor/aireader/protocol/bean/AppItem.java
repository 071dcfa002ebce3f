package com.lanbenor.aireader.protocol.bean;

/**
 * Apps part of a search reply; nothing reads it.
 */
public class AppItem {
}
