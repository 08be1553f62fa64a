package com.beltetor.sdk.listener;

/**
 * Marker interface indicating a GetJar API callback interface.
 * 
 */
public interface GetJarListener {}
