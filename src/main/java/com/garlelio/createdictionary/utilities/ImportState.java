package com.garlelio.createdictionary.utilities;

/**
 * Callback that reports an import outcome together with the table it concerns.
 */
public interface ImportState { void returnState(Utilities.ImportStates state, String table); }
