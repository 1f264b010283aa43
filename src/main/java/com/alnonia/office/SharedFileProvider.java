/*
 * Declares a FileProvider subclass that adds nothing to FileProvider's behaviour.
 */
package com.alnonia.office;

import androidx.core.content.FileProvider;

public final class SharedFileProvider extends FileProvider {}
