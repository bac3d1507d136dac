/*
 * Declares an empty class in the keyboard package with no members.
 */
package com.garrorel.keyboard

class KeyboardConfigModuleExternalSyntheticApiModelOutline0
