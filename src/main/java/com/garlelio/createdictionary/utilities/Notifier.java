/*
 * Single-method callback; done() takes no arguments and returns nothing.
 */
package com.garlelio.createdictionary.utilities;

public interface Notifier { void done(); }
