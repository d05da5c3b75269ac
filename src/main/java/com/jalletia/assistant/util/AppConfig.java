/*
 * Holds two fixed port numbers as shared constants, named for service discovery and control.
 */
package com.jalletia.assistant.util;

public class AppConfig {

    public static final int FindServicePort = 8235;
    public static final int ControlPort = 8233;

}
