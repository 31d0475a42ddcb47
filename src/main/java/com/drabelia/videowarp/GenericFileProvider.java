/*
 * Empty FileProvider subclass; all of its behavior is inherited.
 */
package com.drabelia.videowarp;

import android.support.v4.content.FileProvider;

@SuppressWarnings("unused")
public class GenericFileProvider extends FileProvider {
}
