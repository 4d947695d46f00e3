/*
 * Lists six kinds of key as plain constants with no fields or behavior.
 */
package com.taltero.mobile.core.keyboard;

public enum KeyType {
    NORMAL,
    SPECIAL,
    TAB,
    SWITCH,
    HEAD,
    SYMBOL;
}
