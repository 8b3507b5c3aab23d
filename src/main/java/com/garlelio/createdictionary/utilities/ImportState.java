package com.garlelio.createdictionary.utilities;

/**
 * Callback that reports an import outcome together with the backup stamp.
 */
public interface ImportState { void returnState(Utilities.ImportStates state, String stamp); }
